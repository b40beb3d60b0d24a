/*
 * Imports a delimited text file, opened from a content URI, as points, polylines or polygons with
 * holes, and converts each coordinate pair to the default geographic system. prepareImport runs
 * first on the UI thread: it opens the reader, scans leading comment lines for a geometry marker,
 * reads the header, guesses the latitude and longitude columns and shows a dialog whose OK button
 * starts the task. doInBackground then reads the remaining rows from the same shared reader, so it
 * depends on prepareImport having left that reader just past the header. The results are stored in
 * an ImportSettings object that onPostExecute passes to the listener, or an error message is
 * chosen by the returned index. A listener must be set before prepareImport, because file and
 * header errors call it directly.
 */
package app.csv;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.geo.convert.CoordinateConverter;
import app.coordinate.Attribute;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;
import elevation.SelectorDialog;
import app.model.Waypoint;
import app.prefs.AppLog;
import app.prefs.AppPrefs;
import app.prefs.FieldType;
import app.prefs.GeometryType;
import app.resources.Ids;
import resources.Layouts;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The Integer result is one of the index constants below: readRecords fills the collections off
 * the UI thread, and onPostExecute reports the outcome.
 */
public class CsvImportTask extends AsyncTask<Void, Void, Integer> {

    /**
     * True while the current row starts with "#". It is only read inside readRecords.
     */
    public boolean inComment;
    /**
     * Opened by prepareImport and consumed by readRecords, which closes it in its finally block.
     * The cancel button and the error paths of prepareImport also close it.
     */
    public BufferedReader reader;
    /**
     * Mirrors the convert checkbox. When true, OK asks for a coordinate system instead of using
     * the default one.
     */
    public boolean checked;
    /**
     * Set by a "# HOLE" marker and cleared by "# POLYGON". While set, polygon rows go into the
     * current hole ring.
     */
    public boolean inHole;
    /**
     * The first three codes double as indexes into errorMessages. indexSuccess (3) has no message,
     * and showResult tests for it before indexing.
     */
    public final int indexFileNotFound = 0;
    public final int indexDataError = 1;
    public final int indexReadError = 2;
    public final int indexSuccess = 3;
    public final String[] errorMessages = new String[] {
            "File not found", "Data error", "Error reading file"
    };
    /**
     * Key of the polygon being filled. It only advances when a "# POLYGON" marker follows a
     * polygon that already exists.
     */
    public int polygonIndex = 0;
    public int rowCount = 0;
    /**
     * Boxed and null until the header guess or a spinner sets them. readRecords unboxes both, so a
     * null index ends in the generic catch as a data error.
     */
    public Integer latIndex;
    public Integer lonIndex;
    public CoordParser row;
    public String[] header;
    /**
     * The dialog path sets this or coordinateSystem. readRecords uses projection whenever it is
     * non-null, and otherwise reads the UTM zone from coordinateSystem's name.
     */
    public GeogCoordSystem projection;
    public AppPrefs prefs;
    public ImportListener listener;
    /**
     * The first type seen for each header name wins. The LinkedHashMap keeps header order.
     */
    public final LinkedHashMap<String, FieldType> fieldTypes = new LinkedHashMap<>();
    public final List<Waypoint> points = new ArrayList<>();
    public final List<List<Waypoint>> polylines = new ArrayList<>();
    /**
     * Polygons and their hole rings share the same polygonIndex key, so holes.get(i) belongs to
     * polygons.get(i).
     */
    public final LinkedHashMap<Integer, List<Waypoint>> polygons = new LinkedHashMap<>();
    public final LinkedHashMap<Integer, List<List<Waypoint>>> holes = new LinkedHashMap<>();
    public ProjectedCoordSystem coordinateSystem;
    public final CoordinateConverter converter = new CoordinateConverter();
    /**
     * Stays POINT unless a "# Geom" line in the leading comments names another type.
     */
    public GeometryType geometryType = GeometryType.POINT;
    public final Activity activity;
    public final Uri uri;
    public final ImportSettings data;
    public final char delimiter;

