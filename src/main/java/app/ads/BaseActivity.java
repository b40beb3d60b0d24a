/*
 * Keeps the most recently created or resumed activity in a static field and offers three small
 * request objects. Each is built by a method on the activity and carried out by passing an
 * Activity to show or execute. The permission request parks its callback in one static slot that
 * onRequestPermissionsResult empties. A second request made before the first is answered therefore
 * replaces the first callback, and the answer must reach an activity that extends this class.
 */
package app.ads;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.monetize.AdManager;
import callbacks.AdShowListener;
import tasks.TaskCallback;

/**
 * Base of the app's activities. getInstance returns the activity created or resumed last. The
 * helpers are chained with show or execute: requestPermission asks for the location permission,
 * loadAd shows an interstitial through AdManager before an action, and runAsync runs a task later
 * on the UI thread.
 */
public class BaseActivity extends AppCompatActivity {

    private static final int locationRequestCode = 17;

    private static BaseActivity instance;
    /**
     * Kept until the permission answer reaches onRequestPermissionsResult.
     */
    private static PermissionCallback permissionCallback;

    public static BaseActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in both onCreate and onResume, so that returning to an older activity makes it the
        // current one again.
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
    }

    /**
     * The returned request does not use this activity; the Activity passed to show does the check
     * and the request.
     */
    public PermissionRequest requestPermission(PermissionCallback callback) {
        return new PermissionRequest(callback);
    }

    public AdPrompt loadAd(AdShowListener listener) {
        return new AdPrompt(listener);
    }

    /**
     * Nothing runs until execute is called on the returned object.
     */
    public PendingTask runAsync(TaskCallback callback) {
        return new PendingTask(callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == locationRequestCode && permissionCallback != null) {
            // The slot is emptied before the callback runs. A callback that asks again can then
            // store a new one, and a repeated answer with no waiting callback is ignored.
            PermissionCallback callback = permissionCallback;
            permissionCallback = null;
            // An interrupted request delivers empty result arrays, which count as denied here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        }
    }

    /**
     * Fine location permission. When it is held already, onGranted runs at once.
     */
    public static class PermissionRequest {
        private final PermissionCallback callback;

        PermissionRequest(PermissionCallback callback) {
            this.callback = callback;
        }

        public void show(Activity activity) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted();
            } else {
                // The callback is stored before the request is made, because the answer arrives
                // later in onRequestPermissionsResult of the activity.
                permissionCallback = callback;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
            }
        }
    }

    /**
     * Shows the interstitial of the AdManager (which loads one when none is ready), then reports
     * completion, so the action behind the ad goes ahead.
     */
    public static class AdPrompt {
        private final AdShowListener listener;

        AdPrompt(AdShowListener listener) {
            this.listener = listener;
        }

        public void show(Activity activity) {
            AdManager adManager = AdManager.getInstance();
            if (adManager != null) {
                adManager.showInterstitial();
            }
            // onCompleted runs as soon as showInterstitial returns, and also when there is no
            // AdManager, so the action behind the ad always goes ahead.
            listener.onCompleted();
        }
    }

    /**
     * Posts the task to the UI thread, so it runs after the caller's current work.
     */
    public static class PendingTask {
        private final TaskCallback callback;

        PendingTask(TaskCallback callback) {
            this.callback = callback;
        }

        public void execute(final Activity activity) {
            // Posting to the main looper defers the task even when execute is called on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // isFinishing is checked when the task runs, not when it is posted, so an
                    // activity closed in between gets onFailed.
                    if (activity.isFinishing()) {
                        callback.onFailed();
                    } else {
                        callback.onLoaded();
                    }
                }
            });
        }
    }
}
