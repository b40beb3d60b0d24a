/*
 * Shows the device's live position from fixes passed to onLocationChanged, an override of the
 * LocationServiceFragment base. Each fix that meets the accuracy threshold is stored. Its altitude
 * is shown either as the raw ellipsoid height or corrected by the geoid model, and
 * CoordinateHelper formats its coordinates as several lat/lon texts plus UTM and MGRS. The locate,
 * share and save buttons start disabled and are enabled by the first accepted fix. refreshSettings
 * copies unit, precision and datum settings into fields in onCreateView and again in onResume. The
 * GPS switch stores its state, asks for permission through BaseActivity and starts updates once
 * permission is granted.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.ads.BaseActivity;
import app.ads.PermissionCallback;
import app.coordinate.CoordinateHelper;
import app.geo.convert.CoordinateConverter;
import app.model.Waypoint;
import app.monetize.AppSettings;
import app.events.DataChangeNotifier;
import androidx.core.content.ContextCompat;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.resources.Colors;
import app.resources.Ids;
import app.resources.StringIds;
import app.resources.Strings;
import app.updates.PushClient;
import com.braravex.degrees2utm.activities.SaveWaypointActivity;
import com.braravex.degrees2utm.activities.ShareCoordinateActivity;
import elevation.ElevationReader;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import java.util.Locale;

public class GpsFragment extends LocationServiceFragment {

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private GpsFragmentListener listener;

    private TextView satellitesText;
    private TextView eastingLabel;
    private TextView northingLabel;
    private TextView zoneText;
    private TextView bandText;
    private TextView altitudeValue;
    private TextView altitudeLabel;
    private TextView altitudeTypeLabel;
    private TextView accuracyText;
    private TextView utmLabel;
    private TextView coordinateLabel;
    private GridLayout buttonGrid;
    private ImageView locateButton;
    private ImageView shareButton;
    private ImageView saveButton;
    private SwitchCompat gpsToggle;

    private Location lastLocation;
    /**
     * Marks a position not yet received. latitude and longitude start at this value, and the
     * locate button compares against it exactly, which works because both are assigned this same
     * constant.
     */
    private final double NO_VALUE = -9999.99;
    private final String TAG = "GPSFragment";

    private ElevationReader geoidModel;
    private GeogCoordSystem geogSystem;
    private ProjectedCoordSystem projectedSystem;
    private CoordinateHelper utmConverter;
    private AppSettings appSettings;
    private PushClient eventLogger;

    /**
     * These five fields are a snapshot taken by refreshSettings, so a settings change takes effect
     * only after the next call to it.
     */
    private int mgrsPrecision;
    private int decimalPlaces;
    private boolean imperial;
    private boolean useGeoid;
    /**
     * Set when the switch is turned off. onLocationChanged then ignores fixes, apart from the
     * satellite count.
     */
    private boolean gpsOff;

    private double longitude = NO_VALUE;
    private double latitude = NO_VALUE;
    /**
     * Raw ellipsoid height of the last accepted fix, in metres. The geoid correction is applied
     * only when the value is shown or saved.
     */
    private double altitude;
    private float accuracy;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof GpsFragmentListener) {
            listener = (GpsFragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement GpsFragmentListener");
        }
    }

    private final CoordinateConverter unitConverter = new CoordinateConverter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Strings.fragmentGps, container, false);

        eventLogger = PushClient.getInstance(getActivity());
        utmConverter = new CoordinateHelper(getActivity());
        eastingLabel = rootView.findViewById(Ids.eastingLabel);
        northingLabel = rootView.findViewById(Ids.northingLabel);
        zoneText = rootView.findViewById(Ids.zoneText);
        bandText = rootView.findViewById(Ids.bandText);
        altitudeValue = rootView.findViewById(Ids.altitudeValue);
        altitudeLabel = rootView.findViewById(Ids.altitudeLabel);
        altitudeTypeLabel = rootView.findViewById(Ids.altitudeTypeLabel);
        accuracyText = rootView.findViewById(Ids.accuracyText);
        satellitesText = rootView.findViewById(Ids.satellitesText);
        utmLabel = rootView.findViewById(Ids.utmLabel);
        coordinateLabel = rootView.findViewById(Ids.coordinateLabel);
        buttonGrid = rootView.findViewById(Ids.buttonGrid);

        // The locate, share and save buttons stay disabled and tinted with the disabled colour
        // until onLocationChanged accepts a fix.
        locateButton = rootView.findViewById(Ids.locateButton);
        locateButton.setEnabled(false);
        locateButton.setColorFilter(ContextCompat.getColor(getActivity(), Colors.iconDisabled));
        locateButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Does nothing until a fix has replaced the NO_VALUE sentinel. Depending
                        // on the open-in-maps setting, the position goes to an external map or to
                        // the host through onUseWaypoint.
                        if ((latitude != NO_VALUE) && (longitude != NO_VALUE)) {
                            Waypoint waypoint = new Waypoint(latitude, longitude);
                            if (!appSettings.isOpenInMaps()) {
                                if (listener != null) {
                                    listener.onUseWaypoint(waypoint);
                                }
                            } else {
                                AppUtils.openInMaps(waypoint, getActivity());
                            }
                        }
                    }
                }
        );


        shareButton = rootView.findViewById(Ids.shareButton);
        shareButton.setEnabled(false);
        shareButton.setColorFilter(ContextCompat.getColor(getActivity(), Colors.iconDisabled));
        shareButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (utmConverter != null) {
                            utmConverter.showDetails();
                            Intent shareIntent = new Intent(getActivity(), ShareCoordinateActivity.class);
                            getActivity().startActivity(shareIntent);
                        }
                    }
                }
        );

        saveButton = rootView.findViewById(Ids.saveWaypointButton);
        saveButton.setEnabled(false);
        saveButton.setColorFilter(ContextCompat.getColor(getActivity(), Colors.iconDisabled));
        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (utmConverter != null) {
                            // Registers a listener whose callbacks do nothing, so saving from this
                            // screen shows no confirmation here.
                            DataChangeNotifier.getInstance().setListener(
                                new DataChangeNotifier.DataChangeListener() {
                                    @Override
                                    public void onWaypointUpdated(int id, Waypoint waypoint) {

                                    }

                                    @Override
                                    public void onWaypointAdded(Waypoint item) {

                                    }
                                }
                            );

                            // Unlike the elevation screen, no source_elev extra is added. For
                            // example, with a raw altitude of 120.0 and a geoid height of 30.5,
                            // the saved elevation is 89.5 when useGeoid is set.
                            Waypoint waypoint = new Waypoint(latitude, longitude);
                            // The elevation is stored in metres, corrected to the geoid when
                            // the display is.
                            waypoint.setElevation(useGeoid ? correctedAltitude(latitude, longitude, altitude) : altitude);
                            SaveWaypointActivity.setWaypointForEdit(waypoint);
                            Intent saveIntent = new Intent(getActivity(), SaveWaypointActivity.class);
                            saveIntent.putExtra("isEdit", false);
                            startActivity(saveIntent);
                        }
                    }
                }
        );

        gpsToggle = rootView.findViewById(Ids.gpsSwitch);

        gpsToggle.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The setting is stored before the permission request. onDenied turns both the
                    // switch and the stored setting back off. Turning the switch off only sets
                    // gpsOff, which makes onLocationChanged ignore later fixes.
                    appSettings.setGpsEnabled(isChecked);
                    gpsOff = !isChecked;
                    if (isChecked) {
                        BaseActivity.getInstance()
                                .requestPermission(
                                        new PermissionCallback() {
                                            @Override
                                            public void onDenied() {
                                                gpsToggle.setChecked(false);
                                                appSettings.setGpsEnabled(false);
                                            }

                                            @Override
                                            public void onGranted() {
                                                // If permission is granted but location is turned
                                                // off on the device, a dialog asks the user to
                                                // enable it instead of starting updates.
                                                if (isGpsEnabled()) {
                                                    startLocationUpdates(0L, 0.0F);
                                                    if (eventLogger != null)
                                                        eventLogger.reportEvent(TAG, getActivity().getString(StringIds.gpsEnabledMessage), "");
                                                } else {
                                                    showEnableGpsDialog();
                                                }
                                            }
                                        }
                                ).show(getActivity());
                    }
                }
            }
        );

        // The header button asks the host for a location through onLocationRequested.
        View refreshButton = rootView.findViewById(Ids.headerButton);

        refreshButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLocationRequested();
                }
            }
        );

        appSettings = new AppSettings(getActivity());
        // The model must be opened before refreshSettings, because that call reads isOpen to set
        // useGeoid.
        geoidModel = new ElevationReader(getActivity());
        geoidModel.openFile();

        refreshSettings();

        // Comes after appSettings is created, because the switch's change listener uses
        // appSettings.
        initialize(gpsToggle);

        return rootView;
    }

    /**
     * Called again from onResume, so unit, precision and datum changes made elsewhere apply when the
     * screen is shown again. useGeoid is fixed to the model's state at the time of this call.
     */
    public final void refreshSettings() {
        imperial = appSettings.isImperial();
        mgrsPrecision = appSettings.getMgrsPrecision();
        decimalPlaces = appSettings.getDecimalPlaces();
        geogSystem = appSettings.getGeogCoordSystem();
        projectedSystem = appSettings.getProjectedCoordSystem();

        useGeoid = geoidModel.isOpen();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (listener != null) listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshSettings();

        // The labels name the datum of the projected system's geographic system and of the
        // geographic system, and are shortened to one line.
        utmLabel.setText("UTM (" + projectedSystem.getGcs().getDatum().getName() + ")");
        coordinateLabel.setText(getActivity().getString(StringIds.coordinateSystem) + " (" + geogSystem.getDatum().getName() + ")");
        AppUtils.ellipsizeToOneLine(utmLabel);
        AppUtils.ellipsizeToOneLine(coordinateLabel);

        if (eventLogger != null) eventLogger.resumePinging();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Returns the ellipsoid height minus the geoid height at the point. For example, 120.0 at a
     * place where the geoid height is 30.5 gives 89.5. Callers check useGeoid, which is set only
     * when the model is open, before calling.
     */
    public final double correctedAltitude(double lat, double lon, double ellipsoidHeight) {
        float geoidHeight = geoidModel.getElevation(lat, lon);

        return (ellipsoidHeight - geoidHeight);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The satellite count is read before the accuracy check, so it updates for rejected fixes
        // and while gpsOff is set. It changes only when the extras carry the key.
        Bundle extras = location.getExtras();
        int satelliteCount = 0;

        if (extras != null && extras.containsKey("satellites")) {
            satelliteCount = extras.getInt("satellites", 0);
            satellitesText.setText("#: " + satelliteCount);
        }

        // Accuracy is a radius in metres, so larger is worse. A fix reporting 25 m against a
        // threshold of 20 is dropped with no other change.
        if (location.getAccuracy() > appSettings.getAccuracyThreshold()) {
            return;
        }

        try {
            if(!gpsOff) {
                // Checking the save button alone stands for all three buttons, since they are
                // enabled together; this avoids re-tinting them on every fix.
                if (!saveButton.isEnabled()) {
                    saveButton.setEnabled(true);
                    saveButton.setColorFilter(ContextCompat.getColor(getActivity(), Colors.iconEnabled));
                    locateButton.setEnabled(true);
                    locateButton.setColorFilter(ContextCompat.getColor(getActivity(), Colors.iconEnabled));
                    shareButton.setEnabled(true);
                    shareButton.setColorFilter(ContextCompat.getColor(getActivity(), Colors.iconEnabled));
                }

                lastLocation = location;
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                accuracy = location.getAccuracy();

                double ellipsoidHeight = location.getAltitude();
                // The raw height is stored before any correction, so the save handler can apply
                // the correction itself.
                altitude = ellipsoidHeight;

                if (!useGeoid) {
                    updateAltitudeDisplay(accuracy, ellipsoidHeight, false);
                }
                else {
                    ellipsoidHeight = correctedAltitude(latitude, longitude, ellipsoidHeight);
                    updateAltitudeDisplay(accuracy, ellipsoidHeight, true);
                }

                // Converts using the datums and precisions from the last refreshSettings call. On
                // a conversion error the coordinate texts keep their previous values.
                utmConverter.updateFromLatLon(latitude, longitude, geogSystem, projectedSystem, mgrsPrecision, decimalPlaces);

                if (!utmConverter.hasError()) {
                    displayCoordinates(utmConverter);
                }
            }
        } catch (Exception e) {
            // An exception is logged with its message and the rest of the fix is skipped. Fields
            // assigned before the failure keep their new values.
            AppLog.logError("_err", e.getMessage());
        }
    }

    /**
     * Both the altitude and the accuracy are shown to one decimal place, in metres or converted to
     * feet. The type label tells whether the altitude was geoid-corrected.
     */
    public void updateAltitudeDisplay(double accuracy, double altitude, boolean geoidCorrected) {
        String altitudeType = geoidCorrected
                ? getContext().getString(StringIds.altitudeGeoid)
                : getContext().getString(StringIds.altitudeEllipsoid);

        altitudeTypeLabel.setText(altitudeType);
        if (!imperial) {
            altitudeValue.setText(String.format(Locale.ENGLISH, "%.1f", altitude) + "m");
            altitudeLabel.setText(getActivity().getString(StringIds.altitudePrefix) + String.format(Locale.ENGLISH, "%.1f", accuracy) + "m");
        } else {
            altitudeValue.setText(String.format(Locale.ENGLISH, "%.1f", unitConverter.metersToFeet(altitude)) + "ft");
            altitudeLabel.setText(
                getActivity().getString(StringIds.altitudePrefix) +
                String.format(Locale.ENGLISH, "%.1f", unitConverter.metersToFeet(accuracy)) + "ft"
            );
        }
    }

    private void displayCoordinates(CoordinateHelper converter) {

        // Each of the first three views gets a latitude and longitude text pair in a different
        // format from the helper. The last two get the UTM and MGRS text.
        northingLabel.setText(converter.getLatitudeText() + ",  " + converter.getLongitudeText());
        accuracyText.setText(converter.getDdmLatitude() + "  " + converter.getDdmLongitude());
        eastingLabel.setText(converter.getDmsLatitude() + "  " + converter.getDmsLongitude());
        zoneText.setText(converter.getUtmText());
        bandText.setText(converter.getMgrsText());
    }

    /**
     * Host callbacks for using a waypoint on another screen and for the refresh button.
     */
    public interface GpsFragmentListener {
        void onUseWaypoint(Waypoint waypoint);
        void onLocationRequested();
    }
}