    public CsvImportTask(Uri uri, Activity activity, char delimiter) {
        this.activity = activity;
        this.uri = uri;
        this.delimiter = delimiter;
        this.data = new ImportSettings();
        // Stores the default type up front, so a file without a geometry marker still reports
        // POINT.
        this.data.setGeometryType(geometryType);
    }

    @Override
    public Integer doInBackground(Void... args) {
        // Runs on a worker thread after onPreExecute and hands its result code to onPostExecute.
        return readRecords(args);
    }

    /**
     * Reads the data rows after the header and groups them into points, polylines or polygons with holes.
     */
    public Integer readRecords(Void... args) {
        int num;

        String line;
        String[] fields;
        double px;
        double py;
        // Holds the open polyline in POLYLINE mode. In POLYGON mode it collects rows read before
        // any "# POLYGON" marker.
        List<Waypoint> polyline = new ArrayList<>();
        List<Waypoint> hole = new ArrayList<>();
        try {

            // Reading starts where prepareImport stopped, so the first line here is the first line
            // after the header.
            while ((line = reader.readLine()) != null) {
                inComment = line.startsWith("#");
                if (inComment) {
                    // Uppercasing with Locale.ENGLISH makes the match case-insensitive without
                    // locale-specific case rules. The current polyline is closed only in POLYLINE
                    // mode, and empty ones are dropped, so back-to-back markers add nothing.
                    if (line.toUpperCase(Locale.ENGLISH).startsWith("# POLYLINE")) {
                        if (geometryType == GeometryType.POLYLINE) {
                            if (!polyline.isEmpty()) {
                                polylines.add(polyline);
                            }
                            polyline = new ArrayList<>();
                        }
                    } else if (line.toUpperCase(Locale.ENGLISH).startsWith("# POLYGON")) {
                        inHole = false;
                        // Rows read before the first "# POLYGON" become the polygon at index 0, and
                        // the marker then starts the next one.
                        if (polygons.isEmpty() && !polyline.isEmpty()) {
                            polygons.put(polygonIndex, polyline);
                            polyline = new ArrayList<>();
                        }
                        // Trace of the lines "# POLYGON", A, B, "# HOLE", C, D, "# POLYGON", E.
                        // The first marker puts key 0. A and B fill it. "# HOLE" creates holes[0],
                        // and C and D fill the hole ring. The second marker flushes [C,D] into
                        // holes[0], moves to index 1 and puts E there.
                        if (polygons.containsKey(polygonIndex)) {
                            if (!hole.isEmpty()) {
                                holes.get(polygonIndex).add(hole);
                                hole = new ArrayList<>();
                            }
                            polygonIndex++;
                        }
                        // Starts a fresh empty vertex list at the current index. When earlier rows
                        // were moved to key 0 above, this is key 1.
                        polygons.put(polygonIndex, new ArrayList<>());
                    } else if (line.toUpperCase(Locale.ENGLISH).startsWith("# HOLE")) {
                        inHole = true;
                        // The first hole of a polygon only creates its ring list. Each later "#
                        // HOLE" first flushes the ring read so far.
                        if (!holes.containsKey(polygonIndex)) {
                            holes.put(polygonIndex, new ArrayList<>());
                        } else {
                            if (!hole.isEmpty()) {
                                holes.get(polygonIndex).add(hole);
                                hole = new ArrayList<>();
                            }
                        }
                    }
                    // Marker lines, and any other line starting with "#", are never parsed as
                    // data.
                    continue;
                }
                row = CoordParser.create(line, delimiter);
                row.split();
                fields = row.getFields();
                // Rows that split into no fields are skipped and not counted.
                if (fields.length > 0) {
                    // A value that is not a number in either coordinate column throws
                    // NumberFormatException. That aborts the whole import with a data error rather
                    // than skipping the row.
                    double lon = Double.parseDouble(fields[lonIndex].trim());
                    double lat = Double.parseDouble(fields[latIndex].trim());

                    double[] utmConverted;
                    if (projection != null) {
                        utmConverted = converter.convertIfNeeded(lat, lon, projection, GeogCoordSystem.getDefault());
                    } else {
                        // The UTM zone number and hemisphere come from the chosen system's name.
                        // The hemisphere is southern only when the extracted grid text equals "S",
                        // ignoring case.
                        String zoneText = converter.extractUtmZone(coordinateSystem.getName());
                        int zone = Integer.parseInt(zoneText);
                        String grid = converter.extractMgrsGrid(coordinateSystem.getName());
                        boolean southern = grid.toUpperCase(Locale.ENGLISH).contentEquals("S");
                        utmConverted = converter.convertUtmCoordinates(zone, southern, lon, lat, coordinateSystem, GeogCoordSystem.getDefault());
                    }
                    // Element 0 of the converted pair becomes px and element 1 becomes py, in that
                    // order in the Waypoint.
                    px = utmConverted[0];
                    py = utmConverted[1];

                    Waypoint waypoint = new Waypoint(px, py);
                    List<Attribute> attributes = new ArrayList<>();
                    // Every field, including the coordinate columns, becomes a named attribute. A
                    // row with more fields than the header throws ArrayIndexOutOfBoundsException,
                    // which ends in the generic catch as a data error.
                    for (num = 0; num < fields.length; num++) {
                        Attribute field = new Attribute();
                        field.setName(this.header[num]);
                        FieldType fieldType;
                        try {
                            // Each value's type is guessed from whether it parses as a double:
                            // "12.5" gives DOUBLE and "abc" gives TEXT.
                            Double.parseDouble(fields[num]);
                            fieldType = FieldType.DOUBLE;
                        } catch (NumberFormatException nfe) {
                            fieldType = FieldType.TEXT;
                        }
                        field.setValue(fields[num]);
                        // Only the first data row sets a column's type. A column with values "3"
                        // and then "n/a" stays DOUBLE.
                        if (fieldTypes.get(header[num]) == null) {
                            fieldTypes.put(header[num], fieldType);
                        }
                        attributes.add(field);
                    }
                    waypoint.setAttributes(attributes);
                    if (geometryType == GeometryType.POINT) {
                        points.add(waypoint);
                    } else if (geometryType == GeometryType.POLYLINE) {
                        polyline.add(waypoint);
                    } else if (geometryType == GeometryType.POLYGON) {
                        if (inHole) {
                            // Hole vertices are stored as fresh waypoints without the row's
                            // attributes.
                            hole.add(new Waypoint(px, py));
                        } else {
                            // Polygon rows read before any "# POLYGON" marker collect in polyline.
                            // They are stored as a polygon at the first marker, or after the loop.
                            if (polygons.isEmpty()) {
                                polyline.add(waypoint);
                            } else {
                                polygons.get(polygonIndex).add(waypoint);
                            }
                        }
                    }
                    // Counts every parsed data row, including hole vertices.
                    rowCount++;
                }
            }
            // The last open polyline, polygon or hole ring was not closed by a marker, so it is
            // flushed here.
            switch (geometryType) {
                case POINT:
                    data.setPoints(points);
                    break;
                case POLYLINE:
                    if (!polyline.isEmpty()) {
                        polylines.add(polyline);
                    }
                    data.setPolylines(polylines);
                    break;
                case POLYGON:
                    // Stores the hole ring still being filled when the file ends.
                    if (!hole.isEmpty() && holes.containsKey(polygonIndex)) {
                        holes.get(polygonIndex).add(hole);
                    }
                    // Rows of a file without polygon markers are stored as the one polygon.
                    if (!polyline.isEmpty()) {
                        // In a file without polygon markers, polygonIndex is still 0, so the rows
                        // become polygon 0.
                        polygons.put(polygonIndex, polyline);
                    }
                    data.setPolygons(polygons);
                    data.setHoles(holes);
                    break;
                default:
                    break;
            }
            // Field types and row count are stored for every geometry type.
            data.setFieldTypes(fieldTypes);
            data.setRowCount(rowCount);
            // The finally block still closes the reader after this return.
            return indexSuccess;
        } catch (IOException io) {
            AppLog.logWarning("csv_readrIO", io.getMessage());
            // Maps to "Error reading file".
            return indexReadError;

        } catch (NumberFormatException nfe) {
            AppLog.logWarning("csv_readrnumformat", nfe.getMessage());
            return indexDataError;
        } catch (Exception e) {
            // Any other failure, such as a null column index or a row longer than the header, is
            // reported as a data error.
            AppLog.logWarning("csv_readr_exc", e.getMessage());
            return indexDataError;
        } finally {
            closeReader();
        }
    }

