/*
 * Presents a form for creating or editing a waypoint, either as latitude/longitude degrees or as
 * UTM zone, band, easting and northing, plus a growing list of name/value attribute rows. onCreate
 * picks the layout from the intent and settings, loads the waypoint when editing, builds the
 * field-name list with updateFieldList, then calls bindUtmForm or bindDegreesForm, which fill the
 * form and install the save handler. Each save handler validates the input, converts it to the
 * default geographic system and calls saveWaypointData, which inserts or updates the record,
 * notifies listeners and stores the attribute rows. The waypoint lives in a static field written
 * by the static setters and filled in place by the save path.
 */
package com.braravex.degrees2utm.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.coordinate.Attribute;
import app.coordinate.ParsedCoordinate;
import app.events.DataChangeNotifier;
import app.geo.convert.CoordinateConverter;
import app.geo.convert.UtmProjection;
import app.model.Waypoint;
import app.monetize.AppSettings;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.prefs.FieldType;
import app.resources.Bools;
import app.resources.Ids;
import app.resources.Layouts;
import app.resources.Strings;
import app.ads.BaseActivity;
import app.updates.PushClient;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;
import notes.NoteReader;
import notes.NoteWriter;
import notes.NotesDbHelper;

import com.selvotra.core.views.CustomEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class SaveWaypointActivity extends BaseActivity {

    /**
     * Spinner entry that every new attribute row starts on; it is an ordinary TEXT field in
     * fieldTypes.
     */
    final String otherLabel = "Other";
    /**
     * Picking this spinner entry opens the dialog for defining a new field name instead of
     * labelling the row directly.
     */
    final String customLabel = "Custom";
    /**
     * Settings key holding all user-defined field names as one comma-separated string.
     */
    final String customFieldKey = "custom_field";
    NoteReader waypointLoader = new NoteReader();
    CoordinateConverter converter = new CoordinateConverter();
    private NotesDbHelper dbHelper;
    Button saveButton;
    CustomEditText latitudeField, northingField;
    CustomEditText longitudeField, eastingField;
    CustomEditText nameField;
    CustomEditText notesField;
    CustomEditText elevationField;
    final String tag = "SaveWaypointActivity";
    CustomEditText zoneField;
    CustomEditText bandField;
    /**
     * Static, so it outlives a single activity instance and can be set before launch through the
     * static setters; when creating and it is null, the save handler puts a new Waypoint here
     * before filling it.
     */
    private static Waypoint waypoint;
    public PushClient session;
    DataChangeNotifier dataChangeNotifier;
    /**
     * True selects the UTM layout and form, false the degrees one; an intent carrying source_elev
     * always forces false.
     */
    boolean utm;
    AppSettings settings;
    Activity ctx, activity;
    boolean isEdit, map;
    NoteWriter waypointRepository = new NoteWriter();

    LinearLayout customFieldList;
    private List<Attribute> customFields = new ArrayList<>();
    /**
     * Maps each row's value field to the index it was created with, in insertion order; the text
     * watcher uses the index to spot the last row and saveCustomFields walks the rows in this
     * order.
     */
    private LinkedHashMap<CustomEditText, Integer> customFieldViews = new LinkedHashMap<>();
    /**
     * Field name to input type; rebuilt by updateFieldList, which derives fieldList from its keys.
     */
    private LinkedHashMap<String, FieldType> fieldTypes = new LinkedHashMap<>();
    /**
     * Count of rows created so far, which is also the index the next row receives.
     */
    private Integer fieldListIndex = 0;
    private List<String> fieldList = new ArrayList<>();
    /**
     * While true, typing into the last row adds another row; new waypoints set it before the first
     * row and loadCustomFields sets it just before the last loaded row.
     */
    private boolean hasEmptyField;

    /**
     * Builds one horizontal row of a spinner (weight 1) and a value field (weight 2), appends it
     * to customFieldList and registers the field under the next index. The row is returned so
     * callers can reach the spinner as child 0 and the value field as child 1.
     */
    public final LinearLayout addCustomFieldRow() {
        LinearLayout linearLayout = new LinearLayout(this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);


        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Spinner spinner = new Spinner(this);
        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        spinner.setLayoutParams(layoutParams);
        final CustomEditText customEditTextValue = new CustomEditText(this);

        customEditTextValue.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        customEditTextValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
        customEditTextValue.setLayoutParams(layoutParams);
        customEditTextValue.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // typing into the last row appends a fresh empty row
                        int viewIndex = customFieldViews.get(customEditTextValue);
                        // Example: after three rows fieldListIndex is 3, so only the row with
                        // index 2 triggers; the new row gets index 3 and becomes the only trigger,
                        // so earlier rows stop adding rows.
                        if (viewIndex == fieldListIndex - 1 && hasEmptyField)
                            addCustomFieldRow();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

        // The adapter is bound to the list fieldList refers to now; updateFieldList assigns a new
        // list, so rows built earlier keep the entries they had.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SaveWaypointActivity.this, android.R.layout.simple_spinner_item, fieldList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The hint set in each branch is what saveCustomFields later stores as the
                // attribute name.
                String field = (String) parent.getItemAtPosition(position);
                if (field.contentEquals(customLabel)) {
                    customEditTextValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    // The dialog sets the hint only when a name is confirmed; cancelling leaves
                    // the previous hint in place.
                    promptForNewBaseFieldName(customEditTextValue);
                } else {
                    customEditTextValue.setHint(field);
                    // DOUBLE fields switch the keyboard to signed decimal numbers, TEXT fields to
                    // text with sentence capitalisation.
                    FieldType fieldType = fieldTypes.get(field);
                    if (fieldType == FieldType.TEXT)
                        customEditTextValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    else if (fieldType == FieldType.DOUBLE) {
                        customEditTextValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Every new row starts on the Other entry, whatever row precedes it.
        spinner.setSelection(fieldList.indexOf(otherLabel));
        linearLayout.addView(spinner);
        linearLayout.addView(customEditTextValue);
        customFieldList.addView(linearLayout);
        // The watcher unboxes this map entry, so it must exist before any text change;
        // loadCustomFields only calls setText after this method has returned.
        customFieldViews.put(customEditTextValue, fieldListIndex);
        fieldListIndex++;
        return linearLayout;
    }

    /**
     * Rebuilds one row per stored attribute, selecting its name in the spinner and filling its
     * value; with no attributes a single empty row is added. Example: for two attributes, rows 0
     * and 1 are built and hasEmptyField turns true at i = 1, so typing into row 1 adds row 2.
     */
    private void loadCustomFields() {
        List<Attribute> customFields = waypoint.getAttributes();
        if (customFields == null || customFields.isEmpty()) {
            hasEmptyField = true;
            addCustomFieldRow();
            return;
        }
        int count = customFields.size();
        for (int i = 0; i < count; i++) {
            Attribute customField = customFields.get(i);
            if (i == count - 1)
                hasEmptyField = true;
            LinearLayout linearLayout = addCustomFieldRow();
            Spinner spinner = (Spinner) linearLayout.getChildAt(0);
            CustomEditText customEditTextValue = (CustomEditText) linearLayout.getChildAt(1);
            // indexOf gives the name's position in the sorted fieldList, which is the spinner
            // position for the adapter this row was built with.
            spinner.setSelection(fieldList.indexOf(customField.getName()));
            customEditTextValue.setText(customField.getValue());
        }
    }

    /**
     * Rebuilds fieldTypes from the saved names (all TEXT), then Other, Custom and the built-in
     * names, and sets fieldList to every key in sorted order. Since later puts overwrite earlier
     * ones, a saved name equal to a built-in one, such as Dip, ends up with the built-in type,
     * DOUBLE.
     */
    private void updateFieldList() {
        fieldTypes = new LinkedHashMap<>();

        String fields = settings.getString(customFieldKey);
        // An empty setting means no user-defined names; splitting it would produce one empty
        // entry.
        if (!fields.isEmpty()) {
            String newField[] = fields.split(",");
            for (String field : newField)
                fieldTypes.put(field, FieldType.TEXT);
        }
        fieldTypes.put(otherLabel, FieldType.TEXT);
        fieldTypes.put(customLabel, FieldType.TEXT);

        fieldTypes.put("Strike", FieldType.TEXT);
        fieldTypes.put("Dip", FieldType.DOUBLE);
        fieldTypes.put("Notes", FieldType.TEXT);
        fieldTypes.put("Azimuth", FieldType.DOUBLE);
        fieldTypes.put("Production", FieldType.DOUBLE);
        fieldTypes.put("Grade", FieldType.DOUBLE);
        fieldTypes.put("Quality", FieldType.TEXT);
        fieldTypes.put("Luster", FieldType.TEXT);
        fieldTypes.put("Weather", FieldType.TEXT);
        fieldTypes.put("Species", FieldType.TEXT);
        fieldTypes.put("Streak", FieldType.TEXT);
        fieldTypes.put("Color", FieldType.TEXT);
        fieldTypes.put("Hardness", FieldType.TEXT);
        fieldTypes.put("Rock type", FieldType.TEXT);
        fieldTypes.put("Magnetic field", FieldType.DOUBLE);
        fieldTypes.put("Pressure", FieldType.DOUBLE);
        fieldTypes.put("Temperature", FieldType.DOUBLE);
        fieldTypes.put("Cleavage", FieldType.TEXT);
        fieldTypes.put("Transparency", FieldType.TEXT);

        fieldTypes.put("Humidity", FieldType.DOUBLE);
        fieldTypes.put("Slope", FieldType.DOUBLE);
        fieldTypes.put("Lithology", FieldType.TEXT);
        fieldList = new ArrayList<String>(fieldTypes.keySet());
        // String.compareTo orders by character code, so uppercase letters sort before lowercase:
        // Rock type precedes Slope, but a saved name starting in lowercase sorts after Weather.
        Collections.sort(fieldList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
    }

    /**
     * Looks up the latitude and longitude fields, fills the form when a waypoint is set, and
     * installs the save handler for degree input.
     */
    void bindDegreesForm() {
        latitudeField = findViewById(Ids.latitude_input);
        longitudeField = findViewById(Ids.longitude_input);

        if (waypoint != null) {
            nameField.setText(waypoint.getName());
            // -9999.99 is what saveWaypointData stores for a blank elevation, so it is shown as an
            // empty field again.
            elevationField.setText(waypoint.getElevation() == -9999.99 ? "" : String.valueOf(waypoint.getElevation()));
            notesField.setText(waypoint.getNotes());

            try {
                // Stored coordinates are in the default geographic system; they are converted into
                // the user's chosen system for display, the reverse of the save path.
                double[] coords = converter.convertIfNeeded(waypoint.getLatitude(),
                        waypoint.getLongitude(), GeogCoordSystem.getDefault(), settings.getGeographicSystem());
                if (coords == null) {
                    AppUtils.showToast(activity.getString(Strings.conversion_failed), activity);
                } else {
                    latitudeField.setText(String.valueOf(coords[0]));
                    longitudeField.setText(String.valueOf(coords[1]));
                }
            } catch (Exception coordinateException) {
                // Any exception during conversion is reported as out-of-range input; the name,
                // elevation and notes are already filled.
                AppUtils.showToast("Valid input range:[-90 <= lat <= 90] & [-180 <= lon < 180]", this);
            }
            // Attribute rows are loaded only when a waypoint exists.
            loadCustomFields();
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String waypointName = nameField.getText().toString().trim();
                String waypointNotes = notesField.getText().toString().trim();
                String waypointElev = elevationField.getText().toString().trim();
                String waypointLongitude = longitudeField.getText().toString().trim();
                String waypointLatitude = latitudeField.getText().toString().trim();
                // Checks run in the order latitude, longitude, name, notes; the first empty one
                // gets the error and focus and the save stops, and each passing field has any
                // earlier error cleared.
                if (waypointLatitude.isEmpty()) {
                    latitudeField.setError(ctx.getString(Strings.field_required));
                    latitudeField.requestFocus();
                    return;
                } else
                    latitudeField.setError(null);
                if (waypointLongitude.isEmpty()) {
                    longitudeField.setError(ctx.getString(Strings.field_required));
                    longitudeField.requestFocus();
                    return;
                } else
                    longitudeField.setError(null);
                if (waypointName.isEmpty()) {
                    nameField.setError(ctx.getString(Strings.field_required));
                    nameField.requestFocus();
                    return;
                } else
                    nameField.setError(null);
                if (waypointNotes.isEmpty()) {
                    notesField.setError(ctx.getString(Strings.field_required));
                    notesField.requestFocus();
                    return;
                } else
                    notesField.setError(null);

                double latCoord, lngCoord;

                // Entered values are in the user's geographic system and are converted back to the
                // default one before the range checks and storage.
                try {
                    double coords[] = converter.convertIfNeeded(Double.parseDouble(waypointLatitude),
                            Double.parseDouble(waypointLongitude), settings.getGeographicSystem(),
                            GeogCoordSystem.getDefault());
                    if (coords == null) {
                        AppUtils.showToast(activity.getString(Strings.conversion_failed), activity);
                        return;
                    }
                    latCoord = coords[0];
                    lngCoord = coords[1];


                    // Range checks apply to the converted values; latitude 90 passes while
                    // longitude 180 is rejected.
                    if (latCoord < -90 || latCoord > 90) {
                        latitudeField.setError("Valid range: -90,90");
                        latitudeField.requestFocus();
                        return;
                    }

                    if (lngCoord < -180 || (lngCoord >= 180)) {
                        longitudeField.setError("Valid range: -180,180");
                        longitudeField.requestFocus();
                        return;
                    }
                    // With no waypoint loaded, a new one is created so saveWaypointData has an
                    // object to fill.
                    if (getCurrentWaypoint() == null)
                        setCurrentWaypoint(new Waypoint());

                    saveWaypointData(waypointName, waypointNotes, latCoord, lngCoord, waypointElev);

                } catch (NumberFormatException numberFormatException) {
                    // Parse failures land here, including a bad elevation, since saveWaypointData
                    // parses it inside this try block.
                    AppUtils.showToast(ctx.getString(Strings.invalid_input), activity);
                    return;
                }

                // Reached after every save attempt that got past validation; saveWaypointData
                // reports database failure only by toast, so the screen closes either way.
                finish();
            }
        });
    }

    /**
     * Looks up the four UTM fields, fills the form when a waypoint is set, and installs the save
     * handler for UTM input.
     */
    void bindUtmForm() {
        zoneField = findViewById(Ids.zone_input);
        bandField = findViewById(Ids.band_input);
        eastingField = findViewById(Ids.easting_input);
        northingField = findViewById(Ids.northing_input);

        if (waypoint != null) {
            nameField.setText(waypoint.getName());
            elevationField.setText(waypoint.getElevation() == -9999.99 ? "" : String.valueOf(waypoint.getElevation()));
            notesField.setText(waypoint.getNotes());

            // formatUtm yields the coordinate as a string in the user's projected system, which
            // ParsedCoordinate splits into zone, band, easting and northing.
            String coordinate = converter.formatUtm(waypoint.getLatitude(),
                    waypoint.getLongitude(), GeogCoordSystem.getDefault(), settings.getProjectedSystem());

            if (coordinate != null) {
                ParsedCoordinate utmCoordinate = new ParsedCoordinate(coordinate);
                zoneField.setText(String.valueOf(utmCoordinate.zone));
                bandField.setText(utmCoordinate.band);
                eastingField.setText(String.valueOf(utmCoordinate.easting));
                northingField.setText(String.valueOf(utmCoordinate.northing));
            } else {
                AppUtils.showToast(ctx.getString(Strings.conversion_failed), ctx);
                // finish does not end this method, so loadCustomFields below still runs before the
                // activity closes.
                finish();
            }
            loadCustomFields();
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String waypointName = nameField.getText().toString().trim();
                String waypointNotes = notesField.getText().toString().trim();
                String waypointElevation = elevationField.getText().toString().trim();
                String utmZone = zoneField.getText().toString().trim();
                String utmBand = bandField.getText().toString().trim();
                String utmEasting = eastingField.getText().toString().trim();
                String utmNorthing = northingField.getText().toString().trim();

                // Checks run in the order zone, band, easting, northing, name, notes; the first
                // empty field stops the save with an error and focus.
                if (utmZone.isEmpty()) {
                    zoneField.setError(ctx.getString(Strings.field_required));
                    zoneField.requestFocus();
                    return;
                } else
                    zoneField.setError(null);

                if (utmBand.isEmpty()) {
                    bandField.setError(ctx.getString(Strings.field_required));
                    bandField.requestFocus();
                    return;
                } else
                    bandField.setError(null);

                if (utmEasting.isEmpty()) {
                    eastingField.setError(ctx.getString(Strings.field_required));
                    eastingField.requestFocus();
                    return;
                } else
                    eastingField.setError(null);

                if (utmNorthing.isEmpty()) {
                    northingField.setError(ctx.getString(Strings.field_required));
                    northingField.requestFocus();
                    return;
                } else
                    northingField.setError(null);

                if (waypointName.isEmpty()) {
                    nameField.setError(ctx.getString(Strings.field_required));
                    nameField.requestFocus();
                    return;
                } else
                    nameField.setError(null);

                if (waypointNotes.isEmpty()) {
                    notesField.setError(ctx.getString(Strings.field_required));
                    notesField.requestFocus();
                    return;
                } else
                    notesField.setError(null);

                // The zone text plus the hemisphere derived from the band must match an entry in
                // the zone list for the projected system's datum; otherwise an alert lists the
                // valid zones. The band is upper-cased with Locale.ENGLISH so the device locale
                // cannot change its letters.
                List<String> utmZones = ProjectedCoordSystem.loadZones(settings.getProjectedSystem().getGcs().getDatum().getName(), ctx);
                if (!utmZones.contains(utmZone + UtmProjection.hemisphereOf(utmBand.toUpperCase(Locale.ENGLISH)))) {
                    AppUtils.showAlert(settings.getProjectedSystem().getGcs().getDatum().getName(),
                            getString(Strings.valid_zones) + Arrays.toString(utmZones.toArray()), ctx);
                    return;
                }

                double latCoord, lngCoord;

                try {
                    // Integer.parseInt on the zone and Double.parseDouble on easting and northing
                    // may throw NumberFormatException, caught below; the result is in the default
                    // geographic system.
                    double coords[] = converter.utmToLatLon(Integer.parseInt(utmZone), utmBand.toUpperCase(Locale.ENGLISH),
                            Double.parseDouble(utmEasting), Double.parseDouble(utmNorthing), settings.getProjectedSystem(),
                            GeogCoordSystem.getDefault());
                    if (coords == null) {
                        AppUtils.showToast(activity.getString(Strings.conversion_failed), activity);
                        return;
                    }
                    latCoord = coords[0];
                    lngCoord = coords[1];

                    // A longitude out of range is flagged on the easting field, a latitude out of
                    // range on the northing field.
                    if (lngCoord < -180 || lngCoord >= 180) {
                        eastingField.setError(ctx.getString(Strings.invalid_input));
                        eastingField.requestFocus();
                        return;
                    }
                    if (latCoord < -90 || latCoord > 90) {
                        northingField.setError(ctx.getString(Strings.invalid_input));
                        northingField.requestFocus();
                        return;
                    }

                    if (getCurrentWaypoint() == null)
                        setCurrentWaypoint(new Waypoint());

                    saveWaypointData(waypointName, waypointNotes, latCoord, lngCoord, waypointElevation);

                } catch (NumberFormatException numberFormatException) {
                    AppUtils.showToast(ctx.getString(Strings.invalid_input), activity);
                    return;
                }
                finish();
            }
        });
    }

    /**
     * Adds a name/value attribute for each row whose trimmed value is non-empty, using the field's
     * hint as the name, then hands the list to saveAttributes for the given id. Blank rows,
     * including the trailing empty one, contribute nothing.
     */
    private void saveCustomFields(int waypointId) {
        if (!customFieldViews.isEmpty()) {
            for (CustomEditText customEditText : customFieldViews.keySet()) {
                String value = customEditText.getText().toString().trim();
                if (!value.isEmpty())
                    customFields.add(new Attribute(customEditText.getHint().toString(), value));
            }
            waypointRepository.saveAttributes(dbHelper, waypointId, customFields);
        }
    }

    /**
     * Copies the form values into the static waypoint, then updates it when editing or inserts it
     * otherwise. A positive insert id becomes the waypoint's id before listeners hear of it;
     * attributes are saved after either branch under the waypoint's current id.
     */
    private void saveWaypointData(String name, String notes, double lat, double lng, String elev) {
        waypoint.setName(name);
        waypoint.setNotes(notes);
        waypoint.setLatitude(lat);
        waypoint.setLongitude(lng);
        // A blank elevation is stored as -9999.99; any other text goes through Double.parseDouble,
        // whose NumberFormatException the calling click handler catches.
        waypoint.setElevation(elev.isEmpty() ? -9999.99 : Double.parseDouble(elev));

        if (isEdit) {
            long edited = waypointRepository.updateNote(dbHelper, waypoint);
            if (edited > 0) {
                AppUtils.showToast(ctx.getString(Strings.waypoint_updated), this);
                dataChangeNotifier.notifyWaypointUpdated(waypoint.getId(), waypoint);
            } else
                AppUtils.showToast(ctx.getString(Strings.save_failed), this);
        } else {
            long insertId = waypointRepository.insertNote(dbHelper, waypoint);
            if (insertId > 0) {
                // Set before the notifier runs so listeners get the waypoint with its database id.
                waypoint.setId((int) insertId);
                dataChangeNotifier.notifyWaypointAdded(waypoint);
                AppUtils.showToast(ctx.getString(Strings.waypoint_saved), this);
            } else
                AppUtils.showToast(ctx.getString(Strings.save_failed), this);
        }
        saveCustomFields(waypoint.getId());
    }

    /**
     * Shows a dialog asking for a field name. On save, the name becomes the row's hint, is
     * appended to the comma-separated setting unless the stored string already contains it, and
     * updateFieldList rebuilds the name list; an empty name keeps the dialog open with an error.
     */
    private void promptForNewBaseFieldName(final CustomEditText customEditTextValue) {
        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so back presses and outside taps do not close it; only the save and
        // cancel buttons do.
        alertDialogBuilder.setCancelable(false).setTitle(null);
        View popupLayout = inflater.inflate(Layouts.new_field_popup, null);
        alertDialogBuilder.setView(popupLayout);
        AlertDialog dialog = alertDialogBuilder.create();
        CustomEditText customEditText = popupLayout.findViewById(Ids.field_name_input);

        popupLayout.findViewById(Ids.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fieldName = customEditText.getText().toString().trim();

                if (fieldName.isEmpty()) {
                    customEditText.setError(ctx.getString(Strings.field_required));
                    customEditText.requestFocus();
                    return;
                }
                customEditTextValue.setHint(fieldName);
                String customFields = settings.getString(customFieldKey);
                if (!customFields.isEmpty()) {
                    if (!customFields.contains(fieldName)) {
                        customFields += "," + fieldName;
                    }
                } else {
                    customFields = fieldName;
                }

                settings.putString(customFieldKey, customFields);
                // Only rows created after this call list the new name, since existing spinners
                // keep the list they were built with.
                updateFieldList();

                dialog.dismiss();

            }
        });
        popupLayout.findViewById(Ids.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static Waypoint getCurrentWaypoint() {
        return waypoint;
    }

    public static void setCurrentWaypoint(Waypoint waypoint) {
        SaveWaypointActivity.waypoint = waypoint;
    }

    /**
     * Same effect as setCurrentWaypoint; in edit mode onCreate then sets the id on this object or
     * replaces it from the database.
     */
    public static void setWaypointForEdit(Waypoint waypoint) {
        SaveWaypointActivity.waypoint = waypoint;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = PushClient.getInstance(this);
        settings = new AppSettings(this);
        ctx = this;
        activity = this;
        Intent intent = getIntent();
        // An intent with source_elev always opens the degrees form regardless of the UTM setting.
        if (intent.hasExtra("source_elev")) {
            utm = false;
        } else
            utm = settings.isUtmMode();
        if (utm)
            setContentView(Layouts.new_waypoint_utm);
        else
            setContentView(Layouts.home);
        setSupportActionBar(findViewById(Ids.toolbar));
        if (getResources().getBoolean(Bools.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setTitle(ctx.getString(Strings.new_waypoint));
        dbHelper = new NotesDbHelper(this);
        dataChangeNotifier = DataChangeNotifier.getInstance();
        isEdit = intent.getBooleanExtra("isEdit", false);
        map = intent.getBooleanExtra("is_map", false);
        nameField = findViewById(Ids.name_input);
        notesField = findViewById(Ids.notes_input);
        elevationField = findViewById(Ids.elevation_input);
        saveButton = findViewById(Ids.save_button);
        if (isEdit) {
            // The id defaults to -1 when the extra is absent. From the map, the waypoint already
            // held statically only receives this id; otherwise it is reloaded from the database by
            // id.
            int waypointId = intent.getIntExtra("id", -1);
            if (map)
                waypoint.setId(waypointId);
            else
                waypoint = waypointLoader.getNote(dbHelper, waypointId);
            getSupportActionBar().setTitle(ctx.getString(Strings.edit_waypoint));
            getSupportActionBar().setSubtitle(waypoint.getName());
            saveButton.setText(ctx.getString(Strings.update));
        }//edit mode
        findViewById(Ids.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        customFieldList = findViewById(Ids.custom_fields_container);
        // Must run before any row is created, because addCustomFieldRow builds its spinner adapter
        // from fieldList.
        updateFieldList();
        // Edit mode leaves rows to loadCustomFields, called from the bind methods; a new waypoint
        // gets one empty row now.
        if (isEdit) {//edit
            hasEmptyField = false;
        } else {//new
            hasEmptyField = true;
            addCustomFieldRow();
        }

        if (waypoint != null)
            AppLog.logWarning(tag, waypoint.toString());

        // The subtitle shows the projected system's name for UTM, or the geographic datum's name
        // for degrees.
        if (utm) {
            getSupportActionBar().setSubtitle(settings.getProjectedSystem().getName());
            bindUtmForm();
        } else {
            getSupportActionBar().setSubtitle(settings.getGeographicSystem().getDatum().getName());
            bindDegreesForm();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database helper opened in onCreate.
        dbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes pinging each time the activity returns to the foreground, when a session was
        // obtained in onCreate.
        if (session != null)
            session.resumePinging();
    }
}
