/*
 * Copies a source file to a shareable file on a background thread, then offers it through the
 * system share chooser. onPreExecute shows a blocking progress dialog. doInBackground writes the
 * file via DocumentWriter, and onPostExecute closes the dialog. It then either launches the
 * chooser or shows a failure toast.
 */
package app.monetize;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import app.prefs.AppLog;
import app.prefs.AppUtils;

import java.io.File;

import assets.DocumentWriter;

public class ShareFileTask extends AsyncTask<Void, Void, Boolean> {

    private final String shareTitle;
    private final Activity activity;
    private ProgressDialog progressDialog;
    private final File shareFile;
    private final File sourceFile;

    public ShareFileTask(Activity activity, String shareTitle, File sourceFile, File shareFile){
        this.shareTitle = shareTitle;
        this.activity = activity;
        this.sourceFile = sourceFile;
        this.shareFile = shareFile;
    }

    @Override
    protected Boolean doInBackground(Void... v) {
        // The boolean result decides in onPostExecute between sharing and the failure toast.
        return DocumentWriter.write(sourceFile, shareFile);
    }

    protected void onPostExecute(Boolean result) {
        try {
            // Wrapped in try because the activity may no longer be able to host the dialog by the
            // time the background work ends.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e){
            AppLog.logError("_err", e.getMessage());
        }

        if (result) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("*/*");
            // The authority must match a FileProvider declared in the app manifest, and shareFile
            // must lie in one of its configured paths.
            Uri fileUri = FileProvider.getUriForFile(activity, "com.braravex.degrees2utm.provider", shareFile);
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Grants the receiving app temporary read access to the content URI.
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            activity.startActivity(Intent.createChooser(share, "Share " + shareTitle + " via..."));
        } else {
            AppUtils.showToast("Failed to share file", activity);
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Processing...");
        // Non-cancelable, so the user cannot dismiss it while the file is being written.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
