/*
 * Static info, error, warning and event logging entry points, each taking a tag and a message;
 * AppUtils calls logError with short tags when serialization or deserialization fails.
 */
package app.prefs;

import app.base.BaseLogger;

public abstract class AppLog extends BaseLogger {
    //================================================================================
    // Loggers
    //================================================================================
    // Logging is disabled: these methods do nothing.

    public static void logInfo(String className, String message) {
    }

    public static void logError(String className, String message) {
    }

    public static void logWarning(String className, String message) {
    }

    public static void logEvent(String className, String message) {
    }
}
