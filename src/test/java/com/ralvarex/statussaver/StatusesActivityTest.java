package com.ralvarex.statussaver;

import static com.ralvarex.statussaver.MainActivityTest.grid;
import static com.ralvarex.statussaver.MainActivityTest.loaded;
import static com.ralvarex.statussaver.MainActivityTest.saveFolder;
import static com.ralvarex.statussaver.MainActivityTest.start;
import static com.ralvarex.statussaver.MainActivityTest.statusFolder;
import static com.ralvarex.statussaver.MainActivityTest.waitFor;
import static com.ralvarex.statussaver.MainActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StatusesActivityTest {

    @After
    public void reset() {
        MainActivityTest.resetApp();
    }

    /** Taps the grid item at position in tab, and gives the intent that the tap starts. */
    private static Intent tap(MainActivity main, int tab, int position) {
        grid(main, tab).performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts the pager that an intent from a tap asks for. */
    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> pager = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(pager, intent).setup().get();
    }

    private static Activity open(MainActivity main, int tab, int position) throws Exception {
        return launch(tap(main, tab, position));
    }

    /** A file's Uri as the app's FileProvider hands it out under root. */
    private static Uri provided(String root, Uri file) {
        return Uri.parse("content://com.ralvarex.statussaver.provider/" + root + "/" + file.getLastPathSegment());
    }

    private static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.viewPager);
    }

    private static View page(Activity activity, int position) {
        return pager(activity).findViewWithTag(position);
    }

    private static ShadowVideoView video(Activity activity, int position) {
        return shadowOf((VideoView) page(activity, position).findViewById(R.id.player));
    }

    private static Uri item(MainActivity main, int tab, int position) {
        return (Uri) grid(main, tab).getAdapter().getItem(position);
    }

    /** The intent that a share button hands to the chooser. */
    private static Intent shared(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void imagePageLoadsThroughGlide() throws Exception {
        write(statusFolder(), "a.jpg");
        write(statusFolder(), "b.jpg");
        MainActivity main = start();
        Activity pager = open(main, 1, 1);
        assertEquals(1, pager(pager).getCurrentItem());
        ImageView image = page(pager, 1).findViewById(R.id.imageViewStory);
        waitFor(() -> image.getDrawable() != null);
        assertEquals(View.GONE, page(pager, 1).findViewById(R.id.player).getVisibility());
    }

    @Test
    public void videoPlaysAndPausesOnASwipeAndTheFourthChangeAsksForAnAd() throws Exception {
        write(statusFolder(), "v1.mp4");
        write(statusFolder(), "v2.mp4");
        write(statusFolder(), "v3.mp4");
        MainActivity main = start();
        Activity pager = open(main, 2, 0);
        assertEquals(ShadowVideoView.START, video(pager, 0).getCurrentVideoState());
        assertEquals(item(main, 2, 0).toString(), video(pager, 0).getVideoURIString());

        pager(pager).setCurrentItem(1, false);
        assertEquals(ShadowVideoView.PAUSE, video(pager, 0).getCurrentVideoState());
        assertEquals(ShadowVideoView.START, video(pager, 1).getCurrentVideoState());
        pager(pager).setCurrentItem(2, false);
        pager(pager).setCurrentItem(1, false);
        assertTrue(ShadowLog.getLogsForTag("TAG").isEmpty());
        pager(pager).setCurrentItem(0, false);
        assertEquals(1, ShadowLog.getLogsForTag("TAG").size());

        shadowOf(pager).clickMenuItem(android.R.id.home);
        assertTrue(pager.isFinishing());
    }

    @Test
    public void saveCurrentAndDownloadCopyTheStatus() throws Exception {
        File status = write(statusFolder(), "a.jpg");
        MainActivity main = start();
        Activity pager = open(main, 0, 0);
        pager.findViewById(R.id.fabSave).performClick();
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        assertEquals(status.length(), new File(saveFolder(), "a.jpg").length());

        new File(saveFolder(), "a.jpg").delete();
        page(pager, 0).findViewById(R.id.layDownload).performClick();
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(saveFolder(), "a.jpg").exists());

        // A file where the save folder should be: nothing can be written.
        new File(saveFolder(), "a.jpg").delete();
        saveFolder().delete();
        saveFolder().createNewFile();
        pager.findViewById(R.id.fabSave).performClick();
        assertEquals("Error creating file!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareCurrentAndPerPageShareTellVideoFromImage() throws Exception {
        write(statusFolder(), "a.jpg");
        write(statusFolder(), "b.mp4");
        MainActivity main = start();
        Activity pager = open(main, 0, 0);
        int video = String.valueOf(item(main, 0, 0)).endsWith(".mp4") ? 0 : 1;
        pager(pager).setCurrentItem(video, false);
        pager.findViewById(R.id.fabShare).performClick();
        Intent share = shared(pager);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertEquals(provided("statuses", item(main, 0, video)), share.getParcelableExtra(Intent.EXTRA_STREAM));

        page(pager, 1 - video).findViewById(R.id.layShare).performClick();
        share = shared(pager);
        assertEquals("image/jpg", share.getType());
        assertEquals(provided("statuses", item(main, 0, 1 - video)), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void savedPagerListsTheSaveFolderAndSharesThroughTheProvider() throws Exception {
        write(saveFolder(), "x.jpg");
        write(saveFolder(), "y.mp4");
        write(saveFolder(), "z.jpg");
        MainActivity main = start();
        main.findViewById(R.id.btnSaved).performClick();
        waitFor(() -> loaded(main) && grid(main, 1).getAdapter().getCount() == 2);
        Activity pager = open(main, 1, 1);
        assertTrue(pager instanceof StatusesSavedActivity);
        assertEquals(2, pager(pager).getAdapter().getCount());
        String name = item(main, 1, 1).getLastPathSegment();
        pager.findViewById(R.id.fabShare).performClick();
        assertEquals(provided("saved", item(main, 1, 1)), shared(pager).getParcelableExtra(Intent.EXTRA_STREAM));
        page(pager, 1).findViewById(R.id.layShare).performClick();
        assertEquals(provided("saved", item(main, 1, 1)), shared(pager).getParcelableExtra(Intent.EXTRA_STREAM));

        // Saving a saved file keeps it whole.
        long length = new File(saveFolder(), name).length();
        pager.findViewById(R.id.fabSave).performClick();
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        assertEquals(length, new File(saveFolder(), name).length());
    }

    @Test
    public void pagerOpensTheTappedStatusWhenTheFolderHasANomediaFile() throws Exception {
        write(statusFolder(), ".nomedia");
        write(statusFolder(), "a.jpg");
        write(statusFolder(), "b.jpg");
        write(statusFolder(), "c.jpg");
        MainActivity main = start();
        for (int i = 0; i < 3; i++) {
            Activity pager = open(main, 0, i);
            pager.findViewById(R.id.fabShare).performClick();
            assertEquals(provided("statuses", item(main, 0, i)), shared(pager).getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void pagerListsAndSavesThePickedFolderDocuments() throws Exception {
        MainActivity main = MainActivityTest.startAndPickAFolder();
        Activity pager = open(main, 2, 0);
        assertEquals(1, pager(pager).getAdapter().getCount());
        // A picked folder's document is shared as it is.
        pager.findViewById(R.id.fabShare).performClick();
        assertEquals(item(main, 2, 0), shared(pager).getParcelableExtra(Intent.EXTRA_STREAM));
        pager.findViewById(R.id.fabSave).performClick();
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        assertEquals(new File(MainActivityTest.pickedFolder(), "b.mp4").length(), new File(saveFolder(), "b.mp4").length());
        assertFalse(new File(saveFolder(), ".nomedia").exists());
    }

    @Test
    public void saveAndShareDoNothingOnceTheFolderIsEmptied() throws Exception {
        File status = write(statusFolder(), "a.jpg");
        File saved = write(saveFolder(), "x.jpg");
        MainActivity main = start();
        Intent statusTap = tap(main, 0, 0);
        main.findViewById(R.id.btnSaved).performClick();
        waitFor(() -> loaded(main) && item(main, 0, 0).getPath().equals(saved.getPath()));
        Intent savedTap = tap(main, 0, 0);
        shadowOf(main).clearNextStartedActivities();
        // The files go, as an expired status does, before the pagers list their folders.
        status.delete();
        saved.delete();
        for (Intent tap : new Intent[]{statusTap, savedTap}) {
            Activity pager = launch(tap);
            pager.findViewById(R.id.fabSave).performClick();
            pager.findViewById(R.id.fabShare).performClick();
            assertNull(ShadowToast.getLatestToast());
            assertNull(shadowOf(pager).getNextStartedActivity());
        }
    }

    @Test
    public void savedPagerKeepsTheFilesBesideASubfolder() throws Exception {
        write(new File(saveFolder(), "older"), "w.jpg");
        write(saveFolder(), "x.jpg");
        write(saveFolder(), "z.jpg");
        MainActivity main = start();
        main.findViewById(R.id.btnSaved).performClick();
        waitFor(() -> loaded(main) && grid(main, 1).getAdapter().getCount() == 2);
        assertEquals(3, pager(open(main, 1, 0)).getAdapter().getCount());
    }
}
