/*
 * Hosts the waypoint list and the detail screens reached from it, placing each in
 * R.id.fragment_container, and acts as the listener those screens call back into. Map display and
 * waypoint editing are handed to LocationActivity through intent extras matching the keys its
 * onCreate reads. When the preference asks for external maps, openInMaps sends a geo: URI instead.
 * Import runs in two steps: startImport stores the target database and FileImporter and shows a
 * format dialog, then the file result with request code 22 runs CsvImporter. Storage read and
 * write permission is checked on every resume.
 */
package com.braravex.degrees2utm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ax;
import android.support.v4.app.n;
import android.support.v7.app.w;
import android.support.v7.app.x;

import com.braravex.degrees2utm.config.AppConstants;
import com.braravex.degrees2utm.core.ActionListener;
import com.braravex.degrees2utm.core.ImportListener;
import com.braravex.degrees2utm.crash.CrashHandler;
import com.braravex.degrees2utm.database.WaypointDatabase;
import com.braravex.degrees2utm.fragments.ConverterFragment;
import com.braravex.degrees2utm.fragments.RecordFragment;
import com.braravex.degrees2utm.fragments.WaypointListFragment;
import com.braravex.degrees2utm.fragments.WaypointListener;
import com.braravex.degrees2utm.importer.FileImporter;
import com.braravex.degrees2utm.model.Waypoint;
import com.braravex.degrees2utm.util.DialogUtils;
import com.braravex.degrees2utm.util.Preferences;
import com.braravex.degrees2utm.util.files.csv.CsvImporter;

import java.util.ArrayList;
import java.util.List;

