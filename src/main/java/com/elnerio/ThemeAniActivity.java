/*
 * Builds a scrolling list of theme previews from disk: the frames folder first, then every entry
 * of the download folder. A folder counts only if it holds d1.png, which Glide shows as its
 * preview. A tap stores that folder as the editor's theme and closes the screen.
 */
package com.elnerio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.elnerio.ladyload.AllProductsActivity;
import com.elnerio.model.ThemeItem;
import com.elnerio.utils.FileUtils;

import java.io.File;

/**
 * Lists the animated themes on disk, the menu's frames and each downloaded theme that holds
 * d1.png; a tap makes it the editor's theme and returns RESULT_OK.
 */
public class ThemeAniActivity extends Activity {
    LinearLayout listLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listLayout = AllProductsActivity.setListContent(this);
        addTheme(new File(PathHelper.getFramesFolder()));
        // listFiles returns null when the folder is missing, and then no downloaded theme is
        // listed.
        File[] downloads = new File(PathHelper.getDownloadPath("")).listFiles();
        if (downloads != null) {
            for (File folder : downloads) {
                addTheme(folder);
            }
        }
    }

    void addTheme(final File folder) {
        final String first = folder.getPath() + "/d1.png";
        if (!FileUtils.exists(first)) {
            return;
        }
        // Each preview is a square a third of the screen width, for example 360 pixels on a
        // 1080-pixel-wide screen.
        int size = getResources().getDisplayMetrics().widthPixels / 3;
        ImageView image = new ImageView(this);
        image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        image.setBackgroundColor(0xffe6f1f1);
        image.setContentDescription(folder.getName());
        Glide.with(this).load(first).into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The folder becomes the link and d1.png the icon; position and size are all zero
                // here.
                EditVideoActivity.session.theme = new ThemeItem(folder.getPath(), first, 0f, 0f, 0f, 0f);
                setResult(RESULT_OK);
                finish();
            }
        });
        listLayout.addView(image);
    }
}
