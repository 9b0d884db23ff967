/*
 * Shows a fixed list of eleven wallpaper categories plus a trailing empty entry. A tap opens
 * CategoryActivity with a group id and the category's display name. When the view is created it
 * records a screen view with the application's analytics tracker, and each handled tap sends an
 * event naming the category. Positions 0 to 10 each match one cat_list entry and one hard-coded
 * group id. Position 11, the empty string, matches no branch, so tapping it does nothing.
 */
package com.syrozo.ringtone.wallpaper.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syrozo.ringtone.wallpaper.R;
import com.syrozo.ringtone.wallpaper.activity.CategoryActivity;
import com.syrozo.ringtone.wallpaper.utils.Analytics;

public class CategoryFragment extends Fragment {
	
    /**
     * Assigned in onCreateView before the click listener is attached, so it is set before any row
     * can be tapped.
     */
    private Tracker mTracker;
	
    private static final String ARG_SECTION_NUMBER = "section_number";
    
	/**
	 * Takes no arguments, and the fragment reads no bundle.
	 */
	public static CategoryFragment newInstance() {
		return new CategoryFragment();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category, container, false);
        
        final ListView category_list = (ListView) rootView.findViewById(R.id.category_list);
        
        // The cast needs the app's Application object to be Analytics; any other class throws
        // ClassCastException here and the view is not built.
        Analytics application = (Analytics) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        
        // Tracking failures are swallowed so they never stop the view from being returned.
        try{
        	// The screen name is the fully qualified class name,
        	// com.syrozo.ringtone.wallpaper.fragment.CategoryFragment.
        	String screenName = this.getClass().getName();
        	mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e){
        	
        }
        
        // The order here sets both the row order and the positions tested in onItemClick; the
        // twelfth entry, "", gives a blank row at index 11.
        final String cat_list [] = {getResources().getString(R.string.wallpaper_cat_0),getResources().getString(R.string.wallpaper_cat_1),getResources().getString(R.string.wallpaper_cat_2),
        		getResources().getString(R.string.wallpaper_cat_3),getResources().getString(R.string.wallpaper_cat_4),getResources().getString(R.string.wallpaper_cat_5),
        		getResources().getString(R.string.wallpaper_cat_6),getResources().getString(R.string.wallpaper_cat_7),getResources().getString(R.string.wallpaper_cat_8),
        		getResources().getString(R.string.wallpaper_cat_9),getResources().getString(R.string.wallpaper_cat_10),""};
        
        // ArrayAdapter's single-resource constructor needs item_category's root to be a TextView,
        // or binding a row throws.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.item_category,cat_list);
        
        category_list.setAdapter(adapter);
        
