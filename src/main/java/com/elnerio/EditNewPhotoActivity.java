/*
 * Decodes the image file named by the link extra and shows it as the whole screen; if decoding
 * fails, the bitmap is null and the view stays empty.
 */
package com.elnerio;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the cropped photo at link.
 */
public class EditNewPhotoActivity extends Activity {
    ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoView = new ImageView(this);
        photoView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("link")));
        setContentView(photoView);
    }
}
