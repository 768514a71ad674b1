package com.ralvarex.statussaver;

import static com.ralvarex.statussaver.MainActivityTest.grid;
import static com.ralvarex.statussaver.MainActivityTest.statusFolder;
import static com.ralvarex.statussaver.MainActivityTest.tabText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app under Robolectric on the files of the folder named by -Dstatuses, copied into the
 * default status folder, and prints each tab as it shows: its title with its badge, and how many
 * statuses its grid holds. The test run leaves it out; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        statusFolder().mkdirs();
        File[] files = new File(System.getProperty("statuses", ".")).listFiles(File::isFile);
        for (File file : files != null ? files : new File[0]) {
            Files.copy(file.toPath(), new File(statusFolder(), file.getName()).toPath());
        }
        MainActivity activity = MainActivityTest.start();
        for (int i = 0; i < 3; i++) {
            System.out.println("tab " + tabText(activity, i) + ": " + grid(activity, i).getAdapter().getCount() + " in the grid");
        }
    }
}
