/*
 * Lists the .mp4 files of a status folder, or of the save folder when MainActivity.savedSelected
 * is set, in a grid with multi-select for sharing, saving and deleting. Each onResume, and each
 * time the menu becomes visible with a view present, a LoadStatusesTask scans in the background
 * into its own list and then refills the shared statuses list on the UI thread. A long-press
 * starts a contextual ActionMode whose checked items are mirrored in selectedUris, and the adapter
 * is built from both lists. Delete asks for confirmation first, save runs CopyFilesTask with a
 * progress dialog, and share builds one multi-item send intent. An ad banner is loaded with the
 * view and is paused, resumed and destroyed with the fragment.
 */
package app.media;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralvarex.statussaver.MainActivity;
import com.ralvarex.statussaver.R;
import com.ralvarex.statussaver.StatusesActivity;
import com.ralvarex.statussaver.StatusesSavedActivity;
import com.rahimlis.badgedtablayout.BadgedTabLayout;

import app.pager.MediaAdapter;
import utils.StatusHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The deprecation warnings come from AsyncTask and ProgressDialog, which both nested tasks use.
 */
@SuppressWarnings("deprecation")
public class MediaFragment3 extends Fragment implements AbsListView.MultiChoiceModeListener {
    private GridView gridView;
    private ProgressBar progressBar;
    private LinearLayout noStatusLayout;
    private MediaAdapter adapter;
    /**
     * Set in onCreateActionMode and used to close the mode from the delete and copy callbacks and
     * when the menu is hidden.
     */
    private ActionMode actionMode;
    /**
     * Refilled in place by each load rather than reassigned; its positions match grid positions,
     * which onItemCheckedStateChanged relies on.
     */
    private ArrayList<Uri> statuses = new ArrayList<>();
    /**
     * URIs checked in the action mode, in the order they were checked; cleared when the mode ends,
     * after a delete and after a save.
     */
    private final ArrayList<Uri> selectedUris = new ArrayList<>();
    private AdView adView;

