/*
 * Robolectric tests for the home screen. The first test checks the three tab titles, and that the
 * two menu items and a submitted search each start the expected activity. The second switches to
 * the categories tab and taps a row, then checks the CategoryActivity intent. Each test gets a
 * fresh activity from the field initialiser. next() pops the intents Robolectric records instead
 * of launching them.
 */
package com.syrozo.ringtone.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syrozo.ringtone.wallpaper.activity.CategoryActivity;
import com.syrozo.ringtone.wallpaper.activity.FavoriteActivity;
import com.syrozo.ringtone.wallpaper.activity.MainActivity;
import com.syrozo.ringtone.wallpaper.activity.RingtoneListActivity;
import com.syrozo.ringtone.wallpaper.activity.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs the activity through create, start, resume and visible, so the menu and the
     * pager's first fragments exist before a test touches them.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void tabsAndMenuReachTheirScreens() {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        // Tab text comes from the string resources passed to showTabs, in page order.
        assertEquals("Featured", tabs.getTabAt(0).getText());
        assertEquals("Categories", tabs.getTabAt(1).getText());
        assertEquals("Favourites", tabs.getTabAt(2).getText());

        // clickMenuItem routes the id to onOptionsItemSelected, so these lines exercise its
        // switch.
        shadowOf(activity).clickMenuItem(R.id.action_ringtones);
        assertEquals(RingtoneListActivity.class.getName(), next().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_favorites);
        assertEquals(FavoriteActivity.class.getName(), next().getComponent().getClassName());

        // setQuery with submit true fires onQueryTextSubmit, which starts SearchActivity with the
        // text as "keyword".
        findSearchView(activity.getWindow().getDecorView()).setQuery("red car", true);
        Intent search = next();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("red car", search.getStringExtra("keyword"));
    }

    @Test
    public void categoryTapOpensItsGroup() {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        // Idling lets the pager create the categories fragment and attach its view before the list
        // is looked up.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(R.id.category_list);
        // Twelve rows are what CategoryFragment is expected to list, so this count changes with
        // its category list.
        assertEquals(12, list.getCount());
        // Position 1 is the second row. Its intent must carry that category's group id and name.
        list.performItemClick(null, 1, 1);
        Intent intent = next();
        assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2899911@N25", intent.getStringExtra("group_id"));
        assertEquals("Cars", intent.getStringExtra("name"));
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Walks the view tree depth first from the decor view, because the SearchView lives in the
     * action bar rather than in the content layout. Returns the first match, or null.
     */
    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
