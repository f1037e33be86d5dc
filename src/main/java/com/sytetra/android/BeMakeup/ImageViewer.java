/*
 * Shows one saved photo, decoded at a power-of-two reduction so its longer side is at most
 * MAX_SIDE, letterboxed on black and filling the activity.
 */
package com.sytetra.android.BeMakeup;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Full screen viewer of one saved photo; the path comes in the "PhotoFile" extra.
 */
public class ImageViewer extends Activity {

    // Longest side the photo is decoded at.
    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String path = getIntent().getStringExtra("PhotoFile");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the photo's size, not its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles until the side fits: a 5000-pixel side gives 2, then 4, whose 1250 stops.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        // Fresh options, so the second decode reads the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;

        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
        setContentView(imageView);
    }
}