    /**
     * The listener is attached after the request; a successful load shows the banner, and a failed
     * load leaves its visibility as the layout set it.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Only the yes button runs deleteSelected; no leaves the selection and the open mode
     * untouched.
     */
    private void showDeleteConfirmDialog() {
        new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.are_you_sure))
                .setMessage(getString(R.string.are_you_sure_you_want_to_delete_selected_media_files))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> deleteSelected(dialog, which))
                .setNegativeButton(android.R.string.no, (dialog, which) -> onDeleteCancelled(dialog, which))
                .show();
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {
    }

    /**
     * Runs on the LoadStatusesTask worker thread and appends to that task's own list. An empty
     * pref_statuses_path falls back to the fixed directory scan; otherwise savedSelected lists the
     * save folder through File, and without it the stored string is parsed as a tree URI and
     * listed through DocumentFile.
     */
    private void loadStatuses(ArrayList<Uri> found) {
        String statusesPath = StatusHelper.getPreference(requireActivity(), "pref_statuses_path", "");

        if (statusesPath.equals("")) {
            loadStatusesFromDirectory(found);
        } else {
            try {
                String path;

                // Even when a folder was picked, the save folder is a plain path, so it is listed
                // with File rather than DocumentFile.
                if (MainActivity.savedSelected) {
                    path = StatusHelper.getSaveFolderPath(requireActivity());
                    File savedDir = new File(path);
                    // listFiles returns null when the path is not a readable directory, so the
                    // null check covers a missing save folder.
                    File[] savedStatuses = savedDir.listFiles();

                    if (savedStatuses != null && savedStatuses.length > 0) {
                        for (File file : savedStatuses) {
                            if (!file.isDirectory()) {
                                // For example clip.mp4 is added, while photo.jpg and any subfolder
                                // are skipped.
                                if (file.getName().endsWith(".mp4")) {
                                    if (!file.getName().equals(".nomedia")) {
                                        found.add(Uri.fromFile(file));
                                        Log.e("File path", file.getAbsolutePath());
                                        Log.e("File path", file.getName());
                                    }
                                }
                            }
                        }
                    }

                } else {

                    // fromTreeUri can return null, in which case nothing is added.
                    DocumentFile directory = DocumentFile.fromTreeUri(requireActivity(), Uri.parse(statusesPath));
                    if (directory != null) {
                        for (DocumentFile documentFile : directory.listFiles()) {
                            if (!documentFile.isDirectory()) {
                                Uri fileUri = documentFile.getUri();
                                if (fileUri.getPath() != null) {
                                    // Only the document URI's path is matched against the .mp4
                                    // ending; the document itself is not opened.
                                    if (fileUri.getPath().endsWith(".mp4")) {
                                        found.add(fileUri);
                                    }
                                }
                            }
                        }
                    }
                }


            } catch (Exception e) {
                // Any exception is only printed; found keeps the URIs added before it, and the
                // task still posts them.
                e.printStackTrace();
            }
        }

    }

    /**
     * Used when no folder has been picked: scans a fixed folder under external storage, or the
     * save folder when savedSelected, adding each non-directory ending in .mp4 as a file URI.
     */
    private void loadStatusesFromDirectory(ArrayList<Uri> found) {
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
            if (MainActivity.savedSelected) {
                path = StatusHelper.getSaveFolderPath(requireActivity());
            }
            File directory = new File(path);
            File[] files = directory.listFiles();

            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (!file.isDirectory()) {
                        if (file.getName().endsWith(".mp4")) {
                            found.add(Uri.fromFile(file));
                            Log.e("File path", file.getAbsolutePath());
                            Log.e("File path", file.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each file is deleted through File on uri.getPath(), or a picked folder's document through
     * its provider. Only a URI whose file went away leaves statuses, and the toast counts those.
     * For example, 3 deleted gives "3 files deleted".
     */
    private void deleteSelected(DialogInterface dialog, int which) {
        int deletedCount = 0;
        for (Uri uri : selectedUris) {
            // A URI with no path is skipped and not counted.
            if (uri.getPath() != null) {
                boolean deleted = StatusHelper.deleteStatus(requireActivity(), uri);
                Log.d("Deleted", String.valueOf(deleted));
                if (deleted) {
                    // A failed delete leaves the URI in statuses, so it stays in the grid.
                    statuses.remove(uri);
                    deletedCount++;
                }
            }
        }
        // The count covers only successes, so a partial failure shows a number below the selection
        // size.
        Toast.makeText(requireActivity(), deletedCount + " " + getString(R.string.files_deleted), Toast.LENGTH_SHORT).show();
        // Cleared before the mode finishes, so onDestroyActionMode finds nothing left to clear.
        selectedUris.clear();
        // The first tab's listener, when MainActivity has one, is told to refresh as well.
        if (((MainActivity) requireActivity()).getFirstTabListener() != null) {
            ((MainActivity) requireActivity()).getFirstTabListener().onRefresh();
        }
        adapter.notifyDataSetChanged();
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void onStatusItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the tapped position and an .mp4 filter are passed, not the URI itself;
        // savedSelected picks which viewer activity opens.
        startActivity(
                (MainActivity.savedSelected ? new Intent(requireActivity(), StatusesSavedActivity.class) : new Intent(requireActivity(), StatusesActivity.class))
                        .putExtra("POSITION", position)
                        .putExtra("STATUSES_TO_DISPLAY", ".mp4"));
    }

    /**
     * Registered as the third-tab listener in onCreateView; an exception from starting the task is
     * printed instead of thrown.
     */
    private void refreshStatuses() {
        try {
            startLoadingStatuses();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startLoadingStatuses() {
        // The thread pool lets loads run beside other AsyncTasks instead of queuing. Since
        // onResume and setMenuVisibility both start one, loads can overlap, so each fills its own
        // list and only its onPostExecute, on the UI thread, refills statuses.
        new LoadStatusesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateSelectionState(ActionMode mode) {
        String title;
        // The title shows selected over total, so 2 of 7 gives "2/7 selected", and none shows the
        // select-items text.
        switch (selectedUris.size()) {
            case 0:
                title = getString(R.string.select_items);
                break;
            case 1:
                title = "1/" + statuses.size() + " " + getString(R.string.selected);
                break;
            default:
                title = selectedUris.size() + "/" + statuses.size() + " " + getString(R.string.selected);
                break;
        }
        mode.setTitle(title);
        // Menu items are reached by index, so both inflated menus must keep the same item order.
        // When all are selected, item 4 replaces item 3; with 0 of 0 this branch is also taken.
        if (selectedUris.size() == statuses.size()) {
            mode.getMenu().getItem(3).setVisible(false);
            mode.getMenu().getItem(4).setVisible(true);
            mode.getMenu().getItem(4).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            mode.getMenu().getItem(3).setVisible(true);
            mode.getMenu().getItem(3).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            mode.getMenu().getItem(4).setVisible(false);
        }
    }

    /**
     * Sends every selected URI in one ACTION_SEND_MULTIPLE intent typed video/mp4; document URIs
     * from a picked folder go out as they are.
     */
    private void shareSelected() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share with");
        intent.setType("video/mp4");
        // This copy is what is sent when the URIs are document URIs.
        ArrayList<Uri> files = new ArrayList<>(selectedUris);

        if (StatusHelper.getPreference(requireActivity(), "pref_statuses_path", "").equals("") || MainActivity.savedSelected) {
            // Plain file URIs are exposed to other apps through the FileProvider
            files = new ArrayList<>();

            for (Uri file : selectedUris) {
                if (file.getPath() != null) {
                    // The authority is the package name plus .provider, which FileProvider
                    // requires to match a provider the app declares; a URI without a path is left
                    // out.
                    files.add(FileProvider.getUriForFile(requireActivity(), requireActivity().getPackageName() + ".provider", new File(file.getPath())));
                }
            }
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        startActivity(intent);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Hiding the fragment closes any open action mode, which also clears the selection through
        // onDestroyActionMode.
        if (!menuVisible) {
            if (actionMode != null) {
                actionMode.finish();
            }
        } else if (getView() != null) {
            // Before onCreateView there are no views for the load to write to; onResume loads.
            startLoadingStatuses();
        }
    }

    @Override
    public void onPause() {
        // adView is null before onCreateView or when onCreateView returned without a container.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Reloads on each resume, so files changed elsewhere appear when the user comes back.
        startLoadingStatuses();
    }
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        // Each handled item returns true; an unknown id returns false.
        switch (menuItem.getItemId()) {
            case R.id.action_select_all:
                // The grid's own check states follow, so a later tap unchecks. Each check calls
                // onItemCheckedStateChanged, so the selection is set afresh after the loop.
                for (int i = 0; i < statuses.size(); i++) {
                    gridView.setItemChecked(i, true);
                }
                selectedUris.clear();
                selectedUris.addAll(statuses);
                adapter.notifyDataSetChanged();
                updateSelectionState(mode);
                return true;
            case R.id.action_deselect_all:
                selectedUris.clear();
                // The grid's own check states, which a tap toggles, are cleared too, and the mode
                // stays open.
                gridView.clearChoices();
                adapter.notifyDataSetChanged();
                updateSelectionState(mode);
                return true;
            case R.id.action_share:
                // Sharing has to run before finish, since finishing clears selectedUris in
                // onDestroyActionMode.
                shareSelected();
                if (mode != null) {
                    mode.finish();
                }
                return true;
            case R.id.action_save:
                // Save leaves the mode open; CopyFilesTask clears the selection and closes the
                // mode once copying ends.
                new CopyFilesTask().execute();
                return true;
            case R.id.action_delete:
                // An empty selection only shows a toast and opens no dialog.
                if (selectedUris.size() > 0) {
                    showDeleteConfirmDialog();
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.please_select_files), Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The saved tab and the status tabs inflate different menus, which updateSelectionState
        // then addresses by item position.
        mode.getMenuInflater().inflate(MainActivity.savedSelected ? R.menu.menu_fragment_media : R.menu.menu_fragment_media2, menu);
        mode.setTitle(getString(R.string.items_selected));
        // Kept so later callbacks can finish the mode.
        actionMode = mode;
        ((LinearLayout) requireActivity().findViewById(R.id.layBottom)).setVisibility(View.GONE);
        // Returning true lets the mode start.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs for every way the mode ends, so the selection never outlives the mode.
        selectedUris.clear();
        adapter.notifyDataSetChanged();
        ((LinearLayout) requireActivity().findViewById(R.id.layBottom)).setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // position indexes statuses directly, so the grid and the list must hold the same items in
        // the same order.
        Uri uri = statuses.get(position);
        if (checked) {
            selectedUris.add(uri);
        } else {
            // remove(Object) drops only the first URI equal to this one.
            selectedUris.remove(uri);
        }
        adapter.notifyDataSetChanged();
        // Unchecking the last item ends the mode.
        if (selectedUris.size() == 0) {
            mode.finish();
        }
        updateSelectionState(mode);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false tells the framework the menu was not changed here; visibility changes are made in
        // updateSelectionState.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // With no container, null is returned and none of the views, listeners or the ad are set
        // up.
        if (viewGroup == null) {
            return null;
        }
        View view = layoutInflater.inflate(R.layout.fragment_media, viewGroup, false);
        progressBar = view.findViewById(R.id.progressBar1);
        gridView = view.findViewById(R.id.gridView1);
        noStatusLayout = view.findViewById(R.id.layNoStatusFound);
        ImageView noStatusImageView = view.findViewById(R.id.imageViewNoStatusFound);
        noStatusImageView.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.textColorNoStatusFound));
        gridView.setOnItemClickListener((parent, view1, position, id) -> onStatusItemClick(parent, view1, position, id));
        // Modal multiple choice makes a long-press start the ActionMode and routes each check
        // change to this fragment's callbacks.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(this);
        ((MainActivity) requireActivity()).setThirdTabListener(() -> refreshStatuses());

        adView = view.findViewById(R.id.adView);
        // Called only after adView is assigned, since loadAd uses it.
        loadAd();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (adView != null) {
            // The ad is destroyed with the view; adView is assigned again on the next
            // onCreateView.
            adView.destroy();
        }
        super.onDestroyView();
    }

    /**
     * The adapter is created once, from the first result. Later results only notify it, or hand it
     * to a grid made anew.
     */
    private class LoadStatusesTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Filled only on the worker thread and read only in onPostExecute, so overlapping loads
         * never share it.
         */
        private final ArrayList<Uri> found = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... strings) {
            loadStatuses(found);
            // Always reports success, because loadStatuses catches its own failures.
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The shared list changes only here, on the UI thread; when loads overlap, the last
            // one to finish decides what is shown.
            statuses.clear();
            statuses.addAll(found);
            // Three cases: the first load creates the adapter over statuses and selectedUris; a
            // new grid with the adapter kept only gets it attached; otherwise the grid already
            // holds the adapter and is told the data changed.
            if (gridView.getAdapter() == null && adapter == null) {
                adapter = new MediaAdapter(requireActivity(), statuses, selectedUris);
                gridView.setAdapter(adapter);
            } else if (gridView.getAdapter() == null) {
                gridView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);

            // An empty result shows the no-status layout.
            noStatusLayout.setVisibility(statuses.size() == 0 ? View.VISIBLE : View.GONE);
            // Tab 2's badge shows the count, or is cleared with null when empty; any failure, such
            // as the tab layout not being found, is ignored.
            try {
                ((BadgedTabLayout) requireActivity().findViewById(R.id.tabs)).setBadgeText(2, statuses.size() != 0 ? String.valueOf(statuses.size()) : null);
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPreExecute() {
            // The bar shown here is hidden again in onPostExecute.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies each selected URI into the save folder on a worker thread while a non-cancelable
     * horizontal progress dialog counts the files.
     */
    private class CopyFilesTask extends AsyncTask<String, Integer, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... strings) {

            // The save folder is created when missing; the mkdirs result is only logged.
            if (!new File(StatusHelper.getSaveFolderPath(requireActivity())).exists()) {
                boolean created = new File(StatusHelper.getSaveFolderPath(requireActivity())).mkdirs();
                Log.d("DIR_CREATE", String.valueOf(created));
            }

            // saved starts true and is ANDed with each result, so one false or one IOException
            // makes the whole task report failure while the rest are still copied; results true,
            // false, true give false.
            boolean saved = true;
            for (int i = 0; i < selectedUris.size(); i++) {
                Uri uri = selectedUris.get(i);
                // Path-less URIs are skipped and post no progress.
                if (uri.getPath() != null) {
                    try {
                        saved &= StatusHelper.saveStatus(requireActivity(), uri);
                        // Posts the count handled so far, so i = 0 posts 1; a copy that throws
                        // posts nothing.
                        publishProgress(i + 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                        saved = false;
                    }
                }
            }
            return saved;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The selection is cleared and the mode closed whatever the result.
            selectedUris.clear();
            adapter.notifyDataSetChanged();
            if (actionMode != null) {
                actionMode.finish();
            }

            // Dismissed only while it is still showing.
            if (progressDialog != null)
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            if (!result) {
                // Only the combined result is reported, so the toast does not say which file
                // failed.
                Toast.makeText(requireActivity(), "Error creating file!", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the file count from publishProgress, measured against the max set to
            // the selection size.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setMessage(getString(R.string.copying_files));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            // The max is the selection size when the task starts; the dialog cannot be cancelled
            // while copying runs.
            progressDialog.setMax(selectedUris.size());
            progressDialog.show();

        }
    }
}
