package com.ralvarex.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.rahimlis.badgedtablayout.BadgedTabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String STATUSES = "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses";

    static File statusFolder() {
        return new File(Environment.getExternalStorageDirectory(), STATUSES);
    }

    /** Writes a small real JPEG, or bytes standing for a video, into folder. */
    static File write(File folder, String name) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (name.endsWith(".jpg")) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(name.getBytes());
            }
        }
        return file;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void reset() {
        resetApp();
    }

    static void resetApp() {
        MainActivity.savedSelected = false;
        // FileProvider keeps the roots that it read first, and each test has its own storage.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private static Fragment tab(MainActivity activity, int index) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + index);
    }

    static GridView grid(MainActivity activity, int index) {
        return tab(activity, index).requireView().findViewById(R.id.gridView1);
    }

    static boolean loaded(MainActivity activity) {
        for (int i = 0; i < 3; i++) {
            View view = tab(activity, i).getView();
            if (view == null || view.findViewById(R.id.progressBar1).getVisibility() != View.GONE
                    || grid(activity, i).getAdapter() == null) {
                return false;
            }
        }
        return true;
    }

    static MainActivity start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> loaded(activity));
        return activity;
    }

    static String tabText(MainActivity activity, int index) {
        return String.valueOf(((BadgedTabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).getText());
    }

    static File saveFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/StatusSaver");
    }

    static Menu actionMenu(MainActivity activity) {
        ViewGroup bar = activity.findViewById(androidx.appcompat.R.id.action_context_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                return ((ActionMenuView) bar.getChildAt(i)).getMenu();
            }
        }
        throw new AssertionError("no action mode menu");
    }

    static String actionTitle(MainActivity activity) {
        return String.valueOf(((ActionBarContextView) activity.findViewById(androidx.appcompat.R.id.action_context_bar)).getTitle());
    }

    static void clickAction(MainActivity activity, int id) {
        actionMenu(activity).performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int bottomBar(MainActivity activity) {
        return activity.findViewById(R.id.layBottom).getVisibility();
    }

    static File pickedFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Picked");
    }

    /** Starts, then picks a folder tree holding a.jpg, b.mp4 and .nomedia through the options menu. */
    static MainActivity startAndPickAFolder() throws Exception {
        write(pickedFolder(), "a.jpg");
        write(pickedFolder(), "b.mp4");
        write(pickedFolder(), ".nomedia");
        Uri tree = TreeProvider.register("Picked");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> loaded(activity));
        shadowOf(activity).clickMenuItem(R.id.action_pick_folder);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        controller.pause().resume();
        waitFor(() -> loaded(activity) && grid(activity, 0).getAdapter().getCount() == 2);
        return activity;
    }

    @Test
    public void startShowsThreeEmptyTabsAndTheBottomBar() throws Exception {
        MainActivity activity = start();
        assertEquals("All", tabText(activity, 0));
        assertEquals("Images", tabText(activity, 1));
        assertEquals("Videos", tabText(activity, 2));
        for (int i = 0; i < 3; i++) {
            View tab = tab(activity, i).requireView();
            assertEquals(View.VISIBLE, tab.findViewById(R.id.layNoStatusFound).getVisibility());
            assertEquals(View.GONE, tab.findViewById(R.id.adView).getVisibility());
        }
        assertEquals(View.VISIBLE, bottomBar(activity));
        assertTrue(activity.findViewById(R.id.btnStatuses).isSelected());
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void tabsListTheDefaultFolderByType() throws Exception {
        write(statusFolder(), "a.jpg");
        write(statusFolder(), "b.jpg");
        write(statusFolder(), "c.mp4");
        write(statusFolder(), ".nomedia");
        new File(statusFolder(), "sub.jpg").mkdirs();
        MainActivity activity = start();
        assertEquals(3, grid(activity, 0).getAdapter().getCount());
        assertEquals(2, grid(activity, 1).getAdapter().getCount());
        assertEquals(1, grid(activity, 2).getAdapter().getCount());
        assertEquals("All 3", tabText(activity, 0));
        assertEquals("Images 2", tabText(activity, 1));
        assertEquals("Videos 1", tabText(activity, 2));
        assertEquals(View.GONE, tab(activity, 0).requireView().findViewById(R.id.layNoStatusFound).getVisibility());
    }

    @Test
    public void tabsListAPickedFolder() throws Exception {
        MainActivity activity = startAndPickAFolder();
        assertEquals(1, grid(activity, 1).getAdapter().getCount());
        assertEquals(1, grid(activity, 2).getAdapter().getCount());
        assertTrue(((Uri) grid(activity, 1).getAdapter().getItem(0)).getPath().endsWith("Picked/a.jpg"));
        assertEquals(DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, "Picked"),
                activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void bottomBarSwitchesToTheSavedFilesAndBack() throws Exception {
        write(statusFolder(), "a.jpg");
        write(saveFolder(), "x.jpg");
        write(saveFolder(), "y.mp4");
        MainActivity activity = start();
        activity.findViewById(R.id.btnSaved).performClick();
        assertTrue(MainActivity.savedSelected);
        waitFor(() -> loaded(activity) && grid(activity, 0).getAdapter().getCount() == 2);
        assertEquals("Videos 1", tabText(activity, 2));
        assertTrue(activity.findViewById(R.id.btnSaved).isSelected());

        activity.findViewById(R.id.btnStatuses).performClick();
        assertFalse(MainActivity.savedSelected);
        waitFor(() -> loaded(activity) && grid(activity, 0).getAdapter().getCount() == 1);
        assertEquals("Videos", tabText(activity, 2));
    }

    @Test
    public void selectionStartsTheActionModeAndSelectsAllOrNone() throws Exception {
        write(statusFolder(), "a.jpg");
        write(statusFolder(), "b.jpg");
        write(statusFolder(), "c.mp4");
        write(statusFolder(), "d.mp4");
        MainActivity activity = start();
        for (int tab = 0; tab < 3; tab++) {
            GridView grid = grid(activity, tab);
            String of = "/" + grid.getAdapter().getCount() + " selected";
            grid.setItemChecked(0, true);
            assertEquals("1" + of, actionTitle(activity));
            assertEquals(View.GONE, bottomBar(activity));

            clickAction(activity, R.id.action_select_all);
            assertEquals(grid.getAdapter().getCount() + of, actionTitle(activity));
            assertFalse(actionMenu(activity).getItem(3).isVisible());
            assertTrue(actionMenu(activity).getItem(4).isVisible());
            // A tap after select all unchecks that item.
            grid.performItemClick(null, 1, 1);
            assertEquals(grid.getAdapter().getCount() - 1 + of, actionTitle(activity));

            clickAction(activity, R.id.action_deselect_all);
            assertEquals("Select items", actionTitle(activity));
            assertTrue(actionMenu(activity).getItem(3).isVisible());
            // A tap after deselect all checks that item, and unchecking it ends the selection.
            grid.performItemClick(null, 0, 0);
            assertEquals("1" + of, actionTitle(activity));
            grid.performItemClick(null, 0, 0);
            assertEquals(View.VISIBLE, bottomBar(activity));
        }
    }

    @Test
    public void aReloadChangesTheGridsOnlyOnTheMainThread() throws Exception {
        write(statusFolder(), "a.jpg");
        write(statusFolder(), "b.jpg");
        write(statusFolder(), "c.mp4");
        MainActivity activity = start();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0);
        long done = pool.getCompletedTaskCount();
        new File(statusFolder(), "b.jpg").delete();
        new File(statusFolder(), "c.mp4").delete();
        activity.findViewById(R.id.btnStatuses).performClick();
        // The three loads end on the pool, and the grids keep their lists until the main thread
        // takes the results.
        for (int i = 0; i < 1000 && pool.getCompletedTaskCount() < done + 3; i++) {
            Thread.sleep(10);
        }
        assertEquals(3, grid(activity, 0).getAdapter().getCount());
        assertEquals(2, grid(activity, 1).getAdapter().getCount());
        assertEquals(1, grid(activity, 2).getAdapter().getCount());
        waitFor(() -> grid(activity, 0).getAdapter().getCount() == 1 && grid(activity, 1).getAdapter().getCount() == 1
                && grid(activity, 2).getAdapter().getCount() == 0);
    }

    @Test
    public void aGridMadeAnewGetsTheAdapter() throws Exception {
        write(statusFolder(), "a.jpg");
        MainActivity activity = start();
        // What the tab pager does to a page that leaves its offscreen limit and comes back.
        for (int i = 0; i < 3; i++) {
            activity.getSupportFragmentManager().beginTransaction().detach(tab(activity, i)).commitNow();
            activity.getSupportFragmentManager().beginTransaction().attach(tab(activity, i)).commitNow();
        }
        waitFor(() -> loaded(activity));
        assertEquals(1, grid(activity, 1).getAdapter().getCount());
    }

    @Test
    public void saveSelectedCopiesToTheSaveFolder() throws Exception {
        write(statusFolder(), "a.jpg");
        write(statusFolder(), "c.mp4");
        write(statusFolder(), "d.mp4");
        MainActivity activity = start();
        GridView grid = grid(activity, 2);
        grid.setItemChecked(0, true);
        grid.setItemChecked(1, true);
        clickAction(activity, R.id.action_save);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> !progress.isShowing());
        assertEquals(2, saveFolder().list().length);
        assertTrue(new File(saveFolder(), "c.mp4").exists());
        assertEquals(View.VISIBLE, bottomBar(activity));
    }

    @Test
    public void deleteSelectedAsksThenDeletes() throws Exception {
        write(saveFolder(), "x.jpg");
        write(saveFolder(), "y.jpg");
        write(saveFolder(), "z.jpg");
        MainActivity.savedSelected = true;
        MainActivity activity = start();
        GridView grid = grid(activity, 0);
        grid.setItemChecked(0, true);
        clickAction(activity, R.id.action_deselect_all);
        clickAction(activity, R.id.action_delete);
        assertEquals("Please select files first", ShadowToast.getTextOfLatestToast());

        clickAction(activity, R.id.action_select_all);
        clickAction(activity, R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 files deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, saveFolder().list().length);
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void shareSelectedSendsProviderUris() throws Exception {
        write(statusFolder(), "a.jpg");
        MainActivity activity = start();
        grid(activity, 0).setItemChecked(0, true);
        clickAction(activity, R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(Uri.parse("content://com.ralvarex.statussaver.provider/statuses/a.jpg"),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        assertEquals(View.VISIBLE, bottomBar(activity));
    }

    @Test
    public void tapOpensThePagerAtThatPositionWithTheTabFilter() throws Exception {
        write(statusFolder(), "a.jpg");
        write(statusFolder(), "b.jpg");
        MainActivity activity = start();
        grid(activity, 1).performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatusesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("POSITION", -1));
        assertEquals(".jpg", open.getStringExtra("STATUSES_TO_DISPLAY"));

        activity.findViewById(R.id.btnSaved).performClick();
        grid(activity, 2).performItemClick(null, 0, 0);
        open = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatusesSavedActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(".mp4", open.getStringExtra("STATUSES_TO_DISPLAY"));
    }
}
