/*
 * Searches for photos matching a keyword, with its spaces removed, and shows them in a two-column
 * staggered grid. onCreateView builds the views and enqueues an OkHttp search. Its callback runs
 * on a worker thread, parses the JSON reply into infoList and posts ShowResult or ErrorResult on
 * the default EventBus. While the fragment is started, its main-thread handlers either set an
 * adapter over infoList or hide the loading panel and show the no-result text. Tapping a tile runs
 * a second request for that photo's owner and description, then opens ImageActivity with the large
 * image URL and those details.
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

public class SearchHashtagFragment extends Fragment {

    private static final String KEYWORD = "keyword";
    private ImageView image_main;
    private RecyclerView recyclerView;
    private String keyword;
    private View rootView;
    private OkHttpClient client;
    /**
     * Replaced by a new list on each successful search reply and filled on OkHttp's worker thread.
     * The ShowResult handler reads it on the main thread, and it stays null until a reply
     * succeeds.
     */
    private ArrayList<FlickrPic> infoList;
    private String format;
    private String originalsecret;
    private TextView no_result_text;

    public SearchHashtagFragment() {
    }

    /**
     * Putting the keyword in the arguments Bundle lets it survive when the system recreates the
     * fragment through the empty constructor.
     */
    public static SearchHashtagFragment newInstance(String keyword) {
        SearchHashtagFragment fragment = new SearchHashtagFragment();
        Bundle args = new Bundle();
        args.putString(KEYWORD, keyword);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_hashtag, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        client = new OkHttpClient();
        no_result_text = (TextView) rootView.findViewById(R.id.no_result_text);
        no_result_text.setVisibility(View.GONE);
        keyword = getArguments().getString(KEYWORD);
        // Spaces are stripped before the search, so "blue sky" is sent as "bluesky".
        keyword = keyword.replace(" ", "");
        // Only building and enqueueing the request can throw here; network and parsing failures
        // arrive later through the callback.
        try {
            getImages(keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }


    public void getImages(final String query) throws Exception {

        // The query is percent-encoded and appended directly, so the hashtag_search_url resource
        // must end right where the search value belongs.
        Request request = new Request.Builder()
                .url(getString(R.string.hashtag_search_url) + Uri.encode(query))
                .build();

        // enqueue returns at once and calls back on an OkHttp worker thread, which is why results
        // reach the views through EventBus instead of being set here.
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
                        // The reply must hold an object "photos" with an array "photo". A missing
                        // key throws JSONException, which the catch turns into ErrorResult.
                        JSONArray jArray = mJson.getJSONObject("photos").getJSONArray("photo");

                        // An empty result array is handled like a failure, so the user sees the
                        // no-result text.
                        if (jArray.length() != 0) {
                            for (int i = 0; i < jArray.length(); i++) {
                                // getString also accepts numeric JSON values and returns their
                                // text, so a farm of 5 is stored as "5".
                                infoList.add(new FlickrPic(jArray.getJSONObject(i).getString("owner"),
                                        jArray.getJSONObject(i).getString("id"),
                                        jArray.getJSONObject(i).getString("farm"),
                                        jArray.getJSONObject(i).getString("server"),
                                        jArray.getJSONObject(i).getString("secret"),
                                        jArray.getJSONObject(i).getString("title")));
                                // ShowResult is posted once, after the last item is added. If
                                // parsing throws partway, the catch posts ErrorResult instead.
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
                    // A non-2xx reply posts ErrorResult too, so the loading panel is hidden.
                    Log.e("Response Error", response.toString());
                    // The body is never read on this path, so it is closed to release the
                    // connection.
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
                // A failed detail request posts the same ErrorResult as a failed search, so the
                // no-result text appears over a grid that is already filled.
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
                        // ImageActivity gets the details as a positional array: owner username,
                        // then description, then title.
                        String[] info = {realname, description, title};
                        Intent mIntent = new Intent(getActivity(), ImageActivity.class);
                        mIntent.putExtra("img_url", "https://farm" + farm_num + ".staticflickr.com/" + serverID + "/" + photo_ID + "_" + secret + "_b.jpg");
                        mIntent.putExtra("info", info);
                        mIntent.putExtra("photo_ID", photo_ID);
                        // This runs on the worker thread. Any exception here, including one raised
                        // because the fragment has been detached by then, is only logged.
                        startActivity(mIntent);
                    } catch (Exception e) {
                        Log.e("Error", e.toString());
                    }
                } else {
                    Log.e("Response Error", response.toString());
                    // Unlike the search, a failed detail reply posts no event, so nothing changes
                    // on screen.
                    response.body().close();
                }

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is subscribed only while started, so a reply that arrives while it is
        // stopped is not handled here. The default bus is shared by every subscriber with these
        // handler methods.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread after the worker posts ShowResult. The try swallows the
     * NullPointerException that infoList.size() would throw on a null list.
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
            // Resolves the theme's selectableItemBackground so each tile gets the standard touch
            // feedback. mBackground keeps its resource id.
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
            // The listener captures the position at bind time. A rebound holder gets a new
            // listener for its new position.
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        getImagesURL(mValues.get(position).getSecret(), mValues.get(position).getId(), mValues.get(position).getFarm(), mValues.get(position).getServerID(), mValues.get(position).getTitle());
                    } catch (Exception e) {

                    }
                }
            });
            // Glide shows the image_background color until the preview arrives. Rebinding a
            // recycled holder replaces the earlier load on that view.
            Glide.with(holder.mImageView.getContext())
                    .load(mValues.get(position).getPreviewUrl())
                    .placeholder(R.color.image_background)
                    .fitCenter()
                    .into(holder.mImageView);
            // The loading panel is hidden as soon as any tile is bound, which is how a successful
            // search ends the loading state.
            rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the adapter was built with a null list, because the
            // NullPointerException is caught.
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
