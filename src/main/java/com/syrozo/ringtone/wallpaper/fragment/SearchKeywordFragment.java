/*
 * Runs a photo search for the keyword in the fragment's arguments and lays the hits out in a
 * two-column staggered grid. The OkHttp search callback parses the reply into infoList on a worker
 * thread. It then signals the main thread through the default EventBus with ShowResult or
 * ErrorResult, which the fragment hears only between onStart and onStop. ShowResult attaches an
 * adapter over infoList, while ErrorResult hides the loading panel and reveals the no-result text.
 * A tapped tile triggers a detail request whose reply opens ImageActivity with the large image
 * address and the owner, description and title.
 */
package com.syrozo.ringtone.wallpaper.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.syrozo.ringtone.wallpaper.R;
import com.syrozo.ringtone.wallpaper.activity.ImageActivity;
import com.syrozo.ringtone.wallpaper.object.FlickrPic;
import com.syrozo.ringtone.wallpaper.utils.ErrorResult;
import com.syrozo.ringtone.wallpaper.utils.ShowResult;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchKeywordFragment extends Fragment {

    private static final String KEYWORD = "keyword";
    private ImageView image_main;
    private RecyclerView recyclerView;
    private String keyword;
    private View rootView;
    private OkHttpClient client;
    /**
     * Rebuilt on every successful search reply and written from the worker thread. It is null
     * until then, and the ShowResult handler hands it to the adapter on the main thread.
     */
    private ArrayList<FlickrPic> infoList;
    private String format;
    private String originalsecret;
    private TextView no_result_text;

    public SearchKeywordFragment() {
    }

    /**
     * Stores the keyword in the arguments Bundle, which the system keeps when it recreates the
     * fragment through the empty constructor.
     */
    public static SearchKeywordFragment newInstance(String keyword) {
        SearchKeywordFragment fragment = new SearchKeywordFragment();
        Bundle args = new Bundle();
        args.putString(KEYWORD, keyword);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_keyword, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        client = new OkHttpClient();
        no_result_text = (TextView) rootView.findViewById(R.id.no_result_text);
        no_result_text.setVisibility(View.GONE);
        // The keyword is appended to the URL as given, spaces included, encoded as a query value.
        keyword = getArguments().getString(KEYWORD);
        try {
            // Exceptions caught here can come only from setting up the call. Network and parsing
            // errors are reported through the callback instead.
            getImages(keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    public void getImages(final String query) throws Exception {

        // Uri.encode turns "blue sky" into "blue%20sky". The keyword_search_url resource must
        // therefore end exactly where the search value goes.
        Request request = new Request.Builder()
                .url(getString(R.string.keyword_search_url) + Uri.encode(query))
                .build();

        // The callback runs off the main thread, so it only fills infoList and posts events,
        // leaving the views to the main-thread handlers.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("Retrieve images", "request failed. " + e.getMessage());
                EventBus.getDefault().post(new ErrorResult());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    infoList = new ArrayList<>();

                    try {
                        JSONObject mJson = new JSONObject(response.body().string());
                        // A reply without "photos" or its "photo" array throws JSONException, and
                        // the catch below converts that into ErrorResult.
                        JSONArray jArray = mJson.getJSONObject("photos").getJSONArray("photo");

                        // Zero hits are treated like an error, which makes the no-result text
                        // visible.
                        if (jArray.length() != 0) {
                            for (int i = 0; i < jArray.length(); i++) {
                                // Numeric JSON fields such as farm or server are returned as their
                                // text by getString, so 5 becomes "5".
                                infoList.add(new FlickrPic(jArray.getJSONObject(i).getString("owner"),
                                        jArray.getJSONObject(i).getString("id"),
                                        jArray.getJSONObject(i).getString("farm"),
                                        jArray.getJSONObject(i).getString("server"),
                                        jArray.getJSONObject(i).getString("secret"),
                                        jArray.getJSONObject(i).getString("title")));
                                // Posted once, after the last item is parsed. An exception during
                                // parsing posts ErrorResult instead.
                                if (i == jArray.length() - 1) {
                                    EventBus.getDefault().post(new ShowResult());
                                }
                            }
                        } else {
                            EventBus.getDefault().post(new ErrorResult());
                        }
                    } catch (Exception e) {
                        Log.e("Error", e.toString());
                        EventBus.getDefault().post(new ErrorResult());
                    }
                } else {
                    // Failed HTTP statuses post ErrorResult too, so the loading panel is hidden.
                    Log.e("Response Error", response.toString());
                    // The unread body is closed so the connection can be released.
                    response.body().close();
                    EventBus.getDefault().post(new ErrorResult());
                }
            }
        });
    }

    public void getImagesURL(final String secret, final String photo_ID, final String farm_num, final String serverID, final String title) throws Exception {

        Request request = new Request.Builder()
                .url(getString(R.string.single_url) + secret + "&photo_id=" + photo_ID)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("Retrieve images", "request failed. " + e.getMessage());
                // The same ErrorResult is posted as for a failed search, so the no-result text is
                // shown even when the grid already has tiles.
                EventBus.getDefault().post(new ErrorResult());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONObject mJson = new JSONObject(response.body().string());
                        JSONObject photo = mJson.getJSONObject("photo");
                        String realname = photo.getJSONObject("owner").getString("username");
                        String description = photo.getJSONObject("description").getString("_content");
                        // The array is read by position, in the order owner username, description,
                        // title.
                        String[] info = {realname, description, title};
                        Intent mIntent = new Intent(getActivity(), ImageActivity.class);
                        mIntent.putExtra("img_url", "https://farm" + farm_num + ".staticflickr.com/" + serverID + "/" + photo_ID + "_" + secret + "_b.jpg");
                        mIntent.putExtra("info", info);
                        mIntent.putExtra("photo_ID", photo_ID);
                        // Called from the worker thread. A failure, for example after the fragment
                        // has been detached, is logged and nothing is opened.
                        startActivity(mIntent);
                    } catch (Exception e) {
                        Log.e("Error", e.toString());
                    }
                } else {
                    // No event is posted on this path, so a failed detail reply leaves the screen
                    // unchanged.
                    Log.e("Response Error", response.toString());
                    response.body().close();
                }

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so a reply arriving while the fragment is
        // stopped is not delivered to it. The default bus is shared by every subscriber with these
        // handler methods.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread after ShowResult. The empty catch hides the NullPointerException
     * that a null infoList would cause.
     */
    public void onEventMainThread(ShowResult event) {
        recyclerView.setAdapter(new SimpleStringRecyclerViewAdapter(getActivity(), infoList));
        try {
            if (infoList.size() > 0) {
                no_result_text.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends the loading state for each failure path posted above, including an empty result.
     */
    public void onEventMainThread(ErrorResult event) {
        rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        no_result_text.setVisibility(View.VISIBLE);
    }

    public class SimpleStringRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {

        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;
        private List<FlickrPic> mValues;
        private final Context mContext;

        public SimpleStringRecyclerViewAdapter(Context context, List<FlickrPic> items) {
            // Looks up the theme's selectableItemBackground, and each inflated tile gets that
            // resource as touch feedback.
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
            // position is fixed when the holder is bound. Recycling rebinds the holder with a
            // fresh listener.
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        getImagesURL(mValues.get(position).getSecret(), mValues.get(position).getId(), mValues.get(position).getFarm(), mValues.get(position).getServerID(), mValues.get(position).getTitle());
                    } catch (Exception e) {

                    }
                }
            });
            // Glide fills the tile from the preview URL with the image_background color as
            // placeholder. A new load into a recycled view replaces the previous one.
            Glide.with(holder.mImageView.getContext())
                    .load(mValues.get(position).getPreviewUrl())
                    .placeholder(R.color.image_background)
                    .fitCenter()
                    .into(holder.mImageView);
            // Binding the first tile hides the loading panel, which ends loading after a
            // successful search.
            rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            // Starts at 0 so a null list yields an empty grid once the NullPointerException is
            // caught.
            int num = 0;
            try {
                num = mValues.size();
            } catch (NullPointerException e) {
            }
            return num;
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
}
