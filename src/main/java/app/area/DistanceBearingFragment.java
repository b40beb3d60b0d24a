/*
 * Takes two points, as latitude/longitude, as planar x/y or as two MGRS strings, and shows the
 * distance and bearing between them. onCreateView finds the views and wires the buttons, then
 * setupMode reads the saved mode, shows the matching input group and refills it from settings.
 * onResume runs setupMode again, so a mode saved while the screen was away applies on return. The
 * calculate handler validates the active group, passes the numbers to the LibCore calculator and
 * writes the result in metres or feet. The shared mode field decides which inputs every handler
 * reads, clears, saves and restores, and inputs persist under prefixed keys after each shown
 * result and on pause.
 */
package app.area;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ads.BaseActivity;
import app.geo.convert.CoordinateConverter;
import app.monetize.AdManager;
import app.monetize.AppSettings;
import app.prefs.AppUtils;
import app.prefs.Feature;
import app.prefs.FeatureManager;
import app.resources.R;
import app.updates.PushClient;

import com.selvotra.core.libhandlers.LibCore;
import com.selvotra.core.views.CustomEditText;

import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * A fragment for distance and bearing calculations.
 */
public class DistanceBearingFragment extends Fragment {

    /**
     * Passed as the first argument of every reportEvent call, so each logged event names this
     * screen as its source.
     */
    private final String tag = "DistanceBearingFragment";
    /**
     * Prepended to every settings key in saveInputs and restoreInputs, so the first latitude is
     * stored under DBF_lat1 and stays apart from other keys in the same AppSettings.
     */
    private final String keyPrefix = "DBF_";

    /**
     * Active input mode: 0 is latitude/longitude, 3 is x/y and 4 is MGRS, and setupMode folds 1
     * and 2 into 0. It also indexes the keys of unitOptions for the selector label, so mode 3
     * shows the fourth key.
     */
    private int mode = 0;

    /**
     * Only the group for the current mode is looked up, in setupMode. Fields of the other groups
     * stay null until their mode has been set up, so each switch on mode touches only its own
     * group.
     */
    private CustomEditText lat1Input, lon1Input, lat2Input, lon2Input, x1Input,
            y1Input, x2Input, y2Input, mgrs1Input, mgrs2Input;
    /**
     * In each of the three modes setupMode makes exactly one of latLonLayout, cartesianLayout and
     * mgrsLayout visible and hides both alt layouts.
     */
    private LinearLayout latLonLayout, altLayout1, altLayout2, cartesianLayout, mgrsLayout;
    private TextView distanceView, bearingView, titleView, selectorView;
    /**
     * Feature names for modes 3 and 4. Each is registered with FeatureManager and then passed to
     * checkAndUse before a non-pro calculation, so both calls must use the same string.
     */
    private String mode3Title;
    private String mode4Title;
    private Listener listener;
    /**
     * Raw map whose insertion order matters, because its keys are read by position with the mode
     * as the index. onCreateView replaces it with AppUtils.unitOptionsMap.
     */
    private LinkedHashMap unitOptions = new LinkedHashMap<>();
    private AppSettings prefs;
    private Button clearButton, calcButton;
    /**
     * Assigned only when setupMode runs in mode 3 or 4, and the calculate handler reads it only in
     * those modes.
     */
    private FeatureManager notifier;
    private final CoordinateConverter converter = new CoordinateConverter();
    /**
     * Takes the x value of a point before its y value. The boolean selects planar grid values
     * (true) or longitude/latitude (false).
     */
    private final LibCore geoCalculator = new LibCore();
    private AdManager adManager;
    private PushClient logStore;

