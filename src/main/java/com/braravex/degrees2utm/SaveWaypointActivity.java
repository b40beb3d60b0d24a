/*
 * Shows a form for a waypoint's title, description, coordinates and elevation. It works in edit
 * mode when the "isEdit" extra is true and in create mode otherwise. Edit mode loads the stored
 * waypoint by its "id" extra through WaypointStore, taking coordinates either from the database or
 * from a passed "waypoint" extra. Create mode prefills from an optional "waypoint" extra and
 * focuses the first field still missing. Save and cancel go to listener classes given this
 * activity, and the database opened in onCreate is closed in onDestroy.
 */
package com.braravex.degrees2utm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.x;
import android.widget.Button;

import com.braravex.degrees2utm.core.Repository;
import com.braravex.degrees2utm.crash.CrashHandler;
import com.braravex.degrees2utm.database.WaypointDatabase;
import com.braravex.degrees2utm.database.WaypointStore;
import com.braravex.degrees2utm.model.Waypoint;

public class SaveWaypointActivity extends x {

    WaypointDatabase database;
    TextInputEditText titleInput, descriptionInput,
            latInput, lonInput, elevationInput;

    Integer id;
    Repository repository;
    /**
     * lat, lon and elevation are filled only in create mode; lat and lon are empty strings when no
     * waypoint was passed.
     */
    private String lat, lon;
    private Double elevation;
    Context context;
    boolean isEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_waypoint_dialog);

        // exception handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // screen orientation
        if (getResources().getBoolean(R.bool.is_phone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        database = new WaypointDatabase(this, "NotesDb");
        repository = Repository.getInstance();
        context = this;

        // Get intent data
        Intent i = getIntent();
        isEdit = i.getBooleanExtra("isEdit", false);

        titleInput = (TextInputEditText) findViewById(R.id.etPoiTitle);
        descriptionInput = (TextInputEditText) findViewById(R.id.etPoiDescription);
        latInput = (TextInputEditText) findViewById(R.id.etPoiLat);
        lonInput = (TextInputEditText) findViewById(R.id.etPoiLon);
        elevationInput = (TextInputEditText) findViewById(R.id.etElevation);
        Button bOk = (Button) findViewById(R.id.bSave);

        bOk.setOnClickListener(new SaveButtonClickListener(this));

        findViewById(R.id.bCancel).setOnClickListener(new CancelButtonClickListener(this));

        if (isEdit) {
            try{
                id = i.getIntExtra("id", -1);

                // "use_db_coordinates" defaults to true. When false, latitude and longitude come
                // from the "waypoint" extra, while title, elevation and description still come
                // from the stored record.
                boolean useDatabaseLocation = i.getBooleanExtra("use_db_coordinates", true);

                Waypoint waypoint = WaypointStore.getWaypoint(database, id);
                if (useDatabaseLocation) {
                    latInput.setText(String.valueOf(waypoint.getLatitude()));
                    lonInput.setText(String.valueOf(waypoint.getLongitude()));
                }
                else {
                    Waypoint wp = (Waypoint) i.getSerializableExtra("waypoint");
                    latInput.setText(String.valueOf(wp.getLatitude()));
                    lonInput.setText(String.valueOf(wp.getLongitude()));
                }

                titleInput.setText(waypoint.getTitle());
                // The ternary leaves a null elevation as an empty field instead of the text "null"
                // that String.valueOf gives for a null Double.
                elevationInput.setText(waypoint.getElevation() == null ? "" : String.valueOf(waypoint.getElevation()));
                descriptionInput.setText(waypoint.getDescription());
                bOk.setText("Update");

            } catch (NumberFormatException e) {
            }
        }

        else {

            Waypoint waypoint = (Waypoint) i.getSerializableExtra("waypoint");

            if (waypoint != null) {
                lat = String.valueOf(waypoint.getLatitude());
                lon = String.valueOf(waypoint.getLongitude());
                elevation = waypoint.getElevation();
                if (waypoint.getTitle() != null) {
                    titleInput.setText(waypoint.getTitle());
                }
            }

            else {
                lat = "";
                lon = "";
                elevation = null;
            }

            // Focus goes to the first gap: latitude when there are no coordinates, elevation when
            // there are coordinates but no elevation, and otherwise the title. For example, a
            // waypoint with elevation 120.0 puts focus on the title.
            if (lat.isEmpty()) {
                latInput.requestFocus();
            }

            else {
                latInput.setText(lat);
                lonInput.setText(lon);

                if (elevation == null) {
                    elevationInput.requestFocus();

                } else {
                    elevationInput.setText(String.valueOf(elevation));
                    titleInput.requestFocus();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the WaypointDatabase created in onCreate.
        database.close();
    }
}
