/*
 * Shows the user's saved favorites as a three-column staggered grid. getImages takes the ids from
 * DatabaseOpenHelper.getphotoid and requests each photo's details asynchronously with OkHttp. Each
 * reply either adds a FlickrPic to the current list and posts ShowResult, or posts ErrorResult, on
 * the EventBus. The fragment is registered on the bus only between onStart and onStop; while
 * registered, its main-thread handlers rebuild the adapter from infoList or show the no-result
 * text. Tapping a thumbnail calls getImagesURL, which fetches the original image's details and
 * starts ImageActivity, and the fab reloads the list from the database.
 */
package com.syrozo.ringtone.wallpaper.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.syrozo.ringtone.wallpaper.R;
import com.syrozo.ringtone.wallpaper.activity.ImageActivity;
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

public class FavoriteFragment extends Fragment {


    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * One client for every request this fragment makes; created in onCreateView.
     */
    private OkHttpClient client;
    private String originalsecret;
    private String format;
    private ImageView image_main;
    private FloatingActionButton fab;
    private RelativeLayout loading_bar;
    /**
     * A new list replaces this one on each getImages call, and the adapter gets whichever list is
     * current when ShowResult arrives.
     */
    private List<FlickrPic> infoList;
    private RecyclerView recyclerView;
    private DatabaseOpenHelper database;
    private TextView no_result_text;
    /**
     * Kept in a field so the adapter can reach the loading panel from onBindViewHolder.
     */
    private View rootView;
    
