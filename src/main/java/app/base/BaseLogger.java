package app.base;

/**
 * Base of the app's loggers (AppLog). It adds nothing of its own.
 */
public abstract class BaseLogger {
}
