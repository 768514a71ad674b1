/*
 * Shows the files of the app's save folder, including those in its subfolders, one per page in a
 * ViewPager, filtered by a file-name suffix from the intent. onCreate resets mediaUris and calls
 * loadStatusesFromDir, which walks the folder recursively and attaches pagerAdapter. The adapter
 * builds each page as a video player for .mp4 paths or as a Glide-loaded image otherwise. The
 * floating buttons and each page's download and share rows pass the file to
 * StatusHelper.saveStatus or send it as a FileProvider URI through a share chooser. A page
 * listener pauses the previous video and starts the one scrolled to, and the fourth page selection
 * loads an interstitial ad that is shown once it arrives.
 */
package com.ralvarex.statussaver;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.universalvideoview.UniversalMediaController;
import com.universalvideoview.UniversalVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class StatusesSavedActivity extends AppCompatActivity {

    /**
     * Starting page from the POSITION extra, applied by every loadStatusesFromDir call.
     */
    private int position = 0;
    /**
     * Suffix filter from STATUSES_TO_DISPLAY; the empty default lets every file through, whatever
     * its name.
     */
    private String statusesToDisplay = "";
    private ViewPager viewPager;
    /**
     * Holds only file URIs made by Uri.fromFile, which is why every share path here converts
     * through the FileProvider.
     */
    private ArrayList<Uri> mediaUris = new ArrayList<>();
    private InterstitialAd interstitialAd = null;
    /**
     * Counts page selections; the ad is requested only when the count reaches exactly 4.
     */
    private int pageChangeCount = 0;
    /**
     * Tag of the page whose video was last started, -1 before any has started.
     */
    private int playingPosition = -1;

    private void onSaveClicked(View view) {
        saveCurrentStatus();
    }

    private void onShareClicked(View view) {
        shareCurrentStatus();
    }

    private void saveCurrentStatus() {
        // The current page index is used directly as the list index; an empty pager still reports
        // 0.
        int statusPosition = viewPager.getCurrentItem();
        // With no files left in the save folder there is no page to save.
        if (mediaUris.isEmpty()) {
            return;
        }


        // Creates the save folder if missing, logging only whether mkdirs succeeded.
        if(!new File(utils.StatusHelper.getSaveFolderPath(this))
                .exists()) {
            Log.d("DIR_CREATE", String.valueOf(new File(utils.StatusHelper.getSaveFolderPath(this))
                    .mkdirs()));
        }

        Uri uri = mediaUris.get(statusPosition);
        try {
            // The boolean result of saveStatus is not read here, so "Saved!" follows any call that
            // does not throw IOException.
            utils.StatusHelper.saveStatus(this, uri);

            Toast.makeText(StatusesSavedActivity.this,"Saved!", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(StatusesSavedActivity.this,"Error creating file!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void shareCurrentStatus() {
        int statusPosition = viewPager.getCurrentItem();
        if (mediaUris.isEmpty()) {
            return;
        }
        Uri uri = mediaUris.get(statusPosition);
        Intent share = new Intent(Intent.ACTION_SEND);

        if(uri.getPath() != null) {
            // Every entry is a plain file, so it is always wrapped as a FileProvider URI; the type
            // check below still reads the original file path.
            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                            getPackageName()+".provider",
                            new File(uri.getPath())
                    );

            if (uri.getPath().endsWith(".mp4")) {
                share.setType("video/mp4");
                share.putExtra(Intent.EXTRA_STREAM, photoURI);
                startActivity(Intent.createChooser(share, getString(R.string.share_video_using)));
            } else {
                share.setType("image/jpg");
                share.putExtra(Intent.EXTRA_STREAM, photoURI);
                startActivity(Intent.createChooser(share, getString(R.string.share_image_using)));
            }
        }
    }

    /**
     * Starts an asynchronous interstitial load; on success the ad is stored and shown at once, on
     * failure the field is cleared.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.adsIdInterstitial), adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                Log.i("TAG", loadAdError.getMessage());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                showInterstitialAd();
            }
        });
    }

    /**
     * Shows the stored ad if one is loaded and clears the reference once it reaches the screen, so
     * it cannot be shown twice.
     */
    private void showInterstitialAd() {

        if (interstitialAd != null) {
            interstitialAd.show(this);

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statuses_saved);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.status));

        // Without extras the pager starts at page 0 and lists every file.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            position = bundle.getInt("POSITION");
            statusesToDisplay = bundle.getString("STATUSES_TO_DISPLAY");
        }
        viewPager = findViewById(R.id.viewPager);

        // Must follow the viewPager assignment, since loading sets the adapter on it. The list
        // starts fresh here, and the recursive calls add to it.
        mediaUris = new ArrayList<>();
        loadStatusesFromDir(new File(utils.StatusHelper.getSaveFolderPath(this)));

        FloatingActionButton fabSave = findViewById(R.id.fabSave);
        fabSave.setOnClickListener(this::onSaveClicked);

        FloatingActionButton fabShare = findViewById(R.id.fabShare);
        fabShare.setOnClickListener(this::onShareClicked);

        pageChangeCount = 0;
        // Added after the initial load, so the jump to the starting page does not count toward the
        // ad.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // When the left page of a scroll changes, the video tagged with the old index is
                // paused and the new page's video started; failed lookups, such as for tag -1 or a
                // page not yet built, throw and are caught.
                if(playingPosition != position) {
                    try {
                        View view = viewPager.findViewWithTag(playingPosition);
                        UniversalVideoView videoView = view.findViewById(R.id.player);
                        videoView.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(playingPosition != position) {
                    try {
                        // Set before the lookup, so a failed start is not retried on every scroll
                        // frame.
                        playingPosition = position;
                        View view = viewPager.findViewWithTag(playingPosition);
                        UniversalVideoView videoView = view.findViewById(R.id.player);
                        videoView.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                pageChangeCount += 1;

                // Only the fourth selection loads an ad; the counter only grows, so it never
                // returns to 4.
                if(pageChangeCount == 4) {
                    loadInterstitialAd();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public CharSequence getPageTitle(int i) {
            return ""; //to hide titles
        }

        @Override
        public float getPageWidth(int i) {
            return 1f;
        }

        @Override
        public int getCount() {
            return mediaUris.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is rebuilt whenever the data set is reported as changed.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.activity_statuses_list_items, container, false);

            // Position tag used by the page listener's findViewWithTag.
            view.setTag(position);

            ImageView imageViewStory =  view.findViewById(R.id.imageViewStory);
            UniversalVideoView videoView =  view.findViewById(R.id.player);

            // The media kind is chosen by the path suffix alone.
            String path = mediaUris.get(position).getPath();
            if(path != null) {
                UniversalMediaController mediaController = view.findViewById(R.id.media_controller);

                if (path.endsWith(".mp4")) {
                    videoView.setMediaController(mediaController);
                    videoView.setVisibility(View.VISIBLE);
                    mediaController.setVisibility(View.VISIBLE);
                    mediaController.show();
                    imageViewStory.setVisibility(View.GONE);
                    videoView.setVideoURI(mediaUris.get(position));
                    // Only the current page plays when built; pages built ahead stay paused.
                    if (viewPager.getCurrentItem() == position) {
                        playingPosition = position;
                        videoView.start();
                    }
                } else {
                    videoView.setVisibility(View.GONE);
                    mediaController.setVisibility(View.GONE);
                    imageViewStory.setVisibility(View.VISIBLE);
                    Glide.with(StatusesSavedActivity.this)
                            .load(mediaUris.get(position))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Returning false lets Glide's default target handling run.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(imageViewStory);
                }

                LinearLayout layDownload = view.findViewById(R.id.layDownload);
                // Page index on each row, read back by the click lambdas.
                layDownload.setTag(position);
                LinearLayout layShare = view.findViewById(R.id.layShare);
                layShare.setTag(position);

                // Passes this page's file to saveStatus, creating the save folder first if needed.
                layDownload.setOnClickListener((View buttonView) -> {
                    int pos = (int) buttonView.getTag();
                    if (!new File(utils.StatusHelper.getSaveFolderPath(StatusesSavedActivity.this))
                            .exists()) {
                        Log.d("DIR_CREATE", String.valueOf(new File(utils.StatusHelper.getSaveFolderPath(StatusesSavedActivity.this))
                                .mkdirs()));
                    }

                    Uri uri = mediaUris.get(pos);
                    try {
                        utils.StatusHelper.saveStatus(StatusesSavedActivity.this, uri);
                        Toast.makeText(StatusesSavedActivity.this, "Saved!", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        Toast.makeText(StatusesSavedActivity.this, "Error creating file!", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                });

                // Shares this page's file rather than the pager's current one.
                layShare.setOnClickListener((View buttonView) -> {
                    int pos = (int) buttonView.getTag();

                    Uri uri = mediaUris.get(pos);
                    Intent share = new Intent(Intent.ACTION_SEND);

                    if (uri.getPath() != null) {
                        // Wrapped in a FileProvider URI, as in shareCurrentStatus.
                        uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", new File(uri.getPath()));
                        // Here the suffix is read from the FileProvider URI, whose path must still
                        // end with the file name for a video to be typed video/mp4.
                        if (uri.getPath().endsWith(".mp4")) {
                            share.setType("video/mp4");
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(share, getString(R.string.share_video_using)));
                        } else {
                            share.setType("image/jpg");
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(share, getString(R.string.share_image_using)));
                        }
                    }
                });
            }

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Requires a LinearLayout root in activity_statuses_list_items; the cast fails
            // otherwise.
            container.removeView((LinearLayout) object);
        }
    };

    /**
     * Adds dir's files to mediaUris, filtered by suffix and descending into subdirectories, then
     * reattaches the adapter.
     */
    public void loadStatusesFromDir(File dir) {
        // listFiles gives null for an unreadable path, and nothing is then added from this folder.
        File[] files = dir.listFiles();
        if(files != null) {
            if(files.length > 0) {
                for (File file : files) {
                    // Subfolders are read depth first, so their files enter the list at the point
                    // where the folder appears in the parent's listing.
                    if(file.isDirectory()) {
                        loadStatusesFromDir(file);
                    } else if (file.getName().endsWith(statusesToDisplay)) {
                        Uri uri = Uri.fromFile(file);
                        mediaUris.add(uri);
                        Log.e("File path",file.getAbsolutePath());
                        Log.e("File path",file.getName());
                    }
                }
            }
        }

        // Each call, including every recursive one, reattaches the adapter; the top-level call
        // finishes last, after all subfolders are read, so the final attach sees the full list. A
        // save folder with two subfolders, for example, attaches three times.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
    }

}
