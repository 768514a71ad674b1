package com.ralvarex.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.rahimlis.badgedtablayout.BadgedTabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void resetSavedView() {
        MainActivity.savedSelected = false;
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

    @Test
    public void tabsListTheDefaultFolderByType() throws Exception {
        write(statusFolder(), "a.jpg");
        write(statusFolder(), "b.jpg");
        write(statusFolder(), "c.mp4");
        write(statusFolder(), ".nomedia");
        MainActivity activity = start();
        assertEquals(3, grid(activity, 0).getAdapter().getCount());
        assertEquals(2, grid(activity, 1).getAdapter().getCount());
        assertEquals(1, grid(activity, 2).getAdapter().getCount());
        assertEquals("All 3", tabText(activity, 0));
        assertEquals("Images 2", tabText(activity, 1));
        assertEquals("Videos 1", tabText(activity, 2));
    }
}
