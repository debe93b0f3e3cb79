/*
 * Shows one folder's videos as a two-column grid of thumbnails, lets the user select them, and
 * then either deletes the selected files or copies them into MainActivity.RESTORE_DIR. The
 * "position" extra picks the folder by indexing the shared lists in ListActivity. images mirrors
 * folder entry for entry, and the adapter's tap handler, the select buttons, deleteAll and
 * RestoreBackground all read and change the selection lists selected_path and selected_position.
 * Deleting runs on the UI thread, while restoring copies on an AsyncTask and reports its counts
 * back on the UI thread. When the user leaves, the paths deleted during the visit are broadcast
 * within the app; a native ad is loaded into the layout on creation.
 */
package com.garlevik.videorestore;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.garlevik.videorestore.Activitics.MainActivity;
import com.garlevik.videorestore.Interstitial_Ad_Fb.FacebookInterstitialAds;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FolderActivity_Java extends AppCompatActivity {
    private LinearLayout adView1;
    private LinearLayout back_btn;
    private LinearLayout btn_layout;
    private LinearLayout delete_btn;
    private LinearLayout deselect_all_btn;
    Dialog dialog;
    private String folder_name;
    private LinearLayout loading_layout;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;
    private ProgressBar progressBar;
    private SimpleStringRecyclerViewAdapter rec_adapter;
    private RecyclerView recyclerView;
    private LinearLayout restore_btn;
    private LinearLayout select_all_btn;
    private Toolbar toolbar;
    private boolean clicked = false;
    /**
     * Written on the worker thread by RestoreBackground and read in onPostExecute, which the
     * AsyncTask runs after the copying has finished.
     */
    private int count_copied = 0;
    private int count_error = 0;
    private ArrayList<String> folder = new ArrayList<>();
    private int folder_size = 0;
    /**
     * One ImageObject per entry of folder, in the same order, so index i in either list names the
     * same file; the adapter's tap handler and deleteAll depend on this.
     */
    private ArrayList<ImageObject> images = new ArrayList<>();
    private int progress = 0;
    /**
     * Every path deleted during this visit, kept across several deletions and sent out in
     * onBackPressed.
     */
    private ArrayList<String> saved_selected_path = new ArrayList<>();
    /**
     * Paths currently selected, in the order they were chosen.
     */
    private ArrayList<String> selected_path = new ArrayList<>();
    /**
     * Grid positions of the selected items; deleteAll sorts them before using them as indexes.
     */
    private ArrayList<Integer> selected_position = new ArrayList<>();
    private boolean isAdLoaded = false;
    private final String TAG = FolderActivity_Java.class.getSimpleName();
    int loadScreen = 0;

    @Override
    public void onBackPressed() {
        // While clicked is false the pending selection is dropped, so only saved_selected_path,
        // which holds finished deletions, goes out with the broadcast.
        if (!this.clicked) {
            this.selected_path.clear();
        }
        // LocalBroadcastManager delivers this only to receivers registered in this app's process,
        // telling them which paths of folder_name are gone.
        Intent intent = new Intent("Deleted Paths");
        intent.putExtra("Deleted List", this.saved_selected_path);
        intent.putExtra("folder_name", this.folder_name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_activity_nad);
        this.delete_btn = (LinearLayout) findViewById(R.id.delete_btn);
        this.restore_btn = (LinearLayout) findViewById(R.id.restore_btn);
        this.btn_layout = (LinearLayout) findViewById(R.id.btn_layout);
        // The action buttons appear only once something is selected.
        this.btn_layout.setVisibility(View.GONE);
        this.select_all_btn = (LinearLayout) findViewById(R.id.select_all_btn);
        this.deselect_all_btn = (LinearLayout) findViewById(R.id.deselect_all_btn);
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // Two columns.
        this.recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // A missing extra falls back to 0, the first folder.
        int position = getIntent().getIntExtra("position", 0);
        // This is the same list object, not a copy, so deleteAll's removals are also seen through
        // ListActivity.image_path.
        this.folder = ListActivity.image_path.get(position);
        Iterator<String> it = this.folder.iterator();
        while (it.hasNext()) {
            // Every item starts unselected.
            ImageObject imageObject = new ImageObject(it.next(), false);
            this.images.add(imageObject);
        }
        this.folder_name = ListActivity.folder.get(position);
        // The adapter holds the images list itself, so later changes show once setItems triggers a
        // redraw.
        this.rec_adapter = new SimpleStringRecyclerViewAdapter(this, this.images);
        this.folder_size = this.images.size();
        if (this.images.size() == 0) {
            Toast.makeText(this, "No file found!", Toast.LENGTH_LONG).show();
        }
        this.recyclerView.setAdapter(this.rec_adapter);
        this.select_all_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so that pressing select all twice does not add each path twice;
                // positions are then added in rising order, which is the order deleteAll expects.
                FolderActivity_Java.this.selected_path.clear();
                FolderActivity_Java.this.selected_position.clear();
                for (int i = 0; i < FolderActivity_Java.this.images.size(); i++) {
                    FolderActivity_Java.this.images.get(i).setCheck(true);
                    FolderActivity_Java.this.selected_path.add(FolderActivity_Java.this.images.get(i).getPath());
                    FolderActivity_Java.this.selected_position.add(Integer.valueOf(i));
                }
                FolderActivity_Java.this.rec_adapter.setItems(FolderActivity_Java.this.images);
                FolderActivity_Java.this.btn_layout.setVisibility(View.VISIBLE);
            }
        });
        this.deselect_all_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderActivity_Java.this.selected_path.clear();
                FolderActivity_Java.this.selected_position.clear();
                for (int i = 0; i < FolderActivity_Java.this.images.size(); i++) {
                    FolderActivity_Java.this.images.get(i).setCheck(false);
                }
                FolderActivity_Java.this.rec_adapter.setItems(FolderActivity_Java.this.images);
                FolderActivity_Java.this.btn_layout.setVisibility(View.GONE);
            }
        });
        this.delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderActivity_Java.this.deleteAll();
            }
        });
        this.restore_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderActivity_Java.this.loadScreen = 2;
                // Copying runs off the UI thread, and the interstitial is requested right away
                // without waiting for the copy to finish.
                new RestoreBackground().execute(new Void[0]);
                FacebookInterstitialAds.getInstance().ShowAdmobInterstitalAds();
            }
        });
        loadNativeAd();
    }

    private void deleteAll() {
        // The i-th path is paired with the i-th smallest position, so paths are expected in
        // ascending position order, the order in which select all adds them.
        Collections.sort(this.selected_position);
        int i = 0;
        for (String item : this.selected_path) {
            File file = new File(item);
            file.delete();
            // Asks the media scanner to rescan the path so the system media index drops the
            // deleted file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(item))));
            // Removes the first equal string from the shared folder list, keeping it aligned with
            // images.
            this.folder.remove(item);
            // each earlier removal shifts the remaining positions down by one
            int p = this.selected_position.get(i).intValue();
            // Example: selected positions 1 and 3 remove index 1 - 0 = 1, then index 3 - 1 = 2,
            // which is where the original item 3 sits after the first removal.
            this.images.remove(p - i);
            this.saved_selected_path.add(item);
            i++;
        }
        this.rec_adapter.setItems(this.images);
        // i now equals the number of paths processed.
        Toast.makeText(this, i + " file(s) deleted", Toast.LENGTH_SHORT).show();
        this.selected_position.clear();
        this.selected_path.clear();
        this.btn_layout.setVisibility(View.GONE);
    }

    /**
     * Directories go through copyDirectory, which calls back here for each child, so a directory
     * source is copied with its whole tree under dst.
     */
    public void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            copyDirectory(src, dst);
        } else {
            copyFile(src, dst);
        }
    }

    private void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        // mkdir creates only the last level, so the parent of targetLocation must already exist.
        if (!targetLocation.exists()) {
            targetLocation.mkdir();
        }
        // list() returns bare child names, which are joined to both the source and the target
        // folder.
        for (String child : sourceLocation.list()) {
            copy(new File(sourceLocation, child), new File(targetLocation, child));
        }
    }

    private void copyFile(File source, File dest) throws IOException {
        // try-with-resources closes both streams whether the copy ends normally or by an
        // exception.
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(dest)) {
            // Copies in 1024-byte chunks; read returns -1 at the end of the stream, which ends the
            // loop.
            byte[] buf = new byte[1024];
            while (true) {
                int i = fis.read(buf);
                if (i > 0) {
                    fos.write(buf, 0, i);
                } else {
                    // Once all the data is written, the media scanner is told about the new file
                    // so that it appears in the media index.
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest));
                    sendBroadcast(scanFileIntent);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so that the caller does not count a failed copy as restored.
            throw e;
        }
    }

    private class RestoreBackground extends AsyncTask<Void, Void, Void> {
        // Taken on the UI thread when restore is tapped; taps during the copy change only
        // selected_path.
        private final ArrayList<String> paths = new ArrayList<>(FolderActivity_Java.this.selected_path);

        /**
         * Runs on a worker thread: each path is copied in turn, and a failure is counted while the
         * loop goes on with the next path.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Reset on every run so that counts from an earlier restore do not add up.
            FolderActivity_Java.this.count_copied = 0;
            FolderActivity_Java.this.count_error = 0;
            for (int i = 0; i < this.paths.size(); i++) {
                File src = new File(this.paths.get(i));
                File folder = new File(MainActivity.RESTORE_DIR);
                if (!folder.exists()) {
                    // mkdirs also creates any missing parent folders.
                    folder.mkdirs();
                }
                // Name is RESTORE_DIR, then the current time in milliseconds plus the file's index
                // (files copied within one millisecond keep apart), then ".mp4", joined with no
                // separator added, whatever the source's extension.
                File dst = new File(MainActivity.RESTORE_DIR + (System.currentTimeMillis() + i) + ".mp4");
                try {
                    FolderActivity_Java.this.copy(src, dst);
                    // Counted only when copy returns without throwing.
                    FolderActivity_Java.this.count_copied++;
                } catch (Exception e) {
                    FolderActivity_Java.this.count_error++;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground. Example: three paths with one failing
            // copy give count_copied 2 and count_error 1, shown as "2 Video Restored to <dir>, 1
            // failed"; with no failures the suffix is left off.
            super.onPostExecute(result);
            Toast.makeText(FolderActivity_Java.this, FolderActivity_Java.this.count_copied + " Video Restored to " + MainActivity.RESTORE_DIR + (FolderActivity_Java.this.count_error > 0 ? ", " + FolderActivity_Java.this.count_error + " failed" : ""), Toast.LENGTH_SHORT).show();
            // The selection is cleared and every item unchecked, whether or not any copies failed.
            FolderActivity_Java.this.selected_path.clear();
            FolderActivity_Java.this.selected_position.clear();
            FolderActivity_Java.this.btn_layout.setVisibility(View.GONE);
            for (int i = 0; i < FolderActivity_Java.this.images.size(); i++) {
                FolderActivity_Java.this.images.get(i).setCheck(false);
            }
            FolderActivity_Java.this.rec_adapter.setItems(FolderActivity_Java.this.images);
            // The offer to open the restored videos appears only when at least one copy succeeded.
            if (FolderActivity_Java.this.count_copied > 0) {
                FolderActivity_Java.this.dialog = new Dialog(FolderActivity_Java.this);
                FolderActivity_Java.this.dialog.setTitle("Open Restored Videos");
                FolderActivity_Java.this.dialog.setContentView(R.layout.view_alert);
                // The dialog appears after 1000 ms, unless the screen is finishing by then; the
                // button listeners below are attached before that.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!FolderActivity_Java.this.isFinishing()) {
                            FolderActivity_Java.this.dialog.show();
                        }
                    }
                }, 1000L);
                // Dialog.findViewById searches the content set by setContentView, so the buttons
                // can be found before the dialog is shown.
                Button dialogButton = (Button) FolderActivity_Java.this.dialog.findViewById(R.id.show_vid);
                Button dialog_cancel = (Button) FolderActivity_Java.this.dialog.findViewById(R.id.cancl_video);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens VideoActivityView and then closes the dialog.
                        Intent intent = new Intent(FolderActivity_Java.this, VideoActivityView.class);
                        FolderActivity_Java.this.startActivity(intent);
                        FolderActivity_Java.this.dialog.dismiss();
                    }
                });
                dialog_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FolderActivity_Java.this.dialog.dismiss();
                    }
                });
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Binds images to grid cells and turns each tap on a thumbnail into selecting or unselecting
     * that item, updating the activity's selection lists and the button bar.
     */
    public class SimpleStringRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int mBackground;
        private final Context mContext;
        private List<ImageObject> mValues;
        private final TypedValue mTypedValue = new TypedValue();

        public SimpleStringRecyclerViewAdapter(Context context, List<ImageObject> items) {
            this.mValues = items;
            this.mContext = context;
        }

        /**
         * Replaces the list reference and rebinds every cell; the callers pass the same images
         * list after changing it.
         */
        public void setItems(List<ImageObject> images) {
            this.mValues = images;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Reports no items when mValues is null instead of failing.
            try {
                return this.mValues.size();
            } catch (NullPointerException e) {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            // The checked state is read from the activity's images list, the same list the adapter
            // holds.
            if (FolderActivity_Java.this.images.get(position).isCheck()) {
                viewHolder.check_img.setVisibility(View.VISIBLE);
                // A translucent tint marks a selected thumbnail; the transparent filter below
                // clears it.
                viewHolder.mImageView.setColorFilter(Color.argb(65, 64, 66, 1));
            } else {
                viewHolder.check_img.setVisibility(View.GONE);
                viewHolder.mImageView.setColorFilter(Color.TRANSPARENT);
            }
            // The listener keeps the position it was bound with; that stays correct because every
            // change to images is followed by setItems, which rebinds all cells.
            viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!SimpleStringRecyclerViewAdapter.this.mValues.get(position).isCheck()) {
                        SimpleStringRecyclerViewAdapter.this.mValues.get(position).setCheck(true);
                        viewHolder.check_img.setVisibility(View.VISIBLE);
                        viewHolder.mImageView.setColorFilter(Color.argb(65, 64, 66, 1));
                        // The path is taken from folder at the same index, which relies on folder
                        // and images staying aligned.
                        FolderActivity_Java.this.selected_path.add(FolderActivity_Java.this.folder.get(position));
                        FolderActivity_Java.this.selected_position.add(Integer.valueOf(position));
                        // Right after an add the size is at least one, so the button bar is shown.
                        if (FolderActivity_Java.this.selected_path.size() != 0) {
                            FolderActivity_Java.this.btn_layout.setVisibility(View.VISIBLE);
                            return;
                        }
                        return;
                    }
                    // Hidden first, then shown again below if other items are still selected.
                    FolderActivity_Java.this.btn_layout.setVisibility(View.GONE);
                    SimpleStringRecyclerViewAdapter.this.mValues.get(position).setCheck(false);
                    viewHolder.check_img.setVisibility(View.GONE);
                    viewHolder.mImageView.setColorFilter(Color.TRANSPARENT);
                    FolderActivity_Java.this.selected_path.remove(FolderActivity_Java.this.folder.get(position));
                    // Integer.valueOf makes this remove the element equal to position, not the
                    // element at index position.
                    FolderActivity_Java.this.selected_position.remove(Integer.valueOf(position));
                    if (FolderActivity_Java.this.selected_path.size() != 0) {
                        FolderActivity_Java.this.btn_layout.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Glide loads the file path in the background and shows the icon drawable until the
            // thumbnail is ready.
            Glide.with(viewHolder.mImageView.getContext()).load(this.mValues.get(position).getPath()).placeholder(R.drawable.icon).fitCenter().into(viewHolder.mImageView);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // false leaves the attaching to the RecyclerView, which adds the view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
            return new ViewHolder(view);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public String mBoundString;
            public final ImageView check_img;
            public final LinearLayout des_layout;
            public final ImageView mImageView;
            public final View mView;

            public ViewHolder(View view) {
                super(view);
                this.mView = view;
                this.mImageView = (ImageView) view.findViewById(R.id.image);
                this.des_layout = (LinearLayout) view.findViewById(R.id.des_layout);
                // Each new cell starts with the description row and the check mark hidden;
                // onBindViewHolder then sets the check mark.
                this.des_layout.setVisibility(View.GONE);
                this.check_img = (ImageView) view.findViewById(R.id.check_img);
                this.check_img.setVisibility(View.GONE);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }
    }

    private void loadNativeAd() {
        // The placement id comes from the fb_nativeid string resource; loading is asynchronous and
        // reports back through the listener.
        this.nativeAd = new NativeAd(this, getString(R.string.fb_nativeid));
        this.nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                Log.e(FolderActivity_Java.this.TAG, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(FolderActivity_Java.this.TAG, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores a callback for any ad other than the current one, so only that ad is
                // shown.
                if (FolderActivity_Java.this.nativeAd == null || FolderActivity_Java.this.nativeAd != ad) {
                    return;
                }
                FolderActivity_Java folderActivity = FolderActivity_Java.this;
                folderActivity.inflateAd(folderActivity.nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(FolderActivity_Java.this.TAG, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(FolderActivity_Java.this.TAG, "Native ad impression logged!");
            }
        });
        this.nativeAd.loadAd();
    }

    private void inflateAd(NativeAd nativeAd) {
        // Clears any earlier view registration before new views are bound to this ad.
        nativeAd.unregisterView();
        this.nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        this.adView1 = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, this.nativeAdContainer, false);
        this.nativeAdContainer.addView(this.adView1);
        // Found through the activity's view tree, which includes adView1 once it has been added.
        LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        // Index 0 puts the choices view first in its container.
        adChoicesContainer.addView(adChoicesView, 0);
        AdIconView nativeAdIcon = (AdIconView) this.adView1.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) this.adView1.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) this.adView1.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) this.adView1.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView) this.adView1.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView) this.adView1.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) this.adView1.findViewById(R.id.native_ad_call_to_action);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE keeps the button's space in the layout.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Only the title and the call-to-action button are registered as clickable; the media and
        // icon views are passed separately so that the ad fills them.
        nativeAd.registerViewForInteraction(this.adView1, nativeAdMedia, nativeAdIcon, clickableViews);
    }
}
