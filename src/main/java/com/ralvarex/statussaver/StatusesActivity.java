/*
 * Shows status media files one per page in a ViewPager, taken from a fixed folder under external
 * storage, from the app's save folder, or from a document tree whose URI is stored in the
 * pref_statuses_path preference. onCreate reads the starting page and a file-name suffix from the
 * intent, then loadStatuses fills mediaUris and attaches pagerAdapter. The adapter builds each
 * page as a video player for .mp4 paths or as a Glide-loaded image otherwise. The floating buttons
 * and each page's own download and share rows save the file through StatusHelper or send it
 * through a share chooser. A page listener pauses the previous video and starts the one scrolled
 * to, and the fourth page selection loads an interstitial ad that is shown as soon as it arrives.
 */
package com.ralvarex.statussaver;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import androidx.documentfile.provider.DocumentFile;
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

import utils.StatusHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class StatusesActivity extends AppCompatActivity {

    /**
     * Index of the page to open first, read from the POSITION extra; loadStatuses passes it to
     * setCurrentItem, which ViewPager clamps to the last page, so 5 with three files opens index
     * 2.
     */
    private int position = 0;
    /**
     * File-name suffix every listed entry must end with, from the STATUSES_TO_DISPLAY extra; the
     * empty default matches every name, while ".mp4" keeps "a.mp4" and drops "b.jpg".
     */
    private String statusesToDisplay = "";
    private ViewPager viewPager;
    /**
     * One URI per page in listing order; loadStatuses replaces the list, and pagerAdapter, the
     * save code and the share code all index it by page position.
     */
    private ArrayList<Uri> mediaUris = new ArrayList<>();
    /**
     * Loaded ad waiting to be shown; set back to null once it has been shown or when loading
     * fails.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * Counts onPageSelected calls since onCreate; only the exact value 4 starts an ad load, so at
     * most one load is started per activity instance.
     */
    private int pageChangeCount = 0;
    /**
     * Page index whose video was last started, used as the tag to find that page again; it is -1
     * until a video page starts, and no page carries that tag.
     */
    private int playingPosition = -1;

    /**
     * Fills mediaUris from a fixed status folder under external storage, or from the save folder
     * when MainActivity.savedSelected is set. Subdirectories and .nomedia are skipped.
     */
    private void loadDefaultStatuses() {
        try {
            // Absolute path of the default status folder under external storage; replaced below
            // when the saved list is requested.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses";

            // MainActivity.savedSelected switches the source to the app's save folder, the same
            // folder saveCurrentStatus writes into.
            if(MainActivity.savedSelected) {
                 path = StatusHelper.getSaveFolderPath(this);
            }

            File directory = new File(path);
            // listFiles returns null when the path is not a readable directory; the list then
            // stays empty and the pager shows no pages.
            File[] files = directory.listFiles();
            if(files != null) {
                if (files.length > 0) {
                    for (File file : files) {
                        if (!file.isDirectory() && file.getName().endsWith(statusesToDisplay) && !file.getName().equals(".nomedia")) {
                            // Plain file URIs are stored here; shareCurrentStatus converts such a
                            // URI through the FileProvider before sending it.
                            mediaUris.add(Uri.fromFile(file));
                            Log.e("File path",file.getAbsolutePath());
                            Log.e("File path",file.getName());
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Any failure while listing is only printed; entries added before it stay in the list.
            e.printStackTrace();
        }
    }

    private void onSaveClicked(View view) {
        saveCurrentStatus();
    }

    private void onShareClicked(View view) {
        shareCurrentStatus();
    }

    private void saveCurrentStatus() {
        // The current item indexes mediaUris directly, since pagerAdapter builds page i from
        // element i; an empty pager still reports item 0.
        int statusPosition = viewPager.getCurrentItem();
        // With no statuses left in the folder there is no page to save.
        if (mediaUris.isEmpty()) {
            return;
        }

        // The save folder is created on demand; the result of mkdirs is only logged, and saving is
        // attempted either way.
        if(!new File(StatusHelper.getSaveFolderPath(this)).exists()) {
            Log.d("DIR_CREATE", String.valueOf(new File(StatusHelper.getSaveFolderPath(this)).mkdirs()));
        }

        Uri uri = mediaUris.get(statusPosition);

        if(uri.getPath() != null) {
            try {
                // StatusHelper.saveStatus reports success through its return value; a false result
                // and an IOException both end in the same error toast.
                Toast toast =
                        StatusHelper.saveStatus(this, uri) ?
                         Toast.makeText(this,"Saved!", Toast.LENGTH_SHORT) :
                         Toast.makeText(this,"Error creating file!", Toast.LENGTH_SHORT);

                toast.show();

            } catch (IOException e) {
                Toast.makeText(this,"Error creating file!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Shares the current page through a chooser. The type is picked from the path suffix alone:
     * ".mp4" is sent as video, anything else as a JPEG image. A plain file goes out through the
     * FileProvider, since a file:// Uri in an intent throws on Android 7 and later.
     */
    private void shareCurrentStatus() {
        int statusPosition = viewPager.getCurrentItem();
        if (mediaUris.isEmpty()) {
            return;
        }
        Uri uri = mediaUris.get(statusPosition);
        Intent share = new Intent(Intent.ACTION_SEND);

        if(uri.getPath() != null) {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(uri.getPath()));
            }
            // The suffix is read from the URI after conversion, so a FileProvider or tree URI must
            // keep the file name at the end of its path for a video to be sent as video/mp4.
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
    }

    /**
     * Requests one interstitial ad with a default request; the callbacks run later, so the ad
     * appears whenever loading finishes, not during this call.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.adsIdInterstitial), adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                Log.i("TAG", loadAdError.getMessage());
                // A failed load leaves nothing to show, and onPageSelected will not request
                // another, since the counter passes 4 only once.
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // The loaded ad is stored and shown immediately.
                interstitialAd = ad;
                showInterstitialAd();
            }
        });
    }

    /**
     * Shows the stored ad, if any, and registers full-screen callbacks on it; with no ad loaded it
     * does nothing.
     */
    private void showInterstitialAd() {

        if (interstitialAd != null) {
            interstitialAd.show(this);

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Dropping the reference once the ad is on screen keeps a later call from
                    // showing the same ad again.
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
        setContentView(R.layout.activity_statuses);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.status));

        // Extras are optional; without them the pager opens at page 0 and every file name matches
        // the empty suffix.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            position = bundle.getInt("POSITION");
            statusesToDisplay = bundle.getString("STATUSES_TO_DISPLAY");
        }
        viewPager = findViewById(R.id.viewPager);
        // ViewPager raises a limit below 1 to 1, so the pages beside the current one are still
        // built; instantiateItem starts playback only on the current page.
        viewPager.setOffscreenPageLimit(0);
        // Must run after viewPager is assigned, because loadStatuses sets the adapter on it.
        loadStatuses();

        FloatingActionButton fabSave = findViewById(R.id.fabSave);
        // Both buttons act on whichever page is current when tapped.
        fabSave.setOnClickListener(this::onSaveClicked);

        FloatingActionButton fabShare = findViewById(R.id.fabShare);
        fabShare.setOnClickListener(this::onShareClicked);

        pageChangeCount = 0;
        // Registered after loadStatuses, so the jump to the starting page is not counted as a
        // selection.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // onPageScrolled reports the left page of a scroll; when it differs from the
                // playing one, the old video is paused and the new page's video started. A lookup
                // by tag can return null, for example while playingPosition is still -1, and the
                // resulting exception is caught so scrolling carries on.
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
                        // Updated before the lookup, so even when starting fails this page is not
                        // retried until another page is scrolled to.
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

                // Equality rather than a range check means the fifth and later selections never
                // load another ad.
                if(pageChangeCount == 4) {
                    loadInterstitialAd();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate closes this activity.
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
            // Each page fills the whole pager width.
            return 1f;
        }

        @Override
        public int getCount() {
            // Read on each call, so replacing mediaUris in loadStatuses before setAdapter gives
            // the new count.
            return mediaUris.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager discard and rebuild every page whenever the adapter's
            // data is reported as changed.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
             View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.activity_statuses_list_items, container, false);

            // The tag lets the page listener find this page with findViewWithTag; it is boxed as
            // an Integer, so lookups must pass the int index.
            view.setTag(position);

            ImageView imageViewStory =  view.findViewById(R.id.imageViewStory);
            UniversalVideoView videoView =  view.findViewById(R.id.player);

            // The media kind is chosen by path suffix; a URI with no path still gets its page
            // added, but with the layout's default views and no click listeners.
            String path = mediaUris.get(position).getPath();
            if(path != null) {
                UniversalMediaController mediaController =  view.findViewById(R.id.media_controller);

                if (path.endsWith(".mp4")) {
                    videoView.setMediaController(mediaController);
                    videoView.setVisibility(View.VISIBLE);
                    mediaController.setVisibility(View.VISIBLE);
                    mediaController.show();
                    imageViewStory.setVisibility(View.GONE);
                    videoView.setVideoURI(mediaUris.get(position));
                    // Only the page that is current when built starts playing, so neighbouring
                    // pages built ahead stay paused; playingPosition is recorded so the page
                    // listener can pause it later.
                    if (viewPager.getCurrentItem() == position) {
                        playingPosition = position;
                        videoView.start();
                    }
                } else {
                    videoView.setVisibility(View.GONE);
                    mediaController.setVisibility(View.GONE);
                    imageViewStory.setVisibility(View.VISIBLE);
                    // Glide ties this load to the activity's lifecycle.
                    Glide.with(StatusesActivity.this)
                            .load(mediaUris.get(position))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Returning false from both callbacks lets Glide apply its
                                    // default handling and set the error or the image on the
                                    // target.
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
                // Each row carries its page index, which the click lambdas below read back to pick
                // the file.
                layDownload.setTag(position);
                LinearLayout layShare = view.findViewById(R.id.layShare);
                layShare.setTag(position);

                // Saves this page's file rather than the pager's current one, with the same steps
                // as saveCurrentStatus.
                layDownload.setOnClickListener((View buttonView) -> {
                    int pos = (int) buttonView.getTag();
                    if (!new File(StatusHelper.getSaveFolderPath(StatusesActivity.this))
                            .exists()) {
                        Log.d("DIR_CREATE", String.valueOf(new File(StatusHelper.getSaveFolderPath(StatusesActivity.this))
                                .mkdirs()));
                    }

                    Uri uri = mediaUris.get(pos);
                    if (uri.getPath() != null) {
                        try {
                            Toast toast =
                                    StatusHelper.saveStatus(StatusesActivity.this, uri) ?
                                    Toast.makeText(StatusesActivity.this, "Saved!", Toast.LENGTH_SHORT) :
                                    Toast.makeText(StatusesActivity.this, "Error creating file!", Toast.LENGTH_SHORT);

                            toast.show();
                        } catch (IOException e) {
                            Toast.makeText(StatusesActivity.this, "Error creating file!", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });

                // Sends this page's file through the same steps as shareCurrentStatus.
                layShare.setOnClickListener((View buttonView) -> {
                    int pos = (int) buttonView.getTag();

                    Uri uri = mediaUris.get(pos);
                    Intent share = new Intent(Intent.ACTION_SEND);

                    if (uri.getPath() != null) {
                        // A plain file goes out through the FileProvider, as in shareCurrentStatus.
                        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                            uri = FileProvider.getUriForFile(StatusesActivity.this, getPackageName() + ".provider", new File(uri.getPath()));
                        }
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

            // The page is attached to the container before being returned, as PagerAdapter
            // requires.
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of activity_statuses_list_items to be a LinearLayout; any
            // other root throws ClassCastException here.
            container.removeView((LinearLayout) object);
        }
    };

    /**
     * Rebuilds mediaUris from the configured source and reattaches the adapter; the fresh list
     * must be in place before setAdapter, because getCount reads the field.
     */
    public void loadStatuses() {
        mediaUris = new ArrayList<>();

        // An empty pref_statuses_path selects the file-system folder; any other value is parsed as
        // a document tree URI.
        if(StatusHelper.getPreference(this,"pref_statuses_path", "").equals("")) {
            loadDefaultStatuses();
        } else {
            DocumentFile root = DocumentFile.fromTreeUri(
                    this,
                    Uri.parse(StatusHelper.getPreference(this, "pref_statuses_path", ""))
            );

            // fromTreeUri can return null, in which case the pager is attached with no pages.
            if(root != null) {
                DocumentFile[] entries = root.listFiles();
                for(DocumentFile entry : entries) {
                    // Same filter as the folder loader, plus a null-name check, since a document
                    // entry may lack a display name.
                    if(!entry.isDirectory() && entry.getName() != null && entry.getName().endsWith(statusesToDisplay) && !entry.getName().equals(".nomedia") ) {
                        Uri uri = entry.getUri();
                        mediaUris.add(uri);
                    }
                }
            }
        }

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        // The true flag makes the pager draw pages from last to first for DepthPageTransformer.
        viewPager.setPageTransformer(true, new DepthPageTransformer());
    }
}
