/*
 * Builds the home screen. onCreate fills the activity_image layout's pager with three fragment
 * pages through the static showTabs helper, which SearchActivity also reuses. Each page's tab
 * title comes from a string resource. The options menu holds a SearchView, and submitting a query
 * starts SearchActivity with the text in the "keyword" extra. Two other menu items start
 * RingtoneListActivity and FavoriteActivity. showTabs has to run after setContentView, because it
 * looks up the container and tabs views in that layout.
 */
package com.syrozo.ringtone.wallpaper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.syrozo.ringtone.wallpaper.R;
import com.syrozo.ringtone.wallpaper.fragment.CategoryFragment;
import com.syrozo.ringtone.wallpaper.fragment.FavoriteFragment;
import com.syrozo.ringtone.wallpaper.fragment.FeaturesFragment;

/**
 * The launcher: tabs for the featured grid, the wallpaper categories and the favourites, and a menu
 * that reaches search, ringtones and the favourites screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        // Page order fixes tab order. Each fragment's index must match the index of its title
        // among the trailing ids, so a new page needs a new title in the same place.
        showTabs(this, new Fragment[]{FeaturesFragment.newInstance(), CategoryFragment.newInstance(),
                FavoriteFragment.newInstance()}, R.string.tab_features, R.string.tab_categories, R.string.tab_favorites);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The cast relies on the menu resource declaring a SearchView as this item's action view.
        // The lookup comes after inflate so that the item exists.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query is passed on unchanged under "keyword", the extra name that
                // SearchActivity reads.
                startActivity(new Intent(MainActivity.this, SearchActivity.class).putExtra("keyword", query));
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling, so only a
                // submit starts a search.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ringtones:
                startActivity(new Intent(this, RingtoneListActivity.class));
                return true;
            case R.id.action_favorites:
                startActivity(new Intent(this, FavoriteActivity.class));
                return true;
            default:
                // Any other item, including the search item itself, goes to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows pages in the tabs of the activity_image layout, each titled with the string at the same
     * index of titles.
     */
    static void showTabs(final AppCompatActivity activity, final Fragment[] pages, final int... titles) {
        // The activity must already have set a layout holding the container pager and tabs views,
        // or these lookups return null.
        ViewPager viewPager = (ViewPager) activity.findViewById(R.id.container);
        viewPager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the same fragment instance on each call. FragmentPagerAdapter asks for
                // an item only when the fragment manager holds no fragment for that position yet.
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // titles needs an entry for each page. An array shorter than pages throws here
                // when the tab strip asks for the missing title.
                return activity.getString(titles[position]);
            }
        });
        ((TabLayout) activity.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
