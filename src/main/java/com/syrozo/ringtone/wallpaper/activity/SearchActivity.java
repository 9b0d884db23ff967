/*
 * Opens a search for the "keyword" extra. The action bar shows the keyword, and
 * MainActivity.showTabs fills the pager with a keyword fragment and a hashtag fragment, each given
 * the same keyword. The up arrow just finishes this screen.
 */
package com.syrozo.ringtone.wallpaper.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.syrozo.ringtone.wallpaper.R;
import com.syrozo.ringtone.wallpaper.fragment.SearchHashtagFragment;
import com.syrozo.ringtone.wallpaper.fragment.SearchKeywordFragment;

/**
 * Searches the "keyword" extra two ways, one tab each: as free text and as a hashtag.
 */
public class SearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares MainActivity's activity_image layout because showTabs looks up that layout's
        // container and tabs views.
        setContentView(R.layout.activity_image);
        String keyword = getIntent().getStringExtra("keyword");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(keyword);
        actionBar.setDisplayHomeAsUpEnabled(true);

        MainActivity.showTabs(this, new Fragment[]{SearchKeywordFragment.newInstance(keyword),
                SearchHashtagFragment.newInstance(keyword)}, R.string.tab_keyword, R.string.tab_hashtag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
