/*
 * Shows a fixed list of thirteen ringtone categories and routes each tap. Most rows open
 * RingtoneCategoryActivity with a lowercase "filter" key and the row's label as "name", while the
 * second row opens a store listing through openAppRating instead. On creation it records a screen
 * view with the Tracker taken from the Application object, and keeps that tracker in a field so
 * the click listener can log one event per tap. The Up arrow in the action bar finishes the
 * activity.
 */
package com.syrozo.ringtone.wallpaper.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syrozo.ringtone.wallpaper.R;
import com.syrozo.ringtone.wallpaper.utils.Analytics;

import java.util.List;

public class RingtoneListActivity extends AppCompatActivity {

    /**
     * Set once in onCreate and reused by every click branch. Each send is wrapped in try/catch, so
     * an exception from analytics does not stop the navigation that follows it.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_list);

        // The cast throws ClassCastException unless getApplication() returns an Analytics
        // instance, so this screen depends on that application class being in place.
        Analytics application = (Analytics) getApplication();
        mTracker = application.getDefaultTracker();

        try {
            // The fully qualified class name is reported as the screen name, so moving or renaming
            // the class changes what analytics records.
            String screenName = this.getClass().getName();
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
        }

        ListView category_list = (ListView) findViewById(R.id.category_list);

        //Toolbar
        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(getResources().getString(R.string.zizi_ringtone));
        // The home-as-up arrow enabled here is handled in onOptionsItemSelected, which finishes
        // the activity.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(RingtoneListActivity.this, R.color.intro_background)));

        // Row order is a contract with the click listener, because each index here is matched by a
        // position branch below. Inserting or reordering entries shifts which filter a label
        // opens. For example, index 4 is the Samsung label, and position 4 sends filter "samsung"
        // with cat_list[4] as the name. Labels are built from string resources with brand names
        // appended.
        final String[] cat_list = {
                getResources().getString(R.string.ringtone_for) + " Android",
                getResources().getString(R.string.ringtone_for) + " iOS",
                getResources().getString(R.string.ringtone_for) + " Nokia",
                getResources().getString(R.string.ringtone_for) + " HTC",
                getResources().getString(R.string.ringtone_for) + " Samsung",
                getResources().getString(R.string.ringtone_for) + " Microsoft Lumia",
                getResources().getString(R.string.ringtone_for) + " " + getResources().getString(R.string.classic_telephone),
                getResources().getString(R.string.funny_ringtone),
                getResources().getString(R.string.ringtone_for) + " Oppo",
                getResources().getString(R.string.ringtone_for) + " Huawei",
                getResources().getString(R.string.ringtone_for) + " LG",
                getResources().getString(R.string.ringtone_for) + " Motorola",
                getResources().getString(R.string.ringtone_for) + " " + getResources().getString(R.string.other_devices)
        };

        // With this three-argument constructor, ArrayAdapter requires item_category to be a
        // TextView, and it writes each label's toString() into it.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(RingtoneListActivity.this, R.layout.item_category, cat_list);
        category_list.setAdapter(adapter);

        // Each tap is tested against every position with separate if statements. Since the
        // positions are distinct, at most one branch runs, and a position outside 0–12 does
        // nothing.
        category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //Android
                if (position == 0) {
                    // "filter" carries a lowercase key for the row and "name" carries the visible
                    // label. For example, position 0 sends "android" and the "Ringtone for
                    // Android"-style text from cat_list[0].
                    Intent mIntent = new Intent(RingtoneListActivity.this, RingtoneCategoryActivity.class);
                    mIntent.putExtra("filter", "android");
                    mIntent.putExtra("name", cat_list[position]);
                    try {
                        // The event is sent before startActivity. If sending throws, the exception
                        // is swallowed and the next screen still opens.
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Ringtone Android")
                                .build());
                    } catch (Exception e) {
                    }
                    startActivity(mIntent);
                }

                //iOs
                if (position == 1) {
                    // This row leaves the app's own screens: it opens a store page for another
                    // package rather than RingtoneCategoryActivity, and its analytics event is
                    // sent after that launch.
                    openAppRating(RingtoneListActivity.this, "com.example.ringtones.iphone");

                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Ringtone iOS")
                                .build());
                    } catch (Exception e) {
                    }

                }

                //Nokia
                if (position == 2) {
                    Intent mIntent = new Intent(RingtoneListActivity.this, RingtoneCategoryActivity.class);
                    mIntent.putExtra("filter", "nokia");
                    mIntent.putExtra("name", cat_list[position]);
                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Ringtone Nokia")
                                .build());
                    } catch (Exception e) {
                    }
                    startActivity(mIntent);
                }

                //HTC
                if (position == 3) {
                    Intent mIntent = new Intent(RingtoneListActivity.this, RingtoneCategoryActivity.class);
                    mIntent.putExtra("filter", "htc");
                    mIntent.putExtra("name", cat_list[position]);
                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Ringtone HTC")
                                .build());
                    } catch (Exception e) {
                    }

                    startActivity(mIntent);
                }

                //Samsung
                if (position == 4) {
                    Intent mIntent = new Intent(RingtoneListActivity.this, RingtoneCategoryActivity.class);
                    mIntent.putExtra("filter", "samsung");
                    mIntent.putExtra("name", cat_list[position]);
                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Ringtone Samsung")
                                .build());
                    } catch (Exception e) {
                    }

                    startActivity(mIntent);
                }

                //Microsoft Lumia
                if (position == 5) {
                    Intent mIntent = new Intent(RingtoneListActivity.this, RingtoneCategoryActivity.class);
                    mIntent.putExtra("filter", "lumia");
                    mIntent.putExtra("name", cat_list[position]);
                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Ringtone Lumia")
                                .build());
                    } catch (Exception e) {
                    }

                    startActivity(mIntent);
                }

                //Classic Telephone
                if (position == 6) {
                    // This row sends no analytics event, unlike the other rows.
                    Intent mIntent = new Intent(RingtoneListActivity.this, RingtoneCategoryActivity.class);
                    mIntent.putExtra("filter", "telephone");
                    mIntent.putExtra("name", cat_list[position]);

                    startActivity(mIntent);
                }

                //Funny Ringtone
                if (position == 7) {
                    // The action string here is "Funny Ringtone" rather than the "Ringtone
                    // <brand>" pattern used by the brand rows.
                    Intent mIntent = new Intent(RingtoneListActivity.this, RingtoneCategoryActivity.class);
                    mIntent.putExtra("filter", "funny");
                    mIntent.putExtra("name", cat_list[position]);
                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Funny Ringtone")
                                .build());
                    } catch (Exception e) {
                    }

                    startActivity(mIntent);
                }

                //Oppo
                if (position == 8) {
                    Intent mIntent = new Intent(RingtoneListActivity.this, RingtoneCategoryActivity.class);
                    mIntent.putExtra("filter", "oppo");
                    mIntent.putExtra("name", cat_list[position]);
                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Ringtone Oppo")
                                .build());
                    } catch (Exception e) {
                    }

                    startActivity(mIntent);
                }

                //Huawei
                if (position == 9) {
                    Intent mIntent = new Intent(RingtoneListActivity.this, RingtoneCategoryActivity.class);
                    mIntent.putExtra("filter", "huawei");
                    mIntent.putExtra("name", cat_list[position]);
                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Ringtone Huawei")
                                .build());
                    } catch (Exception e) {
                    }

                    startActivity(mIntent);
                }

                //LG
                if (position == 10) {
                    Intent mIntent = new Intent(RingtoneListActivity.this, RingtoneCategoryActivity.class);
                    mIntent.putExtra("filter", "lg");
                    mIntent.putExtra("name", cat_list[position]);
                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Ringtone LG")
                                .build());
                    } catch (Exception e) {
                    }

                    startActivity(mIntent);
                }

                //Motorola
                if (position == 11) {
                    Intent mIntent = new Intent(RingtoneListActivity.this, RingtoneCategoryActivity.class);
                    mIntent.putExtra("filter", "motorola");
                    mIntent.putExtra("name", cat_list[position]);
                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Ringtone Motorola")
                                .build());
                    } catch (Exception e) {
                    }

                    startActivity(mIntent);
                }

                //Other Devices
                if (position == 12) {
                    // The last row uses filter "other" and a label built from the other_devices
                    // string.
                    Intent mIntent = new Intent(RingtoneListActivity.this, RingtoneCategoryActivity.class);
                    mIntent.putExtra("filter", "other");
                    mIntent.putExtra("name", cat_list[position]);
                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Ringtone Other")
                                .build());
                    } catch (Exception e) {
                    }

                    startActivity(mIntent);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish() pops this activity, so Up returns to whatever screen launched it rather
                // than starting a new parent instance.
                finish();
                return true;

            default:
                // Any other menu id falls through to AppCompatActivity's default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    public static void openAppRating(Context context, String package_name) {
        boolean marketFound = false;
        final Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=" + package_name));
        // Flags 0 means the result is not limited to activities that accept CATEGORY_DEFAULT. The
        // list may be empty, in which case the loop is skipped and the web fallback runs.
        final List<ResolveInfo> otherApps = context.getPackageManager()
                .queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {
                final ActivityInfo otherAppActivity = otherApp.activityInfo;
                final ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name);
                // make sure it does NOT open in the stack of your activity,
                // task reparenting if needed
                rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                rateIntent.setComponent(componentName);
                // FLAG_ACTIVITY_NEW_TASK also lets this launch work when the given Context is not
                // an Activity.
                context.startActivity(rateIntent);
                // marketFound alone decides whether the web fallback below runs. It is set only
                // after the explicit launch has been issued.
                marketFound = true;
                break;

            }
        }

        // if GooglePlay not on phone
        if (!marketFound) {
            // Unlike the market intent, this one has no fixed component and no flags. The system
            // picks the handler, such as a browser, and the page opens in the caller's task.
            final Intent webIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + package_name));
            context.startActivity(webIntent);
        }
    }

}
