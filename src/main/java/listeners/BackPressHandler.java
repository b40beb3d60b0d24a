/*
 * Lets a screen take the back key, or leave it to the activity.
 */
package listeners;

/**
 * Registered with MainActivity.setBackHandler. Returning true consumes the back press.
 */
public interface BackPressHandler {
    boolean handleBackPressed();
}
