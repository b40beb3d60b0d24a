package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.R;
import app.coordinate.CoordinateHelper;
import app.events.ConversionListener;
import app.events.DataChangeNotifier;
import app.geo.convert.UtmProjection;
import app.history.HistoryEntry;
import app.history.HistoryManager;
import app.monetize.AppSettings;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.prefs.ClipboardReader;
import app.prefs.Feature;
import app.prefs.FeatureManager;
import app.updates.PushClient;
import app.model.Waypoint;
import com.selvotra.core.views.CustomEditText;
import com.braravex.degrees2utm.activities.SaveWaypointActivity;
import com.braravex.degrees2utm.activities.ShareCoordinateActivity;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UTM input screen: zone number, latitude band, easting and northing are converted into four
 * result lines, with history, clipboard pickup, and show, share and save actions. The host context
 * must implement ConversionFragmentListener, or onAttach throws.
 */
public class ConversionFragment extends Fragment implements View.OnClickListener {

    public static final LinkedHashMap cache = new LinkedHashMap<>();
    public final String logTag = "UTM Fragment";
    public View rootView;
    public TextView firstResult;
    public TextView secondResult;
    public TextView thirdResult;
    public TextView fourthResult;
    public TextView datumLabel;
    public TextView datumView;
    public TextView titleView;
    public CustomEditText lonZoneInput;
    public CustomEditText latZoneInput;
    public CustomEditText eastingInput;
    public CustomEditText northingInput;
    public CoordinateHelper converter;
    public HistoryManager historyStore;
    public ConversionListener listener;
    public ImageView clipboardIcon;
    public AppSettings settings;
    public String[] parsedCoords;
    public boolean imperialUnits;
    public int ellipsoidCode;
    public int decimalPlaces;
    public int precision;
    public PushClient analytics;
    public ProjectedCoordSystem coordSystem;
    public GeogCoordSystem datumInfo;
    public FeatureManager usageLimiter;
    public String usageKey;

    /**
     * These static accessors read the field when they are called, not when a listener is created.
     * Anonymous listeners that use them always see the current widgets and parsedCoords.
     */
    public static CustomEditText getEastingInput(ConversionFragment fragment) {
        return fragment.eastingInput;
    }

    public static CustomEditText getLatZoneInput(ConversionFragment fragment) {
        return fragment.latZoneInput;
    }

    public static CustomEditText getLonZoneInput(ConversionFragment fragment) {
        return fragment.lonZoneInput;
    }

    public static CustomEditText getNorthingInput(ConversionFragment fragment) {
        return fragment.northingInput;
    }

    public static ImageView getClipboardIcon(ConversionFragment fragment) {
        return fragment.clipboardIcon;
    }

    public static ConversionListener getListener(ConversionFragment fragment) {
        return fragment.listener;
    }

    public static String[] getParsedCoords(ConversionFragment fragment) {
        return fragment.parsedCoords;
    }

    public static PushClient getAnalytics(ConversionFragment fragment) {
        return fragment.analytics;
    }

    public static boolean convertInputsStatic(ConversionFragment fragment) {
        return fragment.convertInputs();
    }

    public static void persistInputsStatic(ConversionFragment fragment) {
        fragment.savePreferences();
    }

