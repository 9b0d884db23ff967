/*
 * Loads a photo list for one group ID over HTTP with OkHttp, parses the JSON into FlickrPic
 * entries and shows them as a two-column staggered image grid. The network callbacks run off the
 * main thread, so they only fill infoList and post ShowResult or ErrorResult on the EventBus. The
 * onEventMainThread handlers, registered between onStart and onStop, then build the adapter or
 * show the no-result text. Tapping a thumbnail calls getImagesURL, which fetches that photo's
 * details, builds the full-size image URL and starts ImageActivity with it.
 */
package com.syrozo.ringtone.wallpaper.fragment;

import android.content.Context;
import android.content.Intent;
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

public class FeaturesFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    private OkHttpClient client;
    private RecyclerView recyclerView;
    private TextView no_result_text;
    private ImageView image_main;
    private ArrayList<FlickrPic> infoList;
    private View rootView;
    private String originalsecret;
    private String format;

    public static FeaturesFragment newInstance() {
        return new FeaturesFragment();
    }

    public FeaturesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_features, container, false);
        // One client per view creation, shared by both request methods, so getImagesURL depends on
        // onCreateView having run first.
        client = new OkHttpClient();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // Hidden until an ErrorResult arrives.
        no_result_text = (TextView) rootView.findViewById(R.id.no_result_text); no_result_text.setVisibility(View.GONE);
        try {
            // The request is only queued here, and its outcome reaches the screen through the
            // handlers that onStart registers.
            getImages("2895811@N25");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    public void getImages(String ID) throws Exception {

        // The ID is appended straight after the group_url string resource, so that resource must
        // end exactly where the ID belongs.
        Request request = new Request.Builder()
                .url(getString(R.string.group_url) + ID)
                .build();
        // OkHttp runs these callbacks on a worker thread, which is why they post events instead of
        // touching views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("Retrieve images", "request failed. " + e.getMessage());

                // ErrorResult hides the loading panel and shows the no-result text.
                EventBus.getDefault().post(new ErrorResult());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {

                    // A new list is made for each response, and the adapter built in the
                    // ShowResult handler holds whichever list is current at that moment.
                    infoList = new ArrayList<>();
                    try {
                        // The whole body is read into one string, and reading it also closes the
                        // body.
                        JSONObject obj = new JSONObject(response.body().string());
                        JSONObject photos = obj.getJSONObject("photos");
                        JSONArray jArray = photos.getJSONArray("photo");
                        if (jArray.length() == 0) {
                            EventBus.getDefault().post(new ErrorResult());
                        }

                        for (int i = 0; i < jArray.length(); i++) {
                            // The constructor arguments go in the order owner name, id, farm,
                            // server, secret, title, all read as strings from the same entry.
                            infoList.add(new FlickrPic(
                                    jArray.getJSONObject(i).getString("ownername"),
                                    jArray.getJSONObject(i).getString("id"),
                                    jArray.getJSONObject(i).getString("farm"),
                                    jArray.getJSONObject(i).getString("server"),
                                    jArray.getJSONObject(i).getString("secret"),
                                    jArray.getJSONObject(i).getString("title")
                            ));
                            // Posting only after the final element means the grid is built once,
                            // from the full list. An empty photo array posts ErrorResult above.
                            if (i == jArray.length() - 1) {
                                EventBus.getDefault().post(new ShowResult());
                            }
                        }

                    } catch (Exception e) {
                        // A missing key in any entry ends the loop here. Entries after it are not
                        // added and ErrorResult is posted instead of ShowResult.
                        Log.e("Error", e.toString());
                        EventBus.getDefault().post(new ErrorResult());
                    }
                } else {
                    // This path never reads the body, so it is closed explicitly here.
                    Log.e("Response Error", response.toString());
                    response.body().close();
                    EventBus.getDefault().post(new ErrorResult());
                }
            }
        });
    }

    /**
     * secret is the listing secret used to query one photo, while photo_ID, farm_num, serverID and
     * title are final because the callback needs them later to build the full-size URL.
     */
    public void getImagesURL(String secret, final String photo_ID, final String farm_num, final String serverID, final String title) throws Exception {

        // For example, a secret "s1" and an ID "987" produce the single_url resource followed by
        // "s1&photo_id=987".
        Request request = new Request.Builder()
                .url(getString(R.string.single_url) + secret + "&photo_id=" + photo_ID)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("Retrieve images", "request failed. " + e.getMessage());
                // This posts the same ErrorResult signal that a failed list load uses.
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
                        String realname = photo.getJSONObject("owner").getString("username");
                        String description = photo.getJSONObject("description").getString("_content");

                        // The order owner, description, title matches the indices
                        // InformationFragment reads: 0 owner, 1 description, 2 title.
                        String[] info = {realname, description, title};

                        Intent mIntent = new Intent(getActivity(), ImageActivity.class);
                        mIntent.putExtra("img_url", "https://farm" + farm_num + ".staticflickr.com/" + serverID + "/" + photo_ID + "_" + originalsecret + "_o." + format);
                        mIntent.putExtra("info", info);
                        mIntent.putExtra("photo_ID", photo_ID);
                        startActivity(mIntent);

                    } catch (Exception e) {
                        // A missing key skips the launch. It is only logged, and no event is
                        // posted on this path.
                        Log.e("Error", e.toString());
                    }
                } else {
                    Log.e("Response Error", response.toString());
                    // The body is unread on this path, so it is closed here.
                    response.body().close();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means ShowResult and ErrorResult reach this
        // fragment only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(ShowResult event) {
        // EventBus calls methods named onEventMainThread on the main thread, so views can be
        // changed here. The adapter wraps the current infoList in a two-column vertical staggered
        // grid.
        recyclerView.setAdapter(new SimpleStringRecyclerViewAdapter(getActivity(), infoList));
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
    }

    public void onEventMainThread(ErrorResult event) {
        // The loading panel is looked up in rootView each time. It is also hidden when an item
        // binds.
        rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        no_result_text.setVisibility(View.VISIBLE);
    }

    /**
     * It is an inner, non-static class so that item taps can call getImagesURL and binding can
     * reach rootView.
     */
    public class SimpleStringRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {

        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;
        private List<FlickrPic> mValues;
        private final Context mContext;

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

        public SimpleStringRecyclerViewAdapter(Context context, List<FlickrPic> items) {
            // Resolves the theme's selectableItemBackground to a resource id, which
            // onCreateViewHolder applies as the background of every item.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mValues = items;
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The listener reads the item at the bound position when tapped, and any exception
            // from getImagesURL is dropped.
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        getImagesURL(mValues.get(position).getSecret(), mValues.get(position).getId(), mValues.get(position).getFarm(), mValues.get(position).getServerID(), mValues.get(position).getTitle());
                    } catch (Exception e) {
                    }
                }
            });

            // Glide shows the image_background colour until the preview URL loads, then scales the
            // image with fitCenter.
            Glide.with(holder.mImageView.getContext())
                    .load(mValues.get(position).getPreviewUrl())
                    .placeholder(R.color.image_background)
                    .fitCenter()
                    .into(holder.mImageView);
            // Hiding the loading panel here means it disappears as soon as the first item binds.
            rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            // A null list is caught as a NullPointerException and yields 0, so the grid shows
            // nothing instead of failing.
            int output = 0;
            try {
                output = mValues.size();
            } catch (NullPointerException e) {
            }
            return output;
        }
    }
}
