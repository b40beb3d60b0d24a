/*
 * Imports waypoints from a delimited text file given by a content URI, reporting each row and the
 * final outcome through ImportListener. showColumnPicker reads the header row on the calling
 * thread, guesses the latitude and longitude columns and shows a dialog where the user picks
 * columns. The picker and doInBackground share one BufferedReader, so the header is consumed first
 * and the data loop starts on the following line. Column fields hold 1-based positions that match
 * spinner positions, where 0 means no column. Coordinates are converted to the default geographic
 * system, either from a chosen datum or, when only a projected system was chosen, through UTM
 * conversion.
 */
package app.csv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.geo.convert.CoordinateConverter;
import app.prefs.AppLog;
import app.prefs.AppPrefs;
import app.prefs.AppUtils;
import app.resources.Ids;
import app.resources.Layouts;
import app.resources.StringIds;

import elevation.SelectorDialog;

import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import app.model.Waypoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * start sets the listener, opens the file and shows a column picker. The task executes only after
 * the user confirms columns, and each parsed row goes to the listener as a waypoint.
 */
public class FileImportTask extends AsyncTask<Void, Void, Integer> {
    private final Activity context;
    /**
     * The three error codes double as indices into errorMessages, so their values 0 to 2 must stay
     * in step with its order; resultDone (3) lies past its end and is only compared, never used as
     * an index.
     */
    private final int errorFileNotFound = 0;
    private final int errorData = 1;
    private final int errorRead = 2;
    private final int resultDone = 3;
    private final String[] errorMessages = {"File not found", "Data error", "Error reading file"};
    /**
     * Counts only rows that reached onRow, so rows that threw during parsing are not included in
     * the total passed to onComplete.
     */
    private int recordCount = 0;
    /**
     * onPreExecute resets this to 1, so the first generated name ends in _1.
     */
    private int generatedNameIndex = 0;
    private final String fileName;
    private final char separator;
    private final Uri fileUri;
    private final CoordinateConverter converter = new CoordinateConverter();
    private final List<String> headerList = new ArrayList<>();
    private ImportListener listener;
    private ProgressDialog progressDialog;
    private BufferedReader reader;
    private AppPrefs session;
    /**
     * Reused for the header row in showColumnPicker and then for each data row in doInBackground.
     */
    private CoordParser currentRow;
    /**
     * Set only when the user picks a projected system; it is read only when projection is null.
     */
    private ProjectedCoordSystem coordinateSystem;
    /**
     * Non-null selects the datum conversion branch in doInBackground; null selects the UTM branch
     * driven by coordinateSystem.
     */
    private GeogCoordSystem projection;
    /**
     * 1-based column positions taken from the spinners, where 0 means the column is not used; they
     * stay null until header detection or a spinner selection sets them.
     */
    private Integer latColumn, lonColumn, altColumn, nameColumn, descColumn;

    /**
     * Set by the projection check box; when true, the Process button opens a selector instead of
     * assuming the default datum.
     */
    private boolean pickProjection;

    public FileImportTask(final Uri uri, final Activity ctx, final char separator) {
        context = ctx;
        this.fileUri = uri;
        this.separator = separator;
        // Only the last path segment is kept; it seeds the generated waypoint names when no name
        // column is chosen.
        this.fileName = new File(uri.getPath()).getName().trim();
    }

    public void start(final ImportListener importListener) {
        setListener(importListener);
        showColumnPicker();
    }

