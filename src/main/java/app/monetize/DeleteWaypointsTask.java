/*
 * Deletes the notes behind every waypoint that AppSettings returns, off the UI thread, while a
 * progress dialog blocks the screen. AsyncTask runs onPreExecute on the UI thread to show the
 * dialog, then doInBackground on a worker thread, then onPostExecute back on the UI thread to
 * dismiss the dialog and call the Listener. The dialog field is written in onPreExecute and read
 * in onPostExecute, so the task must be started with execute().
 */
package app.monetize;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.prefs.AppLog;
import app.resources.StringIds;

import java.util.List;

import app.model.Waypoint;
import notes.NoteDeleter;
import notes.NotesDbHelper;

public class DeleteWaypointsTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final NotesDbHelper database;
    private final AppSettings settings;
    private ProgressDialog progressDialog;
    private Listener listener;

    private final int mode = 0;

    public interface Listener {
        void onFinished();
    }

    public DeleteWaypointsTask(Context context, NotesDbHelper database){
        this.context = context;
        this.database = database;
        this.settings = new AppSettings(context);
    }

    @Override
    protected Void doInBackground(Void... v) {
        try {
            // Any exception ends the loop early, and onPostExecute still runs afterwards.
            List<Waypoint> selected = settings.getWaypoints();
            for (int i = 0; i < selected.size(); i++) {
                NoteDeleter.deleteNote(database, selected.get(i).getNoteId());
            }
        }catch (Exception ignored){}
        return null;
    }

    protected void onPostExecute(Void v) {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e){
            AppLog.logError("_err", e.getMessage());
        }
        // A listener set after the task has finished is never called.
        if(listener != null){
            listener.onFinished();
        }
    }

    @Override
    protected void onPreExecute() {
        // The dialog is indeterminate and not cancelable, so the user cannot close it before the
        // deletes end.
        progressDialog = ProgressDialog.show(context, null, context.getString(StringIds.progress_message), true, false);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
