/*
 * A pair of outcomes for deferred work: done on the UI thread, or abandoned.
 */
package tasks;

/**
 * Work handed to BaseActivity.runAsync. onLoaded runs later on the UI thread; onFailed runs instead
 * when the activity is already finishing.
 */
public interface TaskCallback {
    void onLoaded();

    void onFailed();
}
