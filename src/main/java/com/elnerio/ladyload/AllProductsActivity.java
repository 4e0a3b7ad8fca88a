/*
 * Fetches a JSON list from the content server off the UI thread and turns each item into a square
 * icon that runs onItemClick when tapped. Subclasses change the list address, the array key and
 * the tap by overriding getListUrl, getListKey and onItemClick. onCreate must set listLayout
 * before the task starts.
 */
package com.elnerio.ladyload;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elnerio.PathHelper;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the content server's other apps; a tap opens the app's page.
 */
public class AllProductsActivity extends Activity {
    /**
     * Set in onCreate, so the task's onPostExecute can append to it.
     */
    public LinearLayout listLayout;
    /**
     * Grows with every item shown; each entry holds id, icon and link strings.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listLayout = setListContent(this);
        new LoadListTask().execute();
    }

    /**
     * Makes a vertical list in a scroll view the screen's content.
     */
    public static LinearLayout setListContent(Activity activity) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView holds one child, so the list is that child and items go into the list.
        scroll.addView(list);
        activity.setContentView(scroll);
        return list;
    }

    protected String getListUrl() {
        return PathHelper.getServerUrl() + "/products.json";
    }

    protected String getListKey() {
        return "products";
    }

    protected void onItemClick(HashMap<String, String> item) {
        // The link is opened as a URI by whatever app handles ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.get("link"))));
    }

    /**
     * Reads the list as ThemeListTask does: items only when success is 1, a "Load Error" toast
     * otherwise, and nothing when the server does not answer.
     */
    class LoadListTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... args) {
            ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
            // Runs on a worker thread, since Android does not allow network calls on the UI
            // thread.
            JSONObject json = new JsonHttpClient().makeHttpRequest(getListUrl(), "GET", new ArrayList<NameValuePair>());
            if (json == null) {
                return list;
            }
            try {
                // getInt throws when success is missing, which lands in the catch and returns an
                // empty list.
                if (json.getInt("success") == 1) {
                    JSONArray array = json.getJSONArray(getListKey());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject c = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // Each item needs id, icon and link; a missing one throws, so items read
                        // before it are kept and the rest are dropped.
                        map.put("id", c.getString("id"));
                        map.put("icon", c.getString("icon"));
                        map.put("link", c.getString("link"));
                        list.add(map);
                    }
                } else {
                    // doInBackground runs off the UI thread, so the toast is posted to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AllProductsActivity.this, "Load Error", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> list) {
            // onPostExecute runs on the UI thread, where views may be added; each icon is a square
            // a third of the screen width.
            int size = getResources().getDisplayMetrics().widthPixels / 3;
            for (final HashMap<String, String> item : list) {
                ImageView image = new ImageView(AllProductsActivity.this);
                image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                image.setContentDescription(item.get("id"));
                // Icon paths are relative to the server address, so icon a.png loads from the
                // server root's /a.png.
                Glide.with(AllProductsActivity.this).load(PathHelper.getServerUrl() + "/" + item.get("icon")).into(image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClick(item);
                    }
                });
                listLayout.addView(image);
                items.add(item);
            }
        }
    }
}
