/*
 * Groups static file helpers that work with a Context: folders under the app's files directory,
 * reading text and JSON from the APK assets, stream and file copies, and writing bytes into a
 * folder the user picked through either java.io or the Storage Access Framework. The readers turn
 * failures into null or empty arrays, while copy and the Uri write pass IOException on. copy
 * closes both streams it is given, so callers hand them over.
 */
package assets;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helper: the app's own folders, the data files shipped under assets (the CRS files under
 * "crs/"), copying, and writing into a folder the user picked.
 */
public class DocumentWriter {

    /**
     * A folder of that name in the app's files directory, created when missing.
     */
    public static File getDirectory(String name, Context context) {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.exists()) {
            // mkdirs also creates missing parent folders. The File is returned even if creation
            // fails.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Files in dir whose names end with suffix; an empty array when there are none.
     */
    public static File[] listFiles(File dir, final String suffix) {
        // endsWith is case-sensitive, so ".zip" does not match "MAP.ZIP".
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.endsWith(suffix);
            }
        });
        // File.listFiles gives null when dir is not a directory or cannot be read.
        return files == null ? new File[0] : files;
    }

    /**
     * Names of the asset files in an asset folder.
     */
    public static String[] listFiles(String assetDir, Context context) {
        try {
            // An IOException gives an empty array instead of an exception.
            return context.getAssets().list(assetDir);
        } catch (IOException e) {
            return new String[0];
        }
    }

    /**
     * Text of an asset file, or null when it cannot be read.
     */
    public static String readText(String assetPath, Context context) {
        try {
            InputStream input = context.getAssets().open(assetPath);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // copy closes the asset stream.
            copy(input, output);
            // Decoded as UTF-8, whatever encoding the file itself uses.
            return output.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * An asset file parsed as a JSON array, or null when it is missing or not valid JSON.
     */
    public static JSONArray readJsonArray(String assetPath, Context context) {
        String text = readText(assetPath, context);
        if (text == null) return null;
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * An asset file parsed as a JSON object, or null when it is missing or not valid JSON.
     */
    public static JSONObject readJsonObject(String assetPath, Context context) {
        String text = readText(assetPath, context);
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Copies everything from input to output, then closes both.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        try {
            // Reads in 8 KB chunks. read returns -1 only at the end of the stream, so a read of 0
            // bytes keeps the loop going.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Flushed before closing so buffered data reaches the target.
            output.flush();
        } finally {
            // Closed in finally, so this also runs when a read or write throws.
            input.close();
            output.close();
        }
    }

    /**
     * Copies src to dst. Returns false when the copy fails.
     */
    public static boolean write(File src, File dst) {
        try {
            // An existing dst is overwritten. A missing src throws FileNotFoundException, which
            // makes the result false.
            copy(new FileInputStream(src), new FileOutputStream(dst));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes data as a file called name into the folder the user picked (a document tree, or a
     * plain folder for a file: Uri). With append the data is added to the end of an existing file.
     */
    public static void write(String name, Uri folder, byte[] data, boolean append, Context context) throws IOException {
        OutputStream output;
        if ("file".equals(folder.getScheme())) {
            // A file: Uri is written directly; append opens the file at its end, otherwise the
            // file is truncated.
            output = new FileOutputStream(new File(folder.getPath(), name), append);
        } else {
            // Turns the tree Uri into the document Uri of its root folder, the parent that
            // createDocument needs.
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder));
            // Creates a new document in that folder on every call.
            Uri document = DocumentsContract.createDocument(context.getContentResolver(), parent, "application/octet-stream", name);
            if (document == null) throw new IOException("Cannot create " + name);
            // Mode "wa" opens the document for appending and "w" for writing.
            output = context.getContentResolver().openOutputStream(document, append ? "wa" : "w");
            if (output == null) throw new IOException("Cannot open " + name);
        }
        try {
            output.write(data);
            output.flush();
        } finally {
            // Closed even when the write fails, and the IOException still reaches the caller.
            output.close();
        }
    }
}