    /**
     * Returns true only when a result was shown and a history entry was written. Fields are
     * checked in the order lon zone, lat zone, easting, northing, and focus goes to the first
     * empty one. A refused usage check returns false without any message from this method.
     */
    private boolean convertInputs() {
        if (TextUtils.isEmpty(this.lonZoneInput.getText())) {
            this.lonZoneInput.setError(getContext().getString(R.string.field_required));
            this.lonZoneInput.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(this.latZoneInput.getText())) {
            this.latZoneInput.setError(getContext().getString(R.string.field_required));
            this.latZoneInput.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(this.eastingInput.getText())) {
            this.eastingInput.setError(getContext().getString(R.string.field_required));
            this.eastingInput.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(this.northingInput.getText())) {
            this.northingInput.setError(getContext().getString(R.string.field_required));
            this.northingInput.requestFocus();
            return false;
        } else {
            // Any exception below, such as a number that Double.parseDouble rejects, produces the
            // generic invalid-input toast and returns false.
            try {
                // The usage check runs before the zone is validated, so it is made even for input
                // that is then rejected.
                if (!settings.isPremium()) {
                    if (!usageLimiter.checkAndUse(usageKey)) {
                        return false;
                    }
                    AppLog.logWarning("_usage", "[ utm conversion ]");
                }
                // The valid zones depend on the datum of the selected projected system and are
                // reloaded on every conversion.
                List zones = ProjectedCoordSystem.loadZones(settings.getProjectedSystem().getGcs().getDatum().getName(), getActivity());
                String lonZone = lonZoneInput.getText().toString().trim();
                // The band is upper-cased with a fixed locale so that case mapping does not depend
                // on the device language.
                String latZone = latZoneInput.getText().toString().trim().toUpperCase(Locale.ENGLISH);
                // The zone number is compared as typed, after trimming. "07" and "7" therefore
                // count as different entries.
                boolean matched = zones.contains(lonZone + UtmProjection.hemisphereOf(latZone));
                if (matched) {
                    // The upper-cased band is written back so the field shows the value that was
                    // used.
                    latZoneInput.setText(latZone);
                    String easting = eastingInput.getText().toString().trim();
                    String northing = northingInput.getText().toString().trim();
                    // A comma would make Double.parseDouble throw. Checking for it here gives a
                    // specific message instead of the generic invalid-input toast.
                    if (easting.contains(",")) {
                        AppUtils.showToast("Invalid input \",\". Valid input \"0-9.\"", getActivity());
                        eastingInput.requestFocus();
                        return false;
                    }
                    if (northing.contains(",")) {
                        AppUtils.showToast("Invalid input \",\". Valid input \"0-9.\"", getActivity());
                        northingInput.requestFocus();
                        return false;
                    }
                    converter.updateFromUtm(
                            Integer.parseInt(lonZone),
                            latZone,
                            Double.parseDouble(easting),
                            Double.parseDouble(northing),
                            datumInfo,
                            coordSystem,
                            ellipsoidCode,
                            decimalPlaces);
                    // Only a successful conversion is stored. The history text is zone, band,
                    // easting and northing joined by single spaces, and the history listener
                    // splits it back into four parts.
                    if (!converter.hasError()) {
                        showResult(converter);
                        historyStore.insert(new HistoryEntry(lonZone + " " + latZone + " " + easting + " " + northing, HistoryEntry.CoordinateFormat.UTM));
                        return true;
                    }
                    AppUtils.showToast(getActivity().getString(R.string.conversion_error), getActivity());
                    return false;
                }
                // When the zone is unknown, the valid zones for the datum are listed and stale
                // results are blanked.
                AppUtils.showAlert(settings.getProjectedSystem().getGcs().getDatum().getName(), getString(R.string.valid_zones) + Arrays.toString(zones.toArray()), getActivity());
                clearResults();
                return false;
            } catch (Exception e) {
                AppUtils.showToast(getActivity().getString(R.string.invalid_input), getActivity());
                return false;
            }
        }
    }

    /**
     * The first line joins its two values with a comma and two spaces; the second and third use
     * two spaces only.
     */
    private void showResult(CoordinateHelper result) {
        TextView textView = this.firstResult;
        textView.setText(result.getLatitudeText() + ",  " + result.getLongitudeText());
        textView = this.secondResult;
        textView.setText(result.getUtmZone() + "  " + result.getUtmBand());
        textView = this.thirdResult;
        textView.setText(result.getMgrsZone() + "  " + result.getGridSquare());
        textView = this.fourthResult;
        textView.setText(result.getPlusCode());
    }

