/*
 * Lets the user pick an output folder, a file name and a coordinate format, then starts an
 * ExportTask that writes the items of a layer into that folder. The static setters have to run
 * before the activity starts: onCreate reads fileType and defaultFileName, and the OK handler
 * reads coordinateSource. The browse button opens the system folder picker through resultLauncher.
 * onActivityResult stores the returned tree Uri in outputUri and shows its last path segment in
 * folderLabel, which the OK handler checks before exporting. Only the csv file type starts an
 * export, and the custom CRS checkbox decides whether a SelectorDialog asks for a coordinate
 * system or a default system is used.
 */
package com.braravex.degrees2utm.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.csv.ExportTask;
import app.dialog.DialogCallback;
import app.map.Layer;
import app.monetize.AppSettings;
import app.prefs.AppUtils;
import app.prefs.CoordinateFormat;
import app.prefs.ExportFormat;
import app.prefs.GeometryType;
import app.resources.R;
import elevation.SelectorDialog;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;

public class SaveFileActivity extends androidx.appcompat.app.AppCompatActivity implements ActivityResultCallback<ActivityResult> {

    private final String TAG = SaveFileActivity.class.getSimpleName();

    /**
     * These fields are static, so they are shared by every instance of this activity. The static
     * setters fill them from outside, and a later call overwrites them for an instance that is
     * already open.
     */
    private static String defaultFileName;
    private static ExportFormat fileType;
    private static Layer coordinateSource;
    private static GeometryType exportTarget;
    /**
     * Tree Uri returned by the folder picker; it stays null until onActivityResult receives
     * RESULT_OK.
     */
    private Uri outputUri;

