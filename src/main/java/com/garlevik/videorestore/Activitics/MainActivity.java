/*
 * Starts the app. On creation it requests both external-storage permissions with request code 1,
 * starts loading the shared interstitial ad, and makes the start button open ListActivity. Neither
 * the permission request nor the ad load is awaited before the button is wired.
 */
package com.garlevik.videorestore.Activitics;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.garlevik.videorestore.Interstitial_Ad_Fb.FacebookInterstitialAds;
import com.garlevik.videorestore.ListActivity;
import com.garlevik.videorestore.R;

/**
 * The launcher: asks for storage access, loads the interstitial and opens the folder listing.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Ends in "/": FolderActivity_Java appends the restored file's name directly.
     */
    public static final String RESTORE_DIR = Environment.getExternalStorageDirectory() + "/VideoRestore/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // No permission-result callback is overridden here, so the start button opens the listing
        // whether or not access was granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        FacebookInterstitialAds.getInstance().LoadInterstitialAds(this);
        findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses MainActivity.this because a bare this would be the anonymous click
                // listener, not a Context.
                MainActivity.this.startActivity(new Intent(MainActivity.this, ListActivity.class));
            }
        });
    }
}
