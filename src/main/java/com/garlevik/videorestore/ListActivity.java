/*
 * Scans all of external storage on a background AsyncTask and collects each folder that directly
 * holds files with a video extension. It then publishes the results to the static folder and
 * image_path lists and shows one row per folder with its video count. A tap starts
 * FolderActivity_Java with the row position, an index into those same static lists. A local
 * "Deleted Paths" broadcast removes the deleted paths from the shared lists and redraws the rows,
 * so the counts are current when the user comes back.
 */
package com.garlevik.videorestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the video files under external storage and lists the folders that hold them.
 */
public class ListActivity extends AppCompatActivity {
    /**
     * Index-aligned: image_path.get(i) holds the video paths of the folder whose path is folder.get(i).
     */
    public static ArrayList<String> folder = new ArrayList<>();
    /**
     * Shared static state: the receiver edits the inner lists in place, while onPostExecute
     * replaces both lists as a whole.
     */
    public static ArrayList<ArrayList<String>> image_path = new ArrayList<>();
    private ListView listView;

    private final BroadcastReceiver deletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // indexOf needs the exact path string that File.getPath produced during the scan; an
            // unknown folder gives -1, and then only the redraw runs.
            int index = ListActivity.folder.indexOf(intent.getStringExtra("folder_name"));
            if (index >= 0) {
                // removeAll drops every occurrence of each deleted path from that folder's list,
                // so the next showFolders count falls by the number removed.
                ListActivity.image_path.get(index).removeAll(intent.getStringArrayListExtra("Deleted List"));
            }
            ListActivity.this.showFolders();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        this.listView = (ListView) findViewById(R.id.list_view);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ListActivity.this, FolderActivity_Java.class);
                intent.putExtra("position", position);
                ListActivity.this.startActivity(intent);
            }
        });
        // Registered before the scan starts and unregistered in onDestroy, so deletions reported
        // while this activity exists update the rows.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.deletedReceiver, new IntentFilter("Deleted Paths"));
        new FindVideos().execute(new Void[0]);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.deletedReceiver);
        super.onDestroy();
    }

    private void showFolders() {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < folder.size(); i++) {
            // The row text is the folder's last path element plus its count; for example, a Camera
            // folder with two videos gives "Camera (2)". Row i always matches folder.get(i).
            rows.add(new File(folder.get(i)).getName() + " (" + image_path.get(i).size() + ")");
        }
        this.listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private class FindVideos extends AsyncTask<Void, Void, Void> {
        /**
         * Filled only on the background thread and handed over in onPostExecute, so the scan
         * itself writes no shared state.
         */
        private final ArrayList<String> found_folder = new ArrayList<>();
        private final ArrayList<ArrayList<String>> found_path = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            scan(Environment.getExternalStorageDirectory());
            return null;
        }

        private void scan(File dir) {
            File[] files = dir.listFiles();
            // listFiles returns null for a path it cannot list, and such a directory is skipped
            // with no row.
            if (files == null) {
                return;
            }
            ArrayList<String> videos = new ArrayList<>();
            for (File file : files) {
                if (file.isDirectory()) {
                    // Depth-first recursion adds a subfolder before its parent, and a parent gets
                    // a row only for videos directly inside it.
                    scan(file);
                } else if (file.getName().toLowerCase().matches(".*\\.(mp4|3gp|mkv|webm|avi|mov|flv|wmv|m4v)")) {
                    // The extension match is case-insensitive and must end the name: c.MKV
                    // matches, but notes.txt or a.mp4.txt does not.
                    videos.add(file.getPath());
                }
            }
            if (!videos.isEmpty()) {
                this.found_folder.add(dir.getPath());
                this.found_path.add(videos);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            ListActivity.folder = this.found_folder;
            ListActivity.image_path = this.found_path;
            // An empty scan still clears the lists and redraws, leaving an empty list under the
            // toast.
            if (this.found_folder.isEmpty()) {
                Toast.makeText(ListActivity.this, "No video found!", Toast.LENGTH_SHORT).show();
            }
            ListActivity.this.showFolders();
        }
    }
}
