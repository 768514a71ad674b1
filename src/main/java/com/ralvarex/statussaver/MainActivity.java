package com.ralvarex.statussaver;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rahimlis.badgedtablayout.BadgedTabLayout;

import app.media.MediaFragment;
import app.media.MediaFragment2;
import app.media.MediaFragment3;

/**
 * The start: three tabs of statuses (all files, images, videos) over a bottom bar that switches
 * between the status folder and the saved files.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity {

    /**
     * True while the tabs show the saved files instead of the statuses.
     */
    public static boolean savedSelected = false;

    /**
     * How a tab reloads its grid when the bottom bar switches the folder.
     */
    public interface TabListener {
        void onRefresh();
    }

    private TabListener firstTabListener;
    private TabListener secondTabListener;
    private TabListener thirdTabListener;
    private View statusesButton;
    private View savedButton;

    private final ActivityResultLauncher<Uri> pickFolder =
            registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), this::onFolderPicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String[] titles = getResources().getStringArray(R.array.tab_titles);
        ViewPager viewPager = findViewById(R.id.viewPager);
        // Every tab stays alive, since a load that ends writes to its fragment's views.
        viewPager.setOffscreenPageLimit(titles.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new MediaFragment() : position == 1 ? new MediaFragment2() : new MediaFragment3();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((BadgedTabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        statusesButton = findViewById(R.id.btnStatuses);
        savedButton = findViewById(R.id.btnSaved);
        statusesButton.setOnClickListener(view -> showSaved(false));
        savedButton.setOnClickListener(view -> showSaved(true));
        statusesButton.setSelected(!savedSelected);
        savedButton.setSelected(savedSelected);

        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    private void showSaved(boolean saved) {
        savedSelected = saved;
        statusesButton.setSelected(!saved);
        savedButton.setSelected(saved);
        for (TabListener listener : new TabListener[]{firstTabListener, secondTabListener, thirdTabListener}) {
            if (listener != null) {
                listener.onRefresh();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_pick_folder) {
            pickFolder.launch(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps read access to the picked status folder and stores its tree Uri, which the tabs read
     * when they next load.
     */
    private void onFolderPicked(Uri treeUri) {
        if (treeUri == null) {
            return;
        }
        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("pref_statuses_path", treeUri.toString()).apply();
    }

    public TabListener getFirstTabListener() {
        return firstTabListener;
    }

    public void setFirstTabListener(TabListener firstTabListener) {
        this.firstTabListener = firstTabListener;
    }

    public void setSecondTabListener(TabListener secondTabListener) {
        this.secondTabListener = secondTabListener;
    }

    public void setThirdTabListener(TabListener thirdTabListener) {
        this.thirdTabListener = thirdTabListener;
    }
}
