/*
 * One launcher serves three flows: pickFile opens a document, pickDocument picks a folder tree,
 * and export creates a CSV document. Each flow first clears every pending target and then sets its
 * own, so only the latest flow is answered. onActivityResult hands the returned Uri to whichever
 * target is set, checking file, then folder, then export, and clears them all afterwards, also
 * when the picker is cancelled. readGeoJson is a separate, synchronous file read.
 */
package app.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import app.model.Waypoint;
import app.prefs.AppUtils;
import app.prefs.ExportFormat;
import app.prefs.GeometryType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Opens the system file and folder pickers and hands the picked Uri to the caller's callback.
 * The result launcher is registered when the picker is built, so it must be built while the
 * activity or fragment is being created.
 */
public class FilePicker implements ActivityResultCallback<ActivityResult> {

    public interface FilePickCallback {
        void onFilePicked(Uri uri);
    }

    public interface PickCallback {
        void onUriPicked(Uri uri);
    }

    /**
     * A single launcher serves every flow, so the result does not tell which flow it answers; the
     * target fields decide that.
     */
    private final ActivityResultLauncher<Intent> launcher;
    private FilePickCallback fileCallback;
    private PickCallback folderCallback;
    private Activity exportActivity;
    /**
     * Read only when an export result arrives, so setWaypoints may be called after export. The
     * list is held, not copied.
     */
    private List<Waypoint> waypoints = new ArrayList<>();
    /**
     * Read when export is called, to build the default title.
     */
    private GeometryType geometryType = GeometryType.POINT;

    public FilePicker(ComponentActivity activity) {
        launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
    }

    public FilePicker(Fragment fragment) {
        launcher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
    }

    public static String getMimeType(String extension) {
        switch (extension.toLowerCase(Locale.ENGLISH)) {
            case "csv":
                return "text/csv";
            case "txt":
                return "text/plain";
            case "geojson":
                return "application/geo+json";
            case "json":
                return "application/json";
            case "gpx":
                return "application/gpx+xml";
            case "kml":
                return "application/vnd.google-earth.kml+xml";
            default:
                return "*/*";
        }
    }

    /**
     * Lets the user open a file of the given format.
     */
    public void pickFile(ExportFormat format, FilePickCallback callback) {
        clearCallbacks();
        fileCallback = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The format's text is used as the extension, so a format whose text is not one of the
        // known extensions opens the picker on all files.
        intent.setType(getMimeType(format.toString()));
        launcher.launch(intent);
    }

    /**
     * Lets the user pick a folder to save into.
     */
    public void pickDocument(PickCallback callback) {
        clearCallbacks();
        folderCallback = callback;
        // The tree Uri goes to the callback as returned by the picker.
        launcher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
    }

    public void setWaypoints(List<Waypoint> waypoints) {
        this.waypoints = waypoints;
    }

    public void setGeometryType(GeometryType geometryType) {
        this.geometryType = geometryType;
    }

    /**
     * Lets the user create a CSV file and writes the waypoints set with setWaypoints into it, one
     * row each: name, latitude, longitude, elevation, description. Without a file name one is
     * made from the geometry type and the current time.
     */
    public void export(String fileName, Activity activity) {
        clearCallbacks();
        exportActivity = activity;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(getMimeType("csv"));
        // The title only proposes a name in the system dialog. Without one, it is the geometry
        // type's text in lower case, an underscore, AppUtils.currentTimestamp() and .csv.
        intent.putExtra(Intent.EXTRA_TITLE, fileName != null ? fileName
                : geometryType.toString().toLowerCase(Locale.ENGLISH) + "_" + AppUtils.currentTimestamp() + ".csv");
        launcher.launch(intent);
    }

    /**
     * The file parsed as JSON, or null when it cannot be read or parsed.
     */
    public JSONObject readGeoJson(File file) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            assets.DocumentWriter.copy(new FileInputStream(file), output);
            // The whole file is held in memory and decoded as UTF-8 in one step.
            return new JSONObject(output.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // A cancelled picker, or a result without a Uri, still clears the targets, so an abandoned
        // flow's callback is never reached by a later result.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null
                || result.getData().getData() == null) {
            clearCallbacks();
            return;
        }
        Uri uri = result.getData().getData();
        // Only one target is used. Because each flow clears the others first, at most one is set
        // anyway.
        if (fileCallback != null) {
            fileCallback.onFilePicked(uri);
        } else if (folderCallback != null) {
            folderCallback.onUriPicked(uri);
        } else if (exportActivity != null) {
            writeWaypoints(uri, exportActivity);
        }
        clearCallbacks();
    }

    private void writeWaypoints(Uri uri, Context context) {
        // This layout differs from ExportTask's: the header has alt and desc, and numbers are
        // appended as Java prints doubles. For example, 0.0001 is written as 1.0E-4, and 47.5 as
        // 47.5.
        StringBuilder csv = new StringBuilder("name,lat,lon,alt,desc\n");
        for (Waypoint wp : waypoints) {
            csv.append(csvField(wp.getName())).append(',')
                    .append(wp.getLatitude()).append(',')
                    .append(wp.getLongitude()).append(',')
                    .append(wp.getElevation()).append(',')
                    .append(csvField(wp.getDescription())).append('\n');
        }
        try {
            // Mode wt opens the document for writing and truncates it, so an existing file is
            // replaced rather than partly overwritten.
            OutputStream output = context.getContentResolver().openOutputStream(uri, "wt");
            // openOutputStream may return null; that is handled like an I/O failure, so the toast
            // shows the message.
            if (output == null) throw new IOException("Cannot open " + uri);
            try {
                output.write(csv.toString().getBytes("UTF-8"));
                output.flush();
            } finally {
                // close runs even when write fails; the write's exception still reaches the toast.
                output.close();
            }
            // The count is the list size at write time; for example, 3 exported.
            AppUtils.showToast(waypoints.size() + " exported", context);
        } catch (IOException e) {
            AppUtils.showToast(e.getMessage(), context);
        }
    }

    private static String csvField(String value) {
        // A null value gives an empty, unquoted field. Any other value is quoted with inner quotes
        // doubled, so commas and line breaks in it stay inside one field.
        if (value == null) return "";
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private void clearCallbacks() {
        fileCallback = null;
        folderCallback = null;
        exportActivity = null;
    }
}