    public static FavoriteFragment newInstance() {
    	return new FavoriteFragment();
    } 
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_favorite, container, false);

		client = new OkHttpClient();
        database = new DatabaseOpenHelper(getActivity());

		loading_bar = (RelativeLayout) rootView
				.findViewById(R.id.loadingPanel);
		
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
		fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
		no_result_text = (TextView) rootView.findViewById(R.id.no_result_text);
		// Hidden at start; getImages shows it when there are no saved ids, and ErrorResult shows
		// it on any failed request.
		no_result_text.setVisibility(View.GONE);

		// getImages declares Exception, and any failure during the first load is ignored, which
		// leaves the grid empty.
		try {
			getImages(database.getphotoid());
		} catch (Exception e) {

		}
		
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The panel is shown here and hidden again when getImages finishes queueing its
				// requests, or by an event handler.
				loading_bar.setVisibility(View.VISIBLE);

				no_result_text.setVisibility(View.GONE);
				
				try {
					getImages(database.getphotoid());
				} catch (Exception e) {
					
				}
				
			}
		});

		return rootView;
	}

    /**
     * Queues one asynchronous request per saved id. Callbacks append to this call's infoList on
     * OkHttp threads. The grid itself is built in onEventMainThread(ShowResult), not here.
     */
    public void getImages(String[] ID) throws Exception {
    	
        // Each call starts from an empty list.
        // Synchronized: the responses append from several OkHttp threads at once.
        infoList = Collections.synchronizedList(new ArrayList<FlickrPic>());
        // Answers go to this call's list, so answers to an earlier call land in no later one.
        final List<FlickrPic> list = infoList;
        
        for (int i = 0; i < ID.length; i++) {
        	
        	// The id array is filled from the start; the first null marks its end
        	if (ID[i] == null){
        		if (i == 0) {
        			no_result_text.setVisibility(View.VISIBLE);
        		}
        		
        		break;
        	}
        	
			// The URL is the single_url2 string resource with the id appended unencoded.
			Request request = new Request.Builder()
					.url(getString(R.string.single_url2) + ID[i]).build();

			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(final Request request, final IOException e) {
					Log.e("Retrieve images",
							"request failed. " + e.getMessage());
					
					// Posted from an OkHttp thread; while the fragment is stopped no handler here
					// receives it.
					EventBus.getDefault().post(new ErrorResult());

				}

				@Override
				public void onResponse(Response response) throws IOException {
					if (response.isSuccessful()) {

						try {
							JSONObject jsonObj = new JSONObject(response.body()
									.string());
							JSONObject photo = jsonObj
									.getJSONObject("photo");

							JSONObject owner = photo.getJSONObject("owner");
							JSONObject title = photo.getJSONObject("title");

							// Reads owner.username, photo.id, farm, server, secret and
							// title._content; a missing key throws JSONException and ErrorResult
							// is posted instead.
							list.add(new FlickrPic(owner
									.getString("username"), photo
									.getString("id"), photo
									.getString("farm"), photo
									.getString("server"), photo
									.getString("secret"), title
									.getString("_content")));
							// One ShowResult per successful reply, so the grid is rebuilt once per
							// favorite as the replies arrive.
							EventBus.getDefault().post(new ShowResult());

						} catch (Exception e) {
							Log.e("Error", e.toString());

							EventBus.getDefault().post(new ErrorResult());

						}

					} else {
						Log.e("Response Error", response.toString());
						// Closes the unread body here; on success, body().string() reads it fully
						// and closes it.
						response.body().close();
						EventBus.getDefault().post(new ErrorResult());
					}

				}
			});


		}
        
        // Runs right after the requests are queued, before any reply can have arrived.
        loading_bar.setVisibility(View.GONE);

    }
    
    /**
     * Requests one photo's details from single_url with secret and photo_ID, then builds the
     * original-image URL and opens ImageActivity; the final parameters are captured for use in the
     * callback.
     */
    public void getImagesURL(String secret, final String photo_ID, final String farm_num, final String serverID, final String title) throws Exception {
        Request request = new Request.Builder().url(getString(R.string.single_url) + secret + "&photo_id=" + photo_ID).build();

       client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                Log.e("Retrieve images", "request failed. " + e.getMessage());
                EventBus.getDefault().post(new ErrorResult());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {

                    try {
                        JSONObject jsonObj = new JSONObject(response.body().string());
                        JSONObject photo = jsonObj.getJSONObject("photo");

                        // Locals: two taps' callbacks may run at once.
                        String originalsecret = photo.getString("originalsecret");
                        String format = photo.getString("originalformat");
                        
                        JSONObject owner = photo.getJSONObject("owner");
                        JSONObject descriptor = photo.getJSONObject("description");
                        String username = owner.getString("username");
                        String description = descriptor.getString("_content");

                        String info[] = { username, description, title };
 
                        Intent mIntent = new Intent(getActivity(), ImageActivity.class);
                        mIntent.putExtra("img_url", "https://farm" + farm_num + ".staticflickr.com/" + serverID + "/" + photo_ID + "_" + originalsecret + "_o." + format); //Original Image
                        // The info array carries username, description and title, in that order.
                        mIntent.putExtra("info", info);
                        mIntent.putExtra("photo_ID", photo_ID);
                        startActivity(mIntent);

                    } catch (Exception e) {
                        // Parse errors are only logged: no event is posted, so the loading panel
                        // and no-result text stay as they are.
                        Log.e("Error", e.toString());
                }
                } else {
                    Log.e("Response Error", response.toString());
                    response.body().close();
                }
            }
        });
    }

	@Override
	public void onStart() {
		super.onStart();
		// Registration is what lets the onEventMainThread handlers receive events, and replies
		// that arrive after onStop are not delivered here.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(ShowResult event) {
		
		loading_bar.setVisibility(View.GONE);

		// Each ShowResult builds a new adapter over the current list; the adapter holds the list
		// itself, not a copy, and is replaced on the next ShowResult.
		recyclerView.setAdapter(new SimpleStringRecyclerViewAdapter(getActivity(), infoList));
		// Three columns, scrolling vertically.
		recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));

		if (recyclerView.getLayoutManager().getItemCount() == 0) {
			
		}

	}

	@SuppressWarnings("unused")
	public void onEventMainThread(ErrorResult event) {
		loading_bar.setVisibility(View.GONE);
		// A single failed request shows the no-result text even if other requests succeeded.
		no_result_text.setVisibility(View.VISIBLE);
	}

	public class SimpleStringRecyclerViewAdapter
			extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {

		/**
		 * The same list object that infoList referred to when this adapter was built.
		 */
		private List<FlickrPic> mValues;
		private final TypedValue mTypedValue = new TypedValue();
		private int mBackground;
		private final Context mContext;

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {

			holder.mImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					try {
						// Uses the position captured at bind time to pick the photo whose details
						// are requested.
						getImagesURL(mValues.get(position).getSecret(), mValues.get(position).getId(), mValues.get(position).getFarm(), mValues.get(position).getServerID(), mValues.get(position).getTitle());
					} catch (Exception e) {
						
					}

				}
			});

	        Glide.with(holder.mImageView.getContext())
		            .load(mValues.get(position).getPreviewUrl())
		            .placeholder(R.color.image_background)
		            .fitCenter()
		            .into(holder.mImageView);

			// Looks up the loading panel through rootView on each bind, hiding it once any
			// thumbnail is bound.
			rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
		}

		@Override
        public int getItemCount() {
			try{
	            // A null list throws NullPointerException here, which is reported as zero items.
	            return mValues.size();
	        }
			catch(NullPointerException e){
				return 0;
			}
	    }

		public SimpleStringRecyclerViewAdapter(Context context, List<FlickrPic> items) {
			// Resolves the theme's selectable background to a resource id, and onCreateViewHolder
			// applies it to every item view.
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

		public class ViewHolder extends RecyclerView.ViewHolder {
			
			public final View mView;
			public final ImageView mImageView;
			public String mBoundString;

			public ViewHolder(View view) {
				super(view);
				mView = view;
				// The item_image layout must contain an ImageView with id image, or the cast or
				// later calls fail.
				mImageView =  (ImageView) view.findViewById(R.id.image);
			}

			@Override
			public String toString() {
				return super.toString();
			}
		}
	}

}
