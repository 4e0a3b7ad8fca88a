// Stand-in for the Android Image Cropper library's crop screen: it crops the picked image around
// its centre to the asked aspect ratio (the whole image when none is asked), writes it as a JPEG
// into the cache folder and returns its file Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        try (InputStream is = getContentResolver().openInputStream(in.getParcelableExtra(CropImage.EXTRA_SOURCE))) {
            Bitmap src = BitmapFactory.decodeStream(is);
            int w = src.getWidth(), h = src.getHeight();
            int ax = in.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), ay = in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
            if (ax > 0 && ay > 0) {
                if (w * ay > h * ax) {
                    w = h * ax / ay;
                } else {
                    h = w * ay / ax;
                }
            }
            // The centred rectangle is taken with no user input, unlike the library's screen,
            // where the user moves the crop window; for example, 400x300 at 1:1 gives 300x300
            // starting at x 50.
            Bitmap out = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
            File file = new File(getCacheDir(), "cropped" + System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(file)) {
                out.compress(Bitmap.CompressFormat.JPEG, 95, os);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
