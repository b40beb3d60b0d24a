package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.coordinate.CoordinateHelper;
import app.coordinate.PlaceDetails;
import app.geo.convert.CoordinateConverter;
import app.history.HistoryEntry;
import app.history.HistoryManager;
import app.events.ConversionListener;
import app.events.DataChangeNotifier;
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
import app.model.Waypoint;
import com.selvotra.core.views.CustomEditText;
import com.braravex.degrees2utm.activities.SaveWaypointActivity;
import com.braravex.degrees2utm.activities.ShareCoordinateActivity;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DdmConversionFragment extends Fragment implements OnClickListener {
    public View rootView;
    public CustomEditText latDegrees, lonDegrees;
    public CustomEditText latMinutes, lonMinutes;
    public CustomEditText latHemisphere, lonHemisphere;
    public TextView eastingText, northingText;
    public TextView zoneText, bandText;
    public TextView titleText, utmLabel;
    public ImageView clipboardIcon;
    public TextView datumLabel;
    public boolean hasDatumFlag;
    public GeogCoordSystem datum;
    public ProjectedCoordSystem ellipsoid;
    public int datumIndex, zoneIndex;
    public final String logTag = "DDM Fragment";
    public AppSettings converter;
    public CoordinateHelper coordinateModel;
    public final CoordinateConverter calculator = new CoordinateConverter();
    public ConversionListener listener;
    public PushClient analytics;
    public HistoryManager historyStore;
    public FeatureManager usageLimiter;
    public String usageKey;

    /**
     * Scans input for degrees-minutes-hemisphere groups such as "45° 30.5' N, 122° 15.25' W". That
     * example gives latParts {"45","30.5","N"} and lonParts {"122","15.25","W"}. Both arrays need
     * at least 3 slots. Slots stay untouched when nothing matches, and a later match overwrites an
     * earlier one.
     */
    public static void parseCoordinates(String input, String latParts[], String lonParts[]) {
        System.out.println("\ninput = " + input);
        input = AppUtils.normalizeQuotes(input);
        // Groups: 1 = whole degrees, 2 = degree sign or spaces, 3 = minutes with decimals, 4 =
        // apostrophe or spaces, 5 = hemisphere letters.
        Pattern p1 = Pattern.compile("(\\d+)([°\\s]+)(\\d+[\\s.\\d]+)(['\\s]+)([\\sNSWE]+)");
        Matcher m1 = p1.matcher(input.trim());
        String temp;
        while (m1.find()) {
            temp = m1.group();
            temp = temp.replace(" ", "");
            // Only group 5 can hold letters, so the letters it holds decide whether the match
            // fills latitude, longitude or neither.
            if (temp.contains("S") || temp.contains("N")) {
                latParts[0] = m1.group(1).trim();
                latParts[1] = m1.group(3).trim();
                latParts[2] = m1.group(5).trim();
            }
            if (temp.contains("E") || temp.contains("W")) {
                lonParts[0] = m1.group(1).trim();
                lonParts[1] = m1.group(3).trim();
                lonParts[2] = m1.group(5).trim();
            }


        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ConversionListener; attaching to any other context
        // throws.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(Strings.ddmFragment, container, false);
        titleText = rootView.findViewById(Ids.titleText);
        titleText.setText(getContext().getString(StringIds.ddmTitle));
        datumLabel = rootView.findViewById(Ids.datumText);
        View cancelBtn = rootView.findViewById(Ids.closeButton);
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        View formatBtn = rootView.findViewById(Ids.formatButton);
        formatBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFormatSelected(HistoryEntry.CoordinateFormat.DDM.name());
                }
            }
        });
        // Selecting a history entry re-parses its stored text, fills the six fields and persists
        // them. Parse failures are only logged.
        HistoryFragment.getInstance().setListener(new HistoryFragment.HistoryListener() {
            @Override
            public void onItemSelected(HistoryEntry entry) {
                String latParts[] = new String[3];
                String lonParts[] = new String[3];
                try {
                    parseCoordinates(entry.getInput(), latParts, lonParts);
                    fillFields(latParts, lonParts);
                    collectInputs();
                } catch (Exception e) {
                    AppLog.logError("DDM Fragment", e.getMessage());

                }
            }

            @Override
            public void onDismissed() {
                if (listener != null)
                    listener.onClose();
            }
        });

        // The MGRS header and row are hidden on this DDM screen.
        View degree_mgrs = rootView.findViewById(Ids.mgrsHeader);
        degree_mgrs.setVisibility(View.GONE);
        degree_mgrs = rootView.findViewById(Ids.mgrsRow);
        degree_mgrs.setVisibility(View.GONE);
        latDegrees = rootView.findViewById(Ids.latDegreesInput);
        latMinutes = rootView.findViewById(Ids.latMinutesInput);
        lonDegrees = rootView.findViewById(Ids.lonDegreesInput);
        lonMinutes = rootView.findViewById(Ids.lonMinutesInput);
        latHemisphere = rootView.findViewById(Ids.latHemisphereInput);
        latHemisphere.addTextChangedListener(latHemisphereWatcher);
        lonHemisphere = rootView.findViewById(Ids.lonHemisphereInput);
        lonHemisphere.addTextChangedListener(lonHemisphereWatcher);
        eastingText = rootView.findViewById(Ids.eastingText);
        northingText = rootView.findViewById(Ids.northingText);
        zoneText = rootView.findViewById(Ids.zoneText);
        bandText = rootView.findViewById(Ids.bandText);
        utmLabel = rootView.findViewById(Ids.utmLabel);
        OnClickListener clickListener = this;
        rootView.findViewById(Ids.convertButton).setOnClickListener(clickListener);
        rootView.findViewById(Ids.createWaypointButton).setOnClickListener(clickListener);
        rootView.findViewById(Ids.clearButton).setOnClickListener(clickListener);
        rootView.findViewById(Ids.saveButton).setOnClickListener(clickListener);
        rootView.findViewById(Ids.shareButton).setOnClickListener(clickListener);
        // should not accept letters
        latMinutes.setKeyListener(DigitsKeyListener.getInstance(false, true));
        lonMinutes.setKeyListener(DigitsKeyListener.getInstance(false, true));
        clipboardIcon = rootView.findViewById(Ids.clipboardIcon);
        clipboardIcon.setVisibility(View.GONE);
        converter = new AppSettings(getContext());
        historyStore = new HistoryManager(getContext());
        coordinateModel = new CoordinateHelper(getActivity());

        analytics = PushClient.getInstance(getContext());

        usageLimiter = FeatureManager.getInstance(getContext());
        usageKey = getContext().getString(StringIds.ddmUsageKey);
        // A usage feature is registered under the DDM key on every view creation.
        // validateAndConvert counts uses against this key.
        Feature limit = new Feature(usageKey, getContext());

        usageLimiter.register(limit);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        // Persists the current field text so onResume can put it back.
        collectInputs();

        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        PlaceDetails placed;

        // Datum, zone and coordinate systems are re-read from settings on every resume, not cached
        // from onCreateView.
        datumLabel.setText(converter.getGeogCoordSystem().getDatum().getName());
        hasDatumFlag = converter.isDatumFlagSet();
        datumIndex = converter.getMgrsPrecision();
        zoneIndex = converter.getDecimalPlaces();
        datum = converter.getGeogCoordSystem();
        ellipsoid = converter.getProjectedCoordSystem();
        utmLabel.setText("UTM (" + converter.getProjectedCoordSystem().getGcs().getDatum().getName() + ")");
        latDegrees.requestFocus();

        // The six getters are read back in the same order collectInputs passes the fields to the
        // PlaceDetails constructor.
        placed = converter.getPlaceDetails();
        latDegrees.setText(placed.getName());
        latMinutes.setText(placed.getTitle());
        latHemisphere.setText(placed.getSubtitle());

        lonDegrees.setText(placed.getType());
        lonMinutes.setText(placed.getDescription());
        lonHemisphere.setText(placed.getAddress());
        lonHemisphere.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // GO on the last field converts as the Convert button does. Returning true
                // consumes every editor action.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    validateAndConvert();
                    if (analytics != null)
                        analytics.reportEvent("DDM Fragment", getContext().getString(StringIds.conversionEvent), "");
                }
                return true;
            }
        });
        // The clipboard is checked only when the latitude degrees field holds focus and the
        // setting allows it.
        if (latDegrees.hasFocus() && converter.isClipboardOfferEnabled()) {
            offerClipboardCoordinates();
        }
        if (analytics != null) {
            analytics.resumePinging();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == Ids.convertButton) {
            AppUtils.hideKeyboard(getContext());
            validateAndConvert();
            if (analytics != null)
                analytics.reportEvent("DDM Fragment", getContext().getString(StringIds.conversionEvent), "");
            return;
        }
        if (view.getId() == Ids.createWaypointButton) {
            // Field text is persisted before converting, and a waypoint is created only if
            // conversion succeeds.
            collectInputs();
            if (validateAndConvert()) {
                Waypoint way = new Waypoint(coordinateModel.getLatitude(), coordinateModel.getLongitude());
                listener.onCreateWaypoint(way);

            }
            return;
        }
        if (view.getId() == Ids.shareButton) {
            if (validateAndConvert()) {

                // showDetails runs before the share activity starts, after a successful
                // conversion.
                coordinateModel.showDetails();
                Intent intent = new Intent(getContext(), ShareCoordinateActivity.class);
                getContext().startActivity(intent);


            }
            return;
        }
        if (view.getId() == Ids.clearButton) {
            clearFieldsInternal();
            return;
        }
        if (view.getId() == Ids.saveButton) {
            if (validateAndConvert()) {
               DataChangeNotifier.getInstance().setListener(new DataChangeNotifier.DataChangeListener() {
                   @Override
                   public void onWaypointAdded(Waypoint waypoint) {

                   }

                   @Override
                   public void onWaypointUpdated(int index, Waypoint waypoint) {

                   }
               });

                // start waypoint editor
                Waypoint point = new Waypoint(coordinateModel.getLatitude(), coordinateModel.getLongitude());
                // The waypoint goes to the editor through a static setter, not an intent extra.
                SaveWaypointActivity.setWaypointForEdit(point);
                Intent intent = new Intent(getContext(), SaveWaypointActivity.class);
                intent.putExtra("isEdit", false); // Indicate new waypoint mode
                startActivity(intent);
            }
            return;
        }
    }

    /**
     * Clears degrees, minutes and all result views. Hemisphere fields keep their letters.
     */
    public void clearFieldsInternal() {
        // clear the previously entered fields and the results
        latDegrees.setText("");
        latMinutes.setText("");

        lonDegrees.setText("");
        lonMinutes.setText("");
        northingText.setText("");
        zoneText.setText("");
        bandText.setText("");
        eastingText.setText("");
        latDegrees.requestFocus();
    }

    /**
     * Returns true only when all six fields are filled, the usage limit allows it, every number
     * parses and conversion reports no error. Checks run in field order, and the first empty field
     * gets the error and the focus.
     */
    public final boolean validateAndConvert() {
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
        if (TextUtils.isEmpty(latHemisphere.getText())) {
            latHemisphere.setError(getResources().getString(StringIds.latHemisphereError));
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
        if (TextUtils.isEmpty(lonHemisphere.getText())) {
            lonHemisphere.setError(getResources().getString(StringIds.lonHemisphereError));
            lonHemisphere.requestFocus();
            return false;

        }

        // For non-premium users a use is consumed here, before any parsing. Input that later fails
        // to parse or convert has still used it.
        if (!converter.isPremium()) {
            if (!usageLimiter.checkAndUse(usageKey)) {
                return false; // limit reached, user can't proceed
            }
            AppLog.logWarning("_usage","[ ddm conversion ]");

        }
        try {
            // Degrees must be whole numbers; "45.5" throws NumberFormatException and ends in the
            // error toast.
            int latDeg= Integer.parseInt(latDegrees.getText().toString());
            String edit_degrees = latMinutes.getText().toString();

            // Commas are stripped before parsing, and the stripped text is written back so the
            // field shows what was parsed.
            edit_degrees = edit_degrees.replace(",","");
            latMinutes.setText(edit_degrees);
            double latMin = Double.parseDouble(edit_degrees);
            String lathemisphere = latHemisphere.getText().toString().trim();
            int lonDeg = Integer.parseInt(lonDegrees.getText().toString());
            edit_degrees = lonMinutes.getText().toString();

            edit_degrees = edit_degrees.replace(",","");
            lonMinutes.setText(edit_degrees);
            double lonMin = Double.parseDouble(edit_degrees);
            String lonhemisphere = lonHemisphere.getText().toString().trim();
            double latitude = calculator.minutesToDegrees(latDeg, latMin);
            double longitude = calculator.minutesToDegrees(lonDeg, lonMin);
            // Any latitude letter other than exactly "N" makes it negative. The watcher allows
            // only N, S or empty, and empty was rejected above, so in practice this means S. The
            // same holds for E and W below.
            if (! lathemisphere.contentEquals("N"))
                latitude = -latitude;
            if (! lonhemisphere.contentEquals("E"))
                longitude = -longitude;

            // This is the degrees-minutes-hemisphere layout parseCoordinates reads back when the
            // history entry is selected.
            String laText = ""+latDeg + getString(StringIds.degreeSymbol) + " " + latMin + "' " + lathemisphere;
            String lonText = ""+lonDeg + getString(StringIds.degreeSymbol) + " " + lonMin + "' " + lonhemisphere;
            coordinateModel.updateFromMap(latitude, longitude, datum, ellipsoid, datumIndex, zoneIndex);
            // Returns before showResult and the history insert, so a failed conversion is neither
            // shown nor stored.
            if (coordinateModel.hasError()) {
                AppUtils.showToast(getContext().getString(StringIds.conversionError), getContext());
                return false;
            }
            showResult(coordinateModel);
             historyStore.insert(new HistoryEntry(laText+","+lonText, HistoryEntry.CoordinateFormat.DDM));

            return true;
        } catch (NumberFormatException e) {
            // display error to user
            AppUtils.showToast( getContext().getString(StringIds.conversionError), getContext());
            return false;
        }
    }

    /**
     * Call only after a conversion without error, because the views are filled straight from the
     * helper's current result.
     */
    public final void showResult(CoordinateHelper coordinates) {
        northingText.setText(coordinates.getLatitudeText() + ",  " + coordinates.getLongitudeText());
        eastingText.setText(coordinates.getMgrsZone() + "  " + coordinates.getGridSquare());
        zoneText.setText(coordinates.getExtraCoordinate());
        bandText.setText(coordinates.getPlusCode());

    }

    /**
     * A null clipboard does nothing. The icon appears only when both hemisphere letters were
     * found, and parse exceptions are swallowed so the icon stays hidden.
     */
    public final void offerClipboardCoordinates() {
        ClipboardReader clipboard = new ClipboardReader();
        String clipboardText = clipboard.readText(getContext());
        if (clipboardText == null) {
            return;
        }
        String latitude[] = new String[3];
        String longitude[] = new String[3];
        try {
            parseCoordinates(clipboardText, latitude, longitude);
            if ((!TextUtils.isEmpty(latitude[2])) && (!TextUtils.isEmpty(longitude[2]))) {
                clipboardIcon.setVisibility(View.VISIBLE);
                clipboardIcon.setOnClickListener(new ClipboardIconListener(this, latitude, longitude));


            }
        } catch (Exception e) {
        }
    }

    public final TextWatcher latHemisphereWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String ddd = latHemisphere.getText().toString().trim();

            // The field is read directly, not from s, so the check sees the whole trimmed text.
            if (ddd.isEmpty() || ddd.contentEquals("N") || ddd.contentEquals("S")) {
                latHemisphere.setError(null);
            } else {
                // setText("") fires this watcher again with empty text, and that nested call
                // clears the error. The error is therefore set after it.
                latHemisphere.setText("");
                latHemisphere.setError(getResources().getString(StringIds.latHemisphereError)); // show error
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            // Not used here  but must be overridden

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Not used here but must be overridden


        }
    };
    public final TextWatcher lonHemisphereWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String lll = lonHemisphere.getText().toString().trim();

            if (lll.isEmpty() || lll.contentEquals("E") || lll.contentEquals("W")) {
                lonHemisphere.setError(null);
            } else {
                // Same order as the latitude watcher: clear the field first, then set the error so
                // the nested call cannot wipe it.
                lonHemisphere.setText("");
                lonHemisphere.setError(getResources().getString(StringIds.lonHemisphereError)); // show error
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            // Not used here  but must be overridden

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Not used here but must be overridden
        }
    };

    /**
     * Stores the trimmed text of all six fields, empty ones included, in settings; onResume
     * restores them.
     */
    public final void collectInputs() {
        String latDegree = latDegrees.getText().toString().trim();
        String latMinutes = this.latMinutes.getText().toString().trim();
        String latSign = latHemisphere.getText().toString().trim();
        String lonDegree = lonDegrees.getText().toString().trim();
        String lonMinutes = this.lonMinutes.getText().toString().trim();
        String lonSign = lonHemisphere.getText().toString().trim();
        PlaceDetails placed = new PlaceDetails(latDegree, latMinutes, latSign, lonDegree, lonMinutes, lonSign);
        converter.setPlaceDetails(placed);
    }

    /**
     * Setting the hemisphere fields runs the watchers, which clear any letter other than N/S or
     * E/W. Null entries show as empty text.
     */
    public final void fillFields(String[] latitude, String[] longitude) {
        latDegrees.setText(latitude[0]);
        latMinutes.setText(latitude[1]);
        latHemisphere.setText(latitude[2]);
        lonDegrees.setText(longitude[0]);
        lonMinutes.setText(longitude[1]);
        lonHemisphere.setText(longitude[2]);
    }


}
