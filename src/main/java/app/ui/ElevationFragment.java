/*
 * Converts a typed latitude, longitude and ellipsoid height into a height above the geoid. The
 * calculate button reads the three fields, looks up the geoid height at that point in an
 * ElevationReader opened with the view, and subtracts it. The result is shown in metres or feet
 * according to AppSettings. The position and elevation of the last good result are kept in fields
 * so the save button can pass them to SaveWaypointActivity. Field text is written to AppSettings
 * in onPause and put back in onResume, and the host activity must implement OnElevationListener.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.geo.convert.CoordinateConverter;
import app.model.Waypoint;
import app.monetize.AdManager;
import app.monetize.AppSettings;
import app.events.DataChangeNotifier;
import app.prefs.AppUtils;
import app.resources.Ids;
import app.resources.StringIds;
import app.resources.Strings;
import app.updates.PushClient;
import com.selvotra.core.views.CustomEditText;
import com.braravex.degrees2utm.activities.SaveWaypointActivity;
import elevation.ElevationReader;

import java.util.Locale;

public class ElevationFragment extends Fragment {
    private CustomEditText latitudeInput;
    private CustomEditText longitudeInput;
    private CustomEditText altitudeInput;
    private Button saveButton;

    private TextView resultValue;
    private TextView elevationText;
    private TextView elevationLabel;
    private TextView latitudeLabel;
    private TextView longitudeLabel;

    /**
     * Set by a successful calculateElevation and null until the first one succeeds; the save
     * handler builds its waypoint from these values, not from the current field text.
     */
    private Double elevation;
    private Double latitude;
    private Double longitude;

    /**
     * Opened once in onCreateView; calculateElevation checks isOpen before every lookup and shows
     * an elevation-unavailable toast instead of computing when it is closed.
     */
    private ElevationReader geoidModel;
    private AppSettings settings;
    private OnElevationListener listener;

    /**
     * Used as the event name when a successful calculation is reported to the event logger.
     */
    private final String TAG = "Elevation Calculator";
    private PushClient eventLogger;
    private AdManager adManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement OnElevationListener fails at attach time with a
        // RuntimeException.
        if (context instanceof OnElevationListener) {
            listener = (OnElevationListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View output = inflater.inflate(Strings.fragmentElevation, container, false);

        eventLogger = PushClient.getInstance(getActivity());

        // The extra panel is hidden here and this fragment never shows it again.
        output.findViewById(Ids.extraPanel).setVisibility(View.GONE);
        latitudeLabel = output.findViewById(Ids.latitudeLabel);
        latitudeLabel.setText(getActivity().getString(StringIds.latitude));
        longitudeLabel = output.findViewById(Ids.longitudeLabel);
        longitudeLabel.setText(getActivity().getString(StringIds.longitude));

        output.findViewById(Ids.headerButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // listener is cleared in onDetach, so a click arriving after detach does
                        // nothing.
                        if (listener != null) {
                            listener.onBackPressed();
                        }
                    }
                }
        );

        latitudeInput = output.findViewById(Ids.latitudeInput);
        longitudeInput = output.findViewById(Ids.longitudeInput);
        altitudeInput = output.findViewById(Ids.altitudeInput);

        elevationText = output.findViewById(Ids.elevationText);
        resultValue = output.findViewById(Ids.resultValue);
        elevationLabel = output.findViewById(Ids.elevationLabel);
        saveButton = output.findViewById(Ids.saveButton);

        saveButton.setEnabled(false);

        output.findViewById(Ids.calculateButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the soft keyboard first; all validation and output happen in
                        // calculateElevation.
                        AppUtils.hideKeyboard(getActivity());
                        calculateElevation();
                    }
                }
        );

        output.findViewById(Ids.clearButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing leaves the shown result and the stored elevation in place, but
                        // disables save, so that old result can't be saved until a new calculation
                        // succeeds.
                        latitudeInput.setText("");
                        longitudeInput.setText("");
                        altitudeInput.setText("");
                        latitudeInput.requestFocus();
                        saveButton.setEnabled(false);
                    }
                }
        );

        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap before any successful calculation does nothing.
                        if (elevation != null) {
                            // The listener only reports a new waypoint, by showing a "saved"
                            // toast. Updates are ignored.
                            DataChangeNotifier.getInstance().setListener(
                                    new DataChangeNotifier.DataChangeListener() {
                                        @Override
                                        public void onWaypointUpdated(int id, Waypoint waypoint) {
                                        }

                                        @Override
                                        public void onWaypointAdded(Waypoint waypoint) {
                                            String message = getActivity().getString(StringIds.waypointSaved);
                                            AppUtils.showToast(message, getActivity());
                                        }
                                    });

                            // Uses the position stored with the last result, so edits made to the
                            // fields after calculating are not part of the saved waypoint.
                            Waypoint waypoint = new Waypoint(latitude, longitude);
                            waypoint.setElevation(elevation);

                            // The waypoint is set on SaveWaypointActivity before the activity
                            // starts; the extras mark it as a new entry that comes from the
                            // elevation screen.
                            SaveWaypointActivity.setWaypointForEdit(waypoint);
                            Intent saveIntent = new Intent(getActivity(), SaveWaypointActivity.class);
                            saveIntent.putExtra("isEdit", false);
                            saveIntent.putExtra("source_elev", "true");
                            startActivity(saveIntent);
                        }
                    }
                }
        );

        // onPause and onResume read and write through this object, and both run after onCreateView
        // has returned.
        settings = new AppSettings(getActivity());

        geoidModel = new ElevationReader(getActivity());
        // Opened once per view creation; later code tests isOpen rather than assuming the open
        // succeeded.
        geoidModel.openFile();
        adManager = AdManager.getInstance();
        return output;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the trimmed field text under "lat", "lon" and "alt". onResume puts it back, so input
        // survives leaving and returning to the screen.
        settings.put("lat", latitudeInput.getText().toString().trim());
        settings.put("lon", longitudeInput.getText().toString().trim());
        settings.put("alt", altitudeInput.getText().toString().trim());
        // The banner is hidden while paused; onResume hands this fragment back to the ad manager.
        if (adManager != null) adManager.hideBanner();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restore coordinate values
        latitudeInput.setText(settings.get("lat"));
        longitudeInput.setText(settings.get("lon"));
        altitudeInput.setText(settings.get("alt"));
        if (adManager != null) adManager.setFragment(this);
        if (eventLogger != null) eventLogger.resumePinging();
    }

    public final void calculateElevation() {
        // Save stays off unless this attempt gives a result.
        saveButton.setEnabled(false);
        String latitudeStr = latitudeInput.getText().toString().trim();
        String longitudeStr = longitudeInput.getText().toString().trim();
        String altitudeStr = altitudeInput.getText().toString().trim();

        // Fields are checked in the order latitude, longitude, altitude. The first empty one gets
        // the required-field error and the focus, and the method returns with save disabled and
        // the stored result untouched.
        if (TextUtils.isEmpty(latitudeStr)) {
            latitudeInput.setError(getActivity().getString(StringIds.fieldRequired));
            latitudeInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(longitudeStr)) {
            longitudeInput.setError(getActivity().getString(StringIds.fieldRequired));
            longitudeInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(altitudeStr)) {
            altitudeInput.setError(getActivity().getString(StringIds.fieldRequired));
            altitudeInput.requestFocus();
            return;
        }

        try {
            // Latitude and longitude are kept only once a result is computed, so a failed attempt
            // leaves the position that goes with the saved elevation.
            double lat = Double.parseDouble(latitudeStr);
            double lon = Double.parseDouble(longitudeStr);
            double ellipsoidHeight = Double.parseDouble(altitudeStr);

            // Checked after parsing, so bad text gets the invalid-input toast even while the model
            // is closed; either way the stored position and elevation stay as they were.
            if (!geoidModel.isOpen()) {
                AppUtils.showToast(getActivity().getString(StringIds.elevationUnavailable), getActivity());
                return;
            }

            latitude = lat;
            longitude = lon;
            float geoidHeight = geoidModel.getElevation(latitude, longitude);
            // For example, an ellipsoid height of 150.0 with a geoid height of 45.3 gives 104.7,
            // shown as "104.70m". The float geoid height is widened to double before the
            // subtraction.
            double mslHeight = ellipsoidHeight - geoidHeight;
            elevation = mslHeight;
            showResults(mslHeight, geoidHeight, true);
            saveButton.setEnabled(true);
            // The report uses TAG and the localized latitude label, with an empty third value.
            if (eventLogger != null)
                eventLogger.reportEvent(TAG, getActivity().getString(StringIds.latitude), "");
        } catch (NumberFormatException e) {
            // Text that Double.parseDouble rejects, such as "12,5" with a comma, ends here with
            // save still disabled.
            AppUtils.showToast(getActivity().getString(StringIds.invalidInput), getActivity());
        }
    }

    /**
     * Converts metres to feet for the imperial display.
     */
    private final CoordinateConverter unitConverter = new CoordinateConverter();

    /**
     * showBoth chooses the "Elevation" label and shows the geoid height in elevationText; false
     * gives "Altitude" and "--/--" there. calculateElevation passes true.
     */
    public final void showResults(double elevation, double geoidHeight, boolean showBoth) {
        String altitudeType = showBoth ? "Elevation" : "Altitude";
        elevationLabel.setText(altitudeType);

        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, and both
        // values are rounded to two places. In imperial mode the metre values are converted first
        // and suffixed "ft".
        if (!settings.isImperial()) {
            resultValue.setText(String.format(Locale.ENGLISH, "%.2f", elevation) + "m");
            if (showBoth) {
                elevationText.setText(String.format(Locale.ENGLISH, "%.2f", geoidHeight) + "m");
            }
            else {
                elevationText.setText("--/--");
            }
        }
        else {
            resultValue.setText(String.format(Locale.ENGLISH, "%.2f", unitConverter.metersToFeet(elevation)) + "ft");
            if (showBoth) {
                elevationText.setText(String.format(Locale.ENGLISH, "%.2f", unitConverter.metersToFeet(geoidHeight)) + "ft");
            }
            else {
                elevationText.setText("--/--");
            }
        }
    }

    /**
     * Lets the host activity handle the header button as a back action.
     */
    public interface OnElevationListener {
        void onBackPressed();
    }
}