    /**
     * Runs on the background thread and continues from the line after the header, building a
     * waypoint per line and handing it to the listener; returns resultDone at end of stream or
     * errorRead when reading fails.
     */
    public Integer doInBackground(final Void... v) {
        String temp;
        while (true) {
            try {
                temp = reader.readLine();
            } catch (java.io.IOException ex) {
                break;
            }
            if (temp == null) {
                closeReader();
                return resultDone;
            }
            currentRow = CoordParser.create(temp, separator);
            currentRow.split();
            String[] rowColumn = currentRow.getFields();
            Waypoint waypoint = new Waypoint();
            try {
                // Each position is reduced by 1 because the spinner positions are 1-based while
                // the split fields are 0-based.
                double longitude = Double.parseDouble(rowColumn[lonColumn - 1].trim());
                double latitude = Double.parseDouble(rowColumn[latColumn - 1].trim());
                double[] coordinates;
                if (null != projection) {
                    coordinates = converter.convertIfNeeded(latitude, longitude, projection, GeogCoordSystem.getDefault());
                } else {
                    // The zone number is parsed out of the projected system's name, and the
                    // hemisphere counts as southern when the letter extracted from the same name
                    // is S; the longitude column value is passed before the latitude one.
                    int zone = Integer.parseInt(converter.extractUtmZone(coordinateSystem.getName()));
                    boolean southern = converter.extractMgrsGrid(coordinateSystem.getName()).toUpperCase(Locale.ENGLISH).contentEquals("S");
                    coordinates = converter.convertUtmCoordinates(zone, southern, longitude,
                            latitude, coordinateSystem, GeogCoordSystem.getDefault());
                }
                // Both conversion branches return latitude at index 0 and longitude at index 1.
                latitude = coordinates[0];
                longitude = coordinates[1];
                waypoint.setLatitude(latitude);
                waypoint.setLongitude(longitude);
                // Stored as the elevation whenever no altitude column was picked.
                double altitude = -9999.99;
                if (altColumn != 0) {
                    altitude = Double.parseDouble(rowColumn[altColumn - 1].trim());
                }
                waypoint.setElevation(altitude);
                if (nameColumn != 0) {
                    String waypointName = rowColumn[nameColumn - 1].trim();
                    waypoint.setName(waypointName);
                } else {
                    // no name column: derive the name from the file name and a running index
                    String name = fileName.split("\\.")[0];
                    // Example: for riverbank_points.csv the part before the first dot is
                    // riverbank_points, cut to 12 characters as riverbank_po, giving
                    // riverbank_po_1, then riverbank_po_2 for the next row.
                    StringBuilder recordName = new StringBuilder(name);
                    if (recordName.length() > 12) {
                        recordName.setLength(12);
                    }

                    recordName.append("_");
                    recordName.append(generatedNameIndex);
                    waypoint.setName(recordName.toString());
                    generatedNameIndex += 1;
                }
                String description = "";
                if (descColumn != 0) {
                    description = rowColumn[descColumn - 1].trim();
                }
                waypoint.setDescription(description);

                listener.onRow(waypoint);
                recordCount += 1;
            } catch (Exception ex) {
                AppLog.logError("_err", ex.getMessage());
            }
        }

        // Reached only after a read failure breaks the loop.
        closeReader();
        return errorRead;
    }

    /**
     * Runs on the UI thread through onPostExecute; the progress dialog is dismissed first, inside
     * its own try so a dismissal failure cannot stop the listener from being told the result.
     */
    public void handleResult(final Integer result) {
        try {
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            AppLog.logError("_err", ex.getMessage());
        }

        if (result == resultDone) {
            listener.onComplete(recordCount, headerList);
        } else {
            // Any result other than resultDone indexes errorMessages directly, e.g. errorRead (2)
            // gives "Error reading file".
            listener.onError(errorMessages[result]);
        }

    }

    public void onPostExecute(final Integer result) {
        handleResult(result);
    }

    /**
     * Runs on the UI thread just before doInBackground: it replaces the waypoint list kept in
     * AppPrefs with an empty one and shows an indeterminate progress dialog that the user cannot
     * cancel.
     */
    public void onPreExecute() {
        generatedNameIndex = 1;
        session = new AppPrefs(context);
        session.setWaypointList(new ArrayList<>());
        progressDialog = ProgressDialog.show(context, null
                , context.getString(StringIds.readingFileMessage), true, false);
    }

    public void setListener(final ImportListener importListener) {
        this.listener = importListener;
    }

