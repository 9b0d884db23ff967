/*
 * Shows the saved favorite photos in a two-column staggered grid and opens a tapped one in
 * ImageActivity. onCreate reads the stored photo ids from DatabaseOpenHelper and passes them to
 * getImages, which queues one detail request per id. Each callback adds one FlickrPic to the
 * shared infoList and posts ShowResult or ErrorResult through the default EventBus. The
 * main-thread handlers run between onStart and onStop; they either rebuild the adapter and layout
 * manager over infoList or show the no-result text. A tap calls getImagesURL, which fetches the
 * owner and the description and then starts ImageActivity with an image URL built from the photo's
 * own secret.
 */
package com.syrozo.ringtone.wallpaper.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.syrozo.ringtone.wallpaper.R;
import com.syrozo.ringtone.wallpaper.database.DatabaseOpenHelper;
import com.syrozo.ringtone.wallpaper.object.FlickrPic;
import com.syrozo.ringtone.wallpaper.utils.ErrorResult;
import com.syrozo.ringtone.wallpaper.utils.ShowResult;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class FavoriteActivity extends AppCompatActivity {

    private OkHttpClient client;
    private TextView group_name;
    private ImageView image_main;
    private Bitmap temp;
    private String originalsecret, format;
    private List<FlickrPic> infoList;
    private RecyclerView recyclerView;
    private DatabaseOpenHelper database;
    private TextView no_result_text;
    private RelativeLayout loading_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.favorite_wallpaper));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimaryDark)));

        client = new OkHttpClient();
        database = new DatabaseOpenHelper(this);

        // This is the same loadingPanel view that the adapter and the ErrorResult handler hide
        // through findViewById.
        loading_bar = (RelativeLayout) findViewById(R.id.loadingPanel);

        //RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        no_result_text = (TextView) findViewById(R.id.no_result_text);
        no_result_text.setVisibility(View.GONE);

        // getImages treats a null entry as the end of these ids, so a null first entry means there
        // are no favorites.
        String[] photo_id_array = database.getphotoid();

        // A failure while queueing, such as a null array, is shown as a Toast with the exception
        // text.
        try {
            getImages(photo_id_array);
        }catch (Exception e) {
            Toast.makeText(this,""+e,Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    /**
     * Queues one request per id, with the single_url2 string resource followed by the id as URL,
     * and stops at the first null entry. Every successful response adds one photo and posts
     * ShowResult, so with three ids the grid is rebuilt up to three times, each time with the
     * photos received so far.
     */
    public void getImages(String[] ID) throws Exception {
        // One list is created before any request, so every response appends to the same list.
        // Synchronized: the responses append from several OkHttp threads at once.
        infoList = Collections.synchronizedList(new ArrayList<FlickrPic>());

        for( int i = 0; i < ID.length; i++) {
            if( ID[i] != null) {
                Request request = new Request.Builder()
                        .url(getString(R.string.single_url2) + ID[i])
                        .build();

                client.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.e("Retrieve images", "request failed. " + e.getMessage());
                        // A Toast has to be shown on the main thread, so this callback posts it
                        // with runOnUiThread before sending ErrorResult.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FavoriteActivity.this, "Request failed", Toast.LENGTH_LONG).show();
                            }
                        });
                        EventBus.getDefault().post(new ErrorResult());
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {

                        if (response.isSuccessful()) {
                            try {
                                // Here the title is an object whose _content holds the text, and
                                // the owner's name comes from owner.username. Any missing field
                                // throws JSONException and posts ErrorResult instead.
                                JSONObject obj = new JSONObject(response.body().string());
                                JSONObject photo = obj.getJSONObject("photo");
                                JSONObject owner = photo.getJSONObject("owner");
                                JSONObject title = photo.getJSONObject("title");
                                infoList.add(new FlickrPic(owner.getString("username")
                                        , photo.getString("id")
                                        , photo.getString("farm")
                                        , photo.getString("server")
                                        , photo.getString("secret")
                                        , title.getString("_content")
                                ));
                                EventBus.getDefault().post(new ShowResult());
                            } catch (Exception e) {
                                Log.e("Error", e.toString());
                                EventBus.getDefault().post(new ErrorResult());
                            }

                        } else {
                            Log.e("Response Error", response.toString());
                            response.body().close();
                            EventBus.getDefault().post(new ErrorResult());
                        }
                    }
                });
            }else{
                // A null at index 0 means no ids at all, so the no-result text is shown at once
                // with no request; a later null just ends the loop.
                if( i == 0 ){
                    no_result_text.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
        // This runs as soon as the requests are queued, not when they finish, so the loading panel
        // disappears before any photo arrives.
        loading_bar.setVisibility(View.GONE);
    }

    /**
     * Fetches the photo's owner and description, then starts ImageActivity. The request URL is
     * single_url followed by secret, "&photo_id=" and photo_ID, and the image address reuses the
     * same secret that was passed in.
     */
    public void getImagesURL(final String secret, final String photo_ID, final String farm_num
            , final String serverID, final String title) throws Exception {

        Request request = new Request.Builder()
                .url(getString(R.string.single_url) + secret + "&photo_id=" + photo_ID)
                .build();

        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.e("Retrieve images", "request failed. " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FavoriteActivity.this, "Request failed", Toast.LENGTH_LONG).show();
                            }
                        });
                        EventBus.getDefault().post(new ErrorResult());
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {

                        if (response.isSuccessful()) {
                            try {
                                JSONObject obj = new JSONObject(response.body().string());
                                JSONObject photo = obj.getJSONObject("photo");

                                String realname = photo.getJSONObject("owner").getString("username");
                                String description = photo.getJSONObject("description").getString("_content");
                                String[] info = {realname, description, title};

                                // Start ImageActivity
                                Intent mIntent = new Intent(FavoriteActivity.this, ImageActivity.class);


                                mIntent.putExtra("img_url", "https://farm" + farm_num + ".staticflickr.com/"
                                        + serverID + "/" + photo_ID + "_" + secret + "_b.jpg");

                                mIntent.putExtra("info", info);
                                mIntent.putExtra("photo_ID", photo_ID);
                                startActivity(mIntent);

                            } catch (Exception e) {
                                // Parse errors are only logged; no ErrorResult is posted and no
                                // activity starts.
                                Log.e("Error", e.toString());
                            }

                        } else {
                            // A non-2xx reply is only logged, and its unread body is closed.
                            Log.e("Response Error", response.toString());
                            response.body().close();
                        }
                    }
                });
    }

    /**
     * Binds Glide previews of the shared list and routes taps to this activity's getImagesURL.
     */
    public class SimpleStringRecyclerViewAdapter extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {

        private int mBackground;
        private final TypedValue mTypedValue = new TypedValue();

        private List<FlickrPic> mValues;
        private final Context mContext;

        public SimpleStringRecyclerViewAdapter(Context context, List<FlickrPic> items) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mValues = items;
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_image, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // position is fixed at bind time; the click reads mValues at that index, and any
            // exception from getImagesURL is caught and ignored.
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        getImagesURL(mValues.get(position).getSecret()
                                ,mValues.get(position).getId()
                                ,mValues.get(position).getFarm()
                                ,mValues.get(position).getServerID()
                                ,mValues.get(position).getTitle()
                        );
                    }catch (Exception e){
                    }
                }
            });

            Glide.with(holder.mImageView.getContext())
                    .load(mValues.get(position).getPreviewUrl())
                    .placeholder(R.color.image_background)
                    .fitCenter()
                    .into(holder.mImageView);

            // Each bind hides the loading panel again, although getImages may already have hidden
            // it.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            try {
                return mValues.size();
            }catch (NullPointerException e){
                return 0;
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final ImageView mImageView;
            public String mBoundString;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mImageView = (ImageView) view.findViewById(R.id.image);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events posted while the activity is stopped reach no handler, since it is registered
        // only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Each ShowResult sets a new adapter over infoList and a new two-column layout manager.
     * onCreate sets none, so the grid has no layout manager until the first photo arrives.
     */
    public void onEventMainThread(ShowResult event){
        recyclerView.setAdapter(new SimpleStringRecyclerViewAdapter(
                this, infoList
        ));

        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(
                2, StaggeredGridLayoutManager.VERTICAL));
    }

    /**
     * Shows the no-result text; if some photos already arrived, the grid stays and the text shows
     * as well.
     */
    public void onEventMainThread(ErrorResult event){
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        no_result_text.setVisibility(View.VISIBLE);
    }
}
