/*
 * Activity that, when started with its action and the string extras lat, lon and altitude, returns
 * the altitude minus the ground elevation ElevationReader gives for that point as an "elevation"
 * string extra with RESULT_OK, then finishes.
 */
package com.braravex.degrees2utm.api;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import elevation.ElevationReader;

public class Elevation extends AppCompatActivity {
    private String latitude = null, longitude = null;

    private String TAG = "LatLonApi";
    private String ACTION = "com.tennyapps.correct.altitude";

    private String altitude = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get the Intent that started this activity and extract the string
        Intent intent = getIntent();
        String action = intent.getAction();

        if(ACTION.equals(action)) {
            latitude = intent.getStringExtra("lat");
            longitude = intent.getStringExtra("lon");
            altitude = intent.getStringExtra("altitude");
        }

        // With another action or any of the three extras absent, onCreate neither sets a result
        // nor finishes.
        if (latitude != null && longitude != null && altitude != null) {
            double lat = Double.parseDouble(latitude);
            double lon = Double.parseDouble(longitude);
            double alt = Double.parseDouble(altitude);
            ElevationReader elv = new ElevationReader(this);
            elv.openFile();
            // For example, altitude "120.0" over a ground elevation of 95.5 gives "24.5"; the + ""
            // turns the double into text.
            String result = alt - elv.getElevation(lat, lon) + "";

            Intent resultData = new Intent(ACTION);
            resultData.putExtra("elevation", result);

            // Set intent extra and activity result
            setResult(RESULT_OK, resultData);


            // End the activity
            finish();
        }
    }
}
