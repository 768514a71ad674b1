/*
 * Shows a grid of media files gathered from a folder and lets the user select several of them to
 * delete, copy into the save folder, or share. LoadTask lists the files off the UI thread through
 * collectStatuses, and its onPostExecute copies the result into statusUris, which backs the grid.
 * The preference "pref_statuses_path" and the flag MainActivity.savedSelected pick the source: the
 * save folder, a document tree, or a fixed external-storage path. selectedUris is shared with the
 * adapter and is filled by the grid's modal multi-choice callbacks. It is cleared when the action
 * mode ends or after a delete or copy.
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
 * A simple {@link Fragment} subclass.
 */
public class MediaFragment extends Fragment implements AbsListView.MultiChoiceModeListener {

    /**
     * Created by the first finished load and kept afterwards, so a recreated grid gets the same
     * adapter back.
     */
    private MediaAdapter adapter;
    /**
     * Grid positions index into this list. Only LoadTask.onPostExecute refills it, in place, and
     * only deleteSelected trims it.
     */
    private ArrayList<Uri> statusUris = new ArrayList<>();
    private GridView gridView;
    private LinearLayout noStatusLayout;
    private ProgressBar progressBar;
    /**
     * Final because the adapter holds this same list. It holds the checked entries of statusUris.
     */
    private final ArrayList<Uri> selectedUris = new ArrayList<>();
    private AdView adView;
    /**
     * Kept so the selection mode can be ended from outside its callbacks: when the page is hidden,
     * after a copy or delete, and after a share.
     */
    private ActionMode actionMode;
    /**
     * Set only at the end of onCreateView, so setUserVisibleHint cannot start a load that would
     * touch the progress bar or grid before they are bound.
     */
    private boolean viewCreated = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the page ends any open selection, and onDestroyActionMode then empties
        // selectedUris.
        if (!isVisibleToUser) {
            if (actionMode != null) {
                actionMode.finish();
            }

        } else {
            if (viewCreated) {
                startLoadTask();
            }
        }
    }

    /**
     * The ad view becomes visible only once an ad has loaded, so a failed request leaves it as the
     * layout set it.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onPause() {
        // adView is still null if onCreateView has not run or returned early because there was no
        // container.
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
        // Every resume lists the files again, so files added or removed elsewhere show up. This
        // load can overlap one started by setUserVisibleHint.
        startLoadTask();
    }

    @Override
    public void onDestroyView() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is built, and viewCreated stays false.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_media, container, false);
        progressBar = view.findViewById(R.id.progressBar1);
        gridView = view.findViewById(R.id.gridView1);
        noStatusLayout = view.findViewById(R.id.layNoStatusFound);
        ImageView imageViewNoStatusFound = view.findViewById(R.id.imageViewNoStatusFound);
        imageViewNoStatusFound.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.textColorNoStatusFound));
        gridView.setOnItemClickListener((parent, view1, position, id) -> onGridItemClick(parent, view1, position, id));
        // In modal multiple-choice mode, a long press opens an action mode whose callbacks are the
        // listener methods of this class.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(this);
        ((MainActivity) requireActivity()).setFirstTabListener(this::reloadStatuses);
        adView = view.findViewById(R.id.adView);
        loadAd();
        // Set last, after every view a load touches has been bound.
        viewCreated = true;
        return view;
    }

    /**
     * Only the positive button deletes. The negative button does nothing and leaves the selection
     * and the mode open.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.are_you_sure))
                .setMessage(getString(R.string.are_you_sure_you_want_to_delete_selected_media_files))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> deleteSelected(dialog, which))
                .setNegativeButton(android.R.string.no, (dialog, which) -> noOp(dialog, which))
                .show();
    }

    /**
     * Runs on LoadTask's background thread. An empty preference falls back to the fixed-path
     * listing. Otherwise the save folder is listed as plain files, or the preference is parsed as
     * a document tree Uri. Any exception ends the listing, and the entries found so far stay in
     * found.
     */
    private void collectStatuses(ArrayList<Uri> found) {
        if (StatusHelper.getPreference(requireActivity(), "pref_statuses_path", "").equals("")) {
            collectStatusesLegacy(found);
            return;
        }
        try {
            if (MainActivity.savedSelected) {
                // listFiles gives null when the path is not a readable directory, so a missing
                // save folder yields an empty list.
                File[] files = new File(StatusHelper.getSaveFolderPath(requireActivity())).listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            found.add(Uri.fromFile(file));
                            Log.e("File path", file.getAbsolutePath());
                            Log.e("File path", file.getName());
                        }
                    }
                }
            } else {
                DocumentFile df = DocumentFile.fromTreeUri(requireActivity(), Uri.parse(StatusHelper.getPreference(requireActivity(), "pref_statuses_path", "")));
                if (df != null) {
                    for (DocumentFile file : df.listFiles()) {
                        if (!file.isDirectory()) {
                            // DocumentFile.getName can return null. Such entries are skipped, as
                            // are .nomedia markers.
                            if (file.getName() != null && !file.getName().equals(".nomedia")) {
                                Uri path = file.getUri();
                                found.add(path);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists plain files by path, either the save folder or a fixed folder under external storage,
     * skipping subdirectories and .nomedia.
     */
    private void collectStatusesLegacy(ArrayList<Uri> found) {
        try {
            String baseStatusDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
            String statusDirPath = MainActivity.savedSelected ? StatusHelper.getSaveFolderPath(requireActivity()) : baseStatusDir;
            File[] files = new File(statusDirPath).listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (!file.isDirectory()) {
                        if (file.getName().equals(".nomedia"))
                            continue;
                        found.add(Uri.fromFile(file));
                        Log.e("File path", file.getAbsolutePath());
                        Log.e("File path", file.getName());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The String parameters are unused, and doInBackground always returns true, so onPostExecute
     * does not branch on the result.
     */
    private class LoadTask extends AsyncTask<String, Integer, Boolean> {
        // Loads can overlap, so each fills its own list off the UI thread, and only
        // onPostExecute, on the UI thread, changes statusUris, which the grid reads.
        private final ArrayList<Uri> found = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background listing starts, and hidden again in
            // onPostExecute.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            collectStatuses(found);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean o) {
            // Filled in place rather than replaced, because the adapter holds this exact list.
            statusUris.clear();
            statusUris.addAll(found);
            // The adapter is built only once over statusUris and selectedUris. Later loads refill
            // those same lists in place and then just notify it, or hand it to a grid made anew.
            if (gridView.getAdapter() == null && adapter == null) {
                adapter = new MediaAdapter(requireActivity(), statusUris, selectedUris);
                gridView.setAdapter(adapter);
            } else if (gridView.getAdapter() == null) {
                gridView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);

            // The empty-state layout replaces the grid's content when nothing was found.
            if (statusUris.size() == 0) {
                noStatusLayout.setVisibility(View.VISIBLE);
            } else {
                noStatusLayout.setVisibility(View.GONE);
            }

            try {
                BadgedTabLayout badgedTabLayout = requireActivity().findViewById(R.id.tabs);
                // Tab 0 shows the file count, for example "5" for five files. With zero files it
                // shows null, which clears the badge. Any exception, such as the activity having
                // no tabs view, is ignored.
                badgedTabLayout.setBadgeText(0, statusUris.size() != 0 ? String.valueOf(statusUris.size()) : null);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Started with execute(), so copies run one at a time on AsyncTask's serial executor, unlike
     * loads, which use the thread pool.
     */
    private class CopyTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setMessage(getString(R.string.copying_files));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            // The maximum is the number of selected Uris. After each save the progress is set to i
            // + 1, so with three selected it goes 1, 2, 3. A Uri without a path publishes nothing.
            progressDialog.setMax(selectedUris.size());
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Creates the save folder before the first copy. The mkdirs result is only logged.
            if (!new File(StatusHelper.getSaveFolderPath(requireActivity())).exists()) {
                Log.d("DIR_CREATE", String.valueOf(new File(StatusHelper.getSaveFolderPath(requireActivity())).mkdirs()));
            }

            // The result is the AND of every save. One false result or IOException makes the whole
            // result false, but the loop still tries the rest.
            boolean saved = true;
            for (int i = 0; i < selectedUris.size(); i++) {
                Uri savePath = selectedUris.get(i);
                if (savePath.getPath() != null) {
                    try {
                        saved &= StatusHelper.saveStatus(requireActivity(), savePath);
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
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The selection is cleared and the mode finished whether or not every copy worked. A
            // toast appears only on failure.
            selectedUris.clear();
            adapter.notifyDataSetChanged();
            if (actionMode != null) {
                actionMode.finish();
            }

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (!result) {
                Toast.makeText(requireActivity(), "Error creating file!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only Uris with a path are deleted, and only those that are gone are removed from the grid
     * and counted. Removal matches by Uri equality.
     */
    private void deleteSelected(DialogInterface dialog, int which) {
        // Runs on the UI thread after the dialog's positive button. For example, if three Uris are
        // selected and two are gone, the toast reads "2" followed by the files_deleted string.
        int deleted = 0;
        for (Uri selectedUri : selectedUris) {
            if (selectedUri.getPath() != null) {
                boolean gone = StatusHelper.deleteStatus(requireActivity(), selectedUri);
                Log.d("Deleted", String.valueOf(gone));
                if (gone) {
                    // List.remove(Object) drops only the first equal Uri.
                    statusUris.remove(selectedUri);
                    deleted++;
                }
            }
        }
        Toast.makeText(
                requireActivity(),
                deleted + " " + getString(R.string.files_deleted),
                Toast.LENGTH_SHORT
        ).show();
        // Cleared here as well as in onDestroyActionMode, so the grid redraws unselected even if
        // no mode is open.
        selectedUris.clear();
        adapter.notifyDataSetChanged();
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Handler for the dialog's negative button.
     */
    private static void noOp(DialogInterface dialog, int which) {
    }

    /**
     * Picks the viewer by savedSelected and passes the tapped grid position, which indexes
     * statusUris, along with an empty STATUSES_TO_DISPLAY extra.
     */
    private void onGridItemClick(AdapterView parent, View view, int position, long id) {

        Intent intent;
        if (MainActivity.savedSelected) {
            intent = new Intent(requireActivity(), StatusesSavedActivity.class);
        } else {
            intent = new Intent(requireActivity(), StatusesActivity.class);
        }

        intent.putExtra("POSITION", position).putExtra("STATUSES_TO_DISPLAY", "");
        startActivity(intent);
    }

    /**
     * An exception thrown while starting the task is printed instead of being passed back to the
     * activity that called it.
     */
    private void reloadStatuses() {
        try {
            startLoadTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startLoadTask() {
        // Uses the thread pool, so several loads can run at once. That is why each LoadTask
        // collects into its own list.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        if (checked) {
            selectedUris.add(statusUris.get(position));
        } else {
            selectedUris.remove(statusUris.get(position));
        }
        adapter.notifyDataSetChanged();
        // Unchecking the last item ends the mode. updateSelectionState still runs on that finished
        // mode.
        if (selectedUris.size() == 0) {
            mode.finish();
        }
        updateSelectionState(mode);
    }

    private void updateSelectionState(ActionMode mode) {
        // The title shows the selected count over the total, for example "2/7" plus the selected
        // string. Case 1 builds the same text the default would.
        switch (selectedUris.size()) {
            case 0:
                mode.setTitle(getString(R.string.select_items));
                break;
            case 1:
                mode.setTitle("1/" + statusUris.size() + " " + getString(R.string.selected));
                break;
            default:
                mode.setTitle(selectedUris.size() + "/" + statusUris.size() + " " + getString(R.string.selected));
        }

        // Menu items are addressed by index, so the inflated menu must have at least five items.
        // When every file is selected, item 3 is hidden and item 4 shown; otherwise it is the
        // reverse. Two empty lists count as all selected.
        if (selectedUris.size() == statusUris.size()) {
            mode.getMenu().getItem(3).setVisible(false);
            mode.getMenu().getItem(4).setVisible(true);
            mode.getMenu().getItem(4).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            mode.getMenu().getItem(3).setVisible(true);
            mode.getMenu().getItem(3).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            mode.getMenu().getItem(4).setVisible(false);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The menu resource depends on whether the saved folder is being shown.
        actionMode.getMenuInflater()
                .inflate(
                        MainActivity.savedSelected ? R.menu.menu_fragment_media : R.menu.menu_fragment_media2,
                        menu
                );

        actionMode.setTitle(getString(R.string.items_selected));
        // The bottom bar is hidden while the mode is open, and onDestroyActionMode shows it again.
        this.actionMode = actionMode;
        ((LinearLayout) requireActivity().findViewById(R.id.layBottom)).setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // False tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Handled ids return true. Any other id returns false and is left to other handlers.
        switch (menuItem.getItemId()) {

            case R.id.action_delete:
                if (selectedUris.size() > 0) {
                    confirmDelete();
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.please_select_files), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_deselect_all:
                selectedUris.clear();
                // The grid's own check states, which a tap toggles, are cleared too, and the mode
                // stays open.
                gridView.clearChoices();
                adapter.notifyDataSetChanged();
                updateSelectionState(actionMode);
                return true;
            case R.id.action_select_all:
                // The grid's own check states follow, so a later tap unchecks. Each check calls
                // onItemCheckedStateChanged, so the selection is set afresh after the loop.
                for (int i = 0; i < statusUris.size(); i++) {
                    gridView.setItemChecked(i, true);
                }
                selectedUris.clear();
                selectedUris.addAll(statusUris);
                adapter.notifyDataSetChanged();
                updateSelectionState(actionMode);
                return true;
            case R.id.action_save:
                // CopyTask reads selectedUris as it stands now, and its onPostExecute clears the
                // selection and ends the mode.
                CopyTask copyTask = new CopyTask();
                copyTask.execute();
                return true;
            case R.id.action_share:
                // The intent is built from a copy of the selection before finish clears
                // selectedUris through onDestroyActionMode.
                shareSelected();
                if (actionMode != null) {
                    actionMode.finish();
                }
                return true;
        }
        return false;
    }

    /**
     * Sends every selected Uri in one ACTION_SEND_MULTIPLE intent with a wildcard type.
     * Document-tree Uris are sent as they are. When the file-path sources are in use, each path is
     * instead mapped through FileProvider with the authority packageName + ".provider".
     */
    private void shareSelected() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share with");
        intent.setType("*/*");
        // A copy, so the list placed in the intent does not change when the selection is cleared.
        ArrayList<Uri> imageUris = new ArrayList<>(selectedUris);
        if (StatusHelper.getPreference(requireActivity(), "pref_statuses_path", "").equals("") || MainActivity.savedSelected) {
            // plain file paths have to be exposed through the app's file provider
            imageUris = new ArrayList<>();
            for (Uri uri : selectedUris) {
                if (uri.getPath() != null) {
                    imageUris.add(FileProvider.getUriForFile(requireActivity(), requireActivity().getPackageName() + ".provider", new File(uri.getPath())));
                }
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        startActivity(intent);
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Runs however the mode ends, whether by back, by a finish call here, or by unchecking the
        // last item. It empties the selection and brings the bottom bar back.
        selectedUris.clear();
        adapter.notifyDataSetChanged();
        ((LinearLayout) requireActivity().findViewById(R.id.layBottom)).setVisibility(View.VISIBLE);
    }

}
