/*
 * Drives the app end to end under Robolectric: it builds each activity, taps its views and checks
 * the files written to emulated external storage. Each test starts from a Camera folder with two
 * videos and a text file, with the restore directory emptied. Helpers open the listing, follow a
 * folder tap into FolderActivity_Java, and poll the main looper until background work shows a
 * result. Because ListActivity keeps its results in static lists, folder positions are read from
 * those lists after the scan has finished.
 */
package com.garlevik.videorestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlevik.videorestore.Activitics.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/**
 * The app's jobs, from its own activities, on real files under Robolectric's external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private File camera;

    @Before
    public void setUp() throws Exception {
        camera = folder("Camera", "a.mp4", "b.3gp", "notes.txt");
        // Clears files restored by earlier tests so that counts such as the single restored file
        // below start from zero.
        File[] restored = new File(MainActivity.RESTORE_DIR).listFiles();
        for (File file : restored == null ? new File[0] : restored) {
            file.delete();
        }
    }

    @Test
    public void startOpensFolderListing() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.garlevik.videorestore");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Robolectric records the permission request as a started activity with this action, and
        // it must be taken off the queue before the button's intent can be checked.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.start_btn).performClick();
        assertEquals(ListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listingGroupsVideosByFolder() throws Exception {
        // The upper-case extension exercises the case-insensitive match; the scan order is
        // depth-first, so the rows are compared as a set.
        folder("Movies/Saved", "c.MKV");
        ListAdapter rows = ((ListView) openListing().findViewById(R.id.list_view)).getAdapter();
        assertEquals(new HashSet<>(Arrays.asList("Camera (2)", "Saved (1)")), new HashSet<>(Arrays.asList(rows.getItem(0), rows.getItem(1))));
        // Only two rows appear, because Movies itself holds no video directly and notes.txt does
        // not count.
        assertEquals(2, rows.getCount());
    }

    @Test
    public void listingWithoutVideosToastsNoVideoFound() throws Exception {
        new File(camera, "a.mp4").delete();
        new File(camera, "b.3gp").delete();
        // With both videos gone, Camera holds only notes.txt, so the scan keeps no folder.
        assertEquals(0, ((ListView) openListing().findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals("No video found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnFolderShowsItsFilesInGrid() throws Exception {
        // A second video folder checks that the grid shows only the tapped folder's files.
        folder("Movies", "c.mp4");
        FolderActivity_Java screen = openFolder(openListing(), camera);
        RecyclerView grid = screen.findViewById(R.id.recyclerview);
        assertEquals(2, grid.getAdapter().getItemCount());
        // The child count shows that both items were actually laid out, not just counted by the
        // adapter.
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void emptyFolderToastsNoFileFound() {
        // Sets the static lists to a folder with no files directly, a state the scan never
        // produces because it keeps only folders with videos.
        ListActivity.folder = new ArrayList<>(Arrays.asList(camera.getPath()));
        ListActivity.image_path = new ArrayList<>(Arrays.asList(new ArrayList<>()));
        Robolectric.buildActivity(FolderActivity_Java.class).setup();
        assertEquals("No file found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapSelectsAndSecondTapDeselects() throws Exception {
        FolderActivity_Java screen = openFolder(openListing(), camera);
        View thumbnail = item(screen, 1).findViewById(R.id.image);
        thumbnail.performClick();
        assertMarks(screen, View.VISIBLE, 1);
        thumbnail.performClick();
        assertMarks(screen, View.GONE, 1);
    }

    @Test
    public void selectAllAndDeselectAll() throws Exception {
        FolderActivity_Java screen = openFolder(openListing(), camera);
        screen.findViewById(R.id.select_all_btn).performClick();
        // Runs pending main-looper work so the redrawn marks are in place before they are read.
        idle();
        assertMarks(screen, View.VISIBLE, 0, 1);
        screen.findViewById(R.id.deselect_all_btn).performClick();
        idle();
        assertMarks(screen, View.GONE, 0, 1);
    }

    @Test
    public void deleteRemovesSelectedFilesFromStorageAndGrid() throws Exception {
        FolderActivity_Java screen = openFolder(openListing(), camera);
        screen.findViewById(R.id.select_all_btn).performClick();
        screen.findViewById(R.id.delete_btn).performClick();
        assertFalse(new File(camera, "a.mp4").exists() || new File(camera, "b.3gp").exists());
        // Only the selected grid files are deleted; the non-video file in the same folder stays.
        assertTrue(new File(camera, "notes.txt").exists());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        assertEquals("2 file(s) deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreCopiesSelectedFileThenOffersRestoredVideos() throws Exception {
        FolderActivity_Java screen = openFolder(openListing(), camera);
        item(screen, 0).findViewById(R.id.image).performClick();
        Dialog dialog = restore(screen);
        assertEquals("1 Video Restored to " + MainActivity.RESTORE_DIR, ShadowToast.getTextOfLatestToast());
        File[] restored = new File(MainActivity.RESTORE_DIR).listFiles();
        assertEquals(1, restored.length);
        assertTrue(restored[0].getName().matches("\\d+\\.mp4"));
        // folder() writes each file's own name as its content, so the copied bytes show which
        // source was restored; the test accepts either, since grid order follows the scan.
        assertTrue(Arrays.asList("a.mp4", "b.3gp").contains(new String(Files.readAllBytes(restored[0].toPath()))));
        // Walks this process's open descriptors under Linux /proc to check that no stream on the
        // restored file was left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().equals(restored[0].getCanonicalPath()));
        }
        dialog.findViewById(R.id.cancl_video).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void restoreOfVanishedFileCountsNoCopy() throws Exception {
        FolderActivity_Java screen = openFolder(openListing(), camera);
        item(screen, 0).findViewById(R.id.image).performClick();
        // Both sources are deleted after selection, so whichever one was selected cannot be
        // copied, and the toast must report zero.
        new File(camera, "a.mp4").delete();
        new File(camera, "b.3gp").delete();
        screen.findViewById(R.id.restore_btn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("0 Video Restored to "));
    }

    @Test
    public void restoreCopiesWhatWasSelectedWhenTapped() throws Exception {
        FolderActivity_Java screen = openFolder(openListing(), camera);
        View thumbnail = item(screen, 0).findViewById(R.id.image);
        thumbnail.performClick();
        ArrayList<Runnable> queued = new ArrayList<>();
        // Queues the restore task instead of running it, so the second tap deselects before the
        // copy starts; the expected "1" shows the selection is taken when restore is tapped.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        screen.findViewById(R.id.restore_btn).performClick();
        thumbnail.performClick();
        queued.forEach(Runnable::run);
        idle();
        assertEquals("1 Video Restored to " + MainActivity.RESTORE_DIR, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backRightAfterRestoreShowsNoDialog() throws Exception {
        FolderActivity_Java screen = openFolder(openListing(), camera);
        item(screen, 0).findViewById(R.id.image).performClick();
        screen.findViewById(R.id.restore_btn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        screen.onBackPressed();
        // Gives any delayed dialog a full second to appear, and none may, because back was pressed
        // once the copy had finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void openRestoredVideosListsThem() throws Exception {
        FolderActivity_Java screen = openFolder(openListing(), camera);
        screen.findViewById(R.id.select_all_btn).performClick();
        restore(screen).findViewById(R.id.show_vid).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The intent from the dialog's button is expected to open VideoActivityView, which should
        // list both restored files.
        VideoActivityView videos = Robolectric.buildActivity(VideoActivityView.class, intent).setup().get();
        ListAdapter rows = ((ListView) videos.findViewById(R.id.list_view)).getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals(new HashSet<>(Arrays.asList(new File(MainActivity.RESTORE_DIR).list())), new HashSet<>(Arrays.asList(rows.getItem(0), rows.getItem(1))));
    }

    @Test
    public void adsThatFailToLoadAreLoggedAndAppGoesOn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        FolderActivity_Java screen = openFolder(openListing(), camera);
        // Both ad loads fail in the test environment; the test waits until both failures are
        // logged, then checks that no native ad view was added.
        waitFor(() -> logged("FacebookInterstitialAds", "Interstitial ad failed to load") && logged("FolderActivity_Java", "Native ad failed to load"));
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.native_ad_container)).getChildCount());
        screen.findViewById(R.id.select_all_btn).performClick();
        restore(screen);
        // With no loaded interstitial, restoring starts no further activity, and both files are
        // still copied.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(2, new File(MainActivity.RESTORE_DIR).list().length);
    }

    @Test
    public void backAfterDeleteUpdatesFolderCountInListing() throws Exception {
        ListActivity listing = openListing();
        FolderActivity_Java screen = openFolder(listing, camera);
        item(screen, 0).findViewById(R.id.image).performClick();
        screen.findViewById(R.id.delete_btn).performClick();
        screen.onBackPressed();
        idle();
        // The delete broadcast reached the listing's receiver, so Camera's count falls from 2 to
        // 1; Camera is row 0 because it is the only folder with videos.
        assertEquals("Camera (1)", ((ListView) listing.findViewById(R.id.list_view)).getAdapter().getItem(0));
    }

    private static File folder(String name, String... files) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        dir.mkdirs();
        for (String file : files) {
            // Each file's content is its own name, which lets the restore test tell which source
            // was copied.
            Files.write(new File(dir, file).toPath(), file.getBytes());
        }
        return dir;
    }

    private static ListActivity openListing() throws Exception {
        ListActivity listing = Robolectric.buildActivity(ListActivity.class).setup().get();
        // ListActivity sets the adapter only in showFolders, after the scan, so a non-null adapter
        // means the scan has finished.
        waitFor(() -> ((ListView) listing.findViewById(R.id.list_view)).getAdapter() != null);
        return listing;
    }

    /** Taps the folder's row in the listing and opens the screen that the tap asks for. */
    private static FolderActivity_Java openFolder(ListActivity listing, File dir) {
        // The scan built its paths from the same external-storage root, so getPath here matches
        // the stored string exactly.
        int position = ListActivity.folder.indexOf(dir.getPath());
        ((ListView) listing.findViewById(R.id.list_view)).performItemClick(null, position, position);
        Intent intent = shadowOf(listing).getNextStartedActivity();
        // The tap must pass the row position as the "position" extra, which FolderActivity_Java
        // then receives.
        assertEquals(position, intent.getIntExtra("position", -1));
        FolderActivity_Java screen = Robolectric.buildActivity(FolderActivity_Java.class, intent).setup().get();
        idle();
        return screen;
    }

    private static View item(FolderActivity_Java screen, int position) {
        // findViewHolderForAdapterPosition gives null for an item that has not been laid out, so
        // callers need the grid laid out first.
        return ((RecyclerView) screen.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The check marks of those grid positions and the delete/restore buttons have this visibility. */
    private static void assertMarks(FolderActivity_Java screen, int visibility, int... positions) {
        for (int position : positions) {
            assertEquals(visibility, item(screen, position).findViewById(R.id.check_img).getVisibility());
        }
        // The button bar must share the marks' visibility: shown while files are selected, gone
        // once none are.
        assertEquals(visibility, screen.findViewById(R.id.btn_layout).getVisibility());
    }

    /** Taps restore and waits for the copy and for the dialog that follows it. */
    private static Dialog restore(FolderActivity_Java screen) throws Exception {
        screen.findViewById(R.id.restore_btn).performClick();
        // The copy runs in the background, so the test polls until the follow-up dialog is both
        // created and showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(start));
    }

    private static void idle() {
        // Advances the paused main looper by 20 ms, running posted and due work such as
        // onPostExecute callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 500 times at 10 ms each, about five seconds, running main-looper work
        // between checks; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
