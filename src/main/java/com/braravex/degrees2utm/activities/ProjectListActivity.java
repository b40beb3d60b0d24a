/*
 * Shows the GeoJSON project files from the app's "projects" directory as a selectable, searchable
 * list, and lets the user share, delete or merge them, or pick one for a waiting caller.
 * loadProjects scans the directory and addProjectFiles turns each file into a Project in
 * projectItems, recording its File in projectFiles under the same name. The menu handlers look up
 * each selected Project's File through that map. onCreateOptionsMenu must run before
 * setActionItemsVisible, because it assigns the menu item fields that method uses. A static
 * ProjectSelectionListener, when set, receives the tapped project's name once and the activity
 * then closes.
 */
package com.braravex.degrees2utm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;

import com.selvotra.core.views.CustomEditText;

import tasks.TaskCallback;

import app.prefs.AppLog;
import app.prefs.AppUtils;

import app.monetize.AppSettings;
import app.project.Project;
import app.adapter.SelectableListAdapter;
import app.resources.Ids;
import resources.Layouts;
import resources.Menus;
import app.resources.StringIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import assets.DocumentWriter;
import app.files.FilePicker;

import app.dialog.DialogCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ads.BaseActivity;

public class ProjectListActivity extends BaseActivity {

    /**
     * Log tag passed to AppLog when reading the project files fails.
     */
    public final String tag = "ProjectListActivity";

    /**
     * Shared instance handed out by getInstance; onCreate does not assign it.
     */
    public static ProjectListActivity instance;
    /**
     * Set to this in onCreate and used as the Context for lookups and toasts; it is null until
     * onCreate runs.
     */
    public ProjectListActivity activity;

    /**
     * Static, so it outlives any one activity instance; onItemSelected clears it after one use,
     * which makes each registration a one-shot pick.
     */
    public static ProjectSelectionListener selectionListener;
    public ListView listView;
    public SelectableListAdapter adapter;
    /**
     * Holds the Project items shown by the adapter; loadProjects replaces it with a new list on
     * each scan.
     */
    public List projectItems = new ArrayList();

    public FilePicker geoJsonReader;

    /**
     * Decides whether the merge action runs or the subscription dialog is shown.
     */
    public AppSettings accountHelper;

    // Action menu items
    public MenuItem shareMenuItem;
    public MenuItem deleteMenuItem;
    public MenuItem selectAllMenuItem;
    public MenuItem mergeMenuItem;

    /**
     * Only ever written by setSelectionMode; the adapter keeps its own selection state, which is
     * what the menu handlers read.
     */
    public boolean selectionMode;

    public interface ProjectSelectionListener {
        void onProjectSelected(String name);
    }

    public static ProjectSelectionListener getSelectionListener() {
        return selectionListener;
    }

