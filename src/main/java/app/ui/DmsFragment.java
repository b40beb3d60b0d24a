package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.coordinate.CoordinateHelper;
import app.coordinate.PlaceDetails;
import app.events.ConversionListener;
import app.events.DataChangeNotifier;
import app.geo.convert.CoordinateConverter;
import app.history.HistoryEntry;
import app.history.HistoryManager;
import app.model.Waypoint;
import app.monetize.AppSettings;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.prefs.ClipboardReader;
import app.prefs.Feature;
import app.prefs.FeatureManager;
import app.resources.Ids;
import app.resources.StringIds;
import app.resources.Strings;
import app.updates.PushClient;
import com.selvotra.core.views.CustomEditText;
import com.braravex.degrees2utm.activities.SaveWaypointActivity;
import com.braravex.degrees2utm.activities.ShareCoordinateActivity;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DmsFragment extends Fragment implements View.OnClickListener {

    public final String logTag = "DMS Fragment";
    public ConversionListener listener;

    public CustomEditText latDegrees;
    public CustomEditText latMinutes;
    public CustomEditText latSeconds;
    public CustomEditText latHemisphere;

    public CustomEditText lonDegrees;
    public CustomEditText lonMinutes;
    public CustomEditText lonSeconds;
    public CustomEditText lonHemisphere;


    public TextView titleView;
    public TextView datumView;

    public TextView utmView;
    public TextView decimalView;
    public TextView utmLabel;
    public TextView firstResultView;
    public TextView secondResultView;

    public ImageView detailsIcon;

    public CoordinateHelper converter;

    public View rootView;
    public final String[] hemisphereLetters = new String[]{"N", "W"};
    public HistoryManager history;
    public AppSettings settings;

    public PushClient analytics;
    public final CoordinateConverter dmsMath = new CoordinateConverter();

    public boolean locationEnabled;
    public FeatureManager licenseManager;
    public String featureName;

    public GeogCoordSystem datum;
    public ProjectedCoordSystem projection;
    public int zoneIndex;
    public int unitIndex;
    public int formatIndex;


    public DmsFragment() {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof ConversionListener) {
            listener = (ConversionListener) context;

        } else {
            throw new RuntimeException(context + " must implement ConversionFragmentListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(Strings.dmsFragmentLayout, container, false);

        titleView = rootView.findViewById(Ids.title);
        titleView.setText(requireContext().getString(StringIds.dmsTitle));

        datumView = rootView.findViewById(Ids.datum);
        View closeButton = rootView.findViewById(Ids.closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClose();
                }

            }
        });

        View historyButton = rootView.findViewById(Ids.historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onShowFormat(HistoryEntry.CoordinateFormat.DMS.name());

                }
            }
        });

        HistoryFragment.getInstance().setListener(new HistoryFragment.HistoryListener() {
            @Override
            public void onDismissed() {
                if (listener != null) {
                    listener.onClose();
                }

            }

            @Override
            public void onItemSelected(HistoryEntry item) {
                String[] latFields = new String[4];
                String[] lonFields = new String[4];
                try {
                    parseCoordinates(item.getInput(), latFields, lonFields);
                    setFieldValues(latFields, lonFields);
                    saveFields();

                } catch (Exception e) {
                    AppLog.logError("TAG", e.getMessage());
                }
            }
        });

        rootView.findViewById(Ids.firstOptionalRow).setVisibility(View.GONE);
        rootView.findViewById(Ids.secondOptionalRow).setVisibility(View.GONE);

        latDegrees = rootView.findViewById(Ids.latDegrees);
        latMinutes = rootView.findViewById(Ids.latMinutes);
        latSeconds = rootView.findViewById(Ids.latSeconds);
        lonDegrees = rootView.findViewById(Ids.lonDegrees);
        lonMinutes = rootView.findViewById(Ids.lonMinutes);
        lonSeconds = rootView.findViewById(Ids.lonSeconds);

        utmView = rootView.findViewById(Ids.utmResult);
        decimalView = rootView.findViewById(Ids.decimalResult);
        firstResultView = rootView.findViewById(Ids.firstResult);
        secondResultView = rootView.findViewById(Ids.secondResult);
        utmLabel = rootView.findViewById(Ids.utmLabel);

        View btnConvert = rootView.findViewById(Ids.convertButton);
        btnConvert.setOnClickListener(this);

        View btnMap = rootView.findViewById(Ids.mapButton);
        btnMap.setOnClickListener(this);

        View btnClear = rootView.findViewById(Ids.clearButton);
        btnClear.setOnClickListener(this);

        View btnSave = rootView.findViewById(Ids.saveButton);
        btnSave.setOnClickListener(this);

        View btnShare = rootView.findViewById(Ids.shareButton);
        btnShare.setOnClickListener(this);

        latHemisphere = rootView.findViewById(Ids.latHemisphere);
        latHemisphere.addTextChangedListener(latHemisphereWatcher);

        lonHemisphere = rootView.findViewById(Ids.lonHemisphere);
        lonHemisphere.addTextChangedListener(lonHemisphereWatcher);

        detailsIcon = rootView.findViewById(Ids.clipboardIcon);
        detailsIcon.setVisibility(View.GONE);

        settings = new AppSettings(requireContext());
        history = new HistoryManager(requireContext());
        converter = new CoordinateHelper(requireActivity());
        analytics = PushClient.getInstance(requireContext());

        licenseManager = FeatureManager.getInstance(requireContext());
        featureName = requireContext().getString(StringIds.dmsFeature);
        Feature feature = new Feature(featureName, requireContext());
        licenseManager.register(feature);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        saveFields();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        datumView.setText(settings.getGeogCoordSystem().getDatum().getName());
        locationEnabled = settings.isLocationEnabled();
        zoneIndex = settings.getMgrsPrecision();
        unitIndex = settings.getDecimalPlaces();
        datum = settings.getGeogCoordSystem();
        projection = settings.getProjectedCoordSystem();
        formatIndex = settings.getFormatIndex();

        utmLabel.setText("UTM (" + settings.getProjectedCoordSystem().getGcs().getDatum().getName() + ")");

        latDegrees.requestFocus();

        // Restore the last entered values
        PlaceDetails place = settings.getSavedCoordinate();

        latDegrees.setText(place.getName());
        latMinutes.setText(place.getLink());
        latSeconds.setText(place.getImage());
        latHemisphere.setText(place.getSubtitle());

        lonDegrees.setText(place.getType());
        lonMinutes.setText(place.getIcon());
        lonSeconds.setText(place.getUrl());
        lonHemisphere.setText(place.getAddress());

        lonHemisphere.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_GO) {
                    validateFields();
                    if (analytics != null) {
                        analytics.reportEvent("DMS Fragment", requireContext().getString(StringIds.convertEvent), "");
                    }
                }

                return true;
            }
        });

        if (latDegrees.hasFocus() && settings.shouldCheckClipboard()) {
            checkClipboard();
        }

        if (analytics != null) {
            analytics.resumePinging();
        }


    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == Ids.convertButton) {
            AppUtils.hideKeyboard(requireContext());
            validateFields();
            if (analytics != null) {
                analytics.reportEvent("DMS Fragment", requireContext().getString(StringIds.convertEvent), "");
            }

        } else if (view.getId() == Ids.mapButton) {
            saveFields();
            if (validateFields()) {
                listener.onConvert(new Waypoint(converter.getLatitude(), converter.getLongitude()));
            }

        } else if (view.getId() == Ids.shareButton) {
            if (validateFields()) {
                converter.showDetails();
                Intent shareActivity = new Intent(requireContext(), ShareCoordinateActivity.class);
                requireContext().startActivity(shareActivity);
            }

        } else if (view.getId() == Ids.clearButton) {
            clearFields();

        } else if (view.getId() == Ids.saveButton) {
            if (validateFields()) {

                DataChangeNotifier.getInstance().setListener(new DataChangeNotifier.DataChangeListener() {
                    @Override
                    public void onWaypointAdded(Waypoint data) {

                    }

                    @Override
                    public void onWaypointUpdated(int index, Waypoint data) {

                    }
                });

                SaveWaypointActivity.setWaypointForEdit(new Waypoint(converter.getLatitude(), converter.getLongitude()));
                Intent intent = new Intent(requireContext(), SaveWaypointActivity.class);
                intent.putExtra("isEdit", false);
                startActivity(intent);
            }
        }

    }

    public void clearFields() {
        latDegrees.setText("");
        latMinutes.setText("");
        latSeconds.setText("");
        lonDegrees.setText("");
        lonMinutes.setText("");
        lonSeconds.setText("");
        utmView.setText("");
        decimalView.setText("");
        firstResultView.setText("");
        secondResultView.setText("");
        latDegrees.requestFocus();
    }

    private void setFieldValues(String[] latFields, String[] lonFields) {
        latDegrees.setText(latFields[0]);
        latMinutes.setText(latFields[1]);
        latSeconds.setText(latFields[2]);
        latHemisphere.setText(latFields[3]);

        lonDegrees.setText(lonFields[0]);
        lonMinutes.setText(lonFields[1]);
        lonSeconds.setText(lonFields[2]);
        lonHemisphere.setText(lonFields[3]);
    }

    private void showResults(CoordinateHelper converter) {
        decimalView.setText(converter.getLatitudeText() + ",  " + converter.getLongitudeText());
        utmView.setText(converter.getUtmZone() + "  " + converter.getUtmBand());
        firstResultView.setText(converter.getExtraCoordinate());
        secondResultView.setText(converter.getPlusCode());
    }

    private boolean validateFields() {

        if (TextUtils.isEmpty(latDegrees.getText())) {
            latDegrees.setError(getResources().getString(StringIds.requiredField));
            latDegrees.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(latMinutes.getText())) {
            latMinutes.setError(getResources().getString(StringIds.requiredField));
            latMinutes.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(latSeconds.getText())) {
            latSeconds.setError(getResources().getString(StringIds.requiredField));
            latSeconds.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(latHemisphere.getText())) {
            latHemisphere.setError(getResources().getString(StringIds.invalidLatHemisphere));
            latHemisphere.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(lonDegrees.getText())) {
            lonDegrees.setError(getResources().getString(StringIds.requiredField));
            lonDegrees.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(lonMinutes.getText())) {
            lonMinutes.setError(getResources().getString(StringIds.requiredField));
            lonMinutes.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(lonSeconds.getText())) {
            lonSeconds.setError(getResources().getString(StringIds.requiredField));
            lonSeconds.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(lonHemisphere.getText())) {
            lonHemisphere.setError(getResources().getString(StringIds.invalidLonHemisphere));
            lonHemisphere.requestFocus();
            return false;
        }

        if (!settings.isLicensed()) {
            boolean hasLicense = licenseManager.checkAndUse(featureName);
            if (!hasLicense) {
                return false;
            }
            AppLog.logWarning("_usage", "[ dms conversion ]");
        }

        try {

            int latDeg = Integer.parseInt(latDegrees.getText().toString());
            int latMin = Integer.parseInt(latMinutes.getText().toString());

            String secsLat = latSeconds.getText().toString().replace(",", "");
            latSeconds.setText(secsLat);
            double latSec = Double.parseDouble(secsLat);
            String latHemi = latHemisphere.getText().toString().trim();

            int lonDeg = Integer.parseInt(lonDegrees.getText().toString());
            int lonMin = Integer.parseInt(lonMinutes.getText().toString());

            String secsLon = lonSeconds.getText().toString().replace(",", "");
            lonSeconds.setText(secsLon);
            double lonSec = Double.parseDouble(secsLon);
            String lonHemi = lonHemisphere.getText().toString().trim();

            double latValue = dmsMath.dmsToDecimal(latDeg, latMin, latSec);
            double lonValue = dmsMath.dmsToDecimal(lonDeg, lonMin, lonSec);
            if (!latHemi.contentEquals("N")) { //only 2 cases possible N or S
                latValue = -latValue;
            }
            if (!lonHemi.contentEquals("E")) { //only 2 possibles E or W
                lonValue = -lonValue;
            }

            String latInputText = latDeg + getString(StringIds.degreeSymbol) + " " + latMin + "' " + latSec + "\" " + latHemi;
            String lonInputText = lonDeg + getString(StringIds.degreeSymbol) + " " + lonMin + "' " + lonSec + "\" " + lonHemi;

            converter.updateFromMap(latValue, lonValue, datum, projection, zoneIndex, unitIndex);

            if (!converter.hasError()) {
                showResults(converter);
                history.insert(new HistoryEntry(latInputText + "," + lonInputText, HistoryEntry.CoordinateFormat.DMS));

                return true;
            } else {
                AppUtils.showToast(requireContext().getString(StringIds.invalidCoordinates), requireContext());
                return false;
            }

        } catch (NumberFormatException e) {
            AppUtils.showToast(requireContext().getString(StringIds.invalidCoordinates), requireContext());
        }

        return false;
    }

    // Splits text such as 40° 26' 46.3" N into degrees, minutes, seconds and hemisphere
    public final void parseCoordinates(String input, String[] latFields, String[] lonFields) {
        System.out.println("\ninput = " + input);
        input = AppUtils.normalizeQuotes(input);
        Pattern pattern = Pattern.compile("(\\d+)([°\\s]+)(\\d+)([\'\\s]+)(\\d+[\\s.\\d]+)([\"])([\\sNSWE]+)");
        Matcher matcher = pattern.matcher(input.trim());

        while (matcher.find()) {
            String test = matcher.group().replace(" ", "");

            if (test.contains("S") || test.contains("N")) {
                latFields[0] = (matcher.group(1).trim());
                latFields[1] = (matcher.group(3).trim());
                latFields[2] = (matcher.group(5).trim());
                latFields[3] = (matcher.group(7).trim());
            }

            if (test.contains("E") || test.contains("W")) {
                lonFields[0] = (matcher.group(1).trim());
                lonFields[1] = (matcher.group(3).trim());
                lonFields[2] = (matcher.group(5).trim());
                lonFields[3] = (matcher.group(7).trim());
            }

        }
    }

    public final void checkClipboard() {
        ClipboardReader clipboardReader = new ClipboardReader();

        String text = clipboardReader.readText(requireContext());
        if (text != null) {
            String[] latFields = new String[4];
            String[] lonFields = new String[4];

            try {
                parseCoordinates(text, latFields, lonFields);
                if (TextUtils.isEmpty(latFields[2]) || TextUtils.isEmpty(lonFields[2])) {
                } else {
                    detailsIcon.setVisibility(View.VISIBLE);
                    detailsIcon.setOnClickListener(new CoordinateDialog(this, latFields, lonFields));
                }

            } catch (Exception e) {
            }
        }

    }


    public final TextWatcher latHemisphereWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String hem = latHemisphere.getText().toString().trim();

            if (!hem.isEmpty() && !hem.contentEquals(hemisphereLetters[0]) && !hem.contentEquals("S")) {
                latHemisphere.setText("");
                latHemisphere.setError(getResources().getString(StringIds.invalidLatHemisphere));
            } else {
                latHemisphere.setError(null);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    public final TextWatcher lonHemisphereWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String hem = lonHemisphere.getText().toString().trim();

            if (!hem.isEmpty() && !hem.contentEquals(hemisphereLetters[1]) && !hem.contentEquals("E")) {
                lonHemisphere.setText("");
                lonHemisphere.setError(getResources().getString(StringIds.invalidLonHemisphere));
            } else {
                lonHemisphere.setError(null);
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    public class CoordinateDialog implements View.OnClickListener {

        final DmsFragment fragment;
        final String[] latFields;
        final String[] lonFields;

        public CoordinateDialog(DmsFragment fragment, String[] latFields, String[] lonFields) {
            this.fragment = fragment;
            this.latFields = latFields;
            this.lonFields = lonFields;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.requireContext());
            alertDialogBuilder.setTitle(fragment.requireContext().getString(StringIds.clipboardCoordinatesTitle));
            String extraData = "lat: " + latFields[0] + "° " + latFields[1] + "' " + latFields[2] + "\" " + latFields[3] + "\n"
                    + "lon: " + lonFields[0] + "° " + lonFields[1] + "' " + lonFields[2] + "\" " + lonFields[3];

            alertDialogBuilder.setMessage(extraData);

            alertDialogBuilder.setPositiveButton(android.R.string.ok, new OkListener());
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, new CancelListener());

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }

        public class OkListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                fragment.setFieldValues(latFields, lonFields);
                detailsIcon.setVisibility(View.INVISIBLE);
            }
        }

        public class CancelListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                detailsIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    public final void saveFields() {
        String latDegText = latDegrees.getText().toString().trim();
        String latMinText = latMinutes.getText().toString().trim();
        String latSecText = latSeconds.getText().toString().trim();
        String latHemText = latHemisphere.getText().toString().trim();

        String lonDegText = lonDegrees.getText().toString().trim();
        String lonMinText = lonMinutes.getText().toString().trim();
        String lonSecText = lonSeconds.getText().toString().trim();
        String lonHemText = lonHemisphere.getText().toString().trim();


        PlaceDetails place = new PlaceDetails(
                latDegText, latMinText, latSecText, latHemText, lonDegText, lonMinText, lonSecText, lonHemText);

        settings.saveCoordinate(place);
    }

}