    /**
     * Reads the geometry type and the header, then lets the user pick the latitude and longitude columns.
     */
    public void prepareImport() {
        String record;
        String[] parts;
        View view;
        InputStream input;
        try {
            // Uses listener without a null check, so setListener must come first.
            input = activity.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            listener.onError(errorMessages[indexFileNotFound]);
            return;
        }
        this.reader = new BufferedReader(new InputStreamReader(input));
        try {
            // Skips leading comment and empty lines. On the way, a line such as "# Geometry:
            // polygon" splits on ":" into " polygon" and sets POLYGON. An unrecognised value keeps
            // the previous type.
            do {
                record = reader.readLine();
                if (record == null) {
                    break;
                }
                // Matched case-sensitively, unlike the markers in readRecords.
                if (record.startsWith("# Geom")) {
                    parts = record.split(":");
                    if (parts != null && parts.length > 1) {
                        switch (parts[1].trim().toUpperCase(Locale.ENGLISH)) {
                            case "POINT":
                                geometryType = GeometryType.POINT;
                                break;
                            case "POLYLINE":
                                geometryType = GeometryType.POLYLINE;
                                break;
                            case "POLYGON":
                                geometryType = GeometryType.POLYGON;
                                break;
                        }
                        data.setGeometryType(geometryType);
                    }
                }
            } while (record.startsWith("#") || record.isEmpty());
            // The first line that is neither a comment nor empty is the header. The reader is left
            // on the line after it for readRecords.
            row = CoordParser.create(record, delimiter);
            row.split();
            this.header = CoordParser.normalizeHeaders(row.getFields());
            AppLog.logWarning("_csvheader", Arrays.toString(header));
            // Fewer than two columns cannot hold both coordinates, so the import stops here with
            // the read-error message.
            if (header == null || header.length == 0 || header.length == 1) {
                closeReader();
                listener.onError(errorMessages[indexReadError]);
                AppLog.logError("_csv_io-exc", "column error");
                return;
            }
            data.setHeaders(header);

            view = activity.getLayoutInflater().inflate(Layouts.csvImportDialog, null);
            final LinearLayout container = view.findViewById(Ids.columnsLayout);
            // Names starting with "lat", or exactly "y", mark latitude. Names starting with "lon"
            // or "lng", or exactly "x", mark longitude. A later match overwrites an earlier one:
            // [id, Latitude, Longitude] gives latIndex 1 and lonIndex 2.
            for (int index = 0; index < header.length; index++) {
                String name = header[index].trim();
                if (name.toLowerCase(Locale.ENGLISH).startsWith("lat") || name.toLowerCase(Locale.ENGLISH).contentEquals("y")) {
                    latIndex = index;
                } else if (name.toLowerCase(Locale.ENGLISH).startsWith("lon") || name.toLowerCase(Locale.ENGLISH).startsWith("lng") || name.toLowerCase(Locale.ENGLISH).contentEquals("x")) {
                    {
                        lonIndex = index;
                    }
                }
            }
            CheckBox checkBox = view.findViewById(Ids.convertCheckBox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setChecked(isChecked);
                }
            });

