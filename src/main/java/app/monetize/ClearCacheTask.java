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

public class ClearCacheTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final NotesDbHelper cache;
    private final AppSettings helper;
    private ProgressDialog progressDialog;
    private Listener listener;

    private final int mode = 0;

    public interface Listener {
        void onFinished();
    }

    public ClearCacheTask(Context context, NotesDbHelper cache){
        this.context = context;
        this.cache = cache;
        this.helper = new AppSettings(context);
    }

    @Override
    protected Void doInBackground(Void... v) {
        try {
            List<Waypoint> docketed = helper.getWaypoints();
            for (int i = 0; i < docketed.size(); i++) {
                NoteDeleter.deleteNote(cache, docketed.get(i).getNoteId());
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
        if(listener != null){
            listener.onFinished();
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, null, context.getString(StringIds.progress_message), true, false);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