    /**
     * Finds the first UTM-like run in the clipboard text and, if one is found, shows the clipboard
     * icon. Easting and northing must be integers separated by exactly one space or tab. A null
     * clipboard or no match changes nothing, and any exception is swallowed so clipboard problems
     * never block the screen.
     */
    private void detectClipboardCoords() {
        String clipboardText = new ClipboardReader().readText(getActivity());
        if (clipboardText != null) {
            try {
                // zone number, latitude band, easting and northing
                Pattern pattern = Pattern.compile("[ \\t]*(\\d{1,2})[ \\t]*(\\w)[ \\t]*(\\d+)[ \\t](\\d+)");
                // The text is upper-cased before matching, so the captured band is stored
                // upper-case.
                Matcher matcher = pattern.matcher(clipboardText.toUpperCase(Locale.ENGLISH).trim());
                if (matcher.find()) {
                    // The trimmed match is matched again and replaced with "$1,$2,$3,$4". For
                    // example, "33T 500000 4649776" becomes "33,T,500000,4649776", which splits
                    // into four parts.
                    Matcher matchingMatcher = pattern.matcher(matcher.group().trim());
                    if (matchingMatcher.find()) {
                        parsedCoords = matchingMatcher.replaceAll("$1,$2,$3,$4").split(",");
                    }
                    // The click listener reads parsedCoords when clicked, so it offers whatever
                    // the latest detection stored.
                    clipboardIcon.setVisibility(View.VISIBLE);
                    this.clipboardIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(ConversionFragment.this.getActivity());
                            builder.setTitle(ConversionFragment.this.getActivity().getString(R.string.clipboard_coordinate));
                            builder.setMessage(parsedCoords[0] + " " + parsedCoords[1] + " " + parsedCoords[2] + " " + parsedCoords[3]);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting fills the four inputs and hides the icon but does
                                    // not run a conversion.
                                    ConversionFragment.getLonZoneInput(ConversionFragment.this).setText(ConversionFragment.getParsedCoords(ConversionFragment.this)[0]);
                                    ConversionFragment.getLatZoneInput(ConversionFragment.this).setText(ConversionFragment.getParsedCoords(ConversionFragment.this)[1]);
                                    ConversionFragment.getEastingInput(ConversionFragment.this).setText(ConversionFragment.getParsedCoords(ConversionFragment.this)[2]);
                                    ConversionFragment.getNorthingInput(ConversionFragment.this).setText(ConversionFragment.getParsedCoords(ConversionFragment.this)[3]);
                                    ConversionFragment.getClipboardIcon(ConversionFragment.this).setVisibility(View.INVISIBLE);
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConversionFragment.getClipboardIcon(ConversionFragment.this).setVisibility(View.INVISIBLE);
                                }
                            });
                            builder.create().show();
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The keys must match savePreferences. A missing key restores an empty field.
     */
    private void restorePreferences() {
        SharedPreferences prefs = getActivity().getPreferences(0);
        latZoneInput.setText(prefs.getString("etLatZone", ""));
        lonZoneInput.setText(prefs.getString("etLonZone", ""));
        eastingInput.setText(prefs.getString("etEasting", ""));
        northingInput.setText(prefs.getString("etNorthing", ""));
    }

    private void savePreferences() {
        SharedPreferences prefs = getActivity().getPreferences(0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("etEasting", eastingInput.getText().toString());
        prefsEditor.putString("etNorthing", northingInput.getText().toString());
        prefsEditor.putString("etLatZone", latZoneInput.getText().toString());
        prefsEditor.putString("etLonZone", lonZoneInput.getText().toString());
        // commit writes synchronously, so the values are stored before this method returns.
        prefsEditor.commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ConversionListener) {
            this.listener = (ConversionListener) context;
            return;
        }
        throw new RuntimeException(context + " must implement ConversionFragmentListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_utm, container, false);
        this.titleView = this.rootView.findViewById(R.id.title_text);
        this.titleView.setText(getActivity().getString(R.string.utm_title));
        this.datumView = this.rootView.findViewById(R.id.datum_text);
        this.rootView.findViewById(R.id.navigation_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConversionFragment.getListener(ConversionFragment.this) != null) {
                    ConversionFragment.getListener(ConversionFragment.this).onNavigationRequested();
                }
            }
        });
        this.rootView.findViewById(R.id.format_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConversionFragment.getListener(ConversionFragment.this) != null) {
                    ConversionFragment.getListener(ConversionFragment.this).onFormatRequested(HistoryEntry.CoordinateFormat.UTM.name());
                }
            }
        });
        // A history selection expects at least four space-separated parts, as written by
        // convertInputs. The inputs are saved at once so that a later restorePreferences reloads
        // the selection and not older text.
        HistoryFragment.getInstance().setListener(new HistoryFragment.HistoryListener() {
            @Override
            public void onItemSelected(HistoryEntry historyItem) {
                String[] split = historyItem.getInput().split(" ");
                getLonZoneInput(ConversionFragment.this).setText(split[0]);
                getLatZoneInput(ConversionFragment.this).setText(split[1]);
                getEastingInput(ConversionFragment.this).setText(split[2]);
                getNorthingInput(ConversionFragment.this).setText(split[3]);
                ConversionFragment.persistInputsStatic(ConversionFragment.this);
            }

            @Override
            public void onDismissed() {
                if (ConversionFragment.getListener(ConversionFragment.this) != null) {
                    ConversionFragment.getListener(ConversionFragment.this).onNavigationRequested();
                }
            }
        });
        // 8 is View.GONE: the panels and the clipboard icon take no space until they are shown.
        this.rootView.findViewById(R.id.upper_panel).setVisibility(8);
        this.rootView.findViewById(R.id.lower_panel).setVisibility(8);
        this.clipboardIcon = this.rootView.findViewById(R.id.clipboard_icon);
        this.clipboardIcon.setVisibility(8);
        this.eastingInput = this.rootView.findViewById(R.id.easting_input);
        this.northingInput = this.rootView.findViewById(R.id.northing_input);
        this.northingInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Action id 2 is EditorInfo.IME_ACTION_GO. Every editor action is consumed, not
                // only this one.
                if (actionId == 2) {
                    ConversionFragment.convertInputsStatic(ConversionFragment.this);
                    if (ConversionFragment.getAnalytics(ConversionFragment.this) != null) {
                        ConversionFragment.getAnalytics(ConversionFragment.this).reportEvent(ConversionFragment.this.logTag, ConversionFragment.this.getActivity().getString(R.string.event_convert), "");
                    }
                }
                return true;
            }
        });
        this.lonZoneInput = this.rootView.findViewById(R.id.lon_zone_input);
        this.latZoneInput = this.rootView.findViewById(R.id.lat_zone_input);
        this.thirdResult = this.rootView.findViewById(R.id.third_result);
        this.firstResult = this.rootView.findViewById(R.id.first_result);
        this.secondResult = this.rootView.findViewById(R.id.second_result);
        this.fourthResult = this.rootView.findViewById(R.id.fourth_result);
        this.datumLabel = this.rootView.findViewById(R.id.datum_label);
        this.rootView.findViewById(R.id.convert_button).setOnClickListener(this);
        this.rootView.findViewById(R.id.show_button).setOnClickListener(this);
        this.rootView.findViewById(R.id.share_button).setOnClickListener(this);
        this.rootView.findViewById(R.id.clear_button).setOnClickListener(this);
        this.rootView.findViewById(R.id.save_button).setOnClickListener(this);
        // The helpers are created again each time the view is built, and the usage feature is
        // registered again under the same key.
        this.settings = new AppSettings(getActivity());
        this.historyStore = new HistoryManager(getActivity());
        this.converter = new CoordinateHelper(getActivity());
        this.analytics = PushClient.getInstance(getActivity());
        this.usageLimiter = FeatureManager.getInstance(getActivity());
        this.usageKey = getActivity().getString(R.string.utm_usage_key);
        Feature feature = new Feature(this.usageKey, getActivity());
        this.usageLimiter.register(feature);
        return this.rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onPause() {
        // Inputs are saved before the superclass call.
        savePreferences();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are copied into fields on every call here, so a changed datum or precision
        // applies to the next conversion. Saved inputs are restored before clipboard detection,
        // which only shows the icon and never overwrites them.
        this.imperialUnits = this.settings.isImperialUnits();
        this.ellipsoidCode = this.settings.getMgrsPrecision();
        this.decimalPlaces = this.settings.getDecimalPlaces();
        this.datumInfo = this.settings.getGeogSystem();
        this.coordSystem = this.settings.getProjectedSystem();
        this.precision = this.settings.getPrecision();
        this.datumView.setText(this.settings.getProjectedSystem().getGcs().getDatum().getName());
        this.datumLabel.setText(getActivity().getString(R.string.datum) + " (" + this.settings.getGeogSystem().getDatum().getName() + ")");
        AppUtils.ellipsizeToOneLine(this.datumLabel);
        restorePreferences();
        if (this.settings.isClipboardDetectionEnabled()) {
            detectClipboardCoords();
        }
        if (this.analytics != null) {
            this.analytics.resumePinging();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // The convert event is reported whether or not the conversion succeeded.
        if (v.getId() == R.id.convert_button) {
            AppUtils.hideKeyboard(getActivity());
            convertInputs();
            if (this.analytics != null) {
                this.analytics.reportEvent(this.logTag, getActivity().getString(R.string.event_convert), "");
            }
        } else if (v.getId() == R.id.show_button) {
            // Show, share and save use the converter only after a fresh successful conversion. A
            // failed conversion would leave the earlier values in the converter.
            if (convertInputs()) {
                this.listener.showWaypoint(new Waypoint(this.converter.getLatitude().doubleValue(), this.converter.getLongitude().doubleValue()));
            }
        } else if (v.getId() == R.id.share_button) {
            if (convertInputs()) {
                this.converter.showDetails();
                Intent sendCoordIntent = new Intent(getActivity(), ShareCoordinateActivity.class);
                getActivity().startActivity(sendCoordIntent);
            }
        } else if (v.getId() == R.id.clear_button) {
            this.eastingInput.setText("");
            this.latZoneInput.setText("");
            this.lonZoneInput.setText("");
            this.northingInput.setText("");
            clearResults();
        } else if (v.getId() == R.id.save_button && convertInputs()) {
            DataChangeNotifier.getInstance().setListener(new DataChangeNotifier.DataChangeListener() {
                @Override
                public void onWaypointUpdated(int id, Waypoint waypoint) {
                }

                @Override
                public void onWaypointAdded(Waypoint waypoint) {
                }
            });
            SaveWaypointActivity.setWaypointForEdit(new Waypoint(this.converter.getLatitude().doubleValue(), this.converter.getLongitude().doubleValue()));
            Intent saveLocIntent = new Intent(getActivity(), SaveWaypointActivity.class);
            saveLocIntent.putExtra("isEdit", false);
            startActivity(saveLocIntent);
        }
    }

    /**
     * Clears only the results; the inputs stay, and focus returns to the zone field.
     */
    public final void clearResults() {
        this.firstResult.setText("");
        this.secondResult.setText("");
        this.fourthResult.setText("");
        this.thirdResult.setText("");
        this.lonZoneInput.requestFocus();
    }
}
