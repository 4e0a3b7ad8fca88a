/*
 * Fills names from the save folder's listing once in onCreate and shows them in a simple list; a
 * tap passes the full path of that entry to SaveActivity.
 */
package com.elnerio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * The gallery: the files in the save folder; a tap opens SaveActivity on that file.
 */
public class MyVideoActivity extends Activity {
    ListView listView;
    /**
     * Backs both the adapter and the click handler, so a position from the list indexes the same
     * name.
     */
    final ArrayList<String> names = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // list returns null when the folder is missing or can't be read, which leaves the list
        // empty; names come in no guaranteed order.
        String[] files = new File(PathHelper.getSaveFolder()).list();
        if (files != null) {
            for (String name : files) {
                names.add(name);
            }
        }
        listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyVideoActivity.this, SaveActivity.class);
                // Rebuilt from the folder and the name, since only names are stored.
                intent.putExtra("KEY_LINK_VIDEO", PathHelper.getSaveFolder() + "/" + names.get(position));
                startActivity(intent);
            }
        });
        setContentView(listView);
    }
}
