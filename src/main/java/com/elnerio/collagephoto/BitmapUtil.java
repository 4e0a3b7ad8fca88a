/*
 * Wraps FileUtils' view factories under the names the menu uses, and copies an asset folder onto
 * storage recursively through FileUtils.copy.
 */
package com.elnerio.collagephoto;

import android.content.Context;
import android.content.res.AssetManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnerio.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * View factories for the menu, and the copy of an asset folder onto storage.
 */
public final class BitmapUtil {
    private BitmapUtil() {
    }

    public static TextView createTextView(Context context, int left, int top, int width, int height) {
        // Text views are placed through FileUtils.place with the same box arguments the other
        // factories take.
        return FileUtils.place(new TextView(context), left, top, width, height);
    }

    public static ImageView createImageView(Context context, int left, int top, int width, int height) {
        return FileUtils.createImageView(context, left, top, width, height);
    }

    public static ImageView createIconView(Context context, int left, int top, int width, int height) {
        return FileUtils.createIconView(context, left, top, width, height);
    }

    public static ImageView createAnimationView(Context context, int left, int top, int width, int height) {
        // An animation view is the same icon view that createIconView makes.
        return FileUtils.createIconView(context, left, top, width, height);
    }

    public static FrameLayout createFrameLayout(Context context, int left, int top, int width, int height) {
        return FileUtils.createLayout(context, left, top, width, height);
    }

    /**
     * Copies what the asset folder holds, sub folders too, into target; an entry that lists no
     * children is a file. A name may hold a sub folder, as some asset managers list them.
     */
    public static void copyAssetFolder(Context context, AssetManager assets, String folder, String target)
            throws IOException {
        new File(target).mkdirs();
        // For a folder theme holding sub folder s with file f.png, the call recurses with theme/s
        // and target/s, then copies f.png there.
        for (String name : assets.list(folder)) {
            String path = folder + "/" + name;
            String[] children = assets.list(path);
            if (children != null && children.length > 0) {
                copyAssetFolder(context, assets, path, target + "/" + name);
            } else {
                File dest = new File(target, name);
                // Makes the file's own folder when the name holds a sub folder, since making
                // target alone would not cover it.
                dest.getParentFile().mkdirs();
                // try-with-resources closes the asset stream even when the copy throws; the
                // IOException reaches the caller and stops the rest of the copy.
                try (InputStream in = assets.open(path)) {
                    FileUtils.copy(in, dest);
                }
            }
        }
    }
}
