/*
 * Shows a grid of .jpg images and lets the user select several of them to save, delete or share.
 * The images come from a source folder, or from the save folder when MainActivity.savedSelected is
 * set. Each load runs a LoadStatusesTask, which lists files off the UI thread and then refills the
 * shared statuses list on the UI thread, creating or notifying the MediaAdapter that reads both
 * statuses and selected. A long press starts a contextual action mode whose callbacks keep
 * selected in step with the grid's check states and keep its title and menu current. Saving runs
 * in CopyFilesTask behind a progress dialog, and deleting asks for confirmation first; delete,
 * save and share each finish the action mode, which clears the selection and brings back the
 * bottom bar. Loads start on resume, when the fragment becomes visible, and from the second-tab
 * listener.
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
import android.view.MenuInflater;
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

import app.pager.MediaAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralvarex.statussaver.MainActivity;
import com.ralvarex.statussaver.R;
import com.ralvarex.statussaver.StatusesActivity;
import com.ralvarex.statussaver.StatusesSavedActivity;
import com.rahimlis.badgedtablayout.BadgedTabLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.StatusHelper;

public class MediaFragment2 extends Fragment implements AbsListView.MultiChoiceModeListener {

    /**
     * Shown while a load runs and hidden when it finishes.
     */
    private ProgressBar progressBar;
    private GridView gridView;
    /**
     * Shown instead of the grid's content when a load finds no files.
     */
    private LinearLayout noStatusLayout;

    private MediaAdapter mediaAdapter;

    /**
     * Banner ad whose pause, resume and destroy calls follow the fragment's lifecycle.
     */
    private AdView adView;

    /**
     * Final and changed only in place, because MediaAdapter holds these exact list objects.
     * Positions in statuses are the grid positions the selection callbacks use.
     */
    private final ArrayList<Uri> statuses = new ArrayList<>();
    private final ArrayList<Uri> selected = new ArrayList<>();

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Only the loaded callback makes the banner visible, so a failed request leaves its
        // visibility as it was.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

        });
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        // The saved view and the source view each get their own menu resource, so item positions
        // used in updateSelectionTitle refer to whichever was inflated here.
        inflater.inflate(MainActivity.savedSelected ? R.menu.menu_fragment_media : R.menu.menu_fragment_media2, menu);
        actionMode.setTitle(getString(R.string.items_selected));

        // Kept so that deleting, a finished copy or the fragment becoming hidden can end the mode
        // from outside these callbacks.
        this.actionMode = actionMode;

        ((LinearLayout) requireActivity().findViewById(R.id.layBottom)).setVisibility(View.GONE);

        // Returning true lets the action mode start; the bottom layout hidden above is shown again
        // in onDestroyActionMode.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false reports that the menu needed no change when the mode was prepared.
        return false;
    }

    private ActionMode actionMode;

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Saving uses whatever is in selected when the task runs, and the task finishes the
            // mode when it is done.
            case R.id.action_save:
                new CopyFilesTask().execute();
                return true;
            case R.id.action_delete:
                // With nothing selected there is nothing to confirm, so a toast is shown and the
                // mode stays open.
                if (selected.size() > 0) {
                    confirmDelete();
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.please_select_files), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_share:
                // Sharing hands the intent off at once, so the mode is finished straight after
                // without waiting for the result.
                shareSelected();
                if (mode != null)
                    mode.finish();
                return true;
            case R.id.action_select_all:
                // The grid's own check states follow, so a later tap unchecks. Each check calls
                // onItemCheckedStateChanged, so the selection is set afresh after the loop.
                for (int i = 0; i < statuses.size(); i++) {
                    gridView.setItemChecked(i, true);
                }
                selected.clear();
                selected.addAll(statuses);
                mediaAdapter.notifyDataSetChanged();
                updateSelectionTitle(mode);
                return true;
            case R.id.action_deselect_all:
                selected.clear();
                // The grid's own check states, which a tap toggles, are cleared too, and the mode
                // stays open.
                gridView.clearChoices();
                mediaAdapter.notifyDataSetChanged();
                updateSelectionTitle(mode);
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Ending the mode by any route drops the selection and redraws, so the adapter stops
        // marking items.
        selected.clear();
        mediaAdapter.notifyDataSetChanged();
        ((LinearLayout) requireActivity().findViewById(R.id.layBottom)).setVisibility(View.VISIBLE);
    }

    private void confirmDelete() {
        // Only the positive button deletes; the negative handler does nothing, so the dialog just
        // closes and the selection stays.
        new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.are_you_sure))
                .setMessage(getString(R.string.are_you_sure_you_want_to_delete_selected_media_files))
                .setPositiveButton(android.R.string.yes,
                        (dialog, which) -> deleteSelected(dialog, which)
                )
                .setNegativeButton(android.R.string.no,
                        (dialog, which) -> onCancelDelete(dialog, which)
                )
                .show();
    }

    private static void onCancelDelete(DialogInterface dialog, int which) {
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        if (checked) {
            // The grid position indexes statuses directly, which holds because the adapter shows
            // this same list in the same order.
            selected.add(statuses.get(position));
        } else {
            // Removing by value takes out the first equal Uri, matching the single copy that the
            // checked branch added.
            selected.remove(statuses.get(position));
        }
        mediaAdapter.notifyDataSetChanged();
        // Unchecking the last item ends the mode, and onDestroyActionMode then restores the bottom
        // layout.
        if (selected.size() == 0) {
            actionMode.finish();
        }
        updateSelectionTitle(actionMode);
    }

    private void updateSelectionTitle(ActionMode actionMode) {
        String selectionTitle;
        // Cases 1 and default build the same form; with 2 of 5 selected the title is "2/5 "
        // followed by the selected string.
        switch (selected.size()) {
            case 0:
                selectionTitle = getString(R.string.select_items);
                break;
            case 1:
                selectionTitle = "1/" + statuses.size() + " " + getString(R.string.selected);
                break;
            default:
                selectionTitle = selected.size() + "/" + statuses.size() + " " + getString(R.string.selected);
                break;
        }

        actionMode.setTitle(selectionTitle);

        // Menu items are found by position, so this relies on the order in both menu resources:
        // with everything selected, item 3 is hidden and item 4 shown, otherwise the reverse, and
        // whichever is shown goes to the overflow.
        if (selected.size() == statuses.size()) {
            actionMode.getMenu().getItem(3).setVisible(false);
            actionMode.getMenu().getItem(4).setVisible(true);

            actionMode.getMenu().getItem(4).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            actionMode.getMenu().getItem(3).setVisible(true);
            actionMode.getMenu().getItem(3).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            actionMode.getMenu().getItem(4).setVisible(false);
        }
    }

    private void deleteSelected(DialogInterface dialog, int which) {
        int deleted = 0;
        // Entries whose path is null are skipped and stay in statuses.
        for (Uri file : selected) {
            if (file.getPath() != null) {
                boolean gone = StatusHelper.deleteStatus(requireActivity(), file);
                Log.d("Deleted", String.valueOf(gone));
                // Only an entry whose file is gone leaves statuses and is counted.
                if (gone) {
                    statuses.remove(file);
                    deleted++;
                }
            }
        }
        // With 3 deleted, the toast begins with "3 ".
        Toast.makeText(requireActivity(), deleted + " " + getString(R.string.files_deleted), Toast.LENGTH_SHORT).show();
        // Clearing and redrawing happen after the loop, so the grid drops the removed files and
        // the selection marks together.
        selected.clear();
        mediaAdapter.notifyDataSetChanged();
        if (actionMode != null)
            actionMode.finish();
    }

    /**
     * Used as the second-tab listener; any exception thrown while starting the load is printed
     * rather than passed to the caller.
     */
    private void startStatusLoad() {
        try {
            loadStatusesAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadStatusesAsync() {
        // An AsyncTask instance runs only once, so each load builds a new task; the thread pool
        // lets loads overlap instead of queueing behind each other.
        new LoadStatusesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            // Hiding the fragment ends any open selection, which also clears selected.
            if (actionMode != null)
                actionMode.finish();
        } else if (getView() != null) {
            // Before onCreateView there are no views for the load to write to; onResume loads.
            loadStatusesAsync();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no parent container no view is built, and the fields below stay unset.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_media, container, false);

        progressBar = view.findViewById(R.id.progressBar1);
        gridView = view.findViewById(R.id.gridView1);
        noStatusLayout = view.findViewById(R.id.layNoStatusFound);
        final ImageView imageViewNoStatus = view.findViewById(R.id.imageViewNoStatusFound);
        imageViewNoStatus.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.textColorNoStatusFound));

        gridView.setOnItemClickListener((parent, view1, position, id) -> onItemClick(parent, view1, position, id));

        // Modal multiple choice means a long press starts the action mode, with this fragment
        // receiving its callbacks.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(this);

        ((MainActivity) requireActivity()).setSecondTabListener(this::startStatusLoad);

        adView = view.findViewById(R.id.adView);
        loadAd();

        return view;
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The viewer is chosen by the same flag as the file source, and it receives the tapped
        // grid position and the extension to show.
        startActivity(
                (MainActivity.savedSelected ? new Intent(requireActivity(), StatusesSavedActivity.class) :
                        new Intent(requireActivity(), StatusesActivity.class))
                        .putExtra("POSITION", position)
                        .putExtra("STATUSES_TO_DISPLAY", ".jpg")

        );
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Reloading on every resume picks up files added or removed while the fragment was away.
        loadStatusesAsync();
    }

    @Override
    public void onDestroyView() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    private void shareSelected() {
        Intent imageIntent = new Intent();
        imageIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        imageIntent.putExtra(Intent.EXTRA_SUBJECT, "Share with");
        imageIntent.setType("image/jpg");

        ArrayList<Uri> images = new ArrayList<>(selected);

        // By default the selected Uris are shared as they are. With no folder preference, or in
        // the saved view, they came from Uri.fromFile, so each is rebuilt through the FileProvider
        // authority formed from the package name plus ".provider", and any with a null path is
        // dropped.
        if (StatusHelper.getPreference(requireActivity(), "pref_statuses_path", "").equals("") || MainActivity.savedSelected) {
            images = new ArrayList<>();
            for (Uri file : selected) {
                if (file.getPath() != null)
                    images.add(FileProvider.getUriForFile(requireActivity(), requireActivity().getPackageName() + ".provider", new File(file.getPath())));
            }
        }
        imageIntent.putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, images
        );
        startActivity(imageIntent);
    }

    private void loadStatusesFromFolder(ArrayList<Uri> found) {

        // With no folder preference the fixed default location is used instead of a document tree.
        if (StatusHelper.getPreference(requireActivity(), "pref_statuses_path", "").equals("")) {
            loadStatusesFromDefaultPath(found);
            return;
        }
        try {
            if (MainActivity.savedSelected) {
                // listFiles returns null when the folder is missing or unreadable, which leaves
                // found empty.
                File[] files = new File(StatusHelper.getSaveFolderPath(requireActivity())).listFiles();
                if (files != null)
                    if (files.length > 0) {
                        for (File file : files) {
                            if (!file.isDirectory()) {
                                if (file.getName().endsWith(".jpg")) {
                                    found.add(Uri.fromFile(file));
                                    Log.e("File path", file.getAbsolutePath());
                                    Log.e("File path", file.getName());
                                }
                            }
                        }
                    }
            } else {
                // The preference holds a tree Uri string; files are kept when they are not
                // directories and their Uri path ends in ".jpg".
                DocumentFile documentFolder = DocumentFile.fromTreeUri(requireActivity(), Uri.parse(StatusHelper.getPreference(requireActivity(), "pref_statuses_path", "")));
                if (documentFolder != null) {
                    for (DocumentFile file : documentFolder.listFiles()) {
                        if (!file.isDirectory()) {
                            Uri fileUri = file.getUri();
                            if (fileUri.getPath() != null)
                                if (fileUri.getPath().endsWith(".jpg")) {
                                    found.add(fileUri);
                                }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the listing and leaves found with whatever was added before it.
            e.printStackTrace();
        }
    }

    private void loadStatusesFromDefaultPath(ArrayList<Uri> found) {
        try {
            // A fixed folder under external storage, replaced by the save folder when the saved
            // view is selected.
            String path =
                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
            if (MainActivity.savedSelected)
                path = StatusHelper.getSaveFolderPath(requireActivity());

            File[] files = new File(path).listFiles();
            if (files != null)
                if (files.length > 0) {
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            if (file.getName().endsWith(".jpg") && !file.getName().equals(".nomedia")) {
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

    private class CopyFilesTask extends AsyncTask<String, Integer, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... strings) {
            // The save folder is created if missing; the mkdirs result is only logged, and saving
            // goes ahead either way.
            if (!new File(StatusHelper.getSaveFolderPath(requireActivity())).exists()) {
                Log.d("DIR_CREATE",
                        String.valueOf(new File(StatusHelper.getSaveFolderPath(requireActivity())).mkdirs()));
            }
            boolean saved = true;
            for (int i = 0; i < selected.size(); i++) {
                Uri uri = selected.get(i);
                if (uri.getPath() != null) {
                    try {
                        // Results are ANDed, so one false result makes the whole task report
                        // failure; for three files where the second returns false, saved ends
                        // false and the error toast shows.
                        saved &= StatusHelper.saveStatus(requireActivity(), uri);
                        // Progress is published only after a save succeeds. A file that throws
                        // IOException is skipped without advancing the bar, and the task
                        // returns false.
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

            // Runs on the UI thread after every save attempt, so the selection and mode are ended
            // whether or not saving succeeded.
            selected.clear();
            mediaAdapter.notifyDataSetChanged();
            if (actionMode != null)
                actionMode.finish();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!result) {
                Toast.makeText(requireActivity(), "Error creating file!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setMessage(getString(R.string.copying_files));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            // The maximum is the number of selected items when the task starts, and each step adds
            // one.
            progressDialog.setMax(selected.size());
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the 1-based index of the item just saved, so after the third file the
            // bar stands at 3 of the maximum.
            progressDialog.setProgress(values[0]);
        }

    }

    private class LoadStatusesTask extends AsyncTask<String, Integer, Boolean> {

        // Loads can overlap, so each fills its own list off the UI thread.
        private final ArrayList<Uri> found = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... strings) {
            // The shared statuses list, which the grid reads, is refilled only in onPostExecute,
            // on the UI thread.
            loadStatusesFromFolder(found);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            statuses.clear();
            statuses.addAll(found);
            // The adapter is built only once and keeps references to the statuses and selected
            // lists. Later loads refill those same lists and only notify it, or hand it to a grid
            // made anew, so neither list may be reassigned.
            if (gridView.getAdapter() == null && mediaAdapter == null) {
                mediaAdapter = new MediaAdapter(
                        requireActivity(),
                        statuses, selected
                );
                gridView.setAdapter(mediaAdapter);
            } else if (gridView.getAdapter() == null) {
                gridView.setAdapter(mediaAdapter);
            } else {
                mediaAdapter.notifyDataSetChanged();
            }

            // The progress bar shown in onPreExecute is hidden once the lists have been refilled.
            progressBar.setVisibility(View.GONE);

            if (statuses.size() == 0) {
                noStatusLayout.setVisibility(View.VISIBLE);
            } else {
                noStatusLayout.setVisibility(View.GONE);
            }

            // Tab index 1 gets the count as its badge, and a null text for an empty list; any
            // exception here, such as the view being missing or of another type, is ignored so
            // that it cannot break the load.
            try {
                ((BadgedTabLayout) requireActivity().findViewById(R.id.tabs))
                        .setBadgeText(1, statuses.size() == 0 ? null : String.valueOf(statuses.size()));
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before listing starts, so the user sees that a load is
            // running.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

}