    /**
     * Fills the current mode's fields from the keys written by saveInputs. The fields must already
     * be looked up, so this runs at the end of setupMode. A mode with no case changes nothing.
     */
    private void restoreInputs() {
        switch (mode) {
            case 0:
                lat1Input.setText(prefs.getValue(keyPrefix + "lat1"));
                lon1Input.setText(prefs.getValue(keyPrefix + "lon1"));
                lat2Input.setText(prefs.getValue(keyPrefix + "lat2"));
                lon2Input.setText(prefs.getValue(keyPrefix + "lon2"));
                break;
            case 3:
                x1Input.setText(prefs.getValue(keyPrefix + "x1"));
                y1Input.setText(prefs.getValue(keyPrefix + "y1"));
                x2Input.setText(prefs.getValue(keyPrefix + "x2"));
                y2Input.setText(prefs.getValue(keyPrefix + "y2"));
                break;
            case 4:
                mgrs1Input.setText(prefs.getValue(keyPrefix + "mgrs1"));
                mgrs2Input.setText(prefs.getValue(keyPrefix + "mgrs2"));
        }
    }

    /**
     * Stores the trimmed text of the current mode's fields, so each mode keeps its own values
     * across restarts without touching the others. Runs on pause and after each calculation that
     * reaches the result display.
     */
    private void saveInputs() {
        switch (mode) {
            case 0:
                prefs.putValue(keyPrefix + "lat1", lat1Input.getText().toString().trim());
                prefs.putValue(keyPrefix + "lon1", lon1Input.getText().toString().trim());
                prefs.putValue(keyPrefix + "lat2", lat2Input.getText().toString().trim());
                prefs.putValue(keyPrefix + "lon2", lon2Input.getText().toString().trim());
                break;
            case 3:
                prefs.putValue(keyPrefix + "x1", x1Input.getText().toString().trim());
                prefs.putValue(keyPrefix + "y1", y1Input.getText().toString().trim());
                prefs.putValue(keyPrefix + "x2", x2Input.getText().toString().trim());
                prefs.putValue(keyPrefix + "y2", y2Input.getText().toString().trim());
                break;
            case 4:
                prefs.putValue(keyPrefix + "mgrs1", mgrs1Input.getText().toString().trim());
                prefs.putValue(keyPrefix + "mgrs2", mgrs2Input.getText().toString().trim());
                break;
        }
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so all state
     * comes from settings and views set up in onCreateView rather than from arguments.
     */
    public DistanceBearingFragment() {
    }

    /**
     * Reads the saved mode and registers the gated feature for modes 3 and 4. It then looks up the
     * matching inputs, shows only their layout, updates the selector label and restores saved
     * values. It uses the layouts and buttons found in onCreateView, so it must run after them.
     */
    private void setupMode(View view) {
        mode = prefs.getSavedMode();
        // Modes 1 and 2 fall back to the lat/lon mode
        if (mode == 1 || mode == 2) mode = 0;
        // The title is kept in a field so that checkAndUse can refer to the same feature on each
        // calculation.
        if (mode == 3) {
            notifier = FeatureManager.getInstance(getActivity());
            mode3Title = getActivity().getString(R.string.mode3Title);
            Feature mode3 = new Feature(mode3Title, getActivity());
            notifier.register(mode3);
        } else if (mode == 4) {
            notifier = FeatureManager.getInstance(getActivity());
            mode4Title = getActivity().getString(R.string.mode4Title);
            Feature mode4 = new Feature(mode4Title, getActivity());
            notifier.register(mode4);
        }
        switch (mode) {
            case 0:
                lat1Input = view.findViewById(R.id.lat1_input);
                lon1Input = view.findViewById(R.id.lon1_input);
                lat2Input = view.findViewById(R.id.lat2_input);
                lon2Input = view.findViewById(R.id.lon2_input);
                latLonLayout.setVisibility(View.VISIBLE);
                altLayout1.setVisibility(View.GONE);
                altLayout2.setVisibility(View.GONE);
                cartesianLayout.setVisibility(View.GONE);
                mgrsLayout.setVisibility(View.GONE);
                // Only mode 0 sets the clear button visible and the calculate button text; modes 3
                // and 4 leave both as they were.
                clearButton.setVisibility(View.VISIBLE);
                calcButton.setText(android.R.string.ok);
                break;
            case 3:
                x1Input = view.findViewById(R.id.x1_input);
                y1Input = view.findViewById(R.id.y1_input);
                x2Input = view.findViewById(R.id.x2_input);
                y2Input = view.findViewById(R.id.y2_input);
                latLonLayout.setVisibility(View.GONE);
                altLayout1.setVisibility(View.GONE);
                altLayout2.setVisibility(View.GONE);
                cartesianLayout.setVisibility(View.VISIBLE);
                mgrsLayout.setVisibility(View.GONE);
                break;
            case 4:
                mgrs1Input = view.findViewById(R.id.mgrs1_input);
                mgrs2Input = view.findViewById(R.id.mgrs2_input);
                latLonLayout.setVisibility(View.GONE);
                altLayout1.setVisibility(View.GONE);
                altLayout2.setVisibility(View.GONE);
                cartesianLayout.setVisibility(View.GONE);
                mgrsLayout.setVisibility(View.VISIBLE);
                break;
        }
        // Shows the key at position mode, so mode 4 shows the fifth key and the map needs at least
        // five entries for MGRS.
        selectorView.setText((String) unitOptions.keySet().toArray()[mode]);
        // Must follow the findViewById calls above, since restoreInputs writes into the fields
        // just looked up.
        restoreInputs();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Listener. Any other context fails at attach time rather than on
        // the first settings request.
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * Inflates the layout and installs its toolbar, then creates the settings and logging objects.
     * It finds every view and attaches the reset, info, calculate and clear handlers. setupMode is
     * called last because it needs all of those views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_distance_bearing, container, false);
        setHasOptionsMenu(true);
        // The screen's own toolbar is the action bar that shows its menu.
        ((BaseActivity) getActivity()).setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.titleText));
        // prefs and unitOptions must exist before the selector label below, which indexes
        // unitOptions with the field's initial mode of 0. setupMode later replaces that label with
        // the one for the saved mode.
        logStore = PushClient.getInstance(getActivity());
        prefs = new AppSettings(getActivity());
        unitOptions = AppUtils.unitOptionsMap(getActivity());
        view.findViewById(R.id.header_extra_view).setVisibility(View.GONE);
        titleView = view.findViewById(R.id.title_text);
        titleView.setText(getActivity().getString(R.string.titleText));
        selectorView = view.findViewById(R.id.selector_text);
        selectorView.setText((String) unitOptions.keySet().toArray()[this.mode]);
        // Opens settings through the host. The null check covers a click that arrives after
        // onDetach has cleared the listener.
        final View resetButton = view.findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSettingsRequested();
                }
            }
        });
        // Shows a fixed alert built from two string resources.
        final ImageView infoButton = view.findViewById(R.id.info_button);
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String alertTitle = getActivity().getString(R.string.alertTitle);
                String alertMessage = getActivity().getString(R.string.alertMessage);
                AppUtils.showAlert(alertTitle, alertMessage, getActivity());
            }
        });
        latLonLayout = view.findViewById(R.id.lat_lon_layout);
        altLayout2 = view.findViewById(R.id.alt_layout_2);
        altLayout1 = view.findViewById(R.id.alt_layout_1);
        cartesianLayout = view.findViewById(R.id.cartesian_layout);
        mgrsLayout = view.findViewById(R.id.mgrs_layout);
        distanceView = view.findViewById(R.id.distance_text);
        bearingView = view.findViewById(R.id.bearing_text);
        calcButton = view.findViewById(R.id.calc_button);
        // Reads the active mode's inputs and stops at the first problem with an error or a toast.
        // Otherwise it computes distance and bearing, shows them and saves the inputs. Every early
        // return skips both the display update and saveInputs, so a failed attempt leaves the
        // previous result on screen.
        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getActivity());
                double distance = 0;
                double bearing = 0;
                switch (mode) {
                    case 0:
                        String lat1Str = lat1Input.getText().toString().trim();
                        String lon1Str = lon1Input.getText().toString().trim();
                        String lat2Str = lat2Input.getText().toString().trim();
                        String lon2Str = lon2Input.getText().toString().trim();
                        // Fields are checked in on-screen order and only the first empty one gets
                        // the error and focus. With lat1 filled and lon1 and lat2 empty, only lon1
                        // is flagged.
                        if (lat1Str.isEmpty()) {
                            lat1Input.setError(getActivity().getString(R.string.errorRequired));
                            lat1Input.requestFocus();
                            return;
                        }
                        if (lon1Str.isEmpty()) {
                            lon1Input.setError(getActivity().getString(R.string.errorRequired));
                            lon1Input.requestFocus();
                            return;
                        }
                        if (lat2Str.isEmpty()) {
                            lat2Input.setError(getActivity().getString(R.string.errorRequired));
                            lat2Input.requestFocus();
                            return;
                        }
                        if (lon2Str.isEmpty()) {
                            lon2Input.setError(getActivity().getString(R.string.errorRequired));
                            lon2Input.requestFocus();
                            return;
                        }
                        // A value that is no number (a lone sign or point) ends the click with a
                        // toast, as in mode 3.
                        try {
                            double lat1 = Double.parseDouble(lat1Str);
                            double lon1 = Double.parseDouble(lon1Str);
                            double lat2 = Double.parseDouble(lat2Str);
                            double lon2 = Double.parseDouble(lon2Str);
                            // Longitude goes before latitude, matching the x, y order of the other
                            // modes. The false flag is used for plain lat/lon and for MGRS points
                            // in different zones or hemispheres; x/y input passes true.
                            distance = geoCalculator.calculateDistance(lon1, lat1, lon2, lat2, false);
                            bearing = geoCalculator.calculateBearing(lon1, lat1, lon2, lat2, false);
                        } catch (NumberFormatException e) {
                            AppUtils.showToast(getActivity().getString(R.string.errorCoordinate), getActivity());
                            return;
                        }
                        // An event is logged only once both values are computed; mode 0 reports
                        // under the mode1Title string.
                        if (logStore != null) {
                            logStore.reportEvent(tag, getActivity().getString(R.string.mode1Title), "");
                        }
                        break;
                    case 3:
                        // Non-pro users go on only when FeatureManager allows a use of the mode 3
                        // feature. The check runs before validation, so it is made even when a
                        // field then turns out empty.
                        if (!prefs.isPro()) {
                            if (!notifier.checkAndUse(mode3Title)) {
                                return;
                            }
                        }
                        String x1Str = x1Input.getText().toString().trim();
                        String y1Str = y1Input.getText().toString().trim();
                        String x2Str = x2Input.getText().toString().trim();
                        String y2Str = y2Input.getText().toString().trim();
                        if (x1Str.isEmpty()) {
                            x1Input.setError(getActivity().getString(R.string.errorRequired));
                            x1Input.requestFocus();
                            return;
                        }
                        if (y1Str.isEmpty()) {
                            y1Input.setError(getActivity().getString(R.string.errorRequired));
                            y1Input.requestFocus();
                            return;
                        }
                        if (x2Str.isEmpty()) {
                            x2Input.setError(getActivity().getString(R.string.errorRequired));
                            x2Input.requestFocus();
                            return;
                        }
                        if (y2Str.isEmpty()) {
                            y2Input.setError(getActivity().getString(R.string.errorRequired));
                            y2Input.requestFocus();
                            return;
                        }
                        try {
                            double x1 = Double.parseDouble(x1Str);
                            double y1 = Double.parseDouble(y1Str);
                            double x2 = Double.parseDouble(x2Str);
                            double y2 = Double.parseDouble(y2Str);
                            distance = geoCalculator.calculateDistance(x1, y1, x2, y2, true);
                            bearing = geoCalculator.calculateBearing(x1, y1, x2, y2, true);
                        } catch (NumberFormatException e) {
                            AppUtils.showToast(getActivity().getString(R.string.errorCoordinate), getActivity());
                            return;
                        }
                        if (logStore != null) {
                            logStore.reportEvent(tag, getActivity().getString(R.string.mode3Title), "");
                        }
                        break;
                    case 4:
                        // Same gate as mode 3, keyed by the MGRS feature title.
                        if (!prefs.isPro()) {
                            if (!notifier.checkAndUse(mode4Title)) {
                                return;
                            }
                        }
                        String mgrs1Str = mgrs1Input.getText().toString().trim();
                        String mgrs2Str = mgrs2Input.getText().toString().trim();
                        if (mgrs1Str.isEmpty()) {
                            mgrs1Input.setError(getActivity().getString(R.string.errorRequired));
                            mgrs1Input.requestFocus();
                            return;
                        }
                        if (mgrs2Str.isEmpty()) {
                            mgrs2Input.setError(getActivity().getString(R.string.errorRequired));
                            mgrs2Input.requestFocus();
                            return;
                        }
                        // Spaces are removed and the compacted text is written back, so the field
                        // shows, and saveInputs stores, the form that was decoded. For example
                        // "33T WN 12345 67890" becomes "33TWN1234567890".
                        mgrs1Str = mgrs1Str.replace(" ", "");
                        mgrs1Input.setText(mgrs1Str);
                        mgrs2Str = mgrs2Str.replace(" ", "");
                        mgrs2Input.setText(mgrs2Str);
                        try {
                            // decodeInput reports failure through its returned text, so the result
                            // is compared with the known messages before it is split.
                            String decode1 = converter.decodeInput(mgrs1Str);
                            String decode2 = converter.decodeInput(mgrs2Str);
                            if (decode1.contentEquals("Coordinate error") ||
                                    decode2.contentEquals("Coordinate error")) {
                                AppUtils.showToast(getActivity().getString(R.string.errorCoordinate), getActivity());
                                return;
                            }
                            if (decode1.contentEquals("Invalid input") ||
                                    decode2.contentEquals("Invalid input")) {
                                AppUtils.showToast(getActivity().getString(R.string.errorCoordinate), getActivity());
                                return;
                            }
                            if (decode1.contains("not implemented") ||
                                    decode2.contains("not implemented")) {
                                AppUtils.showToast(getActivity().getString(R.string.errorNotImplemented), getActivity());
                                return;
                            }
                            // A successful decode is read as four space-separated fields: zone,
                            // hemisphere, x, y. Fewer fields or non-numeric parts throw and land
                            // in the catch below.
                            String[] mgrs1 = decode1.split(" ");
                            double pointX1 = Double.parseDouble(mgrs1[2]);
                            double pointY1 = Double.parseDouble(mgrs1[3]);
                            int zone1 = Integer.parseInt(mgrs1[0]);
                            String hemi1 = mgrs1[1];
                            String[] mgrs2 = decode2.split(" ");
                            double pointX2 = Double.parseDouble(mgrs2[2]);
                            double pointY2 = Double.parseDouble(mgrs2[3]);
                            int zone2 = Integer.parseInt(mgrs2[0]);
                            String hemi2 = mgrs2[1];
                            // Each point is converted with the default projected and geographic
                            // systems. Below, index 0 is used as latitude and index 1 as
                            // longitude, so the lat/lon calls pass index 1 first.
                            double[] coords1 = converter.utmToLatLon(zone1, hemi1, pointX1, pointY1,
                                    ProjectedCoordSystem.getDefault(), GeogCoordSystem.getDefault());
                            double[] coords2 = converter.utmToLatLon(zone2, hemi2, pointX2, pointY2,
                                    ProjectedCoordSystem.getDefault(), GeogCoordSystem.getDefault());
                            // The lat/lon from utmToLatLon decides whether to go on. Points in
                            // one zone and hemisphere use the decoded x/y values, with the same
                            // flag as the Cartesian mode; x/y of different zones or hemispheres
                            // lie on no common grid, so those points use the lat/lon as mode 0.
                            if (converter.isValidLatLon(coords1[0], coords1[1]) &&
                                    converter.isValidLatLon(coords2[0], coords2[1])) {
                                // Both points in zone 33 with latitudes 45.2 and 46.1 give true,
                                // so the x/y values are used. Zones 33 and 34, or latitudes 1.0
                                // and -1.0, give false. A latitude of exactly 0 counts as
                                // northern.
                                boolean oneGrid = zone1 == zone2 && (coords1[0] < 0) == (coords2[0] < 0);
                                distance = oneGrid ? geoCalculator.calculateDistance(pointX1, pointY1, pointX2, pointY2, true)
                                        : geoCalculator.calculateDistance(coords1[1], coords1[0], coords2[1], coords2[0], false);
                                bearing = oneGrid ? geoCalculator.calculateBearing(pointX1, pointY1, pointX2, pointY2, true)
                                        : geoCalculator.calculateBearing(coords1[1], coords1[0], coords2[1], coords2[0], false);
                                if (logStore != null) {
                                    logStore.reportEvent(tag, getActivity().getString(R.string.mode4Title), "");
                                }
                            } else {
                                AppUtils.showToast("Invalid coordinates", getActivity());
                                return;
                            }
                        } catch (Exception ex) {
                            AppUtils.showToast("Something went wrong, check input coordinate", getActivity());
                            return;
                        }
                        break;
                }
                // Metres are shown unless the imperial setting is on. Locale.ENGLISH keeps the
                // decimal point a dot in any device language, so 1234.567 shows as 1234.57m. In
                // imperial mode the value goes through metersToFeet first and gets the same
                // two-decimal format.
                if (!prefs.isImperial()) {
                    distanceView.setText(String.format(Locale.ENGLISH, "%.2f", distance) + "m");
                } else {
                    double distanceFT = converter.metersToFeet(distance);
                    distanceView.setText(String.format(Locale.ENGLISH, "%.2f", distanceFT) + "ft");
                }
                // Bearing uses the shared two-decimal formatter followed by the degree symbol
                // resource.
                bearingView.setText(AppUtils.formatTwoDecimals(bearing) + getString(R.string.degreeSymbol));
                // Reached only after a result is shown. onPause saves the current text whether or
                // not it was ever calculated.
                saveInputs();
            }
        });
        // Empties only the current mode's fields and focuses its first one. Saved values stay
        // until the next save overwrites them with the empty text.
        clearButton = view.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mode) {
                    case 0:
                        lat1Input.setText("");
                        lon1Input.setText("");
                        lat2Input.setText("");
                        lon2Input.setText("");
                        lat1Input.requestFocus();
                        break;
                    case 3:
                        x1Input.setText("");
                        y1Input.setText("");
                        x2Input.setText("");
                        y2Input.setText("");
                        x1Input.requestFocus();
                        break;
                    case 4:
                        mgrs1Input.setText("");
                        mgrs2Input.setText("");
                        mgrs1Input.requestFocus();
                        break;
                }
            }
        });
        // Runs last because it sets visibility and text on the layouts and buttons found above;
        // onResume runs it again.
        setupMode(view);
        adManager = AdManager.getInstance();
        return view;
    }

    /**
     * Drops the host reference taken in onAttach, so the fragment holds no activity after
     * detaching.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The action_clear item asks the host for settings, the same as the reset button.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_clear) {
            listener.onSettingsRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Persists the current mode's fields before the screen can be left, then hides the banner.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveInputs();
        if (adManager != null) adManager.hideBanner();
    }

    /**
     * Re-reads the saved mode and rebuilds the inputs, so a mode changed while the screen was away
     * takes effect. getView() is set here because onCreateView has already returned. The fragment
     * is then handed to the ad manager and pinging resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        mode = prefs.getSavedMode();
        setupMode(getView());
        if (adManager != null) adManager.setFragment(this);
        if (logStore != null) logStore.resumePinging();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The host activity must implement this, as checked in onAttach. The reset button and the
     * action_clear menu item fire its one callback.
     */
    public interface Listener {
        void onSettingsRequested();
    }
}
