/*
 * Drives the screens that fetch over the network. Real OkHttp calls go to the server that
 * StandInServer runs, and the tests check what each screen shows on success, on an empty answer
 * and with the server stopped. Answers arrive on OkHttp threads and reach the screens through
 * EventBus main-thread delivery. Each test therefore waits with await, which idles the main looper
 * until a condition holds or 20 seconds pass. startStandIn gives each test a fresh EventBus. idle
 * reads a screen's private client field by reflection to tell when its calls have finished.
 * gridSize reports -1 while a grid has no adapter.
 */
package com.syrozo.ringtone.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;
import com.syrozo.ringtone.wallpaper.activity.CategoryActivity;
import com.syrozo.ringtone.wallpaper.activity.FavoriteActivity;
import com.syrozo.ringtone.wallpaper.activity.ImageActivity;
import com.syrozo.ringtone.wallpaper.activity.MainActivity;
import com.syrozo.ringtone.wallpaper.activity.RingtoneCategoryActivity;
import com.syrozo.ringtone.wallpaper.activity.SearchActivity;
import com.syrozo.ringtone.wallpaper.database.DatabaseOpenHelper;
import com.syrozo.ringtone.wallpaper.fragment.FavoriteFragment;
import com.syrozo.ringtone.wallpaper.fragment.FeaturesFragment;
import com.syrozo.ringtone.wallpaper.fragment.SearchHashtagFragment;
import com.syrozo.ringtone.wallpaper.fragment.SearchKeywordFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The jobs that talk to the servers, run against the stand-in in stubs/standin.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    /**
     * Photo ids used in expected URLs, file names and saved favourites.
     */
    private static final String PIER = "52000000000", LAKE = "52000007919", RED_CAR = "52000015838";

    @Before
    public void startStandIn() throws Exception {
        // A new EventBus for each test, as each start of the app has: answers that come after an
        // earlier test ended then reach neither this test's screens nor the new bus's main-thread
        // poster.
        Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        // Clearing this static field makes the next EventBus.getDefault() build a new bus. The
        // test depends on the field keeping this name in the EventBus library.
        defaultBus.setAccessible(true);
        defaultBus.set(null, null);
        // Started before each test. Tests that stop the server restart it in a finally, so the
        // next test finds it running.
        StandInServer.start();
    }

    @Test
    public void featuredGridTapOpensThePhotoAndAFailedReplySaysNoResult() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // The featured grid fills asynchronously; the test expects three photos.
        await(() -> gridSize(grid) == 3);
        // One more idle lets RecyclerView lay out its rows, so the view holder at position 0
        // exists.
        ShadowLooper.idleMainLooper();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The intent is started asynchronously after the tap, so the test waits for it instead of
        // reading it at once.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the _o image URL, not the _m preview URL that FlickrPic builds for
        // the grid.
        assertEquals("https://farm1.staticflickr.com/65535/" + PIER + "_5e6f7081_o.jpg", intent.getStringExtra("img_url"));
        assertEquals(PIER, intent.getStringExtra("photo_ID"));
        String[] info = intent.getStringArrayExtra("info");
        assertEquals("Ann Lee", info[0]);
        // info[1] holds HTML; only its link to the photo page is checked.
        assertTrue(info[1].contains("<a href=\"https://example.com/photos/" + PIER + "\">"));
        assertEquals("Golden hour at the pier", info[2]);

        ((FeaturesFragment) fragment(activity, FeaturesFragment.class)).getImages("1@N00");
        // A second getImages on the same fragment, with another id, is expected to end in the
        // no-result text.
        await(() -> activity.findViewById(R.id.no_result_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void failedRequestsShowNoResultAndFreeTheirThreads() throws Exception {
        // A saved favourite makes the favourites screens send requests too, and those fail once
        // the server is down.
        new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).add(PIER);
        // With the server stopped each request fails. The finally restarts the server even when an
        // assertion throws.
        StandInServer.stop();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Fragment features = fragment(main, FeaturesFragment.class);
            // The features tab must both show the no-result text and have no running or queued
            // calls left on its client.
            await(() -> features.getView().findViewById(R.id.no_result_text).getVisibility() == View.VISIBLE && idle(features));
            ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
            // Idling after the switch to the third tab lets the pager create FavoriteFragment,
            // which the loop below looks up.
            ShadowLooper.idleMainLooper();
            SearchActivity search = search("red car");
            // Covers the favourites tab, both search tabs, the favourites screen, and
            // CategoryActivity with one group and with several.
            for (Object screen : new Object[]{fragment(main, FavoriteFragment.class),
                    fragment(search, SearchKeywordFragment.class), fragment(search, SearchHashtagFragment.class),
                    Robolectric.buildActivity(FavoriteActivity.class).setup().get(),
                    Robolectric.buildActivity(CategoryActivity.class, new Intent().putExtra("group_id", "2899911@N25")).setup().get(),
                    Robolectric.buildActivity(CategoryActivity.class, new Intent()
                            .putExtra("group_id_array", new String[]{"2899911@N25", "2946595@N21"})).setup().get()}) {
                // idle reads a field named client declared on the screen's own class, so each of
                // these classes is expected to declare one.
                await(() -> idle(screen));
            }
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void categoryShowsItsGroupOrSeveralGroups() {
        CategoryActivity cars = Robolectric.buildActivity(CategoryActivity.class, new Intent()
                .putExtra("group_id", "2899911@N25").putExtra("name", "Cars")).setup().get();
        assertEquals("Cars", cars.getSupportActionBar().getTitle());
        // One group_id yields the two photos expected for that group.
        await(() -> gridSize(cars) == 2);

        CategoryActivity several = Robolectric.buildActivity(CategoryActivity.class, new Intent()
                .putExtra("group_id_array", new String[]{"2899911@N25", "2946595@N21", "2924537@N20"})).setup().get();
        // group_id_array merges several groups into one grid; these three are expected to give six
        // photos together.
        await(() -> gridSize(several) == 6);
    }

    @Test
    public void previewSetsWallpaperDownloadsAndTogglesFavourite() {
        String url = "https://farm1.staticflickr.com/65535/" + PIER + "_5e6f7081_o.jpg";
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, new Intent()
                .putExtra("img_url", url).putExtra("photo_ID", PIER)
                .putExtra("info", new String[]{"Ann Lee", "", "Golden hour at the pier"})).setup().get();
        View loading = activity.findViewById(R.id.loadingPanel);
        // The loading panel hides once the full-size image has loaded; it is expected to be 1600
        // pixels wide.
        await(() -> loading.getVisibility() == View.GONE);
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(1600, shown.getWidth());

        activity.findViewById(R.id.setwallBtn).performClick();
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Robolectric's shadow WallpaperManager keeps the bitmap set for the system wallpaper so
        // that it can be read back.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(size.y, wallpaper.getHeight());
        // The 1600 by 1200 image is scaled to the display height with its aspect ratio kept. For a
        // display 800 pixels high the expected width is 1600 * 800 / 1200 = 1066, with integer
        // division.
        assertEquals(1600 * size.y / 1200, wallpaper.getWidth());

        activity.findViewById(R.id.downloadBtn).performClick();
        // The file is named "Image-" plus the last path segment of img_url, in a GPWallpaper
        // folder in external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "GPWallpaper/Image-" + PIER + "_5e6f7081_o.jpg");
        assertTrue(saved.length() > 0);
        assertEquals("Saved in GPWallpaper as Image-" + PIER + "_5e6f7081_o.jpg", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.downloadBtn).performClick();
        // A second tap finds the file already present and only shows a toast.
        assertEquals("Already downloaded", ShadowToast.getTextOfLatestToast());

        // An img_url the server can't serve. Loading still ends, and a later download must not
        // write a file.
        String missing = "https://farm1.staticflickr.com/65535/" + PIER + "_00000000_o.jpg";
        ImageActivity failed = Robolectric.buildActivity(ImageActivity.class, new Intent()
                .putExtra("img_url", missing).putExtra("photo_ID", PIER).putExtra("info", new String[]{"", "", ""})).setup().get();
        await(() -> failed.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        failed.findViewById(R.id.downloadBtn).performClick();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "GPWallpaper/Image-" + PIER + "_00000000_o.jpg").exists());

        DatabaseOpenHelper database = new DatabaseOpenHelper(activity);
        View favourite = activity.findViewById(R.id.favoriteBtn);
        // The favourite button toggles: the first tap saves the photo id and the second removes
        // it.
        favourite.performClick();
        assertTrue(database.check(PIER));
        favourite.performClick();
        assertFalse(database.check(PIER));
    }

    @Test
    public void favouritesTabShowsSavedPhotosOrNoResult() {
        // With nothing saved, the tab shows no-result right away, before anything is fetched.
        assertEquals(View.VISIBLE, favouritesTab().getView().findViewById(R.id.no_result_text).getVisibility());
        new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).add(PIER);
        new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).add(LAKE);
        Fragment tab = favouritesTab();
        View favourites = tab.getView();
        RecyclerView grid = (RecyclerView) favourites.findViewById(R.id.recyclerview);
        await(() -> gridSize(grid) == 2);
        assertEquals(View.GONE, favourites.findViewById(R.id.no_result_text).getVisibility());

        // Saved after the tab has loaded, so RED_CAR only appears once the fab reloads.
        new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).add(RED_CAR);
        favourites.findViewById(R.id.fab).performClick();
        favourites.findViewById(R.id.fab).performClick();
        // After the two fab taps, the test waits until no call is in flight and the grid holds all
        // three saved photos.
        await(() -> idle(tab) && gridSize(grid) == 3);
    }

    @Test
    public void favouritesScreenShowsSavedPhotosOrNoResult() throws Exception {
        FavoriteActivity empty = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        // An empty database gives the no-result text at once.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_result_text).getVisibility());

        new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).add(PIER);
        new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).add(LAKE);
        FavoriteActivity saved = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        await(() -> gridSize(saved) == 2);
        RecyclerView grid = (RecyclerView) saved.findViewById(R.id.recyclerview);
        // Lets the grid lay out its rows before one is tapped.
        ShadowLooper.idleMainLooper();
        // Stopping the server after the grid has loaded makes the tap's request fail. The screen
        // must then toast "Request failed" and show the no-result text.
        StandInServer.stop();
        try {
            grid.findViewHolderForAdapterPosition(0).itemView.performClick();
            await(() -> saved.findViewById(R.id.no_result_text).getVisibility() == View.VISIBLE);
            assertEquals("Request failed", ShadowToast.getTextOfLatestToast());
        } finally {
            StandInServer.start();
        }

        // An id the server is not expected to know, added to the two saved photos. The screen is
        // then expected to end in no-result.
        new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).add("1");
        FavoriteActivity unknown = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        await(() -> unknown.findViewById(R.id.no_result_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchFillsBothTabsOrShowsNoResult() {
        SearchActivity found = search("red car");
        assertEquals("red car", found.getSupportActionBar().getTitle());
        // The two tabs fetch independently; the wait needs a grid of one in each.
        await(() -> gridSize(found, SearchKeywordFragment.class) == 1 && gridSize(found, SearchHashtagFragment.class) == 1);

        SearchActivity none = search("zebra");
        // A keyword with no matches must show no-result on both tabs.
        await(() -> page(none, SearchKeywordFragment.class).findViewById(R.id.no_result_text).getVisibility() == View.VISIBLE
                && page(none, SearchHashtagFragment.class).findViewById(R.id.no_result_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void ringtoneCategoryListsAndPlays() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer's shadow as it is created, so the test can inspect the one that
        // play() made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String first = "https://ringtones.example.com/tones/nokia-1.wav";
        // Robolectric's shadow MediaPlayer only prepares data sources that have registered media
        // info. Here 1000 is the duration in ms and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(1000, 0));

        RingtoneCategoryActivity activity = Robolectric.buildActivity(RingtoneCategoryActivity.class, new Intent()
                .putExtra("filter", "nokia").putExtra("name", "Ringtones for Nokia")).setup().get();
        assertEquals("Ringtones for Nokia", activity.getSupportActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(R.id.category_list);
        // The adapter is only set on ShowResult, so the wait checks that it exists before counting
        // rows.
        await(() -> list.getAdapter() != null && list.getCount() == 2);
        assertEquals("Classic Tune", list.getItemAtPosition(0));

        list.performItemClick(null, 0, 0);
        // The onPrepared callback runs through the main looper. Idling lets start() run before the
        // state is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(DataSource.toDataSource(first), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        RingtoneCategoryActivity unknown = Robolectric.buildActivity(RingtoneCategoryActivity.class, new Intent()
                .putExtra("filter", "pager").putExtra("name", "Pagers")).setup().get();
        // A filter that yields no ringtones must end in the no-result text.
        await(() -> unknown.findViewById(R.id.no_result_text).getVisibility() == View.VISIBLE);
    }

    private static Fragment favouritesTab() {
        // Builds a fresh MainActivity on each call, then switches to the third tab and idles so
        // that the pager creates FavoriteFragment before it is looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        return fragment(activity, FavoriteFragment.class);
    }

    private static SearchActivity search(String keyword) {
        return Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("keyword", keyword)).setup().get();
    }

    private static View page(AppCompatActivity activity, Class<? extends Fragment> type) {
        return fragment(activity, type).getView();
    }

    private static Fragment fragment(AppCompatActivity activity, Class<? extends Fragment> type) {
        // Returns the first fragment of that type the manager holds, or null. A pager page that
        // hasn't been created yet is not found.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    /** True once every request of the screen's OkHttp client has run its callback to the end. */
    private static boolean idle(Object screen) {
        try {
            // getDeclaredField sees only the screen class's own fields, so a client declared in a
            // superclass is not found and becomes an AssertionError.
            Field client = screen.getClass().getDeclaredField("client");
            client.setAccessible(true);
            Dispatcher dispatcher = ((OkHttpClient) client.get(screen)).getDispatcher();
            return dispatcher.getRunningCallCount() + dispatcher.getQueuedCallCount() == 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int gridSize(AppCompatActivity activity, Class<? extends Fragment> type) {
        return gridSize((RecyclerView) page(activity, type).findViewById(R.id.recyclerview));
    }

    private static int gridSize(Activity activity) {
        return gridSize((RecyclerView) activity.findViewById(R.id.recyclerview));
    }

    private static int gridSize(RecyclerView grid) {
        // -1 marks a grid with no adapter yet, so a wait for a count is never satisfied before
        // results arrive.
        return grid.getAdapter() == null ? -1 : grid.getAdapter().getItemCount();
    }

    /** Idles the main looper until the condition holds, while OkHttp and the stand-in work. */
    static void await(BooleanSupplier condition) {
        // Allows 20 seconds in all. Each round idles the main looper so that posted EventBus
        // deliveries and UI work run, then sleeps 20 ms while the OkHttp threads and the server
        // work.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails the test instead of looping forever when the condition never holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
