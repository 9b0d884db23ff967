/*
 * Shows one ringtone category as a list and plays a tapped entry. onCreate sets up the action bar
 * and list, registers with EventBus, then calls getRingtones. The OkHttp callback of that request
 * fills the titles and urls fields off the main thread and posts ShowResult or ErrorResult. The
 * onEventMainThread handlers then hide the loading panel and show either the list or the no-result
 * text. The screen holds at most one MediaPlayer: play releases the previous one, and onStop
 * releases it when the screen leaves view.
 */
package com.syrozo.ringtone.wallpaper.activity;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.syrozo.ringtone.wallpaper.R;
import com.syrozo.ringtone.wallpaper.utils.ErrorResult;
import com.syrozo.ringtone.wallpaper.utils.ShowResult;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the ringtones of the category in the "filter" extra, titled with the "name" extra. A tap
 * plays that ringtone and stops the one playing before it.
 */
public class RingtoneCategoryActivity extends AppCompatActivity {

    private OkHttpClient client;
    private ListView ringtone_list;
    private TextView no_result_text;
    /**
     * Parallel lists from the last parsed response: urls entry i plays the row showing titles
     * entry i. Both stay null until a response parses.
     */
    private ArrayList<String> titles, urls;
    /**
     * The player for the current tone. It is null before the first tap and after onStop.
     */
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_category);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getIntent().getStringExtra("name"));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.intro_background)));
        client = new OkHttpClient();

        no_result_text = (TextView) findViewById(R.id.no_result_text);
        // Hidden while the loading panel shows; only an ErrorResult makes it visible.
        no_result_text.setVisibility(View.GONE);

        ringtone_list = (ListView) findViewById(R.id.category_list);
        ringtone_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes urls directly because the adapter is built from titles
                // in the same order. No tap can come before a result, since the list has no
                // adapter until ShowResult.
                play(urls.get(position));
            }
        });

        // Registered before the request goes out, so that a fast answer can't arrive unheard.
        EventBus.getDefault().register(this);
        // The filter is appended to the ringtone_url resource as is. A missing extra appends the
        // text "null".
        getRingtones(getIntent().getStringExtra("filter"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches {"ringtones":[{"title":…,"url":…}]} for filter. The callbacks run on an OkHttp thread
     * and hand the lists to the main thread through EventBus; an empty list counts as no result.
     */
    public void getRingtones(String filter) {
        Request request = new Request.Builder()
                .url(getString(R.string.ringtone_url) + filter)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("Retrieve ringtones", "request failed. " + e.getMessage());
                // EventBus delivers this to every registered ErrorResult subscriber on the default
                // bus, not only to this screen.
                EventBus.getDefault().post(new ErrorResult());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // A body that isn't JSON, or that lacks the ringtones array or a title or url
                    // field, throws into the catch below and reports ErrorResult.
                    JSONArray jArray = new JSONObject(response.body().string()).getJSONArray("ringtones");
                    // Filled as local lists and assigned only when complete, so the fields never
                    // hold a half-built list when ShowResult is handled.
                    ArrayList<String> newTitles = new ArrayList<>(), newUrls = new ArrayList<>();
                    for (int i = 0; i < jArray.length(); i++) {
                        newTitles.add(jArray.getJSONObject(i).getString("title"));
                        newUrls.add(jArray.getJSONObject(i).getString("url"));
                    }
                    titles = newTitles;
                    urls = newUrls;
                    // Example: {"ringtones":[]} parses but yields empty lists, so ErrorResult is
                    // posted and the no-result text shows instead of an empty list.
                    EventBus.getDefault().post(titles.isEmpty() ? new ErrorResult() : new ShowResult());
                } catch (Exception e) {
                    Log.e("Error", response + " " + e);
                    EventBus.getDefault().post(new ErrorResult());
                }
            }
        });
    }

    private void play(String url) {
        // Releasing first keeps a single tone playing, and also ends a previous player that is
        // still preparing.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        // Start waits for onPrepared because prepareAsync returns before the stream is ready.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e("Play ringtone", e.toString());
        }
    }

    @Override
    public void onStop() {
        // Releasing on stop ends playback as soon as the screen is hidden. Setting the field to
        // null keeps a later play or onStop from releasing the same player twice.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The screen stays registered until destroy, so events that arrive while it is stopped
        // still update its views.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread, as the onEventMainThread name selects. It reads the titles field
     * that the OkHttp thread assigned before posting.
     */
    public void onEventMainThread(ShowResult event) {
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        ringtone_list.setAdapter(new ArrayAdapter<String>(this, R.layout.item_category, titles));
    }

    /**
     * Reached for a failed request, an unparsable body or an empty list alike. The list keeps
     * whatever adapter it already had.
     */
    public void onEventMainThread(ErrorResult event) {
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        no_result_text.setVisibility(View.VISIBLE);
    }
}
