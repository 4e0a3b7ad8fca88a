/*
 * Thin factories that place frames and image views through FileUtils, asset copying passed on to
 * BitmapUtil, and two bitmap decoders, one plain and one that subsamples large images.
 */
package com.elnerio.collagephoto;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elnerio.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * View factories for the editor, asset copies and bitmap decoding.
 */
public final class CollageHelper {
    private CollageHelper() {
    }

    public static FrameLayout createFrameLayout(Context context, int left, int top, int width, int height) {
        return FileUtils.createLayout(context, left, top, width, height);
    }

    public static ImageView createImageView(Context context, int left, int top, int width, int height) {
        return FileUtils.createImageView(context, left, top, width, height);
    }

    public static FrameLayout createLineLayout(Context context, int left, int top, int width, int height) {
        // Line and top layouts are plain frames, made the same way as createFrameLayout.
        return FileUtils.createLayout(context, left, top, width, height);
    }

    public static FrameLayout createTopLayout(Context context, int left, int top, int width, int height) {
        return FileUtils.createLayout(context, left, top, width, height);
    }

    /**
     * A button's frame at the right end of its bar, margin away from that end, centred in the
     * bar's height; the bar's left end holds its back button.
     */
    public static FrameLayout createButtonLayout(Context context, int margin, int top, int width, int height) {
        // Left is passed as 0 because gravity and rightMargin set the horizontal place instead.
        FrameLayout layout = FileUtils.createLayout(context, 0, top, width, height);
        // The cast assumes FileUtils.createLayout sets FrameLayout.LayoutParams; other params
        // would throw ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        params.rightMargin = margin;
        return layout;
    }

    public static void copyAssets(Context context, AssetManager assets, String folder, String target) throws IOException {
        BitmapUtil.copyAssetFolder(context, assets, folder, target);
    }

    public static Bitmap loadBitmap(String path) {
        // decodeFile returns null when the file is missing or is not an image.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes the image scaled down by a power of two while it stays at least size pixels on its
     * shorter side.
     */
    public static Bitmap decodeBitmap(File file, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        // For a 4000x3000 image and size 700: 1500 and 750 are both at least 700, so sample
        // becomes 4, and 375 ends the loop; the result is 1000x750.
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        // Fresh options clear inJustDecodeBounds, so the second pass decodes pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