    /**
     * Follows the radio group. It starts as decimal degrees, which matches the button checked in
     * onCreate, and keeps that value when the format layout is hidden.
     */
    private CoordinateFormat coordinateFormat = CoordinateFormat.Decimal_Degrees;
    private AppSettings billing;
    private ActivityResultLauncher resultLauncher;
    private SaveFileActivity activity;
    /**
     * True only while the custom CRS checkbox is ticked and AppSettings reports premium. The OK
     * handler reads it to choose between asking the user for a coordinate system and using a
     * default one.
     */
    private boolean premiumEnabled;
    private TextView folderLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_outputs_tabbed);
        billing = new AppSettings(this);
        // Kept so the anonymous listeners below can pass the activity as a Context to dialogs,
        // tasks and getString.
        activity = SaveFileActivity.this;

        // Registered during onCreate, before the activity starts, as the Activity Result API
        // requires. Results come back to onActivityResult on this class, because the activity
        // itself is passed as the callback.
        resultLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this);

        LinearLayout formatLayout = findViewById(R.id.coordinateOptionsLayout);
        // Format options are shown only for csv and geotext; for any other type the layout is
        // gone.
        formatLayout.setVisibility((fileType == ExportFormat.csv || fileType == ExportFormat.geotext) ? View.VISIBLE : View.GONE);

        CheckBox premiumCheckBox = findViewById(R.id.customCrsCheckBox);
        RadioGroup group = findViewById(R.id.formatRadioGroup);
        // Maps each radio button to a CoordinateFormat, and an unknown id leaves the format as it
        // was. MGRS disables the custom CRS checkbox because the MGRS branch of the OK handler
        // never opens the selector and does not read premiumEnabled.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.decimalDegreesRadioButton) {
                    coordinateFormat = CoordinateFormat.Decimal_Degrees;
                    premiumCheckBox.setEnabled(true);
                } else if (checkedId == R.id.degreesDecimalMinutesRadioButton) {
                    coordinateFormat = CoordinateFormat.Degrees_Decimal_Minutes;
                    premiumCheckBox.setEnabled(true);
                } else if (checkedId == R.id.degreesMinutesSecondsRadioButton) {
                    coordinateFormat = CoordinateFormat.Degrees_Minutes_Seconds;
                    premiumCheckBox.setEnabled(true);
                } else if (checkedId == R.id.utmRadioButton) {
                    coordinateFormat = CoordinateFormat.UTM;
                    premiumCheckBox.setEnabled(true);
                } else if (checkedId == R.id.mgrsRadioButton) {
                    coordinateFormat = CoordinateFormat.MGRS_UTM;
                    premiumCheckBox.setEnabled(false);
                }
            }
        });

        // Checked after the listener is attached, so the listener fires and sets coordinateFormat
        // and the checkbox state exactly as a user tap would.
        RadioButton defaultButton = findViewById(R.id.decimalDegreesRadioButton);
        defaultButton.setChecked(true);
        final EditText text = findViewById(R.id.fileNameEditText);
        text.setText(defaultFileName);
        folderLabel = findViewById(R.id.folderTextView);

        findViewById(R.id.browseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_OPEN_DOCUMENT_TREE lets the user choose a directory rather than a single
                // file; the chosen tree Uri arrives in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                resultLauncher.launch(intent);
            }
        });

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String folderName = folderLabel.getText().toString();
                // An empty label, or one still showing the placeholder string, means
                // onActivityResult has not yet set a folder. In that case the user gets an alert
                // and no export runs.
                if (folderName.contentEquals(SaveFileActivity.this.activity.getString(R.string.folderPlaceholder)) || folderName.isEmpty()) {
                    AppUtils.showAlert("Stop", "Select output folder", SaveFileActivity.this.activity);
                } else {
                    // Trimmed, so a name made only of spaces counts as empty and gets the field
                    // error further down.
                    String fileName = text.getText().toString().trim();
                    if (!fileName.isEmpty()) {
                        text.setError(null);
                        // A new ExportTask is made on each OK tap. Each branch follows the same
                        // order: prepare it with the file name, folder Uri, a coordinate system
                        // and the format; attach the callback; add the layer items if a layer was
                        // set; then execute. onFinished closes the activity, while onFailed does
                        // nothing, so the screen stays open.
                        final ExportTask exportTask = new ExportTask(SaveFileActivity.this.activity);
                        // Only csv has a branch. For any other file type, geotext included, the
                        // tap passes validation but exports nothing.
                        switch (fileType) {
                            case csv:
                                switch (coordinateFormat) {
                                    // UTM uses a projected coordinate system. With premium, the
                                    // selector asks for one; without it,
                                    // ProjectedCoordSystem.getDefault() is used at once.
                                    case UTM:
                                        if (premiumEnabled) {
                                            final SelectorDialog selector = new SelectorDialog(SaveFileActivity.this.activity);
                                            selector.setListener(new SelectorDialog.SelectionListener() {
                                                @Override
                                                public void onDatumChosen(GeogCoordSystem geogCoordSystem) {
                                                }

                                                @Override
                                                public void onFeatureChosen(ProjectedCoordSystem projectedCoordSystem) {
                                                    exportTask.prepare(fileName, SaveFileActivity.this.outputUri, projectedCoordSystem, SaveFileActivity.this.coordinateFormat).setCallback(new ExportTask.ExportTaskCallback() {
                                                        public void onFailed() {
                                                        }

                                                        public void onFinished() {
                                                            SaveFileActivity.this.finish();
                                                        }
                                                    });
                                                    if (coordinateSource != null) {
                                                        exportTask.setItems(coordinateSource.getItems());
                                                    }
                                                    exportTask.execute();
                                                }
                                            });
                                            // Passing true as the first argument matches the UTM
                                            // preference in SettingsActivity, which receives its
                                            // choice through onFeatureChosen. The export here
                                            // starts only from that callback, after the user picks
                                            // a system.
                                            selector.show(true, false, premiumEnabled);
                                        } else {
                                            exportTask.prepare(fileName, SaveFileActivity.this.outputUri, ProjectedCoordSystem.getDefault(), SaveFileActivity.this.coordinateFormat).setCallback(new ExportTask.ExportTaskCallback() {
                                                public void onFailed() {
                                                }

                                                public void onFinished() {
                                                    SaveFileActivity.this.finish();
                                                }
                                            });
                                            if (coordinateSource != null) {
                                                exportTask.setItems(coordinateSource.getItems());
                                            }
                                            exportTask.execute();
                                        }
                                        break;

                                    // MGRS passes a null coordinate system and exports at once,
                                    // whatever premiumEnabled says.
                                    case MGRS_UTM:
                                        exportTask.prepare(fileName, SaveFileActivity.this.outputUri, null, SaveFileActivity.this.coordinateFormat).setCallback(new ExportTask.ExportTaskCallback() {
                                            public void onFailed() {
                                            }

                                            public void onFinished() {
                                                SaveFileActivity.this.finish();
                                            }
                                        });
                                        if (coordinateSource != null) {
                                            exportTask.setItems(coordinateSource.getItems());
                                        }
                                        exportTask.execute();
                                        break;

                                    // Decimal degrees, degrees decimal minutes and degrees minutes
                                    // seconds all land here and use a geographic system. With
                                    // premium, that system is picked in the selector; otherwise
                                    // GeogCoordSystem.getDefault() is used.
                                    default:
                                        if (premiumEnabled) {
                                            final SelectorDialog selector = new SelectorDialog(SaveFileActivity.this.activity);
                                            selector.setListener(new SelectorDialog.SelectionListener() {
                                                @Override
                                                public void onDatumChosen(GeogCoordSystem geogCoordSystem) {
                                                    exportTask.prepare(fileName, SaveFileActivity.this.outputUri, geogCoordSystem, SaveFileActivity.this.coordinateFormat).setCallback(new ExportTask.ExportTaskCallback() {
                                                        public void onFailed() {
                                                        }

                                                        public void onFinished() {
                                                            SaveFileActivity.this.finish();
                                                        }
                                                    });
                                                    if (coordinateSource != null) {
                                                        exportTask.setItems(coordinateSource.getItems());
                                                    }
                                                    exportTask.execute();
                                                }

                                                @Override
                                                public void onFeatureChosen(ProjectedCoordSystem projectedCoordSystem) {
                                                }
                                            });
                                            // Passing false matches the geographic preference in
                                            // SettingsActivity, answered through onDatumChosen.
                                            // The export waits until that choice is made.
                                            selector.show(false, false, premiumEnabled);
                                        } else {
                                            exportTask.prepare(fileName, SaveFileActivity.this.outputUri, GeogCoordSystem.getDefault(), SaveFileActivity.this.coordinateFormat).setCallback(new ExportTask.ExportTaskCallback() {
                                                public void onFailed() {
                                                }

                                                public void onFinished() {
                                                    SaveFileActivity.this.finish();
                                                }
                                            });
                                            if (coordinateSource != null) {
                                                exportTask.setItems(coordinateSource.getItems());
                                            }
                                            exportTask.execute();
                                        }
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        text.setError(SaveFileActivity.this.activity.getString(R.string.errorEmptyField));
                        text.requestFocus();
                    }
                }
            }
        });

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Ticking the box enables premium options only when billing reports premium. Otherwise the
        // box is unticked again and the purchase dialog is shown through MainActivity.
        premiumCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (billing.isPremium()) {
                        premiumEnabled = true;
                    } else {
                        // setChecked(false) calls this listener again with isChecked false, which
                        // also clears premiumEnabled.
                        premiumCheckBox.setChecked(false);
                        premiumEnabled = false;
                        // Relies on MainActivity.getInstance() returning an instance. The
                        // DialogCallback ignores the result, so after a purchase the user has to
                        // tick the box again.
                        MainActivity.getInstance().setPurchaseListener(new DialogCallback() {
                            @Override
                            public void onResult(String message) {
                            }
                        }).showInfoDialog(SaveFileActivity.this.activity, SaveFileActivity.this.activity.getString(R.string.premiumDialogTitle),
                                activity.getString(R.string.premiumDialogMessage));
                    }
                } else {
                    premiumEnabled = false;
                }
            }
        });
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Only RESULT_OK updates the folder; a cancelled picker keeps the previous outputUri and
        // label.
        if (result.getResultCode() == Activity.RESULT_OK) {
            outputUri = result.getData().getData();
            folderLabel.setText(outputUri.getLastPathSegment());
        }
    }

    /**
     * Writes the JSON text of the object to the file, replacing any earlier contents. It returns
     * true only when both the write and the flush complete; any exception, for example from a
     * missing directory, makes it return false.
     */
    public static boolean writeJsonFile(File file, JSONObject object) {
        boolean done = false;

        try (FileWriter writer = new FileWriter(file)) {
            writer.append(object.toString());
            writer.flush();
            done = true;
        } catch (Exception e) {

        }

        return done;
    }

    public static void setDefaultFileName(String name) {
        defaultFileName = name;
    }

    public static void setFileType(ExportFormat type) {
        fileType = type;
    }

    /**
     * The layer is read only when OK is tapped. If it is null, the export task runs without
     * setItems being called.
     */
    public static void setCoordinateSource(Layer source) {
        coordinateSource = source;
    }

    public static void setExportTarget(GeometryType target) {
        exportTarget = target;
    }
}
