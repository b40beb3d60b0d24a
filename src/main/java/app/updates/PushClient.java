/*
 * Keeps one app-wide client that writes events and errors to the Android log and fetches messages
 * from an optional push server. resumePinging starts one request per call, and stop only clears a
 * flag that the callbacks check, so a reply that arrives after stop is dropped. The listener, the
 * flag and the Context are shared by every caller of getInstance.
 */
package app.updates;

import android.content.Context;
import android.util.Log;

import androidx.preference.PreferenceManager;

import net.ssl.HttpCallback;
import net.ssl.HttpRequest;
import saved.DataLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's event and log channel. Events, reports and logs are written to the app's log
 * (android.util.Log). Messages come from the push server whose base URL is the setting
 * {@link #pushUrlKey}: each one not stored yet goes to the saved-items store (DataLoader) and to
 * the listener. Unset, nothing is asked and no message arrives.
 */
public class PushClient {

    public interface PushListener {
        void onConnected();

        void onMessage(JSONObject data);

        void onError(int code);
    }

    public static final String logTag = "PushClient";

    /** Setting (default shared preferences) holding the push server's base URL; unset by default. */
    public static final String pushUrlKey = "push_server_url";

    private static PushClient instance;

    public final Context context;
    private PushListener listener;
    private boolean pinging;

    private PushClient(Context context) {
        // Keeps the application context, so the singleton holds on to no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * One client for the whole app.
     */
    public static synchronized PushClient getInstance(Context context) {
        // Later calls ignore their Context and return the first instance.
        if (instance == null) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public void setListener(PushListener listener) {
        // Only one listener is held; a new one replaces the old one, also for replies still
        // pending.
        this.listener = listener;
    }

    public void log(String tag, String title, String message) {
        // Every call logs at error level, whatever the tag.
        Log.e(logTag, tag + ": " + title + "\n" + message);
    }

    public void reportEvent(String tag, String label, String value) {
        Log.i(logTag, "event " + tag + ", " + label + ", " + value);
    }

    public void sendEvent(String category, String action, String label) {
        // Forwards to reportEvent with category, action and label as its three arguments.
        reportEvent(category, action, label);
    }

    /**
     * Asks the push server, in the background, for its messages ({@code GET BASE/messages}: a JSON
     * array of {"name", "text"}). The new ones are stored and passed to onMessage, then
     * onConnected is called; a failed request calls onError.
     */
    public void resumePinging() {
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(pushUrlKey, null);
        // With no URL set, it returns before changing pinging, so an earlier stop stays in effect.
        if (baseUrl == null) return;
        // Set on every call, so a later resumePinging undoes stop.
        pinging = true;
        HttpRequest request = new HttpRequest(context);
        request.setCallback(new HttpCallback() {
            @Override
            public void onResponse(int responseCode, String response) {
                // The reply is dropped when stop was called first.
                if (!pinging) return;
                DataLoader store = new DataLoader(context);
                try {
                    // Each element needs "name" and "text". A missing key throws and ends the loop
                    // there: earlier messages stay stored and later ones are not read.
                    JSONArray messages = new JSONArray(response);
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.getJSONObject(i);
                        // Only messages for which store.add returns true are passed to the
                        // listener.
                        if (store.add(message.getString("name"), message.getString("text")) && listener != null) {
                            listener.onMessage(message);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(logTag, "bad messages: " + e.getMessage());
                } finally {
                    // Closed even when parsing fails.
                    store.close();
                }
                // Called after the messages are handled, even when the reply was not a valid
                // array.
                if (listener != null) listener.onConnected();
            }

            @Override
            public void onBytes(int responseCode, ByteArrayOutputStream bytes) {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onResponseError(int responseCode, String message) {
                // Passes on the HTTP status from the server.
                failed(responseCode);
            }

            @Override
            public void onServerError() {
                // Server errors are reported with code 500.
                failed(500);
            }

            @Override
            public void onConnectionError(String message) {
                // Connection, I/O and other failures all report -1, which is not an HTTP status.
                failed(-1);
            }

            @Override
            public void onIoError(IOException e) {
                failed(-1);
            }

            @Override
            public void onError(Exception e) {
                failed(-1);
            }
        });
        request.execute(baseUrl + "/messages");
    }

    private void failed(int code) {
        // Errors that arrive after stop are dropped, like replies.
        if (pinging && listener != null) listener.onError(code);
    }

    public void stop() {
        pinging = false;
    }
}
