/*
 * Displays the image file named by the "image_path" extra and, on a button tap, sets it as the
 * device wallpaper scaled to the screen height. onCreate decodes the bitmap and raises imageLoaded
 * together, and the click listener reads both. It only builds a wallpaper when the flag is set.
 */
package com.syrozo.ringtone.wallpaper.activity;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrozo.ringtone.wallpaper.R;

import java.io.File;

public class SingleImageActivity extends AppCompatActivity {

    /**
     * Keeps the full-size decoded image so the listener can rescale it to the current screen
     * height at tap time.
     */
    private Bitmap myBitmap;
    private boolean imageLoaded = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_image);

        //Toolbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(SingleImageActivity.this, R.color.colorPrimaryDark)));

        // The path is read once from the launching intent, and the flag below depends only on
        // whether that file exists at this moment.
        File imgFile = new  File(getIntent().getStringExtra("image_path"));

        if(imgFile.exists()){
            imageLoaded = true;
            // decodeFile loads the image at full resolution with no sampling, so large files are
            // held entirely in memory.
            myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            ImageView myImage = (ImageView) findViewById(R.id.imageView);
            myImage.setImageBitmap(myBitmap);
        }

        TextView setwallButton = (TextView) findViewById(R.id.setwallBtn);
        setwallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no file, the click only shows a toast, and imageLoaded is never set later.
                if(!imageLoaded){
                    Toast.makeText(SingleImageActivity.this,"Loading...",Toast.LENGTH_LONG).show();
                }else{
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(SingleImageActivity.this);
                    try
                    {
                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        // Only the display height is used. The width is derived from it, so the
                        // wallpaper keeps the image's aspect ratio and may be wider or narrower
                        // than the screen.
                        int screenHeight = size.y;

                        // scale width to keep the aspect ratio at screen height
                        int width = myBitmap.getWidth();
                        // Multiplying before dividing keeps the integer result precise. For
                        // example, a 1000x2000 bitmap on a screen 1920 pixels high gives
                        // 1000*1920/2000 = 960.
                        width = width * screenHeight / myBitmap.getHeight();

                        // With filter set to true, createScaledBitmap smooths the resized pixels.
                        // Any exception from scaling or setBitmap skips the success toast and is
                        // printed by the catch below.
                        wallpaperManager.setBitmap(Bitmap.createScaledBitmap(myBitmap, width, screenHeight, true));
                        // "Done" appears only when setBitmap returns without throwing.
                        Toast.makeText(SingleImageActivity.this,"Done",Toast.LENGTH_LONG).show();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
}