            /* Latitude column */
            Spinner spinner = view.findViewById(Ids.latSpinner);
            ArrayAdapter<Object> latSpinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, header);
            spinner.setAdapter(latSpinnerAdapter);
            // Preselects the guessed column. Without a guess, the adapter's default selection is
            // left in place.
            if (latIndex != null) {
                spinner.setSelection(latIndex);
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setLatIndex(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With nothing selected, column 0 is used.
                    setLatIndex(0);
                }
            });

            /* Longitude column */
            Spinner lonSpinner = view.findViewById(Ids.lonSpinner);
            ArrayAdapter<Object> lonSpinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, header);
            lonSpinner.setAdapter(lonSpinnerAdapter);
            if (lonIndex != null) {
                lonSpinner.setSelection(lonIndex);
            }
            lonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setLonIndex(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With nothing selected, column 0 is used.
                    setLonIndex(0);
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The dialog is not cancelable, so only OK or Cancel closes it. Those are the only
            // ways to start the task or release the reader.
            builder.setCancelable(false).setView(view);
            final AlertDialog dialog = builder.create();
            view.findViewById(Ids.okButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With conversion on, the selector's callback sets either the projection or
                    // the projected system and then executes the task. Without it, the default
                    // geographic system is used for both source and target.
                    if (isChecked()) {
                        SelectorDialog selectorDialog = new SelectorDialog(getActivity());
                        selectorDialog.setShowSwitch(true);
                        selectorDialog.setListener(new SelectorDialog.SelectionListener() {
                            @Override
                            public void onDatumChosen(GeogCoordSystem datum) {
                                setProjection(datum);
                                CsvImportTask.this.execute();
                            }

                            @Override
                            public void onFeatureChosen(ProjectedCoordSystem feature) {
                                setCoordinateSystem(feature);
                                CsvImportTask.this.execute();
                            }
                        });
                        selectorDialog.show(false, false, isChecked());
                    } else {
                        setProjection(GeogCoordSystem.getDefault());
                        CsvImportTask.this.execute();
                    }
                    // Dismisses right after showing the selector or starting the task.
                    dialog.dismiss();
                }
            });
            view.findViewById(Ids.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Closing here means the task never runs for this reader.
                    closeReader();
                }
            });
            dialog.show();
        } catch (IOException io) {
            closeReader();
            // A failure reading the header is reported as a read error.
            listener.onError(errorMessages[indexReadError]);
        } catch (Exception ignored) {
            // Other failures close the reader without notifying the listener.
            closeReader();
        }
    }

    private void closeReader() {
        try {
            // Close errors are ignored. reader must already be set, which only prepareImport does.
            reader.close();
        } catch (IOException ignored) {
        }
    }

    private Activity getActivity() {
        return this.activity;
    }

    private boolean isChecked() {
        return this.checked;
    }

    private void setLonIndex(Integer index) {
        this.lonIndex = index;
    }

    private void setLatIndex(Integer index) {
        this.latIndex = index;
    }

    private void setProjection(GeogCoordSystem projection) {
        this.projection = projection;
    }

    private void setCoordinateSystem(ProjectedCoordSystem coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }

    private void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void showResult(Integer result) {
        if (result == indexSuccess) {
            listener.onLoaded(data);
        } else {
            // Results 0 to 2 index errorMessages directly.
            listener.onError(errorMessages[result]);
        }
    }

    public void setListener(ImportListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPostExecute(Integer integer) {
        // Runs on the UI thread, so the listener is called there.
        showResult(integer);
    }

    @Override
    public void onPreExecute() {
        // Runs on the UI thread before doInBackground and replaces the stored waypoint list with
        // an empty one.
        prefs = new AppPrefs(activity);
        prefs.setWaypointList(new ArrayList<>());

    }

    /**
     * Receives either the filled ImportSettings or one of the errorMessages strings.
     */
    public interface ImportListener {
        void onLoaded(ImportSettings data);

        void onError(String error);
    }
}
