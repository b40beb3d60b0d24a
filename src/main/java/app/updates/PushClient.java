package app.updates;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * The app's event and log channel. No push server is known to the app, so events, reports and
 * logs are written to the app's log (android.util.Log) and no message ever arrives.
 */
public class PushClient {

    public interface PushListener {
        void onConnected();

        void onMessage(JSONObject data);

        void onError(int code);
    }

    public static final String logTag = "PushClient";

    private static PushClient instance;

    public final Context context;
    private PushListener listener;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * One client for the whole app.
     */
    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public void setListener(PushListener listener) {
        this.listener = listener;
    }

    public void log(String tag, String title, String message) {
        Log.e(logTag, tag + ": " + title + "\n" + message);
    }

    public void reportEvent(String tag, String label, String value) {
        Log.i(logTag, "event " + tag + ", " + label + ", " + value);
    }

    public void sendEvent(String category, String action, String label) {
        reportEvent(category, action, label);
    }

    public void resumePinging() {
        Log.i(logTag, "pinging resumed");
    }

    public void stop() {
        Log.i(logTag, "stopped");
    }
}
