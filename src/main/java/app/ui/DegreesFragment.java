package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.R;
import app.coordinate.CoordinateHelper;
import app.geo.convert.CoordinateConverter;
import app.history.HistoryEntry;
import app.history.HistoryManager;
import app.events.ConversionListener;
import app.events.DataChangeNotifier;
import app.model.Waypoint;
import app.monetize.AppSettings;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.prefs.ClipboardReader;
import app.prefs.Feature;
import app.prefs.FeatureManager;
import app.updates.PushClient;
import com.selvotra.core.views.CustomEditText;
import com.braravex.degrees2utm.activities.SaveWaypointActivity;
import com.braravex.degrees2utm.activities.ShareCoordinateActivity;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts typed decimal degrees using the datum, grid zone and indices cached from settings.
 * Successful results go into history, and the typed text is kept as the last coordinates. The host
 * context must implement ConversionListener.
 */
public class DegreesFragment extends Fragment implements View.OnClickListener {

    private final String title = "Degrees Fragment";

    private TextView titleText;

    private TextView datumText;

    private CustomEditText latitudeInput;

    private CustomEditText longitudeInput;

    private TextView resultLatitude;

    private TextView resultLongitude;

    private TextView resultEasting;

    private TextView resultNorthing;

    private ImageView pasteButton;

    private TextView utmText;

    private View rootView;

    private Waypoint waypoint;

    private AppSettings settings;

    private HistoryManager historyStore;

    private PushClient analytics;

    private ConversionListener listener;

    private FeatureManager usageGate;

    private String featureKey;

    private boolean preferenceFlag;

    private int datumIndex;

    private int zoneIndex;

    private int modeIndex;

    private GeogCoordSystem datum;

    private ProjectedCoordSystem gridZone;

    private CoordinateHelper converter;

