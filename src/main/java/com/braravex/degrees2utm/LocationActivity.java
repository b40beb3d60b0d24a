/*
 * Shows the waypoint editor, GPS readout or map fragment picked by the launching intent's "mode"
 * extra; when no mode is given and the action is ACTION_VIEW, it shows a map centred on
 * coordinates parsed from the intent's data string. Fragment references arrive through the
 * setMapFragment, setGpsFragment and setWaypointFragment callbacks and are cleared through
 * clearFragment. Location updates, GPS on/off state and visibility go to whichever of the three
 * references is non-null. The tracker is started from startLocationUpdates or after the
 * fine-location permission check. It is stopped in onPause, which also marks tracking as paused in
 * Preferences.
 */
package com.braravex.degrees2utm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ax;
import android.support.v4.app.n;
import android.support.v7.app.w;
import android.support.v7.app.x;

import com.braravex.degrees2utm.config.AppConstants;
import com.braravex.degrees2utm.core.BackHandler;
import com.braravex.degrees2utm.core.GpsManager;
import com.braravex.degrees2utm.core.GpsStateListener;
import com.braravex.degrees2utm.core.LocationCallbacks;
import com.braravex.degrees2utm.crash.CrashHandler;
import com.braravex.degrees2utm.fragments.GpsFragment;
import com.braravex.degrees2utm.fragments.MapFragment;
import com.braravex.degrees2utm.fragments.WaypointFragment;
import com.braravex.degrees2utm.location.LocationTracker;
import com.braravex.degrees2utm.model.Waypoint;
import com.braravex.degrees2utm.util.CoordinateParser;
import com.braravex.degrees2utm.util.DialogUtils;
import com.braravex.degrees2utm.util.Preferences;

import java.util.List;

public class LocationActivity extends x implements LocationCallbacks, GpsStateListener {

