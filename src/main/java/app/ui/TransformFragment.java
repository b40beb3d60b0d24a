/*
 * Converts coordinates between a geographic system (latitude and longitude) and a projected system
 * (easting and northing), either for one point typed into fields or for many lines of text in bulk
 * mode. onCreateView binds the widgets and listeners, and onResume then calls updateInputPanel and
 * updateOutputPanel, which rebuild each side from the switch states, serialized CRS strings and
 * field text kept in AppSettings under the keys declared below. The CRS picker dialog chains three
 * spinners: a datum choice refills the locations, a location choice refills the projections, and
 * each step writes pending CRS fields that the OK button copies into the active input or output
 * CRS. convertSingle and convertBulk read the two switches to choose one of four conversion paths.
 * Without premium, each side is held to the default datum, and bulk runs are gated by a use check
 * and line limit from FeatureManager.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.adapter.ChoiceAdapter;
import app.crash.CrashHandler;
import app.csv.CoordParser;
import app.dialog.DialogCallback;
import app.files.FilePicker;
import app.geo.convert.CoordinateConverter;
import app.monetize.AdManager;
import app.monetize.AppSettings;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.prefs.ClipboardReader;
import app.prefs.ExportFormat;
import app.prefs.Feature;
import app.prefs.FeatureManager;
import app.resources.Ids;
import app.resources.StringIds;
import app.resources.Strings;
import app.updates.PushClient;
import geo.crs.Datum;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import com.selvotra.core.views.CustomEditText;
import com.braravex.degrees2utm.activities.MainActivity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The hosting activity must implement TransformListener, checked in onAttach. Most state lives in
 * public fields shared by the lifecycle callbacks, the dialog listeners and the bulk worker
 * thread.
 */
public class TransformFragment extends Fragment {
    /**
     * Static, so the lists outlive this fragment instance. convertBulk replaces both with new
     * lists on each run. bulkResults gets a "# CRS:" header naming the output CRS before its first
     * result, then one entry per processed line, with "?" for a line that could not be converted.
     */
    public static ArrayList bulkResults, bulkTemp;
    /**
     * Extracts zone and hemisphere from CRS names and runs every conversion, in both the
     * single-point and the bulk paths.
     */
    public final CoordinateConverter converter = new CoordinateConverter();
    /**
     * Set in onAttach and cleared in onDetach, so each use below checks it for null first.
     */
    public TransformListener listener;

    /**
     * Keys for the chosen CRS of each side, stored as the CRS toString form and read back with
     * fromJson. The bulk variants give bulk mode its own input and output CRS, apart from
     * single-point mode.
     */
    public final String prefKeyPcsIn = "transform_pcs_in";
    public final String prefKeyPcsOut = "transform_pcs_out";
    public final String prefKeyGcsIn = "transform_gcs_in";
    public final String prefKeyGcsOut = "transform_gcs_out";
    public final String prefKeyPcsInBulk = "transform_pcs_in_bulk";
    public final String prefKeyPcsOutBulk = "transform_pcs_out_bulk";
    public final String prefKeyGcsInBulk = "transform_gcs_in_bulk";
    public final String prefKeyGcsOutBulk = "transform_gcs_out_bulk";

    /**
     * Keys for the dialog spinner positions. They are not split by bulk mode; the UTM or Geo
     * variant is picked from the stored switch state of the side being edited.
     */
    public final String prefInputDatumGeo = "pref_input_transform_spinner_datum_geo";
    public final String prefInputDatumUtm = "pref_input_transform_spinner_datum_utm";
    public final String prefOutputDatumGeo = "pref_output_transform_spinner_datum_geo";
    public final String prefOutputDatumUtm = "pref_output_transform_spinner_datum_utm";
    public final String prefInputLocationGeo = "pref_input_transform_spinner_location_geo";
    public final String prefInputLocationUtm = "pref_input_transform_spinner_location_utm";
    public final String prefOutputLocationGeo = "pref_output_transform_spinner_location_geo";
    public final String prefOutputLocationUtm = "pref_output_transform_spinner_location_utm";
    public final String prefInputProjectionGeo = "pref_input_transform_spinner_projection_geo";
    public final String prefInputProjectionUtm = "pref_input_transform_spinner_projection_utm";
    public final String prefOutputProjectionGeo = "pref_output_transform_spinner_projection_geo";
    public final String prefOutputProjectionUtm = "pref_output_transform_spinner_projection_utm";
    /**
     * Whether each side is projected (checked) or geographic. Written by the switch listeners,
     * read in onResume to restore the switches and in the spinner setup to pick the position keys.
     */
    public final String prefOutputSwitch = "pref_switch_output";
    public final String prefInputSwitch = "pref_switch_input";
    public final String prefInputBulkSwitch = "pref_switch_input_bulk";
    public final String prefOutputBulkSwitch = "pref_switch_output_bulk";

    public FilePicker filePicker;
    public PushClient eventLogger;
    /**
     * premium is refreshed from preferences in onResume and showTransformDialog. bulkMode is set
     * once from the fragment arguments. inputMode tells the picker dialog and its spinner
     * callbacks which side they edit. spinnerVisible records whether the dialog shows the
     * projection row and is also passed to Datum.listCrsCodes.
     */
    public boolean premium, bulkMode, inputMode, spinnerVisible, spinnerRestoring;

    public AppSettings preferences;
    /**
     * Positions last chosen in the picker's spinners; the OK button stores them under the position
     * keys of the side being edited.
     */
    public int datumIndex, locationIndex, projectionIndex;
    public GeogCoordSystem inputGeoCrs = GeogCoordSystem.getDefault();
    public GeogCoordSystem outputGeoCrs = GeogCoordSystem.getDefault();
    /**
     * Filled by the spinner callbacks while the picker is open and copied into the active CRS only
     * when OK is pressed, so Cancel leaves the active CRS fields as they were.
     */
    public GeogCoordSystem pendingInputGeo, pendingOutputGeo;
    /**
     * inputProjCrs and outputProjCrs start as ProjectedCoordSystem.loadDefault in onCreateView;
     * the panel updates keep them when a saved choice is refused without premium.
     */
    public ProjectedCoordSystem inputProjCrs, outputProjCrs, pendingInputProj, pendingOutputProj;
    /**
     * Filled from a clipboard match as zone, band letter, easting and northing, in that order;
     * only indexes 2 and 3 are copied into the fields.
     */
    public String[] parsedCoords;
    /**
     * Created again for every bulk line from that line and the current delimiter.
     */
    public CoordParser coordParser;

    public AdManager adManager;
    /**
     * Only set when the fragment opens in bulk mode; the non-premium branch of convertBulk reads
     * both.
     */
    public FeatureManager licenseManager;
    public String licenseKey;

    public LinearLayout geoInputLayout, utmInputLayout, singleInputLayout;
    public ScrollView bulkScrollView;
    public CustomEditText latField, lonField, eastingField, northingField, bulkInput;
    public TextView resultView, titleView, inputCrsLabel, outputCrsLabel;
    public SwitchCompat inputSwitch, outputSwitch;
    public ImageView fileButton, clipboardButton;