        category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The branches differ only in group id, cat_list index and event action; a new
				// category needs a cat_list entry and a branch with the same index, so position
				// and index stay aligned.
				if (position == 0) {
					Intent mIntent = new Intent(getActivity(), CategoryActivity.class);
					// CategoryActivity receives the group id exactly as written here and the
					// display name from cat_list.
					mIntent.putExtra("group_id", "2947379@N21");
					mIntent.putExtra("name", cat_list[0]);
					// The event is sent before startActivity, and its failure is ignored, so
					// navigation still happens when tracking throws.
					try {
	                	mTracker.send(new HitBuilders.EventBuilder()
	                	.setCategory("Action").setAction("Wallpaper Girl").build());
	                } catch (Exception e){
	                	
	                }
					startActivity(mIntent);
					
				} else if (position == 1) {
					Intent mIntent = new Intent(getActivity(), CategoryActivity.class);
					mIntent.putExtra("group_id", "2899911@N25");
					mIntent.putExtra("name", cat_list[1]);
					try {
	                	mTracker.send(new HitBuilders.EventBuilder()
	                	.setCategory("Action").setAction("Wallpaper Cars").build());
	                } catch (Exception e){
	                	
	                }
					startActivity(mIntent);
					
				} else if (position == 2) {
					Intent mIntent = new Intent(getActivity(), CategoryActivity.class);
					mIntent.putExtra("group_id", "2946769@N21");
					mIntent.putExtra("name", cat_list[2]);
					try {
	                	mTracker.send(new HitBuilders.EventBuilder()
	                	.setCategory("Action").setAction("Wallpaper Couple").build());
	                } catch (Exception e){
	                	
	                }
					startActivity(mIntent);
					
				} else if (position == 3) {
					Intent mIntent = new Intent(getActivity(), CategoryActivity.class);
					mIntent.putExtra("group_id", "2908488@N21");
					mIntent.putExtra("name", cat_list[3]);
					try {
	                	mTracker.send(new HitBuilders.EventBuilder()
	                	.setCategory("Action").setAction("Wallpaper Men").build());
	                } catch (Exception e){
	                	
	                }
					startActivity(mIntent);
					
				} else if (position == 4) {
					Intent mIntent = new Intent(getActivity(), CategoryActivity.class);
					mIntent.putExtra("group_id", "2922476@N20");
					mIntent.putExtra("name", cat_list[4]);
					try {
	                	mTracker.send(new HitBuilders.EventBuilder()
	                	.setCategory("Action").setAction("Wallpaper OEM").build());
	                } catch (Exception e){
	                	
	                }
					startActivity(mIntent);
					
				} else if (position == 5) {
					Intent mIntent = new Intent(getActivity(), CategoryActivity.class);
					mIntent.putExtra("group_id", "2946595@N21");
					mIntent.putExtra("name", cat_list[5]);
					try {
	                	mTracker.send(new HitBuilders.EventBuilder()
	                	.setCategory("Action").setAction("Wallpaper Nature").build());
	                } catch (Exception e){
	                	
	                }
					startActivity(mIntent);
					
				} else if (position == 6) {
					Intent mIntent = new Intent(getActivity(), CategoryActivity.class);
					mIntent.putExtra("group_id", "2924537@N20");
					mIntent.putExtra("name", cat_list[6]);
					try {
	                	mTracker.send(new HitBuilders.EventBuilder()
	                	.setCategory("Action").setAction("Wallpaper Space").build());
	                } catch (Exception e){
	                	
	                }
					startActivity(mIntent);
					
				} else if (position == 7) {
					Intent mIntent = new Intent(getActivity(), CategoryActivity.class);
					mIntent.putExtra("group_id", "2921666@N20");
					mIntent.putExtra("name", cat_list[7]);
					try {
	                	mTracker.send(new HitBuilders.EventBuilder()
	                	.setCategory("Action").setAction("Wallpaper Airplane").build());
	                } catch (Exception e){
	                	
	                }
					startActivity(mIntent);
					
				} else if (position == 8) {
					Intent mIntent = new Intent(getActivity(), CategoryActivity.class);
					mIntent.putExtra("group_id", "2946955@N21");
					mIntent.putExtra("name", cat_list[8]);
					try {
	                	mTracker.send(new HitBuilders.EventBuilder()
	                	.setCategory("Action").setAction("Wallpaper Minimalistic").build());
	                } catch (Exception e){
	                	
	                }
					startActivity(mIntent);
					
				} else if (position == 9) {
					Intent mIntent = new Intent(getActivity(), CategoryActivity.class);
					mIntent.putExtra("group_id", "2935259@N22");
					mIntent.putExtra("name", cat_list[9]);
					try {
	                	mTracker.send(new HitBuilders.EventBuilder()
	                	.setCategory("Action").setAction("Wallpaper Modern").build());
	                } catch (Exception e){
	                	
	                }
					startActivity(mIntent);
					
				} else if (position == 10) {
					Intent mIntent = new Intent(getActivity(), CategoryActivity.class);
					mIntent.putExtra("group_id", "2899491@N25");
					mIntent.putExtra("name", cat_list[10]);
					try {
	                	mTracker.send(new HitBuilders.EventBuilder()
	                	.setCategory("Action").setAction("Wallpaper Other").build());
	                } catch (Exception e){
	                	
	                }
					// Starts CategoryActivity for the last category.
					startActivity(mIntent);
				}
				
			}
		});
        
        return rootView;
    }
	
}
