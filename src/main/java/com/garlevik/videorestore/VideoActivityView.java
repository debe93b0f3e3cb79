/*
 * Lists the file names found in MainActivity.RESTORE_DIR, reusing the listing's layout.
 */
package com.garlevik.videorestore;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garlevik.videorestore.Activitics.MainActivity;

import java.io.File;

/**
 * Lists the names of the videos restored into MainActivity.RESTORE_DIR.
 */
public class VideoActivityView extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        String[] names = new File(MainActivity.RESTORE_DIR).list();
        ListView listView = (ListView) findViewById(R.id.list_view);
        // File.list returns null when the directory is missing, for example before any restore,
        // and an empty list is shown instead.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names == null ? new String[0] : names));
    }
}