    /**
     * Used on the show-waypoint path, for the range check and the shift to the default
     * geographic system, and to show an argument waypoint in the selected system.
     */
    private final CoordinateConverter geoMath = new CoordinateConverter();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement ConversionListener fails here at attach. Handlers still
        // null-check listener because onDetach clears it.
        if (context instanceof ConversionListener) {
            listener = (ConversionListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement ConversionFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_degrees, container, false);
        titleText = rootView.findViewById(R.id.title_text);
        titleText.setText(getActivity().getString(R.string.degreesTitle));
        datumText = rootView.findViewById(R.id.datum_text);
        rootView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        rootView.findViewById(R.id.history_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onOpenHistory(HistoryEntry.CoordinateFormat.Degrees.name());
                        }
                    }
                });
        // HistoryFragment is shared, so each new view replaces its listener. A selected item is
        // stored as the last coordinates, and onResume puts them back in the fields.
        HistoryFragment.getInstance().setListener(new HistoryFragment.HistoryListener() {
            @Override
            public void onDismissed() {
                if (listener != null) {
                    listener.onClose();
                }
            }

            @Override
            public void onItemSelected(HistoryEntry historyItem) {
                // This relies on the "lat,lon" text written in convertInputs. A double's string
                // form has no comma, so that text splits into exactly two parts. Text without a
                // comma makes coordinates[1] throw.
                String[] coordinates = historyItem.getInput().split(",");
                settings.saveCoordinates(coordinates[0], coordinates[1]);
            }
        });
        rootView.findViewById(R.id.extra_input_row).setVisibility(View.GONE);
        rootView.findViewById(R.id.extra_option_row).setVisibility(View.GONE);
        latitudeInput = rootView.findViewById(R.id.latitude_input);
        longitudeInput = rootView.findViewById(R.id.longitude_input);
        // Signed decimal keys only, so the keyboard gives no commas. Commas can still arrive
        // through setText from history, saved coordinates or the clipboard, which is why parsing
        // strips them.
        latitudeInput.setKeyListener(DigitsKeyListener.getInstance(true, true));
        longitudeInput.setKeyListener(DigitsKeyListener.getInstance(true, true));
        longitudeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only GO converts, but returning true consumes every editor action.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    convertInputs();
                    if (analytics != null) {
                        analytics.reportEvent(title, getActivity().getString(R.string.convertEventLabel), "");
                    }
                }
                return true;
            }
        });
        rootView.findViewById(R.id.convert_button).setOnClickListener(this);
        rootView.findViewById(R.id.show_waypoint_button).setOnClickListener(this);
        rootView.findViewById(R.id.share_button).setOnClickListener(this);
        rootView.findViewById(R.id.clear_button).setOnClickListener(this);
        rootView.findViewById(R.id.save_button).setOnClickListener(this);
        resultLatitude = rootView.findViewById(R.id.result_latitude);
        resultLongitude = rootView.findViewById(R.id.result_longitude);
        resultEasting = rootView.findViewById(R.id.result_easting);
        resultNorthing = rootView.findViewById(R.id.result_northing);
        utmText = rootView.findViewById(R.id.utm_text);
        pasteButton = rootView.findViewById(R.id.paste_button);
        // Stays hidden until findCoordinatesInClipboard finds a pair.
        pasteButton.setVisibility(View.GONE);

        // A missing "waypoint" entry leaves waypoint null, and any exception here is swallowed
        // with the same result. onResume then falls back to the last coordinates.
        try {
            waypoint = (Waypoint) getArguments().getSerializable("waypoint");
        } catch (Exception ignored) {
        }

        settings = new AppSettings(getActivity());
        historyStore = new HistoryManager(getActivity());
        converter = new CoordinateHelper(getActivity());
        analytics = PushClient.getInstance(getActivity());
        usageGate = FeatureManager.getInstance(getActivity());
        featureKey = getActivity().getString(R.string.degreesFeature);
        // Registered under the same key that convertInputs checks.
        Feature f = new Feature(featureKey, getActivity());
        usageGate.register(f);

        return rootView;
    }

    /**
     * Returns true only when both fields parse, the converter reports no error and the history
     * entry is added. Share and save read converter state only after a true result.
     */
    private boolean convertInputs() {
        // Latitude is checked first, so focus and the error land on the first empty field.
        if (TextUtils.isEmpty(latitudeInput.getText())) {
            latitudeInput.setError(getContext().getString(R.string.fieldRequiredError));
            latitudeInput.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(longitudeInput.getText())) {
            longitudeInput.setError(getContext().getString(R.string.fieldRequiredError));
            longitudeInput.requestFocus();
            return false;
        }

        // Premium users skip the gate. Others use up one use per attempt before parsing, so text
        // that then fails to parse still counts.
        if (!settings.isPremium()) {
            if (!usageGate.checkAndUse(featureKey)) {
                return false;
            }
            AppLog.logWarning("_usage", "[ deg conversion ]");
        }
        try {
            String latStr = latitudeInput.getText().toString();
            String lonStr = longitudeInput.getText().toString();

            try {
                // Commas are dropped as grouping marks, e.g. "1,234.5" parses as 1234.5.
                latStr = latStr.replace(",", "");
                lonStr = lonStr.replace(",", "");
            } catch (Exception e) {
                //It should not happen, anyway
                AppUtils.showToast("Check input, valid input is 0123456789.", getActivity());
            }

            double lat = Double.parseDouble(latStr);
            double lon = Double.parseDouble(lonStr);

            // Uses the datum, zone and indices cached in onResume.
            converter.updateFromMap(
                    lat,
                    lon,
                    datum,
                    gridZone,
                    datumIndex,
                    zoneIndex
            );

            if (!converter.hasError()) {
                showResult(converter);
                // History stores the parsed doubles, not the typed text: "045.50" is saved as
                // "45.5".
                HistoryEntry item = new HistoryEntry(
                        lat + "," + lon,
                        HistoryEntry.CoordinateFormat.Degrees
                );
                historyStore.insert(item);
                return true;
            }

            AppUtils.showToast(getActivity().getString(R.string.invalidNumberError), getActivity());
            return false;
        } catch (NumberFormatException ignored) {
        }
        AppUtils.showToast(getActivity().getString(R.string.invalidNumberError), getActivity());
        return false;
    }

    /**
     * resultLatitude shows UTM zone and band, resultLongitude MGRS zone and grid square, and the
     * easting and northing views show the extra coordinate and the plus code.
     */
    private void showResult(CoordinateHelper converter) {
        resultLatitude.setText(
                converter.getUtmZone() + "  " + converter.getUtmBand()
        );
        resultLongitude.setText(
                converter.getMgrsZone() + "  " + converter.getGridSquare()
        );
        resultEasting.setText(converter.getExtraCoordinate());
        resultNorthing.setText(converter.getPlusCode());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        // The typed text is stored before delegating to super.
        saveInputs();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Settings are read again here, so datum or zone changes made elsewhere take effect.
        super.onResume();
        datumText.setText(settings.getGeogCoordSystem().getDatum().getName());
        preferenceFlag = settings.isGpsPreferred();
        datumIndex = settings.getMgrsPrecision();
        zoneIndex = settings.getDecimalPlaces();
        datum = settings.getGeogCoordSystem();
        gridZone = settings.getGridZone();
        modeIndex = settings.getModeIndex();
        // The label uses the grid zone's own datum, which can differ from the geographic datum
        // shown in datumText.
        String utmLabel = "UTM (" + settings.getGridZone().getGcs().getDatum().getName() + ")";
        utmText.setText(utmLabel);
        latitudeInput.requestFocus();

        // A waypoint passed as an argument takes precedence over the saved last coordinates.
        if (this.waypoint != null) {
            titleText.setText(waypoint.getName());
            datumText.setText(settings.getGeogCoordSystem().getDatum().getName());
            // The waypoint holds default-system coordinates; the fields take the selected system.
            double[] shown = geoMath.convertIfNeeded(waypoint.getLatitude(), waypoint.getLongitude(), GeogCoordSystem.getDefault(), settings.getGeogCoordSystem());
            latitudeInput.setText(String.valueOf(shown[0]));
            longitudeInput.setText(String.valueOf(shown[1]));
            // Shown once: later resumes restore the typed text or a history pick.
            getArguments().remove("waypoint");
            waypoint = null;
        } else {
            String[] currentCoordinates = settings.getLastCoordinates();
            latitudeInput.setText(currentCoordinates[0]);
            longitudeInput.setText(currentCoordinates[1]);
        }
        // The clipboard is scanned only if the earlier requestFocus left focus on latitude and
        // auto-paste is on.
        if (latitudeInput.hasFocus()) {
            if (settings.isAutoPaste()) {
                findCoordinatesInClipboard();
            }
        }
        if (analytics != null) {
            analytics.resumePinging();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void clearInputs() {
        latitudeInput.setText("");
        longitudeInput.setText("");

        resultLatitude.setText("");
        resultLongitude.setText("");
        resultEasting.setText("");
        resultNorthing.setText("");
        latitudeInput.requestFocus();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.convert_button) {
            AppUtils.hideKeyboard(getActivity());
            convertInputs();
            if (analytics != null) {
                analytics.reportEvent(title, getActivity().getString(R.string.convertEventLabel), "");
            }
        } else if (view.getId() == R.id.show_waypoint_button) {
            // Saved before validation, so the text is kept even when it is rejected.
            saveInputs();
            if (TextUtils.isEmpty(latitudeInput.getText())) {
                latitudeInput.setError(getContext().getString(R.string.fieldRequiredError));
                latitudeInput.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(longitudeInput.getText())) {
                longitudeInput.setError(getContext().getString(R.string.fieldRequiredError));
                longitudeInput.requestFocus();
                return;
            }
            String lat = latitudeInput.getText().toString();
            String lon = longitudeInput.getText().toString();
            try {
                lat = lat.replace(",", "");
                lon = lon.replace(",", "");
                final double latDegrees = Double.parseDouble(lat);
                final double lonDegrees = Double.parseDouble(lon);
                if (!geoMath.isValidLatLon(latDegrees, lonDegrees)) {
                    AppUtils.showToast(
                            "Valid input range:[-90 <= lat <= 90] & [-180 <= lon < 180]",
                            getActivity()
                    );
                } else {
                    final GeogCoordSystem currentGcs = settings.getGeogCoordSystem();
                    double latValue = latDegrees;
                    double lonValue = lonDegrees;
                    // The waypoint is always handed over in the default geographic system. The
                    // shift runs only when the current system differs.
                    if (!currentGcs.sameAs(GeogCoordSystem.getDefault())) {
                        double[] converted = geoMath.convertIfNeeded(
                                latDegrees,
                                lonDegrees,
                                currentGcs,
                                GeogCoordSystem.getDefault()
                        );
                        latValue = converted[0];
                        lonValue = converted[1];
                    }
                    if (this.listener != null) {
                        Waypoint wpt = new Waypoint(latValue, lonValue);
                        listener.onShowWaypoint(wpt);
                    }
                }
            } catch (Exception e) {
                // Any exception from parsing or conversion ends here, including
                // NumberFormatException.
                AppUtils.showToast("Check input, valid input is 0123456789.", getActivity());
            }
        } else if (view.getId() == R.id.share_button) {
            // Shares only after a successful conversion. showDetails runs before the activity
            // starts.
            if (convertInputs()) {
                converter.showDetails();
                Intent intent = new Intent(getActivity(), ShareCoordinateActivity.class);
                getActivity().startActivity(intent);
            }
        } else if (view.getId() == R.id.clear_button) {
            clearInputs();
        } else if (view.getId() == R.id.save_button && convertInputs()) {
            DataChangeNotifier.getInstance().setListener(new DataChangeNotifier.DataChangeListener() {
                @Override
                public void onWaypointUpdated(int position, Waypoint waypoint) {
                }

                @Override
                public void onWaypointAdded(Waypoint waypoint) {
                }
            });
            // The intent carries only isEdit, so the waypoint must be set statically before
            // startActivity.
            SaveWaypointActivity.setWaypointForEdit(
                    new Waypoint(
                            converter.getLatitude(),
                            converter.getLongitude()
                    )
            );
            Intent intent = new Intent(getActivity(), SaveWaypointActivity.class);
            // False marks this as a new waypoint.
            intent.putExtra("isEdit", false);
            startActivity(intent);
        }
    }

    private void findCoordinatesInClipboard() {
        ClipboardReader reader = new ClipboardReader();
        String clipContent = reader.readText(getActivity());
        if (clipContent != null) {
            try {
                // Two runs of 1 to 3 digits separated by a comma. Spaces, tabs and minus signs may
                // come before each run, and a run of dots, digits, parentheses or plus signs may
                // follow it.
                String regExp = "[ \\t-]*(\\d{1,3})[\\.(\\d+)]*[ \\t]*,[ \\t-]*(\\d{1,3})[\\.(\\d+)]*";
                Pattern pattern = Pattern.compile(regExp);
                Matcher matcher = pattern.matcher(clipContent);
                if (matcher.find()) {
                    // The click handler reads the match found here, not the clipboard at click
                    // time.
                    pasteButton.setVisibility(View.VISIBLE);
                    pasteButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // E.g. a group " -33.86, 151.20" trims and splits into
                                    // "-33.86" and " 151.20". The leading space stays on the
                                    // second part.
                                    final String[] coordinates = matcher.group().trim().split(",");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getActivity().getString(R.string.coordinatesFoundTitle));
                                    builder.setMessage("lat: " + coordinates[0] + "\nlon: " + coordinates[1]);
                                    builder.setPositiveButton(
                                            android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    latitudeInput.setText(coordinates[0]);
                                                    longitudeInput.setText(coordinates[1]);
                                                    // Both buttons hide it with INVISIBLE, which keeps
                                                    // its layout space, unlike the GONE set in
                                                    // onCreateView.
                                                    pasteButton.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                    );
                                    builder.setNegativeButton(
                                            android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    pasteButton.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                    );
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            }
                    );
                }
            } catch (Exception e) {
                AppLog.logError("_err", e.getMessage());
            }
        }
    }

    /**
     * Trimmed text is stored even when empty.
     */
    private void saveInputs() {
        settings.saveCoordinates(
                latitudeInput.getText().toString().trim(),
                longitudeInput.getText().toString().trim()
        );
    }
}
