/*
 * Abstract base for fragments that keep a GPS switch in step with the device's GPS provider and
 * can register for GPS location updates. A subclass must call initialize with its switch once the
 * fragment has an activity. That call stores the activity, settings and LocationManager, makes
 * this object the location listener and the shared instance, and enables the prompt. onResume and
 * onPause read settings and the switch, so they depend on initialize having run. Provider
 * callbacks flip the switch; on disable they also clear the saved request and ask the user to open
 * the location settings screen.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.monetize.AppSettings;
import androidx.core.content.ContextCompat;
import app.prefs.AppLog;
import app.resources.StringIds;

public abstract class LocationServiceFragment extends Fragment implements LocationListener {

  /**
   * Shared reference, set by initialize to the fragment that initialized last.
   */
  public static LocationServiceFragment instance;

  public static LocationServiceFragment getInstance() {

    if (instance == null) {
      // The class is abstract, so without a fragment that ran initialize the shared instance is
      // an empty anonymous subclass.
      instance = new LocationServiceFragment() {
      };
    }
    return instance;
  }

  public AppSettings settings;

  public Activity activity;
  public LocationManager locationManager;
  /**
   * Always this fragment after initialize, so the same object is passed to requestLocationUpdates
   * and removeUpdates.
   */
  public LocationListener locationListener;

  /**
   * Read in initialize and refreshed on each onResume.
   */
  public int timeoutSetting;
  public SwitchCompat gpsSwitch;
  public final String logTag = "LocationServiceFragment";

  /**
   * True from initialize until onDestroyView; showEnableGpsDialog does nothing while it is false.
   */
  public boolean listening;
  public boolean gpsRequested;

  @Override
  public void onDestroy() {
    super.onDestroy();

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Stops provider-disabled callbacks from building a dialog once this fragment's view is gone.
    listening = false;
  }

  @Override
  public void onPause() {
    // Removes the keep-screen-on flag that onResume adds. Both methods check the same setting.
    if (settings.isKeepScreenOn()) {
      // Clears the window flag that onResume adds under the same setting, so the screen may sleep
      // again when the fragment is paused.
      this.getActivity().getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Re-read so that changes made in a settings screen take effect on return.
    timeoutSetting = settings.getTimeout();

    if (settings.isKeepScreenOn()) {
      this.getActivity().getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // The order gives the final switch state. Requested and GPS on: checked. Requested and GPS
    // off: unchecked. Not requested and GPS on: left as it was. Not requested and GPS off:
    // unchecked.
    if (settings.isGpsRequested()) {
      gpsSwitch.setChecked(true);
    }

    if (!isGpsEnabled()) {
      gpsSwitch.setChecked(false);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Must run while attached, since getActivity() supplies every service used here, and before the
   * first onResume, which dereferences settings and gpsSwitch.
   */
  public void initialize(SwitchCompat gpsSwitch) {

    activity = this.getActivity();

    settings = new AppSettings(activity);
    timeoutSetting = settings.getTimeout();
    this.gpsSwitch = gpsSwitch;

    locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    locationListener = this;
    // Overwrites any instance created by getInstance, so later callers get this initialized
    // fragment.
    instance = this;

    listening = true;
  }

  /*
   * ========================================================================= Location methods
   * =========================================================================
   */

  public boolean isGpsEnabled() {
    // Reflects the system setting for the GPS provider; it needs locationManager from initialize.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  public void showEnableGpsDialog() {

    // The prompt appears only between initialize and onDestroyView.
    if (listening) {

      final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
      alert.setTitle(activity.getString(StringIds.enableGpsTitle));
      // The dialog can't be dismissed by back or an outside tap, so one of the two buttons always
      // records a choice.
      alert.setCancelable(false);
      alert.setMessage(activity.getString(StringIds.enableGpsMessage));

      alert.setPositiveButton(android.R.string.ok,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

              // save setting
              settings.setGpsRequested(true);

              // launch the settings panel
              Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
              // The result of the settings screen is not read here. onResume re-checks the provider when
              // the fragment returns.
              activity.startActivity(intent);
            }
          });

      alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // cancel
          settings.setGpsRequested(false);
          gpsSwitch.setChecked(false);
          dialog.cancel();
        }
      });

      alert.create().show();
    }

  }

  @SuppressWarnings("deprecation")
  public void startLocationUpdates(long minTime, float minDistance) {
    try {
      // Register the listener with the Location Manager to receive location updates
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          // Registers only when the device lists a GPS provider. minTime is in milliseconds and
          // minDistance is in metres, as LocationManager defines them.
          if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
          }
        }
      }
      else {
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
        }
      }

    }
    catch (Exception e) {

    }
  }

  /**
   * Removes every update registered for this listener, on all API levels; failures are caught the
   * same way as in startLocationUpdates.
   */
  public void stopLocationUpdates() {
    try {
      // handle location updates
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager.removeUpdates(locationListener);
      }
      else {
        locationManager.removeUpdates(locationListener);
      }

    }
    catch (Exception e) {

    }
  }

  /*
   * ================================================================ Implement the location
   * listener
   * ================================================================
   */

  @Override
  public void onLocationChanged(Location location) {

  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  @Override
  public void onProviderEnabled(String provider) {
    try {
      // Fails and is logged if gpsSwitch is still null, which is the case before initialize has
      // run.
      gpsSwitch.setChecked(true);
    }
    catch (Exception e) {
      AppLog.logError("_err", e.getMessage());
    }
  }

  @Override
  public void onProviderDisabled(String provider) {

    // catch to alert user if location is turned off during the app's operation
    try {
      // The switch is unchecked first, so the UI shows GPS as off even if the prompt below is
      // suppressed.
      gpsSwitch.setChecked(false);
    }
    catch (Exception e) {
      AppLog.logError("_err", e.getMessage());
    }
    // The saved request is cleared before prompting, so onResume re-checks the switch only if the user
    // confirms with OK.
    settings.setGpsRequested(false);
    showEnableGpsDialog();
  }

}
