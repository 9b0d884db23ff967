/*
 * Robolectric tests that drive the app's screens with intents and simulated clicks, then check
 * what those screens show or start. On the image screen, the Info tab must show the owner, the
 * title and an HTML description, and an overlong description must shrink until it fits. On the
 * single-image screen, the tests check the wallpaper handed to WallpaperManager and the toast that
 * follows. On the ringtone list, they check the row count, the intent each click starts and the
 * lines logged under the Tracker tag.
 */
package com.syrozo.ringtone.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.syrozo.ringtone.wallpaper.activity.ImageActivity;
import com.syrozo.ringtone.wallpaper.activity.RingtoneCategoryActivity;
import com.syrozo.ringtone.wallpaper.activity.RingtoneListActivity;
import com.syrozo.ringtone.wallpaper.activity.SingleImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void imageActivityShowsPreviewAndInfoTabs() {
        // The info extra is read as owner, description HTML and title, in that order, as the
        // asserts on the Info tab show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("img_url", "https://farm1.staticflickr.com/1/1_a_b.jpg")
                .putExtra("photo_ID", "1")
                .putExtra("info", new String[]{"Ann", "A <a href=\"https://example.com/\">link</a>", "Sunset"});
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals("Preview", tabs.getTabAt(0).getText());
        assertEquals("Info", tabs.getTabAt(1).getText());

        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        // Runs the work that the page switch queued on the main looper, so the Info page's views
        // exist before they are looked up.
        ShadowLooper.idleMainLooper();
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.owner_text)).getText().toString());
        assertEquals("Sunset", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        TextView description = (TextView) activity.findViewById(R.id.des_text);
        // The anchor markup is parsed away and only its text "link" stays visible, while the URL
        // survives as a URLSpan.
        assertEquals("A link", description.getText().toString());
        URLSpan[] links = ((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class);
        assertEquals("https://example.com/", links[0].getURL());
        // Only checks that some movement method is set; without one, a TextView passes no taps to
        // its link spans.
        assertNotNull(description.getMovementMethod());
    }

    /**
     * NATIVE graphics measures and lays out text for real, so the text sizes and layout height
     * checked below are meaningful.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longInfoTextShrinksToFit() {
        // 300 repeats of "word " make 1500 characters, far more than the Info page can fit at the
        // normal size.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            longText.append("word ");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("info", new String[]{"Ann", longText.toString(), "Sunset"});
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        TextView owner = (TextView) activity.findViewById(R.id.owner_text);
        TextView description = (TextView) activity.findViewById(R.id.des_text);
        // The owner keeps 16sp; at a scaledDensity of 2 that is 32 px, within 0.01.
        assertEquals(16 * activity.getResources().getDisplayMetrics().scaledDensity, owner.getTextSize(), 0.01);
        assertTrue(description.getTextSize() < owner.getTextSize());
        // The laid-out text is no taller than the view, so none of it is cut off at the bottom.
        assertTrue(description.getLayout().getHeight() <= description.getHeight());
    }

    @Test
    public void singleImageIsSetAsWallpaperScaledToScreenHeight() throws Exception {
        // A 200×100 PNG, twice as wide as it is high, is written where the activity can load it by
        // path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SingleImageActivity activity = Robolectric.buildActivity(SingleImageActivity.class,
                new Intent().putExtra("image_path", file.getPath())).setup().get();
        activity.findViewById(R.id.setwallBtn).performClick();

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Robolectric's WallpaperManager shadow keeps the bitmap last set for the system
        // wallpaper.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The wallpaper is scaled to the screen height with its 2:1 ratio kept, so an 800 px tall
        // screen gives 1600×800.
        assertEquals(size.y, wallpaper.getHeight());
        assertEquals(size.y * 2, wallpaper.getWidth());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singleImageWithoutFileSaysLoading() {
        SingleImageActivity activity = Robolectric.buildActivity(SingleImageActivity.class,
                new Intent().putExtra("image_path", "/no/such/file.png")).setup().get();
        activity.findViewById(R.id.setwallBtn).performClick();
        // With no file at the path, the button gives the Loading... toast instead of Done.
        assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneRowsOpenTheirCategoryAndTheIosRowTheStore() {
        RingtoneListActivity activity = Robolectric.buildActivity(RingtoneListActivity.class).setup().get();
        // Creating the list logs its first Tracker line, which carries this activity's class name
        // as the screen.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("screen=" + RingtoneListActivity.class.getName()));
        ListView list = (ListView) activity.findViewById(R.id.category_list);
        assertEquals(13, list.getCount());

        // Clicks row 2, with position and id both 2 and no view.
        list.performItemClick(null, 2, 2);
        // getNextStartedActivity removes the intent it returns, so the call after the second click
        // sees only that click's intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneCategoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("nokia", intent.getStringExtra("filter"));
        assertEquals("Ringtones for Nokia", intent.getStringExtra("name"));
        // The click also logs an event, the second Tracker line, with the action Ringtone Nokia.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(1).msg.contains("action=Ringtone Nokia"));

        // Row 1 opens a Play Store page by URL rather than a category activity.
        list.performItemClick(null, 1, 1);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.ringtones.iphone",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
