/*
 * Shows a two-column staggered grid of photos fetched for one group or for several groups, and
 * opens a tapped photo in ImageActivity. onCreate picks the mode from the intent extras and calls
 * getImages. The OkHttp callbacks fill infoList on background threads and post ShowResult or
 * ErrorResult through the default EventBus. The main-thread handlers are registered only between
 * onStart and onStop; they either wrap infoList in a new adapter or hide the loading panel and
 * show the no-result text. A tap on a cell calls getImagesURL, which fetches the photo's details
 * and starts ImageActivity with the full-size URL, the info strings and the photo id.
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
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.syrozo.ringtone.wallpaper.R;
import com.syrozo.ringtone.wallpaper.object.FlickrPic;
import com.syrozo.ringtone.wallpaper.utils.ErrorResult;
import com.syrozo.ringtone.wallpaper.utils.ShowResult;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivity extends AppCompatActivity{

    private OkHttpClient client;
    private TextView group_name;
    private ImageView image_main;
    private Bitmap temp;
    private String originalsecret, format;
    /**
     * Filled by the request callbacks off the main thread and handed to each new adapter by the
     * ShowResult handler; every call to getImages replaces it with a fresh list.
     */
    private List<FlickrPic> infoList;
    private RecyclerView recyclerView;
    private TextView no_result_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        // A non-null group_id selects single-group mode; otherwise group_id_array is used, as the
        // branch below decides.
        String group_id = getIntent().getStringExtra("group_id");
        String[] group_array = getIntent().getStringArrayExtra("group_id_array");
        Log.e("Link", ""+ group_id);
        String name = getIntent().getStringExtra("name");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(name);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimaryDark)));
        client = new OkHttpClient();

        no_result_text = (TextView) findViewById(R.id.no_result_text);
        no_result_text.setVisibility(View.GONE);

        //RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        // Two columns stacked vertically; the layout manager is set here, before any adapter
        // arrives from the ShowResult handler.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(
                2, StaggeredGridLayoutManager.VERTICAL));

        // Exceptions thrown while the requests are queued are only printed. If both extras are
        // absent, reading the null array's length throws inside getImages, and no event is posted
        // at all.
        if( group_id != null) {
            try {
                getImages(group_id,null,false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            try {
                getImages(null,group_array,true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The up arrow enabled in onCreate arrives as android.R.id.home and finishes this activity;
     * other items go to the superclass.
     */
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
     * useArray false requests the group in ID and ignores group_array_ID. useArray true sends one
     * request per entry of group_array_ID and ignores ID. Each entry is appended to the group_url
     * string.
     */
    public void getImages(String ID, String[] group_array_ID, boolean useArray) throws Exception {

        // Single-group mode: the URL is the group_url string resource with ID appended, and each
        // successful response builds its own list, so the grid shows only this group's photos.
        if( !useArray ) {
            Request request = new Request.Builder()
                    .url(getString(R.string.group_url) + ID)
                    .build();

            // enqueue runs the request on OkHttp's threads and returns at once; both callbacks run
            // off the main thread, which is why they report through EventBus instead of touching
            // views.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {
                    // A failure with no reply at all posts ErrorResult, whose handler hides the
                    // loading panel and shows the no-result text.
                    Log.e("Retrieve images", "request failed. " + e.getMessage());
                    EventBus.getDefault().post(new ErrorResult());
                }

                @Override
                public void onResponse(Response response) throws IOException {

                    // A non-2xx response, a reply that can't be read and an empty group post
                    // ErrorResult, so the screen shows the "no result" text.
                    if (response.isSuccessful()) {
                        // A fresh list per response; the adapter only receives it later, when the
                        // ShowResult handler runs on the main thread.
                        infoList = new ArrayList<FlickrPic>();
                        try {
                            // string() reads the whole body and closes it; a missing photos object
                            // or photo array throws JSONException and lands in the catch below.
                            JSONObject obj = new JSONObject(response.body().string());
                            JSONArray jArray = obj.getJSONObject("photos").getJSONArray("photo");
                            // An empty array posts ErrorResult, and the loop below then adds
                            // nothing, so no ShowResult follows.
                            if (jArray.length() == 0) {
                                EventBus.getDefault().post(new ErrorResult());
                            }
                            for (int i = 0; i < jArray.length(); i++) {
                                // getString throws if any of the six fields is absent; that aborts
                                // the loop and posts ErrorResult, leaving the photos added so far
                                // in the list with no ShowResult.
                                infoList.add(new FlickrPic(jArray.getJSONObject(i).getString("ownername")
                                        , jArray.getJSONObject(i).getString("id")
                                        , jArray.getJSONObject(i).getString("farm")
                                        , jArray.getJSONObject(i).getString("server")
                                        , jArray.getJSONObject(i).getString("secret")
                                        , jArray.getJSONObject(i).getString("title")
                                ));

                                // ShowResult goes out once, after the last photo of this response
                                // is added, so the adapter sees the complete list.
                                if (i == jArray.length() - 1) {
                                    EventBus.getDefault().post(new ShowResult());
                                }
                            }
                        } catch (Exception e) {
                            Log.e("Error", e.toString());
                            EventBus.getDefault().post(new ErrorResult());
                        }

                    } else {
                        Log.e("Response Error", response.toString());
                        // The body is closed here because this path never reads it; the success
                        // path closes it through string().
                        response.body().close();
                        EventBus.getDefault().post(new ErrorResult());
                    }
                }
            });
        }else {

            // One request per group id; each request's callback runs on its own and appends to the
            // one list, so the grid shows the photos of every group. The callbacks run at once, so
            // the list is synchronized.
            infoList = Collections.synchronizedList(new ArrayList<FlickrPic>());
            // Each id gets its own request, built from group_url plus that id; an empty array
            // queues nothing and posts no event.
            for( int j = 0; j < group_array_ID.length; j++) {
                Request request = new Request.Builder()
                        .url(getString(R.string.group_url) + group_array_ID[j])
                        .build();
                client.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.e("Retrieve images", "request failed. " + e.getMessage());
                        // A failure in any one group posts ErrorResult on its own, whatever the
                        // other groups' requests return.
                        EventBus.getDefault().post(new ErrorResult());
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {

                        if (response.isSuccessful()) {
                            try {
                                JSONObject obj = new JSONObject(response.body().string());
                                JSONArray jArray = obj.getJSONObject("photos").getJSONArray("photo");
                                // Every group with a non-empty array posts its own ShowResult
                                // after its last photo, so the grid is rebuilt once per such group
                                // with the photos gathered so far. An empty group adds nothing and
                                // posts nothing.
                                for (int i = 0; i < jArray.length(); i++) {
                                    infoList.add(new FlickrPic(jArray.getJSONObject(i).getString("ownername")
                                            , jArray.getJSONObject(i).getString("id")
                                            , jArray.getJSONObject(i).getString("farm")
                                            , jArray.getJSONObject(i).getString("server")
                                            , jArray.getJSONObject(i).getString("secret")
                                            , jArray.getJSONObject(i).getString("title")
                                    ));
                                    if (i == jArray.length() - 1) {
                                        EventBus.getDefault().post(new ShowResult());
                                    }
                                }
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
            }
        }
    }

    /**
     * Fetches one photo's details and opens ImageActivity for it. The request URL is the
     * single_url string resource followed by secret, "&photo_id=" and photo_ID. farm_num, serverID
     * and photo_ID later build the image address, and title goes unchanged into the info array.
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
                        EventBus.getDefault().post(new ErrorResult());
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {

                        if (response.isSuccessful()) {
                            try {
                                JSONObject obj = new JSONObject(response.body().string());
                                JSONObject photo = obj.getJSONObject("photo");
                                // Locals: two taps' callbacks may run at once.
                                String originalsecret = photo.getString("originalsecret");
                                String format = photo.getString("originalformat");


                                // The info array holds the owner's username at index 0, the
                                // description text at 1 and the title at 2; ImageActivity hands it
                                // to InformationFragment.
                                String realname = photo.getJSONObject("owner").getString("username");
                                String description = photo.getJSONObject("description").getString("_content");
                                String[] info = {realname, description, title};

                                // Start ImageActivity
                                Intent mIntent = new Intent(CategoryActivity.this, ImageActivity.class);

                                mIntent.putExtra("img_url", "https://farm" + farm_num + ".staticflickr.com/"
                                        + serverID + "/" + photo_ID + "_" + originalsecret + "_o." + format);

                                mIntent.putExtra("info", info);
                                mIntent.putExtra("photo_ID", photo_ID);
                                startActivity(mIntent);

                            } catch (Exception e) {
                                // Parse failures here are only logged: unlike getImages, this
                                // method posts no ErrorResult and no activity starts.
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
     * Adapter over a list it holds by reference. Binding a cell loads the cell's preview through
     * Glide and wires a tap to getImagesURL for that cell's photo.
     */
    public class SimpleStringRecyclerViewAdapter extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {

        private int mBackground;
        private final TypedValue mTypedValue = new TypedValue();

        private List<FlickrPic> mValues;
        private final Context mContext;

        public SimpleStringRecyclerViewAdapter(Context context, List<FlickrPic> items) {
            // Resolves the theme's selectableItemBackground to a resource id once, so each
            // inflated cell gets the same touch-feedback background.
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

            // The listener captures position at bind time; a tap reads the FlickrPic at that index
            // and starts the detail fetch, and any exception thrown while queueing is shown in a
            // long Toast.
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
                        Toast.makeText(CategoryActivity.this,e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Glide loads the preview URL asynchronously into the cell and shows the
            // image_background color until the image arrives.
            Glide.with(holder.mImageView.getContext())
                    .load(mValues.get(position).getPreviewUrl())
                    .placeholder(R.color.image_background)
                    .fitCenter()
                    .into(holder.mImageView);

            // Binding any cell hides the loading panel, so the panel goes away as soon as the
            // first photo cell is bound.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            // Catching the NullPointerException makes a null list count as zero items instead of
            // failing the RecyclerView's layout.
            try {
                return mValues.size();
            }catch (NullPointerException e){
                return 0;
            }
        }

        /**
         * Holds the inflated cell and its image view, which is looked up by id once so that
         * binding does not search the view tree again.
         */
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
        // Events posted while the activity is stopped reach no handler here, and a ShowResult sent
        // then is not replayed later.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Each call replaces the adapter with a new one over the same infoList, so the grid redraws
     * with every photo added so far.
     */
    public void onEventMainThread(ShowResult event){
        recyclerView.setAdapter(new SimpleStringRecyclerViewAdapter(
                this, infoList
        ));
    }

    /**
     * Hides the loading panel and shows the no-result text; the grid keeps any adapter already
     * set.
     */
    public void onEventMainThread(ErrorResult event){
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        no_result_text.setVisibility(View.VISIBLE);
    }
}