public class WaypointActivity extends x implements WaypointListener, ActionListener,
                                                           ImportListener {

    WaypointActivity activity;
    private final String className = getClass().getSimpleName();
    private Preferences locationHelper;
    private List items = new ArrayList<>();
    private String kmlMimeType = "application/vnd.google-earth.kml+xml";
    /**
     * csv is the only format offered in both the import and export dialogs, and importFormat
     * decides in onActivityResult whether a picked file is imported.
     */
    String csvExtension = "csv", importFormat;
    private String kmlExtension = "kml";
    private String gpxExtension = "gpx";
    private WaypointDatabase database;
    /**
     * Set true when both storage permissions are held or the device is below Android M; otherwise
     * it is set from the request result.
     */
    boolean storagePermissionGranted;
    /**
     * Kept from startImport until the file result arrives, so CsvImporter can report to it.
     */
    private FileImporter importListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waypoint);

        // exception handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        activity = this;

        // screen orientation
        if (getResources().getBoolean(R.bool.is_phone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        e().a(getTitle());
        e().a();

        locationHelper = new Preferences(this);

        // waypoint list fragment
        showFragment(new WaypointListFragment());
    }

    private void showFragment(n fragment) {
        ax transaction = d().a();
        transaction.a(R.id.fragment_container, fragment);
        transaction.a();
        transaction.c();
    }

    @Override
    protected void onResume() {
        super.onResume();
        e().a(getTitle());
        e().a();
        // The storage check runs again on every resume, not only at creation.
        checkStoragePermission();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // file picked for import
        if (requestCode == 22) {
            if (resultCode == RESULT_OK) {

                Uri uri = data.getData();

                // The URI goes to DialogUtils.processFileUri before any import is attempted.
                DialogUtils.processFileUri(uri, activity);

                // Only "csv" leads to an import. importFormat is null when the activity was
                // recreated while the picker was open, and then the file is not imported.
                switch (String.valueOf(importFormat)) {

                    case "csv":
                        // csv
                        CsvImporter importer = new CsvImporter(uri, activity);
                        // Waypoints go into the database and listener saved by startImport, so
                        // startImport must have run in this activity instance first.
                        importer.importWaypoints(database, importListener);

                        break;

                }

                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Unlike LocationActivity, when d().d() reads 1 after d().b() this calls
        // super.onBackPressed rather than finish().
        if (d().d() == 0) {
            super.onBackPressed();
        }
        else {
            d().b();
            int count = d().d();
            if (count == 1) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public final void showRecord(int id) {
        // The record id travels to RecordFragment as an int under "id".
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        n fragment = new RecordFragment();
        fragment.e(bundle);
        showFragment(fragment);

    }

    @Override
    public final void exportWaypoints(final int count) {

        String[] formats = { csvExtension };
        w builder = new w(activity);
        // For a count of 12 the title reads "Export: [12 records]"; the chosen format goes to
        // ExportFormatClickListener.
        builder.a("Export: [" + count + " records]");
        builder.a(formats, new ExportFormatClickListener(this));
        builder.a(false).b("Cancel", new ExportCancelClickListener(this));
        builder.b().show();
    }

    @Override
    public final void showWaypointList() {
        // Reaches LocationActivity's MODE_MAP branch with "waypoint_list" true and no waypoint
        // extra.
        Intent intent = new Intent(this, LocationActivity.class);
        intent.putExtra("waypoint_list", true);
        intent.putExtra("mapMode", AppConstants.MAP_MODE_DEFAULT);
        intent.putExtra("mode", AppConstants.MODE_MAP);
        startActivity(intent);
    }

    @Override
    public final void showWaypointDetails(Waypoint waypoint) {
        n converterFragment = new ConverterFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("waypoint", waypoint);
        converterFragment.e(bundle);
        showFragment(converterFragment);
    }

    @Override
    public final void onSaveFinished() {
        // Marks the stored waypoints as changed before d().b() runs.
        locationHelper.setWaypointsChanged(true);
        d().b();
    }

    @Override
    public final void openInMaps(Waypoint waypoint) {
        // With the preference off, the built-in map in LocationActivity opens. Otherwise a URI
        // such as "geo:45.5,-73.6" is sent to any app handling ACTION_VIEW. An exception from
        // startActivity, such as when no app can handle it, shows the install message.
        boolean useExternalMaps = locationHelper.useExternalMaps();

        if (!useExternalMaps) {
            Intent intent = new Intent(this, LocationActivity.class);
            intent.putExtra("waypoint", waypoint);
            intent.putExtra("mapMode", AppConstants.MAP_MODE_DEFAULT);
            intent.putExtra("mode", AppConstants.MODE_MAP);
            startActivity(intent);
        }
        else {
            try {
                String locationData;
                locationData = "geo:" + waypoint.getLatitude() + "," + waypoint.getLongitude();
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(locationData));
                startActivity(i);
            }
            catch (Exception e) {
                DialogUtils.showMessage("Maps application not found. Install and try again", this);
            }
        }
    }

    @Override
    public final void showLocationNotFound() {
        DialogUtils.showDialog(this, "Error", "Location not found or deleted.");
    }

    @Override
    public final void editWaypoint(Waypoint waypoint) {
        // Sends MODE_EDIT_WAYPOINT, which LocationActivity answers with a WaypointFragment built
        // from this "waypoint" extra.
        Intent intent = new Intent(activity, LocationActivity.class);
        intent.putExtra("waypoint", waypoint);
        intent.putExtra("mode", AppConstants.MODE_EDIT_WAYPOINT);
        startActivity(intent);
    }

    final void checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = android.support.v4.a.a_2.a(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheck2 = android.support.v4.a.a_2.a(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

            // Both write and read access are required. A rationale is shown if either permission
            // asks for one; otherwise both are requested together with code 20.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)  ) {
                    // Display UI and wait for user interaction
                    w ab = new w(activity);
                    ab.a(R.string.rw_permission_explanation);
                    ab.a(new StoragePermissionRationaleListener(this));
                    ab.b().show();
                }
                else {
                    android.support.v4.app.a.a(this,
                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                                       20);
                }
            }
            else {
                storagePermissionGranted = true;
            }
        }
        else {
            storagePermissionGranted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // storage read/write permission request
            case 20: {
                // Only the first entry, write access as ordered in the request, sets the flag; an
                // empty array from a cancelled request sets it false.
                storagePermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            }
        }
    }

    @Override
    public final void startImport(WaypointDatabase database, FileImporter listener) {
        // Stores the database and listener for onActivityResult before the format dialog is shown.
        this.database = database;
        importListener = listener;
        String[] formats = { csvExtension };
        w builder = new w(activity);
        builder.a("Import");
        builder.a(formats, new ImportFormatClickListener(this));
        builder.a(false).b("Cancel", new ImportCancelClickListener(this));
        builder.b().show();
    }
}
