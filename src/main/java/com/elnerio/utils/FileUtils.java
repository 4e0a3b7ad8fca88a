/*
 * Gathers static helpers for files, media and views: copying a stream into a file, turning a
 * picked Uri into a readable path, reading a media duration, scaling and saving bitmaps, and
 * building views pinned at a left and top margin. Both copyFile and getPath go through copy, which
 * closes only the output it opens. Every view factory goes through place, which gives the view new
 * FrameLayout layout params. No state is kept, so each method works only on its arguments.
 */
package com.elnerio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers, and the view factories that place a view at a left and top margin inside a
 * FrameLayout.
 */
public final class FileUtils {
    /**
     * The private constructor stops instances from being made, since every member is static.
     */
    private FileUtils() {
    }

    public static boolean exists(String path) {
        // A null path gives false before any File is built, because new File with a null String
        // throws NullPointerException.
        return path != null && new File(path).exists();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void delete(File file) {
        // listFiles returns null for a plain file or for a folder that can't be listed, so the
        // recursion only descends into folders it can read.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children are removed first because File.delete removes a folder only when it is empty.
        file.delete();
    }

    /**
     * Copies src into dir under name, creating dir when missing; returns false when it fails.
     */
    public static boolean copyFile(String src, String dir, String name) {
        // mkdirs also creates missing parents and does nothing when dir already exists, so the
        // copy can go ahead either way.
        new File(dir).mkdirs();
        // A missing source, an unwritable target and a failed read all arrive here as IOException
        // and become false; the input stream is closed on both paths.
        try (InputStream in = new FileInputStream(src)) {
            copy(in, new File(dir, name));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads 8192-byte chunks until the end of the stream, so a 20000-byte stream is written as
     * 8192, 8192 and 3616 bytes. The target file is truncated first and closed here, but in stays
     * open for the caller to close.
     */
    public static void copy(InputStream in, File dest) throws IOException {
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * A time stamp that keeps saved files apart, such as "20261216_013005_".
     */
    public static String getFilePrefix() {
        // Locale.US keeps the digits ASCII whatever the device language is, and a new formatter on
        // each call means no SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_", Locale.US).format(new Date());
    }

    /**
     * The media's duration in milliseconds.
     */
    public static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The duration comes back as a string of milliseconds; when the key is missing,
            // parseLong receives null and throws NumberFormatException, which reaches the caller
            // after release has run.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            try {
                // Release runs on both the success and the exception path, and its own failure is
                // swallowed so it can't replace the result or the first exception.
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A file path for a picked Uri: a file Uri's own path, or for content a copy of its stream in
     * the cache folder; null when it can't be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A Uri with no scheme is also read as a bare file path.
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        File dest = new File(context.getCacheDir(), uri.getLastPathSegment().replace('/', '_'));
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            copy(in, dest);
            return dest.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // Passing true filters the scaled pixels so they come out smoothed; a new bitmap is
        // returned.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes the bitmap into dir under name as a JPEG.
     */
    public static void saveBitmap(Bitmap bitmap, String dir, String name) {
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            // The bitmap is written as a JPEG at quality 95 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
        }
    }

    /**
     * Gives the view a size and places it at left and top inside its FrameLayout; -1 and -2 are
     * MATCH_PARENT and WRAP_CONTENT.
     */
    public static <T extends View> T place(T view, int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // Pinning the view to the top-left corner makes leftMargin and topMargin offsets from the
        // parent's corner.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.leftMargin = left;
        params.topMargin = top;
        view.setLayoutParams(params);
        // Returning the same view typed as T lets the factories below call ImageView methods on
        // the result without a cast.
        return view;
    }

    public static FrameLayout createLayout(Context context, int left, int top, int width, int height) {
        return place(new FrameLayout(context), left, top, width, height);
    }

    public static FrameLayout createItemLayout(Context context, int left, int top, int width, int height) {
        // Gives the same result as createLayout; only the name differs.
        return createLayout(context, left, top, width, height);
    }

    public static FrameLayout createInnerLayout(Context context, int left, int top, int width, int height) {
        // Gives the same result as createLayout; only the name differs.
        return createLayout(context, left, top, width, height);
    }

    public static Button createButton(Context context, int left, int top, int width, int height) {
        return place(new Button(context), left, top, width, height);
    }

    public static ImageView createImageView(Context context, int left, int top, int width, int height) {
        ImageView view = place(new ImageView(context), left, top, width, height);
        // CENTER_CROP fills the whole slot and cuts off whatever overflows, unlike the FIT_CENTER
        // used by createIconView.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return view;
    }

    /**
     * An icon keeps its whole picture, centred in its slot.
     */
    public static ImageView createIconView(Context context, int left, int top, int width, int height) {
        ImageView view = place(new ImageView(context), left, top, width, height);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }
}
