package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.adapter.PlaceAdapter;
import app.ads.BaseActivity;
import app.ads.PermissionCallback;
import app.events.DataChangeNotifier;
import app.files.FilePicker;
import app.geo.convert.CoordinateConverter;
import app.model.Waypoint;
import app.monetize.AppSettings;
import app.monetize.DeleteWaypointsTask;
import app.prefs.ExportFormat;
import app.prefs.GeometryType;
import app.resources.Ids;
import app.resources.StringIds;
import app.resources.Strings;
import app.resources.Styles;
import com.braravex.degrees2utm.activities.SaveWaypointActivity;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;
import notes.NoteReader;
import notes.NoteWriter;
import notes.NotesDbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the stored waypoints as a searchable, selectable list and, when the location switch is on,
 * shows the current position and its accuracy above it. Data comes from the notes database through
 * waypointLoader, and the host activity handles opening, sharing and settings through
 * OnFragmentInteractionListener.
 */
public class WaypointListFragment extends LocationServiceFragment {

    public final String tag = "WaypointList Fragment";
    public final List items = new ArrayList<>();
    /**
     * Points to the fragment whose view was created most recently; it is set in onCreateView and
     * never cleared here.
     */
    public static WaypointListFragment lastInstance;
    /**
     * Assigned in onAttach and set back to null in onDetach, so callbacks that reach the host only
     * work while the fragment is attached.
     */
    public OnFragmentInteractionListener activityListener;
    public PlaceAdapter adapter;
    public TextView coordinatesText, accuracyText;
    public SwitchCompat locationSwitch;
    /**
     * Shared by onLocationChanged for both the meters-to-feet conversion and the coordinate text.
     */
    public final CoordinateConverter converter = new CoordinateConverter();
    public GeogCoordSystem geogSystem;
    public GridLayout gridLayout;
    /**
     * useFeet, displayFormat, decimalPlaces, gridDigits, geogSystem and projectedSystem are copies
     * of AppSettings values made by loadSettings, so onLocationChanged does not read settings on
     * every fix.
     */
    public boolean useFeet;
    public int displayFormat, decimalPlaces, gridDigits;
    public ProjectedCoordSystem projectedSystem;
    public FilePicker filePicker;
    /**
     * The list the adapter is showing. Reloads replace this reference instead of changing the
     * list, and updateVisibility checks it to decide whether the grid is shown.
     */
    public List<Waypoint> waypoints = new ArrayList<>();
    /**
     * Filled from the adapter at the start of the delete, export and share actions. The delete
     * confirmation reads it later, when OK is pressed.
     */
    public List<Waypoint> selectedWaypoints = new ArrayList<>();
    /**
     * Only ever written here: it is cleared when the adapter leaves selection mode.
     */
    public boolean hasLocation;
    /**
     * These stay null until onCreateOptionsMenu has inflated the menu.
     */
    public MenuItem shareItem, deleteItem, selectAllItem, addItem;
    /**
     * Created in onCreateView and closed in onPause.
     */
    public NotesDbHelper database;
    public AppSettings appSettings;
    public View rootView;
    public final NoteWriter waypointWriter = new NoteWriter();
    public final NoteReader waypointLoader = new NoteReader();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails at attach time, before any
        // view is built.
        if (context instanceof OnFragmentInteractionListener) {
            activityListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnOnFragmentInteractionListener");
        }
    }

    /**
     * Launch the SaveWaypoint activity in ADD mode
     */
    public final void launchAddWaypointActivity() {
        // Subscribe to waypoint save/edit events
        DataChangeNotifier.getInstance().setListener(new DataChangeNotifier.DataChangeListener() {
            @Override
            public void onWaypointUpdated(int waypointId, Waypoint updatedWaypoint) {
                adapter.setItems(waypointLoader.getAllNotes(database));
            }

            @Override
            public void onWaypointAdded(Waypoint newWaypoint) {
                waypoints = waypointLoader.getAllNotes(database);
                adapter.setItems(waypoints);
                updateVisibility(locationSwitch.isChecked());
            }
        });
        // Clears any waypoint left over from an earlier edit, so the screen opens empty in add
        // mode.
        SaveWaypointActivity.setWaypointForEdit(null); // Always null for add
        Intent intent = new Intent(getActivity(), SaveWaypointActivity.class);
        intent.putExtra("isEdit", false); // Explicitly ADD mode
        startActivity(intent);
    }

    public void startExport(int count, GeometryType geometryType) {
        // The waypoints come from appSettings, not from the arguments, so callers must store the
        // selection there first, as the export menu branch does.
        filePicker.setWaypoints(appSettings.getSelectedWaypoints());
        filePicker.setGeometryType(geometryType);
        filePicker.export(null, getActivity());
    }

    public void showExportDialog() {
        // The dialog offers a single CSV entry, so index 0 is the only choice that leads anywhere.
        String[] items = {ExportFormat.csv.toString()};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(StringIds.chooseFormat));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    filePicker.pickFile(ExportFormat.csv, new FilePicker.FilePickCallback() {
                        @Override
                        public void onFilePicked(Uri uri) {
                            // Imports the picked file with a comma delimiter. Each parsed row is
                            // written straight to the database in onRow, and the list is refilled
                            // once in onComplete.
                            new app.csv.FileImportTask(uri, getActivity(), ',').start(new app.csv.FileImportTask.ImportListener() {
                                @Override
                                public void onError(String error) {
                                    // Show error message
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            app.prefs.AppUtils.showToast(error, getActivity());
                                        }
                                    });
                                }

                                @Override
                                public void onComplete(int count, List<String> headers) {

                                    // Refresh the waypoint list
                                    List<Waypoint> updatedWaypoints = waypointLoader.getAllNotes(database);
                                    // Only the adapter is refilled here; the waypoints field keeps
                                    // its previous list.
                                    adapter.setItems(updatedWaypoints);
                                }

                                @Override
                                public void onRow(Waypoint waypoint) {
                                    waypointWriter.insertNote(database, waypoint);
                                }
                            });
                        }
                    });
                }
            }
        });
        // With setCancelable(false), back presses and outside touches do not close the dialog, so
        // the cancel button is the only way out without choosing.
        builder.setCancelable(false).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public final void updateVisibility(boolean visible) {
        adapter.setDetailsVisible(visible);
        coordinatesText.setVisibility(visible ? View.VISIBLE : View.GONE);
        accuracyText.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The grid follows only whether there are waypoints, whatever value visible has.
        if (waypoints.isEmpty()) {
            gridLayout.setVisibility(View.GONE);
        } else {
            gridLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(Styles.waypointListMenu, menu); // Reference to the menu resource
        shareItem = menu.findItem(Ids.actionShare);
        deleteItem = menu.findItem(Ids.actionDelete);
        selectAllItem = menu.findItem(Ids.actionSelectAll);
        addItem = menu.findItem(Ids.actionAdd);
        // Share, delete and select-all are hidden until the adapter enters selection mode;
        // setMenuItemsVisible then flips them together with the add item.
        shareItem.setVisible(false);
        deleteItem.setVisible(false);
        selectAllItem.setVisible(false);
        MenuItem searchItem = menu.findItem(Ids.actionSearch);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The search box is expanded and then loses focus, so it shows its field without opening
        // the keyboard.
        searchView.setIconified(false);
        searchView.setQueryHint(getActivity().getString(StringIds.searchHint));
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Filter the cache list based on the query
                if (adapter != null) {
                    // Each keystroke queries the database again. An empty query brings back the
                    // full list, so clearing the text restores every waypoint.
                    if (query.isEmpty()) {
                        waypoints = waypointLoader.getAllNotes(database);
                    } else {
                        waypoints = waypointLoader.searchNotes(database, query);
                    }
                    adapter.setItems(waypoints); // Update the adapter
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Returning false leaves submit handling to the SearchView, because filtering
                // already happened while typing.
                return false;
            }
        });
        // Consume the close event so the search view is not closed
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true consumes the close event, so the search field stays open.
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // Installs the process-wide default handler once; later view creations keep it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof app.crash.CrashHandler))
            Thread.setDefaultUncaughtExceptionHandler(new app.crash.CrashHandler(getActivity()));
        setHasOptionsMenu(true);
        rootView = inflater.inflate(Strings.waypointListFragment, group, false);
        filePicker = new FilePicker(this);
        lastInstance = this;
        // appSettings and database must exist before loadSettings and the first getAllNotes call
        // below.
        appSettings = new AppSettings(getActivity());
        database = new NotesDbHelper(getActivity());
        loadSettings();

        Toolbar toolbar = rootView.findViewById(Ids.toolbar);
        ((BaseActivity) getActivity()).setSupportActionBar(toolbar);
        gridLayout = rootView.findViewById(Ids.gridLayout);
        ListView listView = (ListView) rootView.findViewById(Ids.listView);
        listView.setDivider(null);
        LinearLayout emptyView = rootView.findViewById(Ids.emptyView);
        listView.setEmptyView(emptyView);

        // The adapter starts with the empty initial list; the stored waypoints are loaded and
        // passed to setItems only inside the branch below.
        adapter = new PlaceAdapter(getActivity(), waypoints);

        if (!adapter.isSelectionMode()) {
            waypoints = waypointLoader.getAllNotes(database);
            adapter.setListener(new PlaceAdapter.PlaceSelectionListener() {
                @Override
                public void onSelectionModeChanged(boolean inSelectionMode) {
                    if (!inSelectionMode) {
                        hasLocation = false;
                    }
                    setMenuItemsVisible(inSelectionMode);
                }

                @Override
                public void onPlaceSelected(View view, Waypoint waypoint, int position) {
                    // Only the id is passed to the host, which decides how to open the waypoint.
                    activityListener.onWaypointOpened(waypoint.getId());
                }
            });

            listView.setAdapter(adapter);
            adapter.setItems(waypoints);
            // Set click listener for Add Waypoint button
            View addWaypointButton = rootView.findViewById(Ids.addWaypointButton);
            addWaypointButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchAddWaypointActivity();
                }
            });

        }
        accuracyText = rootView.findViewById(Ids.accuracyText);
        coordinatesText = rootView.findViewById(Ids.coordinatesText);
        locationSwitch = rootView.findViewById(Ids.gpsSwitch);
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is saved as soon as the switch changes, before the permission
                // outcome is known; the callbacks below then correct it.
                appSettings.setLocationEnabled(isChecked);
                if (isChecked) {
                    BaseActivity.getInstance().requestPermission(new PermissionCallback() {
                        @Override
                        public void onDenied() {
                            // Setting the switch back to false fires this listener again with
                            // false, which also saves false and hides the details.
                            locationSwitch.setChecked(false);
                            appSettings.setLocationEnabled(false);
                            updateVisibility(false);
                        }

                        @Override
                        public void onGranted() {
                            // Even with permission granted, updates start only if GPS is on.
                            // Otherwise the preference is saved as off, the details are hidden and
                            // the user is asked to enable GPS, while the switch itself stays
                            // checked.
                            if (isGpsEnabled()) {
                                //request location updates
                                startLocationUpdates(0L, 0.0F);
                                updateVisibility(true);
                                appSettings.setLocationEnabled(true);
                            } else {
                                appSettings.setLocationEnabled(false);
                                updateVisibility(false);
                                showEnableGpsDialog();
                            }
                        }
                    }).show(getActivity());
                } else {
                    updateVisibility(false);
                }

            }
        });

        initialize(locationSwitch);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Ids.actionAdd) {
            launchAddWaypointActivity();
            return true;
        } else if (item.getItemId() == Ids.actionDelete) {
            // The selection is copied now because the confirmation runs later, when OK is pressed.
            selectedWaypoints = adapter.getSelectedItems();
            if (!selectedWaypoints.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getString(StringIds.deleteTitle));
                builder.setMessage(getActivity().getString(StringIds.deleteMessage));

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int id) {
                                // The task gets only the activity and the database, so the
                                // selection is stored in appSettings just before it starts.
                                appSettings.setSelectedWaypoints(selectedWaypoints);
                                DeleteWaypointsTask task = new DeleteWaypointsTask(getActivity(), database);
                                task.setListener(new DeleteWaypointsTask.Listener() {
                                    @Override
                                    public void onFinished() {
                                        // When deletion finishes, the list is reloaded, selection
                                        // mode is left and the grid visibility is rechecked
                                        // against the new count.
                                        waypoints = waypointLoader.getAllNotes(database);
                                        adapter.setItems(waypoints);
                                        adapter.setSelectionMode(false);
                                        updateVisibility(locationSwitch.isChecked());
                                    }
                                });

                                task.execute();
                                dialog.dismiss();
                            }


                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            } else {
                app.prefs.AppUtils.showToast(getActivity().getString(StringIds.nothingSelected), getActivity());
            }
            return true;
        } else if (item.getItemId() == Ids.actionSelectAll) {
            adapter.toggleSelectAll();
            return true;
        } else if (item.getItemId() == Ids.actionExport) {
            // Export uses the selected waypoints while selecting, and every listed waypoint
            // otherwise. For example, three listed and none selected in normal mode exports all
            // three.
            if (adapter.isSelectionMode()) {
                selectedWaypoints = adapter.getSelectedItems();
            } else {
                selectedWaypoints = adapter.getAllItems();
            }
            if (!selectedWaypoints.isEmpty()) {
                appSettings.setSelectedWaypoints(selectedWaypoints);
                startExport(selectedWaypoints.size(), GeometryType.POINT);
            } else {
                app.prefs.AppUtils.showToast(getActivity().getString(StringIds.noWaypoints), getActivity());
            }
            return true;
        } else if (item.getItemId() == Ids.actionShare) {
            selectedWaypoints = adapter.getSelectedItems();
            // The selection is stored before the empty check, so an empty share still overwrites
            // the saved selection.
            appSettings.setSelectedWaypoints(selectedWaypoints);
            if (!selectedWaypoints.isEmpty()) {
                activityListener.onShareRequested();
            } else {
                app.prefs.AppUtils.showToast(getActivity().getString(StringIds.nothingSelected), getActivity());
            }
            return true;
        } else if (item.getItemId() == Ids.actionCsv) {
            // This menu entry opens the CSV import dialog.
            showExportDialog();
            return true;
        } else if (item.getItemId() == Ids.actionClear) {
            // The clear action only forwards to the host's settings handler.
            activityListener.onSettingsRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closed on every pause; later reads in onResume and the listeners go through this same
        // helper object.
        database.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).getSupportActionBar().setSubtitle(null);
        ((BaseActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getString(StringIds.waypointsTitle));
        // Reloading settings here means unit and format changes made elsewhere apply to the next
        // location fix.
        loadSettings();
        // The list is refreshed only when waypoints were flagged as changed and no selection is in
        // progress, so a pending selection is not thrown away. The flag is reset in either case.
        if (appSettings.isWaypointsChanged() && !adapter.isSelectionMode()) {
            waypoints = waypointLoader.getAllNotes(database);
            adapter.setItems(waypoints);
        }
        updateVisibility(locationSwitch.isChecked());
        appSettings.setWaypointsChanged(false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onLocationChanged(Location location) {
        // Fixes with an accuracy radius above the threshold are ignored. With a threshold of 10, a
        // fix at 12.5 m is skipped and one at 8.0 m is shown.
        if (location.getAccuracy() <= appSettings.getAccuracyThreshold()) {
            try {
                adapter.setLocation(location);
                adapter.notifyDataSetChanged();
                if (!useFeet) {
                    // Locale.ENGLISH keeps a dot as the decimal separator; an accuracy of 3.04 m
                    // shows as "3.0m".
                    accuracyText.setText(getActivity().getString(StringIds.accuracyLabel) + String.format(Locale.ENGLISH, "%.1f", location.getAccuracy()) + "m");
                } else {
                    double accuracyFeet = converter.metersToFeet(location.getAccuracy());
                    accuracyText.setText(getActivity().getString(StringIds.accuracyLabel) + String.format(Locale.ENGLISH, "%.1f", accuracyFeet) + "ft");
                }
                // Any exception in this block is swallowed, so a fix that fails partway can leave
                // the accuracy updated while the coordinates show the previous text.
                coordinatesText.setText(converter.formatCoordinate(location.getLatitude(), location.getLongitude(), geogSystem, projectedSystem, gridDigits, decimalPlaces, displayFormat, getActivity()));
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Implemented by the host activity and checked in onAttach. Each method hands an action the
     * fragment does not perform itself: opening a waypoint by id, sharing the selection stored in
     * appSettings, and showing settings.
     */
    public interface OnFragmentInteractionListener {
        void onWaypointOpened(int id);

        void onShareRequested();

        void onSettingsRequested();
    }

    private void loadSettings() {
        useFeet = appSettings.isFeetUnit();
        displayFormat = appSettings.getDisplayFormat();
        decimalPlaces = appSettings.getDecimalPlaces();
        geogSystem = appSettings.getGeogCoordSystem();
        projectedSystem = appSettings.getProjectedCoordSystem();
        gridDigits = appSettings.getGridDigits();
    }

    private void setMenuItemsVisible(boolean visible) {
        // Show or hide specific menu items
        shareItem.setVisible(visible);
        deleteItem.setVisible(visible);
        selectAllItem.setVisible(visible);
        // The add item is shown exactly when the selection actions are hidden, so the two never
        // appear together.
        addItem.setVisible(!visible);
    }

}