    /**
     * These three references stay null until their setter runs and are nulled again by
     * clearFragment, so every method that passes state on checks each one for null.
     */
    private MapFragment mapFragment;
    private GpsFragment gpsFragment;
    private WaypointFragment waypointFragment;
    protected LocationActivity activity;
    /**
     * One shared flag: the latest call to setMapFragment, setGpsFragment, setWaypointFragment or
     * setProviderState decides it. Registering a second fragment therefore overwrites the value
     * the first one loaded. Location updates are dropped while it is false.
     */
    private boolean providerEnabled;
    private LocationTracker locationTracker;
    /**
     * Holds the per-provider location switches, stored under "map" and "gps", and the
     * tracking-paused flag.
     */
    Preferences locationHelper;
    /**
     * Null when the intent has no "mode" extra, which sends onCreate to the ACTION_VIEW branch
     * instead.
     */
    private String mode;
    private boolean visible;
    private BackHandler backHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        // exception handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // screen orientation
        if (getResources().getBoolean(R.bool.is_phone)) {
            // Only devices whose R.bool.is_phone resource is true are locked to portrait; others
            // keep the default orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        activity = this;
        locationHelper = new Preferences(this);
        locationTracker = new LocationTracker(this);
        GpsManager.getInstance().register(this);
        mode = getIntent().getStringExtra("mode");

        // The three mode checks are separate ifs, not else-ifs. A mode matching none of the
        // constants shows no fragment. When a mode is present, the intent action is ignored.
        if (mode != null) {

            if (mode.contentEquals(AppConstants.MODE_EDIT_WAYPOINT)) {
                Waypoint waypoint = (Waypoint) getIntent().getSerializableExtra("waypoint");

                Bundle bundle = new Bundle();
                bundle.putSerializable("waypoint", waypoint);

                n wpEditFragment = new WaypointFragment();
                wpEditFragment.e(bundle);
                showFragment(wpEditFragment);
            }

            if (mode.contentEquals(AppConstants.MODE_GPS)) {
                showFragment(new GpsFragment());
            }

            if (mode.contentEquals(AppConstants.MODE_MAP)) {
                Bundle bundle = new Bundle();
                String mapMode = getIntent().getStringExtra("mapMode");
                Waypoint waypoint = (Waypoint) getIntent().getSerializableExtra("waypoint");
                // The waypoint is added only when present. "waypoint_list" defaults to false, and
                // mapMode is copied even when it is null.
                if (waypoint != null) {
                    bundle.putSerializable("waypoint", waypoint);
                }

                bundle.putBoolean("waypoint_list", getIntent().getBooleanExtra("waypoint_list", false));
                bundle.putString("mapMode", mapMode);

                n fragment = new MapFragment();
                fragment.e(bundle);
                showFragment(fragment);
            }
        }

        else {
            // Without a mode the activity reacts only to ACTION_VIEW; any other action, or a null
            // one, leaves the container empty.
            String action = getIntent().getAction();

            if (action != null && Intent.ACTION_VIEW.equals(action)) {
                try {
                    // A null coordinate result and a NumberFormatException from parsing each end
                    // with a message and finish(), so the activity closes instead of staying
                    // empty.
                    String url = getIntent().getDataString();
                    new CoordinateParser(url);
                    double[] coords = CoordinateParser.getCoordinates();

                    if (coords != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(coords[0]);
                        stringBuilder.append(" , ");
                        stringBuilder.append(coords[1]);

                        // show map
                        n fragment = new MapFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("mapMode", AppConstants.MAP_MODE_DEFAULT);

                        // The map opens in MAP_MODE_DEFAULT with a Waypoint built from the first
                        // two parsed values, coords[0] then coords[1].
                        Waypoint wp = new Waypoint(coords[0], coords[1]);
                        bundle.putSerializable("waypoint", wp);

                        fragment.e(bundle);
                        showFragment(fragment);
                    }

                    else {
                        DialogUtils.showMessage("No coordinates found or incompatible format", activity);
                        finish();
                    }
                }
                catch (NumberFormatException e) {
                    DialogUtils.showMessage("No coordinates found  or incompatible format", activity);
                    finish();
                }
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads stored settings each time the activity returns and clears the paused flag set by
        // onPause; the tracker itself is not restarted here.
        locationHelper.reload();
        locationHelper.setTrackingPaused(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The paused flag is set only when the tracker was running and has just been stopped here.
        if (LocationTracker.isRunning()) {
            locationTracker.stop();
            locationHelper.setTrackingPaused(true);
        }
    }

    /**
     * Sets the handler that gets the first chance to consume the back button.
     * @param backHandler the handler, or null
     */
    public final void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    public void onBackPressed() {
        // backHandler gets the first chance; the activity's own handling runs only when it is null
        // or returns false.
        if (backHandler == null || !backHandler.handleBackPressed()) {
            // With d().d() at 0 the default back behaviour applies. Otherwise d().b() runs, and
            // the activity also finishes when d().d() then reads 1.
            if (d().d() == 0) {
                super.onBackPressed();
            } else {
                d().b();

                int count = d().d();

                if (count == 1) {
                    finish();
                }
            }
        }
    }

    private void showFragment(n fragment) {
        // Every fragment this activity opens goes into R.id.fragment_container through here, with
        // the same ax call sequence as WaypointActivity.showFragment.
        ax transaction = d().a();
        transaction.a(R.id.fragment_container, fragment);
        transaction.a();
        transaction.c();
    }

    @Override
    public final void onVisible() {
        visible = true;
        if (mapFragment != null) {
            mapFragment.onVisibilityChanged(true);
        }
        if (gpsFragment != null) {
            gpsFragment.onVisibilityChanged(true);
        }
        if (waypointFragment != null) {
            waypointFragment.onVisibilityChanged(true);
        }

    }

    @Override
    public final void onHidden() {
        visible = false;
        if (mapFragment != null) {
            mapFragment.onVisibilityChanged(false);
        }
        if (gpsFragment != null) {
            gpsFragment.onVisibilityChanged(false);
        }
        if (waypointFragment != null) {
            waypointFragment.onVisibilityChanged(false);
        }
    }

    @Override
    public final void onLocationUpdate(Location location) {
        // Updates pass only while providerEnabled is true, and then go to every registered
        // fragment, not just the one whose setting set the flag.
        if (providerEnabled) {
            if (mapFragment != null) {
                mapFragment.onLocationChanged(location);
            }
            if (gpsFragment != null) {
                gpsFragment.onLocationChanged(location);
            }
            if (waypointFragment != null) {
                waypointFragment.onLocationChanged(location);
            }
        }
    }

    @Override
    public final void onGpsUnavailable() {
        // Each registered fragment is switched to GPS-disabled, and the settings dialog from
        // showGpsSettingsDialog is offered alongside it.
        if (mapFragment != null) {
            mapFragment.setGpsEnabled(false);
            showGpsSettingsDialog();
        }
        if (gpsFragment != null) {
            gpsFragment.setGpsEnabled(false);
            showGpsSettingsDialog();
        }
        if (waypointFragment != null) {
            waypointFragment.setGpsEnabled(false);
            showGpsSettingsDialog();
        }
    }

    @Override
    public final void startLocationUpdates() {
        // Unlike updateGpsState, which reads LocationTracker.isRunning(), this marks every
        // registered fragment enabled right after start().
        locationTracker.start();

        if (mapFragment != null) {
            mapFragment.setGpsEnabled(true);
        }
        if (gpsFragment != null) {
            gpsFragment.setGpsEnabled(true);
        }
        if (waypointFragment != null) {
            waypointFragment.setGpsEnabled(true);
        }
    }

    @Override
    public final void setMapFragment(MapFragment fragment) {
        mapFragment = fragment;
        // The stored "map" setting becomes the shared providerEnabled value.
        providerEnabled = locationHelper.isLocationEnabled("map");
    }

    @Override
    public final void setGpsFragment(GpsFragment fragment) {
        this.gpsFragment = fragment;
        providerEnabled = locationHelper.isLocationEnabled("gps");
    }

    @Override
    public final void setWaypointFragment(WaypointFragment fragment) {
        this.waypointFragment = fragment;
        // The waypoint fragment reads the same "gps" setting as the GPS fragment, which matches
        // clearFragment clearing both under "gps".
        providerEnabled = locationHelper.isLocationEnabled("gps");
    }

    @Override
    public final void updateGpsState() {
        // Copies the tracker's actual running state into each registered fragment.
        if (mapFragment != null) {
            mapFragment.setGpsEnabled(LocationTracker.isRunning());
        }
        if (gpsFragment != null) {
            gpsFragment.setGpsEnabled(LocationTracker.isRunning());
        }
        if (waypointFragment != null) {
            waypointFragment.setGpsEnabled(LocationTracker.isRunning());
        }
    }

    @Override
    public final void setProviderState(boolean status, String provider) {
        // Stores the choice under the provider key and updates providerEnabled at once, so
        // onLocationUpdate follows it without a reload.
        locationHelper.setLocationEnabled(status, provider);
        providerEnabled = status;
    }

    @Override
    public final void clearFragment(String string) {

        // "gps" clears both the GPS and waypoint fragments and "map" clears the map fragment; any
        // other string changes nothing, and a null string makes the switch throw a
        // NullPointerException.
        switch (string) {
            case "gps":
                gpsFragment = null;
                waypointFragment = null;
                break;
            case "map":
                mapFragment = null;
                break;
        }
    }

    @Override
    public final void showWaypoint(Waypoint waypoint) {
        // Uses the same "waypoint" and "mapMode" keys as the map branches in onCreate.
        Bundle bundle = new Bundle();
        bundle.putSerializable("waypoint", waypoint);
        bundle.putString("mapMode", AppConstants.MAP_MODE_DEFAULT);

        n frag = new MapFragment();
        frag.e(bundle);
        showFragment(frag);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every fragment from d().e() gets the result through a(requestCode, grantResults). Each
        // call is wrapped, so one fragment's exception is printed without stopping the others or
        // the switch below.
        List<n> fragments = d().e();
        if (fragments != null) {
            for (n fragment : fragments) {
                try {
                    fragment.a(requestCode, grantResults);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        switch (requestCode) {

            // fine location permission request
            case 17: {

                // Code 17 is the one requestLocationPermission sends. An empty grantResults array
                // from a cancelled request, or a denial, leaves the tracker untouched.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationTracker.start();
                }
            }
        }
    }

    private void showGpsSettingsDialog() {
        // The Yes and No buttons go to EnableGpsClickListener and CancelGpsClickListener, each
        // given this activity.
        w builder = new w(this);
        builder.a("Location Manager");
        builder.b("We would like to use your location, but GPS is currently disabled.\nWould you like to change these settings now?");
        builder.a("Yes", new EnableGpsClickListener(this));
        builder.b("No", new CancelGpsClickListener(this));
        builder.b().show();
    }

    @Override
    public final void requestLocationPermission() {

        // Runtime permission checks apply from Android M (API 23); on older versions manifest
        // permissions are granted at install, so the tracker starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int permissionCheck = android.support.v4.a.a_2.a(activity, Manifest.permission.ACCESS_FINE_LOCATION);

            // Without the permission, either a rationale dialog appears whose listener gets this
            // activity, or the system request goes out with code 17 and is answered in
            // onRequestPermissionsResult.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                // Check Permissions Now
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

                    // Display UI and wait for user interaction
                    w ab = new w(activity);
                    ab.a(R.string.gps_access_explanation);
                    ab.a(new LocationRationaleListener(this));
                    ab.b().show();
                }
                else {
                    android.support.v4.app.a.a(this,
                                                                         new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                                         17);
                }
            }
            else {
                locationTracker.start();
            }
        }
        else {
            locationTracker.start();
        }
    }

}
