/*
 * Shows one full-size photo downloaded from the URL in its arguments and lets the user set it as
 * wallpaper, save it to external storage or toggle it as a favourite. DownloadImageTask fetches
 * and decodes the bitmap and checks the favourites database off the main thread. Its onPostExecute
 * then stores the bitmap in bmap and sets imageLoaded. The wallpaper and download buttons act only
 * once imageLoaded is true. The favourite button relies on the database field that the task
 * assigns, and a tap before that is swallowed by its catch. Screen views and wallpaper sets are
 * reported to the analytics tracker.
 */
package com.syrozo.ringtone.wallpaper.fragment;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syrozo.ringtone.wallpaper.R;
import com.syrozo.ringtone.wallpaper.database.DatabaseOpenHelper;
import com.syrozo.ringtone.wallpaper.utils.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Full-size preview of one photo with set-wallpaper, download and favourite actions. imageLoaded
 * becomes true once the download task finishes; isFavorite tracks whether photo_id is in the
 * favourites database.
 */
public class PreviewFragment extends Fragment {

    private static final String PACKET = "packet";
    private ImageView imageView, fav_img;
    private View rootView;
    private boolean imageLoaded = false, isFavorite = false;
    private Bitmap bmap = null;
    private String full_url, photo_id;
    private TextView setwallButton;
    private LinearLayout downloadButton, favoriteButton;
    private DatabaseOpenHelper database;
    private Tracker mTracker;

    public static PreviewFragment newInstance(String full_url, String photo_ID) {
        PreviewFragment fragment = new PreviewFragment();
        // The packet is ordered with the URL at index 0 and the photo ID at index 1, matching the
        // reads in onCreateView.
        String[] packet = new String[]{full_url, photo_ID};
        Bundle args = new Bundle();
        args.putStringArray(PACKET, packet);
        fragment.setArguments(args);
        return fragment;
    }

    public PreviewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_preview, container, false);
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        setwallButton = (TextView) rootView.findViewById(R.id.setwallBtn);
        downloadButton = (LinearLayout) rootView.findViewById(R.id.downloadBtn);
        favoriteButton = (LinearLayout) rootView.findViewById(R.id.favoriteBtn);
        fav_img = (ImageView) rootView.findViewById(R.id.fav_img);

        // The cast requires the application object to be the Analytics class.
        Analytics application = (Analytics) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        try {
            // The screen is reported under the fully qualified class name, and tracker failures
            // are ignored.
            String name = this.getClass().getName();
            mTracker.setScreenName(name);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
        }

        full_url = getArguments().getStringArray(PACKET)[0];
        photo_id = getArguments().getStringArray(PACKET)[1];
        // The download starts with every view creation, so the buttons below stay gated until it
        // finishes.
        new DownloadImageTask(imageView).execute(full_url);

        setwallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!imageLoaded)
                    Toast.makeText(getActivity(), getResources().getString(R.string.loading), Toast.LENGTH_LONG).show();
                else {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(getActivity());
                    try {

                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        // Only the display height is used, and the width is derived from the
                        // bitmap's aspect ratio.
                        int height = size.y;

                        int width = bmap.getWidth();
                        // Multiplying before dividing keeps integer precision. For example, a
                        // 4000x3000 bitmap on a 1920-pixel-high display gives 4000*1920/3000 =
                        // 2560.
                        width = width * height / bmap.getHeight();

                        Bitmap bMapScaled = Bitmap.createScaledBitmap(bmap, width, height, true);

                        wallpaperManager.setBitmap(bMapScaled);
                        Toast.makeText(getActivity(), getResources().getString(R.string.done), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Returning here skips the analytics event whenever scaling or setting the
                        // wallpaper fails.
                        return;
                    }

                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Set Wallpaper")
                                .build());
                    } catch (Exception e) {
                    }
                }
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!imageLoaded)
                    Toast.makeText(getActivity(), getResources().getString(R.string.loading), Toast.LENGTH_LONG).show();
                else {
                    // This saves the bitmap already in memory instead of downloading it again.
                    saveImage(bmap);
                }
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // isFavorite flips with each tap, keeping the icon and the stored favourite
                    // in step.
                    if (isFavorite) {
                        database.delete(photo_id);
                        Toast.makeText(getActivity(), getResources().getString(R.string.fav_remove), Toast.LENGTH_LONG).show();
                        fav_img.setImageResource(R.drawable.favorite_btn);
                        isFavorite = false;
                    } else {
                        database.add(photo_id);
                        Toast.makeText(getActivity(), getResources().getString(R.string.fav_add), Toast.LENGTH_LONG).show();
                        fav_img.setImageResource(R.drawable.favorite_btn_2);
                        isFavorite = true;
                    }
                } catch (Exception e) {
                }
            }
        });

        return rootView;
    }

    private void saveImage(Bitmap finalBitmap) {

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/GPWallpaper");
        // The result of mkdirs is ignored, since it is also false when the folder already exists.
        myDir.mkdirs();

        String[] fname = full_url.split("/");
        // The name comes from the last path segment of the URL. For example, ".../987_abc_o.jpg"
        // becomes "Image-987_abc_o.jpg".
        String file_name = "Image-" + fname[fname.length - 1];

        File file = new File(myDir, file_name);
        // An existing file is never overwritten, and only a toast is shown.
        if (file.exists()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.already_downloaded), Toast.LENGTH_LONG).show();
        } else {
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // The image is always written as JPEG at quality 90, whatever extension the
                    // name carries.
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                } finally {
                    out.close();
                }
                Toast.makeText(getActivity(), getResources().getString(R.string.saved_in) + file_name, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // No file is left behind that would read as already downloaded, e.g. when the
                // image failed to download and the bitmap is null.
                file.delete();
                e.printStackTrace();
            }
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {


        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                // The stream is decoded directly. A failed decode returns null without throwing,
                // so only network errors reach the toast below.
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // Toasts must be shown from the UI thread
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
            }
            // The favourite lookup also runs here, off the main thread, so isFavorite is settled
            // before onPostExecute reads it.
            database = new DatabaseOpenHelper(getActivity());
            if (database.check(photo_id)) {
                isFavorite = true;
            } else {
                isFavorite = false;
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // Only the filled icon is set here, and otherwise the layout's default icon stays.
            if (isFavorite) {
                fav_img.setImageResource(R.drawable.favorite_btn_2);
            }
            bmap = result;
            // A null result leaves the image view empty, yet imageLoaded still becomes true.
            bmImage.setImageBitmap(result);
            imageLoaded = true;
            rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        }
    }
}