    /**
     * start sets the listener before calling this, which matters because every failure path here
     * reports through it.
     */
    public final void showColumnPicker() {
        InputStream stream;
        try {
            ContentResolver resolver = context.getContentResolver();
            stream = resolver.openInputStream(fileUri);
        } catch (FileNotFoundException e) {
            listener.onError(errorMessages[errorFileNotFound]);
            return;
        }
        reader = new BufferedReader(new InputStreamReader(stream));
        try {
            String temp;
            // skip comment and blank lines before the header row
            do {
                temp = reader.readLine();
                if (null == temp) {
                    break;
                }
            } while (temp.startsWith("#") || temp.isEmpty());
            currentRow = CoordParser.create(temp, separator);
            currentRow.split();
            String[] colList = CoordParser.normalizeHeaders(currentRow.getFields());
            // A header that splits into fewer than two fields cannot hold both coordinates, so the
            // file is rejected as a read error.
            if (null == colList || colList.length == 0 || colList.length == 1) {
                closeReader();
                listener.onError(errorMessages[errorRead]);
                return;
            }
            // The leading empty entry makes spinner position equal the 1-based column number and
            // leaves position 0 as no column.
            String[] columnList = new String[colList.length + 1];
            columnList[0] = "";
            for (int i = 0; i < colList.length; i++) {
                String col = colList[i].trim();
                columnList[i + 1] = col;
                headerList.add(col);
                // Example: headers Name,Lat,Lon give latColumn 2 and lonColumn 3; when several
                // headers match, the last one wins because later matches overwrite the field.
                if (col.toLowerCase(Locale.ENGLISH).startsWith("lat") ||
                        col.toLowerCase(Locale.ENGLISH).contentEquals("y")) {
                    latColumn = i + 1;
                }
                if (col.toLowerCase(Locale.ENGLISH).startsWith("lon") ||
                        col.toLowerCase(Locale.ENGLISH).startsWith("lng") ||
                        col.toLowerCase(Locale.ENGLISH).contentEquals("x")) {
                    lonColumn = i + 1;
                }
            }
            LayoutInflater factory = context.getLayoutInflater();
            View view = factory.inflate(Layouts.column_selector, null);
            CheckBox startBox = (CheckBox) view.findViewById(Ids.projectionCheckBox);
            startBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton buttonView,
                                             final boolean isChecked) {
                    pickProjection = isChecked;
                }
            });
            Spinner spinner = (Spinner) view.findViewById(Ids.latitudeSpinner);
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter(context, android.R.layout
                    .simple_list_item_1, columnList);
            spinner.setAdapter(adapter);
            // Preselects the detected column so the user only has to confirm it.
            if (null != latColumn) {
                spinner.setSelection(latColumn);
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, final View view, final
                int position, final long id) {
                    latColumn = position;
                }

                public void onNothingSelected(final AdapterView<?> parent) {
                    latColumn = 0;
                }

            });
            spinner = (Spinner) view.findViewById(Ids.longitudeSpinner);
            adapter = new ArrayAdapter<>(context, android.R.layout
                    .simple_list_item_1, columnList);
            spinner.setAdapter(adapter);
            if (null != lonColumn) {
                spinner.setSelection(lonColumn);
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, final View view, final
                int position, final long id) {
                    lonColumn = position;
                }

                public void onNothingSelected(final AdapterView<?> parent) {
                    lonColumn = 0;
                }

            });
            spinner = (Spinner) view.findViewById(Ids.altitudeSpinner);
            adapter = new ArrayAdapter<>(context, android.R.layout
                    .simple_list_item_1, columnList);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, final View view, final
                int position, final long id) {
                    altColumn = position;
                }

                public void onNothingSelected(final AdapterView<?> parent) {
                    altColumn = 0;
                }

            });
            spinner = (Spinner) view.findViewById(Ids.nameSpinner);
            adapter = new ArrayAdapter<>(context, android.R.layout
                    .simple_list_item_1, columnList);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, final View view, final
                int position, final long id) {
                    nameColumn = position;
                }

                public void onNothingSelected(final AdapterView<?> parent) {
                    nameColumn = 0;
                }

            });
            spinner = (Spinner) view.findViewById(Ids.descriptionSpinner);
            adapter = new ArrayAdapter<>(context, android.R.layout
                    .simple_list_item_1, columnList);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, final View view, final
                int position, final long id) {
                    descColumn = position;
                }

                public void onNothingSelected(final AdapterView<?> view) {
                    descColumn = 0;
                }

            });
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false).setView(view);
            final AlertDialog dialog = builder.create();
            View btProcess = view.findViewById(Ids.processButton);
            btProcess.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // Without both coordinate columns the task never runs; the user gets a toast
                    // and the file is closed, but the listener is not called.
                    if (latColumn == 0 || lonColumn == 0) {
                        String msg = context.getString(StringIds.missingProjectionMessage);
                        AppUtils.showToast(msg, context);
                        dialog.dismiss();
                        closeReader();
                        return;
                    }
                    // The task is executed from inside the selector callback, once a datum or a
                    // projected system is chosen.
                    if (pickProjection) {
                        SelectorDialog selectorDialog = new SelectorDialog(context);
                        selectorDialog.setShowSwitch(true);
                        selectorDialog.setListener(new SelectorDialog.SelectionListener() {
                            public void onDatumChosen(final GeogCoordSystem datum) {
                                projection = datum;
                                execute();
                            }

                            // Choosing a projected system leaves projection null, which routes
                            // every row through the UTM branch.
                            public void onFeatureChosen(final ProjectedCoordSystem feature) {
                                coordinateSystem = feature;
                                execute();
                            }

                        });
                        selectorDialog.show(false, false, pickProjection);
                    } else {
                        // With the default datum as both source and target, convertIfNeeded
                        // handles rows in the default geographic system.
                        projection = GeogCoordSystem.getDefault();
                        execute();
                    }
                    dialog.dismiss();
                }

            });
            View btBack = view.findViewById(Ids.backButton);
            btBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // Back closes the picker and the file without executing the task.
                    dialog.dismiss();
                    closeReader();
                }

            });
            dialog.show();
        } catch (IOException ex) {
            closeReader();
            // A failure reading the header closes the file and reports a read error.
            listener.onError(errorMessages[errorRead]);
        } catch (Exception ex) {
            // any other failure while preparing the picker is ignored
            closeReader();
        }
    }

    private void closeReader() {
        try {
            reader.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * onRow is called on the background thread, while onComplete and onError come from
     * handleResult on the UI thread; onError may also come from showColumnPicker on the thread
     * that called start.
     */
    public interface ImportListener {
        void onError(String message);

        void onComplete(int count, List<String> headers);

        void onRow(Waypoint waypoint);
    }
}
