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

/**
 * Live GPS readout: position in several coordinate formats plus altitude, with buttons to locate,
 * share and save. The host must implement GpsFragmentListener.
 */
public class GpsFragment extends LocationServiceFragment {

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
    private SwitchCompat gpsSwitch2;

    private Location lastLocation;
    /**
     * Sentinel for "no fix yet". Latitude and longitude start at it, and the locate button does
     * nothing until both differ from it.
     */
    private final double NO_VALUE = -9999.99;
    private final String TAG = "GPSFragment";

    private ElevationReader geoidModel;
    private GeogCoordSystem datumSettings;
    private ProjectedCoordSystem projectedSystem;
    private CoordinateHelper utmConverter;
    private AppSettings settings2;
    private PushClient ads;

    private int utmZone;
    private int utmBand;
    private boolean metric;
    private boolean useGeoid;
    private boolean gpsOff;

    private double longitude = NO_VALUE;
    private double latitude = NO_VALUE;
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

        ads = PushClient.getInstance(getActivity());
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

        locateButton = rootView.findViewById(Ids.locateButton);
        locateButton.setEnabled(false);
        locateButton.setColorFilter(ContextCompat.getColor(getActivity(), Colors.iconDisabled));
        locateButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both coordinates are compared to the sentinel. Until a fix passes the
                        // accuracy gate in onLocationChanged, a click does nothing.
                        if ((latitude != NO_VALUE) && (longitude != NO_VALUE)) {
                            Waypoint waypoint = new Waypoint(latitude, longitude);
                            if (!settings2.isOpenInMaps()) {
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

        gpsSwitch2 = rootView.findViewById(Ids.gpsSwitch);

        gpsSwitch2.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The preference and gpsOff are updated before permission is asked. On denial,
                    // setChecked(false) re-enters this listener with false, which sets gpsOff back
                    // to true.
                    settings2.setGpsEnabled(isChecked);
                    gpsOff = !isChecked;
                    if (isChecked) {
                        BaseActivity.getInstance()
                                .requestPermission(
                                        new PermissionCallback() {
                                            @Override
                                            public void onDenied() {
                                                gpsSwitch2.setChecked(false);
                                                settings2.setGpsEnabled(false);
                                            }

                                            @Override
                                            public void onGranted() {
                                                // Permission alone is not enough. If location is
                                                // turned off on the device, the user is asked to
                                                // enable it instead of starting updates.
                                                if (isGpsEnabled()) {
                                                    startLocationUpdates(0L, 0.0F);
                                                    if (ads != null)
                                                        ads.reportEvent(TAG, getActivity().getString(StringIds.gpsEnabledMessage), "");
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

        View refreshButton = rootView.findViewById(Ids.headerButton);

        refreshButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLocationRequested();
                }
            }
        );

        settings2 = new AppSettings(getActivity());
        geoidModel = new ElevationReader(getActivity());
        // From here on, the geoid correction is used only while isOpen() reports true.
        geoidModel.openFile();

        refreshSettings();

        initialize(gpsSwitch2);

        return rootView;
    }

    /**
     * Called again from onResume, so unit, zone, band and datum changes made elsewhere apply when the
     * screen is shown again. useGeoid is fixed to the model's state at the time of this call.
     */
    public final void refreshSettings() {
        metric = settings2.isImperial();
        utmZone = settings2.getMgrsPrecision();
        utmBand = settings2.getDecimalPlaces();
        datumSettings = settings2.getGeogCoordSystem();
        projectedSystem = settings2.getProjectedCoordSystem();

        useGeoid = geoidModel.isOpen();
    }

    private final float zeroA = 0.0f;
    private final float zeroB = 0.0f;
    private final float zeroC = 0.0f;
    private final float[] floatsA = null;
    private final float[] floatsB = null;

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

        // Must run before the labels below, because they read the datum names from the refreshed
        // systems.
        refreshSettings();

        utmLabel.setText("UTM (" + projectedSystem.getGcs().getDatum().getName() + ")");
        coordinateLabel.setText(getActivity().getString(StringIds.coordinateSystem) + " (" + datumSettings.getDatum().getName() + ")");
        AppUtils.ellipsizeToOneLine(utmLabel);
        AppUtils.ellipsizeToOneLine(coordinateLabel);

        if (ads != null) ads.resumePinging();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Converts ellipsoid height to height above the geoid. For example, 150.0 with a model value
     * of 30.5 gives 119.5.
     */
    public final double correctedAltitude(double lat, double lon, double ellipsoidHeight) {
        float geoidHeight = geoidModel.getElevation(lat, lon);

        return (ellipsoidHeight - (double) geoidHeight);
    }

    @Override
    public void onLocationChanged(Location location) {
        Bundle extras = location.getExtras();
        int satelliteCount = 0;

        // The satellite count is shown even for fixes that the accuracy gate below rejects.
        if (extras != null && extras.containsKey("satellites")) {
            satelliteCount = extras.getInt("satellites", 0);
            satellitesText.setText("#: " + satelliteCount);
        }

        // Fixes less accurate than the configured threshold are dropped whole, and the previous
        // position stays on screen.
        if (location.getAccuracy() > settings2.getAccuracyThreshold()) {
            return;
        }

        try {
            // While the switch is off, fixes still update the satellite count but nothing else.
            if(!gpsOff) {
                // Buttons are enabled and recoloured only on the first accepted fix, not on every
                // update.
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
                // Keeps the raw ellipsoid height even when the display shows the corrected value.
                altitude = ellipsoidHeight;

                if (!useGeoid) {
                    updateAltitudeDisplay(accuracy, ellipsoidHeight, false);
                }
                else {
                    ellipsoidHeight = correctedAltitude(latitude, longitude, ellipsoidHeight);
                    updateAltitudeDisplay(accuracy, ellipsoidHeight, true);
                }

                utmConverter.updateFromLatLon(latitude, longitude, datumSettings, projectedSystem, utmZone, utmBand);

                // Coordinates are shown only when the conversion reports no error. Otherwise the
                // previous text stays.
                if (!utmConverter.hasError()) {
                    displayCoordinates(utmConverter);
                }
            }
        } catch (Exception e) {
            AppLog.logError("_err", e.getMessage());
        }
    }

    /**
     * The boolean selects the label: true shows the geoid label, false the ellipsoid label. Values
     * are printed to one decimal.
     */
    public void updateAltitudeDisplay(double accuracy, double altitude, boolean ellipsoidHeight) {
        String altitudeType = ellipsoidHeight
                ? getContext().getString(StringIds.altitudeGeoid)
                : getContext().getString(StringIds.altitudeEllipsoid);

        altitudeTypeLabel.setText(altitudeType);
        if (!metric) {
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

    /**
     * Each view shows something different from what its name suggests: latitude/longitude text,
     * UTM zone and band, MGRS zone and grid square, an extra coordinate, and the plus code.
     */
    private void displayCoordinates(CoordinateHelper converter) {

        northingLabel.setText(converter.getLatitudeText() + ",  " + converter.getLongitudeText());
        accuracyText.setText(converter.getUtmZone() + "  " + converter.getUtmBand());
        eastingLabel.setText(converter.getMgrsZone() + "  " + converter.getGridSquare());
        zoneText.setText(converter.getExtraCoordinate());
        bandText.setText(converter.getPlusCode());
    }

    public interface GpsFragmentListener {
        void onUseWaypoint(Waypoint waypoint);
        void onLocationRequested();
    }
}