    public final String logTag = "Transform Fragment";
    /**
     * Chosen by convertBulk from the first input line. When that line has neither a space nor a
     * comma, the value from the previous run stays, which starts as a space.
     */
    public char delimiter = ' ';

    /**
     * Fails fast with a RuntimeException when the host cannot receive the TransformListener
     * callbacks, so later code only has to deal with the null set in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof TransformListener) {
            listener = (TransformListener) context;
        }
        else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Inflates the layout, binds every view and wires the buttons, switches, file picker and
     * dialogs. The panels are not filled here; onResume does that once preferences is set. Bulk
     * mode is turned on at the end when the arguments name the bulk screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Installs the process-wide default handler for all threads once; later view creations
        // keep it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getActivity()));

        View rootView = inflater.inflate(Strings.fragmentTransform, container, false);

        filePicker = new FilePicker(this);
        eventLogger = PushClient.getInstance(getActivity());
        // Must be created before any listener or onResume runs, since all of them read or write
        // through it.
        preferences = new AppSettings(getContext());

        titleView = rootView.findViewById(Ids.titleText);
        titleView.setText(getActivity().getString(StringIds.transformTitle));

        bulkScrollView = rootView.findViewById(Ids.bulkScroll);
        singleInputLayout = rootView.findViewById(Ids.singleInputLayout);
        bulkInput = rootView.findViewById(Ids.bulkInput);
        // Forwards to the host activity; the listener is null once the fragment has been detached.
        rootView.findViewById(Ids.navigationButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onSettingsRequested();
                    }
                });
        rootView.findViewById(Ids.helpButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String message;

                        // Chosen at click time, so the help text follows the mode the screen is
                        // in.
                        if (bulkMode) {
                            message = getActivity().getString(StringIds.bulkHelp);

                        } else {
                            message = getActivity().getString(StringIds.transformHelp);
                        }
                        AppUtils.showAlert(getActivity().getString(StringIds.helpTitle), message, getActivity());
                    }
                });

        // Only shown in bulk mode, by setBulkLayoutVisible. The picked file's text replaces the
        // bulk input box.
        fileButton = rootView.findViewById(Ids.fileButton);
        fileButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        filePicker.pickFile(ExportFormat.csv, new FilePicker.FilePickCallback() {
                            @Override
                            public void onFilePicked(Uri uri) {
                                // A non-cancelable dialog with an indeterminate bar stays up while
                                // the file is read, so the user cannot edit the box during the
                                // load.
                                final ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
                                progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                progressBar.setIndeterminate(true);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setView(progressBar);
                                builder.setCancelable(false);
                                builder.setTitle("Loading..");
                                final AlertDialog dlg = builder.create();
                                dlg.show();

                                // The file is read on a worker thread to keep the UI thread free;
                                // results reach the views through runOnUiThread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // msg and error carry the failure from the catch blocks to
                                        // the toast posted after the dialog closes.
                                        StringBuilder sb = new StringBuilder();
                                        String msg = "";
                                        boolean error = false;
                                        try {
                                            InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
                                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                                            String line;
                                            // readLine strips each line's terminator and the loop
                                            // appends "\n", so a file with "\r\n" endings arrives
                                            // with plain "\n" endings, as convertBulk splits on.
                                            while ((line = reader.readLine()) != null) {
                                                sb.append(line).append("\n");
                                            }
                                            // The trim drops the last appended newline and any
                                            // blank lines at the start or end of the file.
                                            final String str = sb.toString().trim();
                                            // setText has to run on the UI thread, so the text is
                                            // handed back through runOnUiThread.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    bulkInput.setText(str);
                                                }
                                            });
                                        } catch (FileNotFoundException e) {
                                            // Caught before the general Exception handler, which
                                            // Java requires for a subclass, so a missing file gets
                                            // its own message.
                                            error = true;
                                            AppLog.logError("_txt_", e.getMessage());
                                            msg = getActivity().getString(StringIds.fileNotFound);
                                        } catch (Exception e) {
                                            error = true;
                                            AppLog.logError("_txt_", e.getMessage());
                                            msg = getActivity().getString(StringIds.fileReadError);
                                        }
                                        // Reached on both the success and the failure path, so the
                                        // loading dialog closes either way.
                                        dlg.dismiss();
                                        if (error) {
                                            final String emsg = msg;
                                            getActivity().runOnUiThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            AppUtils.showToast(
                                                                    emsg,
                                                                    getActivity());
                                                        }
                                                    });
                                        }
                                    }
                                }).start();
                            }
                        });
                    }
                });

        // Both sides start from the same default projected system; see the non-premium checks in
        // the panel updates.
        inputProjCrs = ProjectedCoordSystem.loadDefault(getActivity());
        outputProjCrs = ProjectedCoordSystem.loadDefault(getActivity());
        geoInputLayout = rootView.findViewById(Ids.geoInputLayout);
        utmInputLayout = rootView.findViewById(Ids.utmInputLayout);

        latField = rootView.findViewById(Ids.latInput);
        lonField = rootView.findViewById(Ids.lonInput);
        eastingField = rootView.findViewById(Ids.eastingInput);
        northingField = rootView.findViewById(Ids.northingInput);

        inputCrsLabel = rootView.findViewById(Ids.inputCrsLabel);
        outputCrsLabel = rootView.findViewById(Ids.outputCrsLabel);

        resultView = rootView.findViewById(Ids.resultText);
        clipboardButton = rootView.findViewById(Ids.clipboardButton);
        // Stays hidden until a panel update finds usable coordinates on the clipboard.
        clipboardButton.setVisibility(View.GONE);

        inputSwitch = rootView.findViewById(Ids.inputSwitch);
        inputSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                        // Saved under the bulk or single-point key, so each mode keeps its own
                        // switch state.
                        preferences.putBoolean(bulkMode ? prefInputBulkSwitch : prefInputSwitch, check);
                        // Passes false so the switch is not set again from inside its own listener
                        // and the clipboard is not checked on every toggle.
                        updateInputPanel(check, false);
                    }
                });
        outputSwitch = rootView.findViewById(Ids.outputSwitch);
        outputSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                        preferences.putBoolean(bulkMode ? prefOutputBulkSwitch : prefOutputSwitch, check);
                        updateOutputPanel(check, false);
                    }
                });

        // The keyboard is hidden before converting so it does not cover the result. The event here
        // is reported only for single points; convertBulk reports its own event after its use
        // check.
        rootView.findViewById(Ids.convertButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getActivity());
                if (bulkMode) {
                    convertBulk();
                } else {
                    convertSingle();
                    if (eventLogger != null) eventLogger.reportEvent(logTag, getActivity().getString(StringIds.convertEvent), "");
                }
            }
        });

        rootView.findViewById(Ids.inputCrsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read by the location and projection population methods to decide whether to
                // apply the saved positions. The location and projection callbacks set it back to
                // false once the spinners below them are filled.
                spinnerRestoring = true;
                inputMode = true;
                showTransformDialog();
            }
        });

        // Mirrors the input button, with the dialog editing the output side.
        rootView.findViewById(Ids.outputCrsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinnerRestoring = true;
                inputMode = false;
                showTransformDialog();
            }
        });
        // Which pair of fields is cleared follows the stored single-point input switch, and focus
        // moves to the first field of that pair.
        rootView.findViewById(Ids.clearButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bulkMode) {
                    bulkInput.setText("");
                }
                else {
                    if (preferences.getBoolean(prefInputSwitch)) {
                        eastingField.setText("");
                        northingField.setText("");
                        eastingField.requestFocus();
                    } else {
                        latField.setText("");
                        lonField.setText("");
                        latField.requestFocus();
                    }
                }
            }
        });

        // Starts in the single-point layout; the bulk check below switches it over.
        setBulkLayoutVisible(false);

        Bundle args = getArguments();

        // Bulk mode is on only when the "name" argument equals the bulk transform name string. The
        // Feature registered for the license key lets the manager answer getItemLimit and
        // checkAndUse for it in convertBulk.
        if (args != null && args.containsKey("name")) {
            if (args.getString("name").contentEquals(getActivity().getString(StringIds.bulkTransformName))) {
                bulkMode = true;
                titleView.setText(getActivity().getString(StringIds.bulkTransformTitle));
                setBulkLayoutVisible(bulkMode);

                licenseManager = FeatureManager.getInstance(getActivity());
                licenseKey = getActivity().getString(StringIds.bulkFeatureKey);

                Feature feature = new Feature(licenseKey, getActivity());
                licenseManager.register(feature);
            }
        }
        // Kept so onResume can attach the ad manager to this fragment and onPause can hide its
        // banner.
        adManager = AdManager.getInstance();

        return rootView;
    }

    /**
     * Looks on the clipboard for a UTM reference and, when found, shows the clipboard button,
     * whose dialog offers the easting and northing for the fields. The text is upper-cased with an
     * English locale and trimmed before matching, so a lower-case band letter also matches.
     */
    public final void offerUtmFromClipboard() {
        final ClipboardReader r = new ClipboardReader();
        String str = r.readText(getActivity());

        if (str != null) {
            try {
                // Groups: one or two digits for the zone, one word character for the band, a run
                // of digits for the easting, then a single space or tab and a run of digits for
                // the northing. Spaces or tabs are allowed between the zone, band and easting.
                final Pattern utmPattern = Pattern.compile("[ \\t]*(\\d{1,2})[ \\t]*(\\w)[ \\t]*(\\d+)[ \\t](\\d+)");
                final Matcher m = utmPattern.matcher(str.toUpperCase(Locale.ENGLISH).trim());

                if (m.find()) {
                    // Matching again against only the trimmed first match makes replaceAll rewrite
                    // just the reference, with nothing around it. For "33 T 500000 4649776" the
                    // rewrite gives "33,T,500000,4649776", which splits into four parts.
                    Matcher referenceMatcher = utmPattern.matcher(m.group().trim());

                    if (referenceMatcher.find())
                        parsedCoords = referenceMatcher.replaceAll("$1,$2,$3,$4").split(",");

                    // The click listener is replaced on each panel update, so the button always
                    // acts on the latest parsedCoords.
                    clipboardButton.setVisibility(View.VISIBLE);
                    clipboardButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getActivity().getString(StringIds.clipboardTitle));
                                    // Only the easting and northing are shown; the zone and band
                                    // are not used by the fields.
                                    builder.setMessage(parsedCoords[2]+" "+parsedCoords[3]);
                                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            eastingField.setText(parsedCoords[2]);
                                            northingField.setText(parsedCoords[3]);
                                            clipboardButton.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            clipboardButton.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    AlertDialog dlg = builder.create();
                                    dlg.show();
                                    // Hidden as soon as the dialog opens, so one offer is taken or
                                    // declined once; both dialog buttons set it to INVISIBLE
                                    // afterwards.
                                    clipboardButton.setVisibility(View.GONE);
                                }
                            });
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Looks on the clipboard for a "latitude, longitude" pair and offers it for the geographic
     * fields through the clipboard button, in the same way as offerUtmFromClipboard.
     */
    private void offerLatLonFromClipboard() {
        ClipboardReader r = new ClipboardReader();
        String str = r.readText(getActivity());

        if (str != null) {

            try {
                // A leading space, tab or minus run is allowed before each number. After one to
                // three digits, the bracket class matches any run of the characters '.', '(', ')',
                // '+' and digits, so decimals such as "33.8688" match. The comma between the two
                // numbers is required.
                final String regexLatLon = "[ \\t-]*(\\d{1,3})[\\.(\\d+)]*[ \\t]*,[ \\t-]*(\\d{1,3})[\\.(\\d+)]*";
                final Pattern p = Pattern.compile(regexLatLon);
                // Unlike the UTM check, the raw clipboard text is matched without upper-casing or
                // trimming.
                final Matcher m = p.matcher(str);

                if (m.find()) {
                    clipboardButton.setVisibility(View.VISIBLE);
                    clipboardButton.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Split at click time from the match found during the panel update.
                            // For "-33.8688, 151.2093" data[0] is "-33.8688" and data[1] is "
                            // 151.2093"; convertSingle trims field text before parsing.
                            final String[] data = m.group().trim().split(",");

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getActivity().getString(StringIds.clipboardTitle));
                            builder.setMessage("lat: "+data[0]+"\nlon: "+data[1]);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    latField.setText(data[0]);
                                    lonField.setText(data[1]);
                                    clipboardButton.setVisibility(View.INVISIBLE);
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clipboardButton.setVisibility(View.INVISIBLE);
                                }
                            });
                            AlertDialog dlg = builder.create();
                            dlg.show();
                            // As in the UTM offer, the button goes away once the dialog is open.
                            clipboardButton.setVisibility(View.GONE);
                        }
                    });
                }
            }
            catch (Exception ex) {AppLog.logError("_err", ex.getMessage());}
        }
    }

    /**
     * Shows the geographic or projected input fields, loads the saved input CRS for the current
     * mode and restores the saved field text. updateUi is true only from onResume, where it also
     * sets the switch and, in single-point mode with the clipboard check enabled, offers clipboard
     * coordinates for the shown field type.
     */
    public final void updateInputPanel(boolean utm, boolean updateUi) {
        if (updateUi) inputSwitch.setChecked(utm);
        if (updateUi && !bulkMode) {
            if (utm) {
                if (preferences.isClipboardCheckEnabled()) offerUtmFromClipboard();
            } else {
                if (preferences.isClipboardCheckEnabled()) offerLatLonFromClipboard();
            }
        }
        // Exactly one of the two field groups is visible at a time.
        geoInputLayout.setVisibility(utm ? View.GONE : View.VISIBLE);
        utmInputLayout.setVisibility(utm ? View.VISIBLE : View.GONE);

        if (utm) {
            // An empty string means nothing was saved for this mode, and the current inputProjCrs
            // is kept.
            String str = preferences.getString(bulkMode ? prefKeyPcsInBulk : prefKeyPcsIn);
            if (!str.isEmpty()) {
                ProjectedCoordSystem pcs = ProjectedCoordSystem.fromJson(str, getActivity());
                // Without premium, a saved projected system is used only when its name contains
                // the default datum's name; otherwise the saved value is overwritten with the
                // current inputProjCrs. For a default datum named D, a saved system named "D /
                // zone 33N" is kept, and any other name is replaced.
                if (!premium) {
                    if (!pcs.getName().contains(Datum.getDefault().getName())) {
                        preferences.putString(bulkMode ? prefKeyPcsInBulk : prefKeyPcsIn, inputProjCrs.toString());
                    } else
                        inputProjCrs = pcs;
                } else {
                    inputProjCrs = pcs;
                }
            }

            // The label always shows the CRS that convertSingle and convertBulk will read.
            inputCrsLabel.setText(inputProjCrs.getName());
            if (bulkMode) {
                // Overwrites the shown fields with the text last written by saveInputFields, so
                // after a switch or resume the fields hold the last saved text.
                bulkInput.setText(preferences.getString("etBulk"));
                bulkInput.requestFocus();
            }
            else {
                eastingField.setText(preferences.getString("etEasting"));
                northingField.setText(preferences.getString("etNorthing"));
                eastingField.requestFocus();
            }
        } else {
            // For the geographic side the saved system is always loaded first and then checked.
            // Without premium its name must equal the default datum's name exactly; otherwise it
            // is reset to the default and that is saved back.
            String str = preferences.getString(bulkMode ? prefKeyGcsInBulk : prefKeyGcsIn);
            if (!str.isEmpty()) {
                inputGeoCrs = GeogCoordSystem.fromJson(str, getActivity());
            }
            if (!premium && !inputGeoCrs.getName().contentEquals(Datum.getDefault().getName())) {
                inputGeoCrs = GeogCoordSystem.getDefault();
                preferences.putString(bulkMode ? prefKeyGcsInBulk : prefKeyGcsIn, inputGeoCrs.toString());
            }
            inputCrsLabel.setText(inputGeoCrs.getName());
            if (bulkMode) {
                bulkInput.setText(preferences.getString("etBulk"));
                bulkInput.requestFocus();
            }
            else {
                latField.setText(preferences.getString("etLat"));
                lonField.setText(preferences.getString("etLon"));
                latField.requestFocus();
            }

        }
    }

    /**
     * Same loading and premium rules as updateInputPanel for the output side, without the
     * clipboard offer or any field text to restore.
     */
    public final void updateOutputPanel(boolean utm, boolean updateUi) {
        if (updateUi) outputSwitch.setChecked(utm);

        if (utm) {
            String str = preferences.getString(bulkMode ? prefKeyPcsOutBulk : prefKeyPcsOut);
            if (!str.isEmpty()) {
                ProjectedCoordSystem pcs = ProjectedCoordSystem.fromJson(str, getActivity());
                if (!premium) {
                    if (!pcs.getName().contains(Datum.getDefault().getName())) {
                        preferences.putString(bulkMode ? prefKeyPcsOutBulk : prefKeyPcsOut, outputProjCrs.toString());
                    } else
                        outputProjCrs = pcs;
                } else {
                    outputProjCrs = pcs;
                }
            }
            outputCrsLabel.setText(outputProjCrs.getName());

        } else {
            // A saved geographic system is loaded, then checked by the same exact-name rule as the
            // input side.
            String str = preferences.getString(bulkMode ? prefKeyGcsOutBulk : prefKeyGcsOut);
            if (!str.isEmpty()) {
                outputGeoCrs = GeogCoordSystem.fromJson(str, getActivity());
            }
            if (!premium && !outputGeoCrs.getName().contentEquals(Datum.getDefault().getName())) {
                outputGeoCrs = GeogCoordSystem.getDefault();
                preferences.putString(bulkMode ? prefKeyGcsOutBulk : prefKeyGcsOut, outputGeoCrs.toString());
            }
            outputCrsLabel.setText(outputGeoCrs.getName());
        }
    }

    /**
     * Stores the trimmed text of whichever inputs are in use: the bulk box in bulk mode, otherwise
     * the easting and northing or the latitude and longitude pair, following the input switch.
     * Called on pause, after each single-point conversion and after each bulk line.
     */
    public final void saveInputFields() {
        if (bulkMode) {
            preferences.putString("etBulk", bulkInput.getText().toString().trim());
        }
        else {
            if (inputSwitch.isChecked()) {
                preferences.putString("etEasting", eastingField.getText().toString().trim());
                preferences.putString("etNorthing", northingField.getText().toString().trim());
            } else {
                preferences.putString("etLat", latField.getText().toString().trim());
                preferences.putString("etLon", lonField.getText().toString().trim());
            }
        }
    }

    /**
     * Builds the CRS picker for the side named by inputMode. The datum spinner setup starts the
     * chain that fills the location and projection spinners, and the OK button copies the pending
     * CRS into the active one and stores the spinner positions.
     */
    public void showTransformDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable by back or an outside tap; it closes only through its own buttons.
        builder.setCancelable(false);
        View dialogView = inflater.inflate(Strings.dialogCrsPicker, null);
        builder.setView(dialogView);

        ((TextView)dialogView.findViewById(Ids.dialogTitle)).setText(inputMode ? getActivity().getString(StringIds.inputCrsTitle) : getActivity().getString(StringIds.outputCrsTitle));
        final AppCompatSpinner csDatum = dialogView.findViewById(Ids.datumSpinner);
        final AppCompatSpinner csLocation = dialogView.findViewById(Ids.locationSpinner);
        final AppCompatSpinner csProjection = dialogView.findViewById(Ids.projectionSpinner);
        final LinearLayout projectionLl = dialogView.findViewById(Ids.projectionLayout);

        // Read again here so the spinner adapters and the datum lock follow a purchase made since
        // the last resume.
        premium = preferences.isPremium();

        // The projection row shows only when the side being edited is projected. Passing null for
        // the projection spinner ends the spinner chain at the location step.
        if (inputMode) {
            if (inputSwitch.isChecked()) {
                spinnerVisible = true; projectionLl.setVisibility(View.VISIBLE);
                setupDatumSpinner(csDatum, csLocation, csProjection);
            }
            else {
                spinnerVisible = false; projectionLl.setVisibility(View.GONE);
                setupDatumSpinner(csDatum, csLocation, null);
            }
        } else {
            if (outputSwitch.isChecked()) {
                spinnerVisible = true; projectionLl.setVisibility(View.VISIBLE);
                setupDatumSpinner(csDatum, csLocation, csProjection);
            }
            else {
                spinnerVisible = false; projectionLl.setVisibility(View.GONE);
                setupDatumSpinner(csDatum, csLocation, null);
            }
        }
        // Created before the OK and Cancel listeners are attached, since they dismiss this exact
        // dialog instance.
        final AlertDialog dialog = builder.create();

        // In the projected branches the pending projection has already had the location's
        // geographic system set by the projection callback.
        dialogView.findViewById(Ids.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                if (inputMode) {
                    if (inputSwitch.isChecked()) {

                        // Builds the active CRS from the serialized form of the pending one
                        // instead of holding the list entry itself.
                        inputProjCrs = ProjectedCoordSystem.fromJson(pendingInputProj.toString(), getActivity());

                        // The CRS goes under the bulk or single-point key, but the positions below
                        // are shared by both modes.
                        preferences.putString(bulkMode ? prefKeyPcsInBulk : prefKeyPcsIn, inputProjCrs.toString());
                        preferences.putInt(prefInputDatumUtm, datumIndex);
                        preferences.putInt(prefInputLocationUtm, locationIndex);
                        preferences.putInt(prefInputProjectionUtm, projectionIndex);
                        inputCrsLabel.setText(inputProjCrs.getName());
                    } else {
                        // The geographic branch takes the pending object as it is and stores no
                        // projection position.
                        inputGeoCrs = pendingInputGeo;

                        preferences.putString(bulkMode ? prefKeyGcsInBulk : prefKeyGcsIn, inputGeoCrs.toString());
                        preferences.putInt(prefInputDatumGeo, datumIndex);
                        preferences.putInt(prefInputLocationGeo, locationIndex);
                        inputCrsLabel.setText(inputGeoCrs.getName());
                    }
                } else {
                    if (outputSwitch.isChecked()) {

                        // Same as the input side: the active output CRS is rebuilt from the
                        // pending projection's serialized form.
                        outputProjCrs = ProjectedCoordSystem.fromJson(pendingOutputProj.toString(), getActivity());

                        preferences.putString(bulkMode ?prefKeyPcsOutBulk : prefKeyPcsOut, outputProjCrs.toString());
                        preferences.putInt(prefOutputDatumUtm, datumIndex);
                        preferences.putInt(prefOutputLocationUtm, locationIndex);
                        preferences.putInt(prefOutputProjectionUtm, projectionIndex);
                        outputCrsLabel.setText(outputProjCrs.getName());
                    } else {
                        // Output geographic choice, stored under the mode's key with its datum and
                        // location positions.
                        outputGeoCrs = pendingOutputGeo;

                        preferences.putString(bulkMode ? prefKeyGcsOutBulk : prefKeyGcsOut, outputGeoCrs.toString());
                        preferences.putInt(prefOutputDatumGeo, datumIndex);
                        preferences.putInt(prefOutputLocationGeo, locationIndex);
                        outputCrsLabel.setText(outputGeoCrs.getName());
                    }
                }
                dialog.dismiss();
            }
        });

        // Only closes the dialog; the pending fields keep their values until the spinners next
        // report a selection.
        dialogView.findViewById(Ids.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        if (!premium) builder.setNeutralButton(getActivity().getString(StringIds.upgrade), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                MainActivity
                .getInstance()
                .setPurchaseListener(new DialogCallback() {
                    @Override
                    public void onResult(String cp_code) {
                        //do nothing
                    }
                }).showInfoDialog(getActivity(),
                                  getActivity().getString(StringIds.transformTitle),
                                  getActivity().getString(StringIds.premiumOnly));
                dialog.dismiss();
            }
        });
        // Once shown, the spinners report their first selections, which run the chain of
        // population callbacks.
        dialog.show();
    }

    /**
     * Fills the datum spinner and starts the chain: each datum selection refills the location
     * spinner, which then refills the projection spinner when one is passed. selection ends up as
     * the position of the default datum's name; for codes [A, B, D] with D as the default it is 2.
     */
    public final void setupDatumSpinner(AppCompatSpinner csDatum, AppCompatSpinner csLocation, AppCompatSpinner csProjection) {
        int selection = 0, index = 0;
        List<String> options = new ArrayList<String>();
        // spinnerVisible lets the code list differ between geographic and projected pickers.
        String[] array = Datum.listCrsCodes(getContext(), spinnerVisible);

        for (String crs : array) {
            options.add(crs);
            // If the default datum's name is not in the list, selection stays 0.
            if (crs.contentEquals(Datum.getDefault().getName())) selection = index;
            index++;
        }

        // The premium flag goes to the adapter as well, which receives it for all three spinners.
        ChoiceAdapter adapter = new ChoiceAdapter(getActivity(), options, true, premium);
        csDatum.setAdapter(adapter);

        try {
            // Premium users get their saved datum position back, from the UTM or Geo key matching
            // the side's stored switch state. Without premium the default datum is always
            // selected.
            if (premium) {
                if (inputMode)
                    csDatum.setSelection(preferences.getBoolean(bulkMode ? prefInputBulkSwitch : prefInputSwitch) ? preferences.getInt(prefInputDatumUtm) : preferences.getInt(prefInputDatumGeo));
                else
                    csDatum.setSelection(preferences.getBoolean(bulkMode ? prefOutputBulkSwitch : prefOutputSwitch) ? preferences.getInt(prefOutputDatumUtm) : preferences.getInt(prefOutputDatumGeo));
            } else {
                // Errors from restoring a saved position are only logged.
                csDatum.setSelection(selection);
            }
        } catch (Exception e) {
            AppLog.logError("_err", e.getMessage());
        }

        // Copied into a final local so the anonymous listener below can read it.
        final int initialIndex = selection;
        csDatum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The premium path indexes by position, while the upgrade prompt compares the row id
            // with the default position.
            @Override public void onItemSelected(AdapterView parent, View v, int position, long rowId) {
                try {
                    // Starts as the default datum, so without premium the location list is always
                    // built for the default datum whatever was tapped.
                    String crs = Datum.getDefault().getName();

                    // With premium the tapped datum is used and its position is kept for saving on
                    // OK.
                    if (premium) {
                        datumIndex = position;
                        crs = (String) parent.getItemAtPosition(position);
                    } else {
                        datumIndex = initialIndex;
                        // Snaps the spinner back to the default position, and a tap on another row
                        // brings up the premium-only prompt.
                        csDatum.setSelection(initialIndex);
                        if (rowId != initialIndex) MainActivity
                                .getInstance()
                                .setPurchaseListener(new DialogCallback() {
                                    @Override
                                    public void onResult(String cp_code) {
                                        //do nothing
                                    }
                                }).showInfoDialog(getActivity(),
                                        getActivity().getString(StringIds.transformTitle),
                                        getActivity().getString(StringIds.premiumOnly));
                    }
                    // Every datum selection rebuilds the location list, which drops any earlier
                    // location choice.
                    populateLocationSpinner(crs, csLocation, csProjection);
                } catch (Exception e) {AppLog.logError("_err", e.getMessage());}
            }

            @Override public void onNothingSelected(AdapterView parent) {}
        });
    }

    /**
     * Fills the location spinner with the datums returned for the given code; a null list gives an
     * empty spinner. The saved position is applied only while spinnerRestoring is set, that is, on
     * the first fill after the dialog opens.
     */
    public final void populateLocationSpinner(String crs, AppCompatSpinner csLocation, AppCompatSpinner csProjection) {
        final List<Datum> datums = Datum.loadDatumList(crs, getContext());
        List<String> options = new ArrayList<String>();

        if (datums != null) {
            for (int i = 0; i < datums.size(); i++)
                options.add(datums.get(i).getLocation());
        }

        // The false argument here, like the true one in the datum adapter, tells ChoiceAdapter
        // which kind of list it holds.
        ChoiceAdapter adapter = new ChoiceAdapter(getActivity(), options, false, premium);
        csLocation.setAdapter(adapter);

        // The UTM or Geo location key is chosen by the side's stored switch state, as in the datum
        // setup.
        if (spinnerRestoring) {
            if (inputMode)
                csLocation.setSelection(preferences.getBoolean(bulkMode ? prefInputBulkSwitch : prefInputSwitch) ? preferences.getInt(prefInputLocationUtm) : preferences.getInt(prefInputLocationGeo));
            else
                csLocation.setSelection(preferences.getBoolean(bulkMode ? prefOutputBulkSwitch : prefOutputSwitch) ? preferences.getInt(prefOutputLocationUtm) : preferences.getInt(prefOutputLocationGeo));
        }

        csLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView parent, View v, int position, long rowId) {
                // datums is the final list captured above, so positions index the same list the
                // adapter shows.
                locationIndex = position;
                Datum datum = datums.get(position);

                if (inputMode) {
                    // A new geographic system built from the chosen datum becomes the pending
                    // choice for the side being edited.
                    pendingInputGeo = new GeogCoordSystem(datum);
                } else {
                    pendingOutputGeo = new GeogCoordSystem(datum);
                }

                // Runs before spinnerRestoring is cleared, because populateProjectionSpinner reads
                // that flag to decide whether to restore the saved projection position.
                if (csProjection != null) populateProjectionSpinner(datum, csProjection);
                spinnerRestoring = false;
            }

            @Override public void onNothingSelected(AdapterView parent) {}
        });
    }

    /**
     * Fills the projection spinner with the projected systems listed for the chosen datum's name
     * and restores the saved projection position during the restore phase.
     */
    public final void populateProjectionSpinner(final Datum datum, AppCompatSpinner csProjection) {
        final List<ProjectedCoordSystem> pcsList = ProjectedCoordSystem.loadPcsList(datum.getName(), getContext());
        List<String> projectionNames = new ArrayList<String>();

        for (ProjectedCoordSystem proj: pcsList) projectionNames.add(proj.getName());

        ChoiceAdapter adapter = new ChoiceAdapter(getActivity(), projectionNames, false, premium);
        csProjection.setAdapter(adapter);

        // Same restore pattern as the location spinner, using the projection keys.
        if (spinnerRestoring) {
            if (inputMode)
                csProjection.setSelection(preferences.getBoolean(bulkMode ? prefInputBulkSwitch : prefInputSwitch) ? preferences.getInt(prefInputProjectionUtm) : preferences.getInt(prefInputProjectionGeo));
            else
                csProjection.setSelection(preferences.getBoolean(bulkMode ? prefOutputBulkSwitch : prefOutputSwitch) ? preferences.getInt(prefOutputProjectionUtm) : preferences.getInt(prefOutputProjectionGeo));
        }

        csProjection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView parent, View v, int position, long rowId) {
                spinnerRestoring = false;

                projectionIndex = position;

                if (inputMode) {
                    // The chosen list entry gets the pending geographic system from the location
                    // step, so the projected choice carries the chosen datum and location. That
                    // pending value is always set first, because this spinner is filled only from
                    // the location callback.
                    pendingInputProj = pcsList.get(position);
                    pendingInputProj.setGcs(pendingInputGeo);
                } else {
                    pendingOutputProj = pcsList.get(position);
                    pendingOutputProj.setGcs(pendingOutputGeo);
                }
            }

            @Override public void onNothingSelected(AdapterView parent) {}
        });
    }

    /**
     * Converts the single point in the visible fields along one of four paths set by the two
     * switches, writing the result or "--/--" into resultView. Empty fields get an error and focus
     * and stop the call. Any NumberFormatException, from the fields or from a zone that is not an
     * integer, ends in the invalid-number toast.
     */
    public final void convertSingle() {
        try {
            // Projected to projected: zone and hemisphere come from the input CRS name, and
            // formatPosition returns the finished text.
            if (inputSwitch.isChecked() && outputSwitch.isChecked()) {

                //input projected & output projected
                String eastingStr = eastingField.getText().toString().trim();
                String northingStr = northingField.getText().toString().trim();

                // The first empty field wins: its error is set and the method returns before the
                // other field is checked.
                if (eastingStr.isEmpty()) {
                    eastingField.setError(getActivity().getString(StringIds.fieldRequired));
                    eastingField.requestFocus(); return;
                }

                if (northingStr.isEmpty()) {
                    northingField.setError(getActivity().getString(StringIds.fieldRequired));
                    northingField.requestFocus();return;
                }

                // Clears errors left from an earlier attempt once both fields have text.
                eastingField.setError(null);
                northingField.setError(null);

                // Southern hemisphere when the grid letter extracted from the input CRS name is
                // exactly "S".
                boolean isUtmSouth = converter.extractMgrsGrid(inputProjCrs.getName()).contentEquals("S");
                String zone = converter.extractUtmZone(inputProjCrs.getName());

                String str = converter.formatPosition(Integer.parseInt(zone), isUtmSouth,
                        Double.parseDouble(eastingStr),
                        Double.parseDouble(northingStr),
                        inputProjCrs, outputProjCrs);

                // A null or empty result shows the "--/--" placeholder instead of clearing the
                // view.
                if (str != null && !str.isEmpty()) resultView.setText(str);
                else resultView.setText("--/--");

            } else if (inputSwitch.isChecked() && !outputSwitch.isChecked()) {

                //input projected & output unprojected
                String eastingStr = eastingField.getText().toString().trim();
                String northingStr = northingField.getText().toString().trim();

                if (eastingStr.isEmpty()) {
                    eastingField.setError(getActivity().getString(StringIds.fieldRequired));
                    eastingField.requestFocus();
                    return;
                }

                if (northingStr.isEmpty()) {
                    northingField.setError(getActivity().getString(StringIds.fieldRequired));
                    northingField.requestFocus();
                    return;
                }

                eastingField.setError(null);
                northingField.setError(null);

                boolean isUtmSouth = converter.extractMgrsGrid(inputProjCrs.getName()).contentEquals("S");
                String zone = converter.extractUtmZone(inputProjCrs.getName());

                // conversion failures here are only logged, the fields are still saved; an
                // unparsable number ends in the invalid-number toast, as in the other paths
                try {
                    double[] result = converter.convertUtmCoordinates(Integer.parseInt(zone),
                            isUtmSouth,
                            Double.parseDouble(eastingStr),
                            Double.parseDouble(northingStr),
                            inputProjCrs,
                            outputGeoCrs);

                    // A null result leaves the previous result text in place.
                    if (result != null) {
                        // The format is built from the decimal-places preference; with 3 places
                        // the value 12.345678 prints as "12.346". Locale.ENGLISH keeps '.' as the
                        // decimal mark on every device.
                        final int dp = preferences.getDecimalPlaces();
                        final String str = String.format(Locale.ENGLISH, "%." + dp + "f", result[0]) + ", " +
                                String.format(Locale.ENGLISH, "%." + dp + "f", result[1]);

                        resultView.setText(str);
                    }
                } catch (NumberFormatException e) {
                    throw e;
                } catch (Exception e) {
                    AppLog.logError("_err", e.getMessage());
                }
            } else if (!inputSwitch.isChecked() && outputSwitch.isChecked()) {

                //input unprojected & output projected
                String latStr = latField.getText().toString().trim();
                String lonStr = lonField.getText().toString().trim();

                if (latStr.isEmpty()) {
                    latField.setError(getActivity().getString(StringIds.fieldRequired));
                    latField.requestFocus();
                    return;
                }

                if (lonStr.isEmpty()) {
                    lonField.setError(getActivity().getString(StringIds.fieldRequired));
                    lonField.requestFocus();
                    return;
                }
                latField.setError(null);
                lonField.setError(null);

                // Both numbers are checked for range before converting; out-of-range input only
                // gets the toast, and the fields are still saved.
                if (converter.isValidLatLon(Double.parseDouble(latStr), Double.parseDouble(lonStr))) {

                    // For geographic to projected, the zone is taken from the output CRS name and
                    // passed along with it.
                    String zone = converter.extractUtmZone(outputProjCrs.getName());

                    final String str = converter.formatUtmInZone(Double.parseDouble(latStr),
                            Double.parseDouble(lonStr),
                            inputGeoCrs,
                            outputProjCrs,
                            Integer.parseInt(zone));

                    // Same placeholder rule as the projected-to-projected path.
                    if (str != null && !str.isEmpty()) resultView.setText(str);
                    else resultView.setText("--/--");

                } else
                    AppUtils.showToast("Valid input range:[-90 <= lat <= 90] & [-180 <= lon < 180]", getActivity());

            } else {

                //input unprojected & output unprojected
                String latStr = latField.getText().toString().trim();
                String lonStr = lonField.getText().toString().trim();

                if (latStr.isEmpty()) {
                    latField.setError(getActivity().getString(StringIds.fieldRequired));
                    latField.requestFocus();
                    return;
                }

                if (lonStr.isEmpty()) {
                    lonField.setError(getActivity().getString(StringIds.fieldRequired));
                    lonField.requestFocus();
                    return;
                }

                latField.setError(null);
                lonField.setError(null);

                // Geographic to geographic: after the range check, convertIfNeeded returns the
                // pair, or null, which shows "--/--".
                if (converter.isValidLatLon(Double.parseDouble(latStr), Double.parseDouble(lonStr))) {

                    double[] pts = converter.convertIfNeeded(Double.parseDouble(latStr),
                            Double.parseDouble(lonStr),
                            inputGeoCrs,
                            outputGeoCrs);

                    if (pts != null) {
                        final int dp = preferences.getDecimalPlaces();
                        final String str = String.format(Locale.ENGLISH, "%." + dp + "f", pts[0]) + ", " +
                                String.format(Locale.ENGLISH, "%." + dp + "f", pts[1]);

                        resultView.setText(str);

                    } else resultView.setText("--/--");

                } else
                    AppUtils.showToast("Valid input range:[-90 <= lat <= 90] & [-180 <= lon < 180]", getActivity());
            }
            // Reached after every path that did not return early, so fields are saved whether the
            // conversion gave a result or not.
            saveInputFields();
        } catch (NumberFormatException e) {
            AppUtils.showToast(getActivity().getString(StringIds.invalidNumber), getActivity());
        }
    }

    /**
     * Runs the bulk conversion on a worker thread, one input line at a time, filling bulkResults
     * while a determinate progress dialog shows the share of lines done. The host is told through
     * onBulkFinished when the last line is done.
     */
    public final void convertBulk() {
        final int linesLimit;

        // Premium means no line limit, marked by -1.
        if (preferences.isPremium()) {
            linesLimit = -1; //unlimited

            if (eventLogger != null)
                eventLogger.reportEvent(logTag, getActivity().getString(StringIds.bulkTransformTitle), "");

        } else {
            // Without premium, the limit comes from the license manager, and checkAndUse must pass
            // or the method returns with nothing converted. This check comes before the
            // empty-input check below, so checkAndUse is called even when the box is empty.
            linesLimit = licenseManager.getItemLimit(licenseKey);

            if (licenseManager.checkAndUse(licenseKey)) {
                if (eventLogger != null)
                    eventLogger.reportEvent(logTag, getActivity().getString(StringIds.bulkTransformTitle), "");
            }
            else return;
        }

        // Read on the UI thread before the worker starts, so edits made while converting do not
        // affect the run.
        final String input = bulkInput.getText().toString().trim();

        if (input.isEmpty()) {
            bulkInput.requestFocus();
            return;
        }
        // New lists for each run; anything holding the old lists keeps the previous results.
        bulkResults = new ArrayList<>(); bulkTemp = new ArrayList<>();

        // A determinate bar from 0 to 100 that the loop's finally block sets to the share of lines
        // done.
        final ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(progressBar);
        builder.setCancelable(false);
        builder.setTitle("Converting..");
        final AlertDialog dlg = builder.create();
        dlg.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // One coordinate pair per "\n"-separated line.
                String[] data = input.split("\n");

                if (data != null && data.length > 0) {
                    String firstLine = data[0];
                    // The first line sets the delimiter for every line. A space wins over a comma
                    // when both appear: "45.1, 7.6" gives a space, "45.1,7.6" gives a comma.
                    if (firstLine.contains(String.valueOf(' '))) delimiter = ' ';
                    else if (firstLine.contains(String.valueOf(','))) delimiter = ',';

                    // With 500 lines and a limit of 100, only the first 100 are converted; the
                    // rest get no entry.
                    int lim = data.length;
                    if (linesLimit != -1) lim = Math.min(data.length, linesLimit);

                    for (int i = 0; i < lim; i++) {
                        try {
                            // Any exception while parsing or converting a line is caught below and
                            // recorded as "?", and the loop moves on to the next line.
                            coordParser = CoordParser.create(data[i], delimiter);
                            coordParser.split();
                            String[] coordStr = coordParser.getFields();

                            // The path is chosen by the two switches as in convertSingle, and the
                            // first two fields of the line are the coordinate pair in every path.
                            boolean input_utm = inputSwitch.isChecked();
                            boolean output_utm = outputSwitch.isChecked();

                            if (input_utm && output_utm) {
                                //input utm & output utm
                                if (bulkResults.isEmpty()) {
                                    // Added only while the list is still empty, so it comes before
                                    // the first entry of the run.
                                    bulkResults.add(String.format(Locale.ENGLISH, "# CRS: %s", outputProjCrs.getName()));
                                }
                                String eastingStr = coordStr[0];
                                String northingStr = coordStr[1];

                                // A line with an empty field gets "?"; continue still runs the
                                // finally block below.
                                if (eastingStr.isEmpty() || northingStr.isEmpty()) {
                                    bulkResults.add("?");
                                    continue;
                                }
                                // Zone and hemisphere come from the input CRS name, as in the
                                // single-point path.
                                boolean isUtmSouth = converter.extractMgrsGrid(inputProjCrs.getName()).contentEquals("S");
                                String zone = converter.extractUtmZone(inputProjCrs.getName());

                                String result = converter.formatPosition(Integer.parseInt(zone), isUtmSouth,
                                        Double.parseDouble(eastingStr),
                                        Double.parseDouble(northingStr),
                                        inputProjCrs, outputProjCrs);

                                // Empty or null results become "?", keeping one entry per
                                // processed line.
                                if (result != null && !result.isEmpty())
                                    bulkResults.add(String.format(Locale.ENGLISH, "%s", result));
                                else
                                    bulkResults.add("?");

                            } else if (input_utm && !output_utm) {
                                //input utm & output geo
                                if (bulkResults.isEmpty()) {
                                    // Header naming the geographic output CRS for the
                                    // UTM-to-geographic path.
                                    bulkResults.add(String.format(Locale.ENGLISH, "# CRS: %s", outputGeoCrs.getName()));
                                }

                                String eastingStr = coordStr[0];
                                String northingStr = coordStr[1];

                                if (eastingStr.isEmpty() || northingStr.isEmpty()) {
                                    bulkResults.add("?");
                                    continue;
                                }

                                boolean isUtmSouth = converter.extractMgrsGrid(inputProjCrs.getName()).contentEquals("S");
                                String zone = converter.extractUtmZone(inputProjCrs.getName());

                                double[] result = converter.convertUtmCoordinates(Integer.parseInt(zone),
                                        isUtmSouth,
                                        Double.parseDouble(eastingStr),
                                        Double.parseDouble(northingStr),
                                        inputProjCrs,
                                        outputGeoCrs);

                                if (result != null) {
                                    // The decimal-places preference is read again for every line.
                                    final int dp = preferences.getDecimalPlaces();
                                    // The two numbers are joined with a bare comma here, while the
                                    // geographic-to-geographic path joins them with a comma and a
                                    // space.
                                    final String str = String.format(Locale.ENGLISH, "%." + dp + "f", result[0]) + "," +
                                            String.format(Locale.ENGLISH, "%." + dp + "f", result[1]);

                                    bulkResults.add(String.format(Locale.ENGLISH, "%s", str));
                                } else
                                    bulkResults.add("?");

                            } else if (!input_utm && output_utm) {
                                //input geo & output utm
                                if (bulkResults.isEmpty()) {
                                    bulkResults.add(String.format(Locale.ENGLISH, "# CRS: %s", outputProjCrs.getName()));
                                }

                                String latStr = coordStr[0];
                                String lonStr = coordStr[1];

                                if (latStr.isEmpty() || lonStr.isEmpty()) {
                                    bulkResults.add("?");
                                    continue;
                                }

                                // Out-of-range pairs show the range toast and get "?".
                                if (converter.isValidLatLon(Double.parseDouble(latStr), Double.parseDouble(lonStr))) {
                                    String zone = converter.extractUtmZone(outputProjCrs.getName());

                                    String str = converter.formatUtmInZone(
                                            Double.parseDouble(latStr),
                                            Double.parseDouble(lonStr),
                                            inputGeoCrs,
                                            outputProjCrs,
                                            Integer.parseInt(zone));

                                    if (str != null && !str.isEmpty())
                                        bulkResults.add(String.format(Locale.ENGLISH, "%s", str));
                                    else
                                        bulkResults.add("?");
                                } else {
                                    // Shown once for each out-of-range line, so many bad lines
                                    // give many toasts.
                                    AppUtils.showToast("Valid input range:[-90 <= lat <= 90] & [-180 <= lon < 180]", getActivity());
                                    bulkResults.add("?");
                                }
                            } else {
                                //input geo & output geo
                                if (bulkResults.isEmpty()) {
                                    bulkResults.add(String.format(Locale.ENGLISH, "# CRS: %s", outputGeoCrs.getName()));
                                }

                                String latStr = coordStr[0];
                                String lonStr = coordStr[1];

                                if (latStr.isEmpty() || lonStr.isEmpty()) {
                                    bulkResults.add("?");
                                    continue;
                                }

                                // Same range check and conversion as the single-point geographic
                                // path, writing "?" for invalid or null results.
                                if (converter.isValidLatLon(Double.parseDouble(latStr), Double.parseDouble(lonStr))) {

                                    double[] pts = converter.convertIfNeeded(Double.parseDouble(latStr),
                                            Double.parseDouble(lonStr),
                                            inputGeoCrs,
                                            outputGeoCrs);

                                    if (pts != null) {
                                        final int dp = preferences.getDecimalPlaces();
                                        // Joined with a comma and a space, like convertSingle.
                                        final String str = String.format(Locale.ENGLISH, "%." + dp + "f", pts[0]) + ", " +
                                                String.format(Locale.ENGLISH, "%." + dp + "f", pts[1]);

                                        bulkResults.add(str);
                                    } else
                                        bulkResults.add("?");
                                } else bulkResults.add("?");
                            }
                            // Stores the bulk text after each line that finished without an
                            // exception.
                            saveInputFields();
                        }
                        catch (Exception ex) {
                            // NumberFormatException from a bad field lands here too, so a bad line
                            // never stops the run.
                            AppLog.logError("_bulk", ex.getMessage());
                            bulkResults.add("?");
                        }
                        finally {
                            // Runs for skipped lines too. Percentage of lines done, truncated:
                            // with lim 3 it goes 33, 66, 100. It reaches 100 only when i+1 equals
                            // lim.
                            final int progress = (int)(((i+1)/(double)lim) * 100);

                            // Moves the bar on for every line, including skipped and failed ones.
                            progressBar.setProgress(progress);

                            if (progress == 100) {
                                dlg.dismiss();
                                // Called only after the last line's entry is in bulkResults.
                                if (listener != null) listener.onBulkFinished();
                            }
                        }
                    }
                    // With a line limit of 0 no step reaches 100.
                    if (lim == 0) {
                        dlg.dismiss();
                        if (listener != null) listener.onBulkFinished();
                    }
                } else AppUtils.showToast(getActivity().getString(StringIds.noInput), getActivity());
            }
        }).start();
    }

    /**
     * Bulk mode shows the file button and the bulk box together and hides the single-point fields;
     * false does the reverse.
     */
    public final void setBulkLayoutVisible(boolean show) {
        fileButton.setVisibility(show ? View.VISIBLE : View.GONE);
        bulkScrollView.setVisibility(show ? View.VISIBLE : View.GONE);
        singleInputLayout.setVisibility(!show ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds both panels from the stored state each time the fragment comes back, so a change
     * made elsewhere, such as a purchase, takes effect here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Must be refreshed before the panel updates, whose non-premium checks read it.
        premium = preferences.isPremium();

        // updateUi is true, so the switch is set and the clipboard checked. If the stored value
        // differs from the switch, setChecked also fires the switch listener, which runs the panel
        // update once more without the UI part.
        updateInputPanel(preferences.getBoolean(bulkMode ? prefInputBulkSwitch : prefInputSwitch), true);
        updateOutputPanel(preferences.getBoolean(bulkMode ? prefOutputBulkSwitch : prefOutputSwitch), true);

        // Both managers are null-checked, as they may be unset when onResume runs.
        if (eventLogger != null) eventLogger.resumePinging();
        if (adManager != null) adManager.setFragment(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Field text is saved whenever the fragment leaves the foreground, so updateInputPanel can
     * restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveInputFields();

        // The ad manager stays attached; only its banner is hidden until the next resume.
        if (adManager != null) adManager.hideBanner();
    }

    /**
     * After this, the listener null checks skip callbacks such as a bulk run finishing on its
     * worker thread.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Callbacks to the hosting activity.
     */
    public interface TransformListener {
        /**
         * Sent when the navigation button is tapped.
         */
        void onSettingsRequested();
        /**
         * Sent once per bulk run after the last line is done, or at once when the line limit is 0.
         */
        void onBulkFinished();
    }
}
