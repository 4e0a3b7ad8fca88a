/*
 * Reuses AllProductsActivity's list loading and icon list, changing only the list address, the
 * JSON key and what a tap does. A tap downloads the item on a background task and reports back on
 * the UI thread.
 */
package com.elnerio;

import android.os.AsyncTask;
import android.widget.Toast;

import com.elnerio.ladyload.AllProductsActivity;
import com.elnerio.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Lists the content server's backgrounds; a tap downloads that one into the image folder, where
 * it is its own thumbnail, and returns RESULT_OK.
 */
public class ThemeActivity extends AllProductsActivity {

    @Override
    protected String getListUrl() {
        return PathHelper.getServerUrl() + "/bothers.json";
    }

    @Override
    protected String getListKey() {
        return "bothers";
    }

    @Override
    protected void onItemClick(final HashMap<String, String> item) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String link = item.get("link");
                PathHelper.createFolders();
                // Keeps only the part after the last slash, so bother/b1.png is saved as b1.png; a
                // link without a slash keeps its whole name.
                File dest = new File(PathHelper.getImagePath(link.substring(link.lastIndexOf('/') + 1)));
                try (InputStream in = new URL(PathHelper.getServerUrl() + "/" + link).openStream()) {
                    FileUtils.copy(in, dest);
                    return true;
                } catch (Exception e) {
                    // Removes a partly written file, so a failed download leaves no broken image
                    // in the image folder.
                    dest.delete();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                if (done) {
                    // Tells the caller that a new background is on disk.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(ThemeActivity.this, "Download Error", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