    public static void setSelectionListener(ProjectSelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Projects taken from the adapter by the last share, delete or merge action, read back later
     * by the delete confirmation.
     */
    public List selectedItems = new ArrayList();

    /**
     * Maps a project name, which is the file name without ".geojson", to its File; a LinkedHashMap
     * keeps the order of the scan, and a repeated name replaces the earlier File.
     */
    public final LinkedHashMap projectFiles = new LinkedHashMap();

    public ProjectListActivity() {

    }

    /**
     * Creates the shared instance on the first call when none is set, then returns that same
     * object.
     */
    public static ProjectListActivity getInstance() {
        if ( instance == null ) {
            instance = new ProjectListActivity();
        }
        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityProjectList);
        setSupportActionBar(findViewById(Ids.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(null);
        actionBar.setTitle("Projects");

        accountHelper = new AppSettings(this);
        // Must be set before loadProjects below, since loadProjects passes this field as the
        // Context for the directory lookup.
        activity = this;

        geoJsonReader = new FilePicker(this);

        listView = findViewById(Ids.projectList);

        // Hide the divider line
        listView.setDivider(null);

        LinearLayout emptyView = findViewById(Ids.emptyView);
        // The empty view stands in for the list whenever the adapter has no items, for example
        // before any project is saved.
        listView.setEmptyView(emptyView);

        // Runs before the adapter is built, so the adapter is created over the list this call
        // fills.
        loadProjects();
        adapter = new SelectableListAdapter(this, projectItems);
        listView.setAdapter(adapter);
    }

    public final void loadProjects() {
        // A fresh list is made on each call; on the async path the files are appended to this same
        // list after the method returns.
        projectItems = new ArrayList();
        // Get the list of geoJson files in the projects
        // folder only
        File dir = DocumentWriter.getDirectory("projects", activity);
        // The one-element array is a holder, because the anonymous callback below can only assign
        // through an effectively final reference.
        File[][] files = new File[1][1];
        // From Android Q on, the directory is listed on the calling thread; older versions list it
        // through runAsync and fill the list when the task calls onLoaded.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            files[0] = DocumentWriter.listFiles(dir, ".geojson");
            addProjectFiles(files[0]);

        }else {
            BaseActivity.getInstance().runAsync(new TaskCallback() {
                @Override
                public void onLoaded() {
                    files[0] = DocumentWriter.listFiles(dir, ".geojson");
                    populateFromFiles(ProjectListActivity.this, files[0]);
                }

                @Override
                public void onFailed() {

                }
            }).execute(activity);
        }

    }

    /**
     * Static bridge to addProjectFiles for the given instance.
     */
    public static void populateFromFiles(ProjectListActivity ref, File[] files) {
        ref.addProjectFiles(files);
    }

    /**
     * Each ".geojson" occurrence is removed to form the name, so "road.geojson" becomes "road" and
     * "x.geojson.geojson" becomes "x".
     */
    public final void addProjectFiles(File[] geoFiles){
        // A null array makes the for-each throw, and that is caught and logged. Items added before
        // any failure stay in the list.
        try {
            // Turn the files into project items
            for( File file : geoFiles ) {
                Project item = new Project();
                String name = file.getName().replace(".geojson","");
                item.setName(name);
                item.setTime(file.lastModified());
                // The map and list are filled together, so each Project name can be traced back to
                // its File.
                projectFiles.put(name, file);
                projectItems.add(item);
            }
        }catch(Exception e) {
            AppLog.logError(tag,e.getMessage());
        }

    }

    /**
     * Same effect as setSelectionListener; the listener is kept in the static field.
     */
    public void registerSelectionListener(ProjectSelectionListener listener) {
        selectionListener = listener;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.menuProjectList, menu);
        // Find the actions menu items
        shareMenuItem = menu.findItem(Ids.actionShare);
        // Share, delete and select-all stay hidden until the adapter enters selection mode; merge
        // stays as the menu resource defines it.
        shareMenuItem.setVisible(false);

        deleteMenuItem = menu.findItem(Ids.actionDelete);
        deleteMenuItem.setVisible(false);

        selectAllMenuItem = menu.findItem(Ids.actionSelectAll);
        selectAllMenuItem.setVisible(false);

        mergeMenuItem = menu.findItem(Ids.actionMerge);

        // Turn on the search icon
        MenuItem searchItem = menu.findItem(Ids.actionSearch);
        final SearchView searchView = (SearchView)searchItem.getActionView();
        // Expands the search field at once; clearFocus below then takes focus from it, so it shows
        // open without being focused.
        searchView.setIconified( false );
        searchView.setQueryHint(activity.getString(StringIds.searchHint));
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filtering is skipped while nothing is loaded; returning true marks the query
                // change as handled.
                if(adapter != null
                        && projectItems != null
                        && !projectItems.isEmpty() ) {
                    adapter.getFilter().filter(query);
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Restores the adapter's full list; returning true tells SearchView that the
                // listener handles the close in place of its default clearing and collapsing.
                adapter.refresh();
                return true;
            }
        });


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow enabled in onCreate lands here and just closes the activity.
        if ( id == android.R.id.home ) {
            finish();
            return true;
        } else if (id == Ids.actionShare) {
            // With a selection active only the selected projects are shared, otherwise every item
            // in the adapter is.
            if (adapter.isSelectionMode()) {
                selectedItems = adapter.getSelectedItems();
            } else {
                selectedItems = adapter.getAllItems();
            }

            if (!selectedItems.isEmpty()) {
                List paths = new ArrayList();
                // ACTION_SEND_MULTIPLE with EXTRA_STREAM sends several files in one intent.
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType(FilePicker.getMimeType("geojson"));
                Iterator iterator = selectedItems.iterator();
                while (iterator.hasNext()) {
                    Project project = (Project) iterator.next();
                    File file = (File) projectFiles.get(project.getName());
                    Uri uri = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N ? Uri.fromFile(file) : FileProvider.getUriForFile(activity, "com.braravex.degrees2utm.provider", file);
                    paths.add(uri);
                }

                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList(paths));
                // Lets the receiving app read the content Uris without holding storage permission
                // itself.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, this.getString(StringIds.shareChooserTitle)));
            } else {
                AppUtils.showToast(activity.getString(StringIds.noShareItems), activity);
            }
            return true;
        } else if (id == Ids.actionDelete) {
            // The action items are hidden before the dialog opens, so they stay hidden whether or
            // not the deletion is confirmed.
            setActionItemsVisible(false);
            selectedItems = adapter.getSelectedItems();
            if (!selectedItems.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(StringIds.deleteConfirmTitle))
                        .setMessage(activity.getString(StringIds.deleteConfirmMessage))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Iterates the selection captured when the dialog was opened, not
                                // the adapter's state at the time of the click.
                                Iterator iterator = selectedItems.iterator();
                                while (iterator.hasNext()) {
                                    Project item = (Project) iterator.next();
                                    File file = (File) projectFiles.get(item.getName());
                                    // The return value of delete is not checked, so a file that
                                    // cannot be removed simply reappears in the next scan.
                                    file.delete();
                                    // loadProjects rebuilds the list from the directory after each
                                    // deletion, and the adapter is handed the new list each time,
                                    // so after the last file it matches what remains on disk.
                                    projectItems = null;
                                    loadProjects();
                                    adapter.setItems(projectItems);

                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                AppUtils.showToast(activity.getString(StringIds.noItemsToDelete), activity);
            }
            return true;
        } else if (id == Ids.actionSelectAll) {
            adapter.toggleSelectAll();
            return true;
        } else if ( id == Ids.actionMerge ) {
            // Merging needs a premium account; otherwise the else branch shows the subscription
            // dialog.
            if(accountHelper.isPremium()) {
                // Use the entries in the adapter selection list since
                // they are filtered if App searched
                selectedItems = adapter.getSelectedItems();
                List selectedFiles = new ArrayList();
                // At least two selected projects are needed; with one or none a toast is shown
                // instead.
                if (selectedItems.size() > 1) {
                    Iterator iterator = selectedItems.iterator();
                    while (iterator.hasNext()) {
                        Project project = (Project) iterator.next();
                        File file = (File) projectFiles.get(project.getName());
                        selectedFiles.add(file);
                    }
                    // The first file read with a "geometries" array becomes the base. That array is
                    // appended to in place, because getJSONArray returns the array held inside that
                    // object. The output therefore keeps every other key of that file. For example,
                    // files with 2 and 3 geometries merge into one object with 5. A file without a
                    // "geometries" array is skipped silently. A non-object element stops that
                    // file's copy, and only the elements before it are kept.
                    JSONObject merged = null;
                    JSONArray geometries = null;
                    File file = null;

                    Iterator fileIterator = selectedFiles.iterator();
                    while (fileIterator.hasNext()) {

                        file = (File) fileIterator.next();
                        // Read the GeoJSON file into a JSONObject
                        JSONObject json = geoJsonReader.readGeoJson(file);
                        // Set the first file as pilot
                        if (merged == null) {
                            try {
                                geometries = json.getJSONArray("geometries");
                            } catch (JSONException e) {
                                // Skipped: the next file becomes the base.
                                continue;
                            }
                            merged = json;
                            continue;
                        }

                        // Append this file's geometries to the pilot's
                        try {
                            JSONArray array = json.getJSONArray("geometries");
                            for (int i = 0; i < array.length(); i++) {
                                geometries.put(array.getJSONObject(i));
                            }
                        } catch (JSONException e) {
                        }
                    }

                    // Nothing could be merged
                    if (merged == null) {
                        AppUtils.showToast(activity.getString(StringIds.mergeFailed), activity);
                    } else {
                        // The loop above reassigns merged, so the callback captures this
                        // effectively final copy.
                        JSONObject merged_final = merged;

                        // The save dialog is built and shown from the task's onLoaded, after the
                        // merge has already been done here.
                        BaseActivity.getInstance().runAsync(new TaskCallback() {
                            @Override
                            public void onLoaded() {
                                LayoutInflater inflater = getActivity(ProjectListActivity.this).getLayoutInflater();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(ProjectListActivity.this))
                                        .setCancelable(false)
                                        .setTitle(null);
                                View dialogView = inflater.inflate(Layouts.dialogSaveProject, null);
                                builder.setView(dialogView);
                                AlertDialog dialog = builder.create();
                                TextView title = dialogView.findViewById(Ids.dialogTitle);
                                title.setText(getActivity(ProjectListActivity.this).getString(StringIds.renameTitle));
                                CustomEditText text = dialogView.findViewById(Ids.projectNameInput);
                                TextView projectFolderText = dialogView.findViewById(Ids.projectFolderPath);
                                android.content.Context context = getActivity(ProjectListActivity.this);
                                // The merged file is written to the same directory loadProjects
                                // scans, so it shows up after the reload.
                                String projectFolderPath = DocumentWriter.getDirectory("projects",context).getAbsolutePath();
                                projectFolderText.setText(projectFolderPath);
                                dialogView.findViewById(Ids.okButton).setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        // Whitespace is trimmed, so a name of "  site A " saves as
                                        // "site A.geojson", and a blank name keeps the dialog open
                                        // with an error.
                                        String txt = text.getText().toString().trim();
                                        if (txt.isEmpty()) {
                                            text.setError(getActivity(ProjectListActivity.this).getString(StringIds.nameRequired));
                                            text.requestFocus();
                                        } else {
                                            // The new file's name is the trimmed text plus
                                            // ".geojson".
                                            File outputFile = new File(projectFolderPath, txt + ".geojson");
                                            // SaveFileActivity.writeJsonFile reports success as a
                                            // boolean, and that alone picks the toast and whether
                                            // the list is reloaded.
                                            if (SaveFileActivity.writeJsonFile(outputFile, merged_final)) {
                                                projectItems = null;
                                                loadProjects();
                                                adapter.setItems(projectItems);
                                                adapter.notifyDataSetChanged();
                                                // After a successful save, selection mode is left
                                                // and the action items are hidden, so the list
                                                // returns to its normal state.
                                                adapter.setSelectionMode(false);
                                                setActionItemsVisible(false);
                                                AppUtils.showToast(getActivity(ProjectListActivity.this).getString(StringIds.mergeSucceeded), ProjectListActivity.this);
                                            } else {
                                                AppUtils.showToast(getActivity(ProjectListActivity.this).getString(StringIds.mergeFailed), ProjectListActivity.this);
                                            }
                                            // Dismissed after both success and failure, but not
                                            // when the name is empty, so the user can type a name.
                                            dialog.dismiss();
                                        }
                                    }
                                });

                                dialogView.findViewById(Ids.cancelButton).setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }

                            @Override
                            public void onFailed() {

                            }
                        }).execute(this);
                    }

                } else {
                    AppUtils.showToast(activity.getString(StringIds.noItemsToMerge), activity);
                }
                return true;
            }else{
                // The callback given to the purchase listener ignores its result, so this branch
                // only informs; the merge is not retried.
                MainActivity.getInstance().setPurchaseListener(new DialogCallback() {
                    @Override
                    public void onResult(String result) {
                    }
                }).showInfoDialog(this, getString(StringIds.subscriptionTitle),getString(StringIds.subscriptionMessage));
                return true;
            }
        }

        // Items not handled above go to the base class.
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The listener and reload are skipped while a selection is active, so returning to the
        // screen does not discard the user's selection.
        if (!adapter.isSelectionMode()) {
            adapter.setListener(new SelectableListAdapter.ItemSelectionListener() {
                @Override
                public void onSelectionModeChanged(boolean inSelectionMode) {
                    // Leaving selection mode clears this activity's flag, and the share, delete
                    // and select-all items follow the adapter's mode.
                    if ( !inSelectionMode ) {
                        setSelectionMode(ProjectListActivity.this, false);
                    }
                    setActionItemsVisible(inSelectionMode);
                }

                @Override
                public void onItemSelected(View view, Project item, int position) {
                    // When a caller registered a listener, the tapped project's name is passed
                    // back, the listener is cleared so it fires once, and the activity closes.
                    if ( selectionListener != null ) {
                        selectionListener.onProjectSelected(item.getName());
                        selectionListener = null;
                        finish();
                    } else {
                        AppUtils.showToast(getActivity(ProjectListActivity.this).getString(StringIds.selectionUnavailable), getActivity(ProjectListActivity.this));
                    }
                }
            });
            // Rescans the directory on each resume, so files added or removed elsewhere show up;
            // the adapter is then given the new list.
            loadProjects();
            adapter.setItems(projectItems);
        }

        adapter.isSelectionMode();

    }

    /**
     * Needs onCreateOptionsMenu to have run, because the three fields are assigned there; the
     * merge item is not changed here.
     */
    public final void setActionItemsVisible(boolean show) {
           shareMenuItem.setVisible(show);
           deleteMenuItem.setVisible(show);
           selectAllMenuItem.setVisible(show);
    }

    // Static access to the activity
    public static List getSelectedItems(ProjectListActivity ref) {
        return ref.selectedItems;
    }

    /**
     * Rescans the directory for the given instance but does not hand the new list to its adapter.
     */
    public static void reloadProjects(ProjectListActivity ref) {
        ref.loadProjects();
    }

    public static SelectableListAdapter getItemAdapter(ProjectListActivity ref){
        return ref.adapter;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller are seen by the share,
     * delete and merge handlers.
     */
    public static LinkedHashMap getProjectFiles(ProjectListActivity ref){
        return ref.projectFiles;
    }
    /**
     * Sets only the instance's flag; the adapter's own selection mode is left as it is.
     */
    public static void setSelectionMode(ProjectListActivity ref, boolean mode) {
        ref.selectionMode = mode;
    }

    /**
     * Replaces the list reference without calling adapter.setItems, so the adapter is not told of
     * the change.
     */
    public static void setProjectItems(ProjectListActivity ref, List items) {
        ref.projectItems = items;
    }

    public static List getProjectItems(ProjectListActivity ref) {
        return ref.projectItems;
    }

    /**
     * Returns the field set in onCreate, which is the activity itself once it has been created.
     */
    public static ProjectListActivity getActivity(ProjectListActivity ref) {
        return ref.activity;
    }

    public static void showActionItems(ProjectListActivity ref, boolean show) {
        ref.setActionItemsVisible(show);
    }
}
