/*
 * Shows one photo in two swipeable tabs, a preview page and an information page. onCreate wires a
 * SectionsPagerAdapter into the ViewPager and TabLayout, then reads the img_url, photo_ID and info
 * extras into fields. The adapter hands those fields to PreviewFragment and InformationFragment
 * when it builds each page.
 */
package com.syrozo.ringtone.wallpaper.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.syrozo.ringtone.wallpaper.R;
import com.syrozo.ringtone.wallpaper.fragment.InformationFragment;
import com.syrozo.ringtone.wallpaper.fragment.PreviewFragment;

public class ImageActivity extends AppCompatActivity {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    private String full_url;
    private String photo_id;
    private String[] info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.image_title));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimaryDark)));

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);


        // getItem reads full_url, photo_id and info when it runs, so these fields must be set
        // before the pager first builds its pages; an absent extra leaves its field null.
        full_url = getIntent().getStringExtra("img_url");
        Log.e("Link", ""+ full_url);

        photo_id = getIntent().getStringExtra("photo_ID");

        info = getIntent().getStringArrayExtra("info");

    }

    /**
     * Only delegates, so back behaves exactly as it does in AppCompatActivity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 gets the preview with the image URL and the photo id; every other position,
         * in practice 1 since getCount is 2, gets the info array.
         */
        @Override
        public Fragment getItem(int position) {

            // getItem is called to instantiate the fragment for the given page.
            if( position == 0 )
                return PreviewFragment.newInstance(full_url, photo_id);
            else
                return InformationFragment.newInstance(info);
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        /**
         * Tab titles come from string resources; any position other than 0 or 1 returns null.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            String tab_name = null;
            switch (position){
                case 0 :
                    tab_name = getResources().getString(R.string.preview_image);
                    break;
                case 1 :
                    tab_name = getResources().getString(R.string.info_image);
                    break;
            }
            return tab_name;
        }
    }

    /**
     * The up arrow finishes this activity; other items go to the superclass.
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
}
