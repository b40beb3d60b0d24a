/*
 * The outcome arrives as a single text value, with no separate success flag.
 */
package app.dialog;

/**
 * Receives the outcome of a dialog or purchase flow as text.
 */
public interface DialogCallback {
    void onResult(String result);
}
