/*
 * Implementers supply only onClose, onOpenHistory and onShowWaypoint. Every other method is a
 * default that forwards its argument unchanged to one of these three. A screen can therefore call
 * the name it uses while the host handles each request in one place. Overriding a default changes
 * the handling of that one name only, and the shared handler no longer sees those calls.
 */
package app.events;

import app.model.Waypoint;

/**
 * Host callbacks of the converter screens (Degrees, DMS, DDM, UTM, MGRS) and of the waypoint
 * details screen. Each screen names the same three requests its own way: close the screen, open
 * the history of a coordinate format, and show a point on the map.
 */
public interface ConversionListener {
    // close
    void onClose();

    default void onDismissed() {
        onClose();
    }

    default void onNavigationRequested() {
        onClose();
    }

    // history of the format named by HistoryEntry.CoordinateFormat.name()
    void onOpenHistory(String format);

    default void onShowFormat(String format) {
        onOpenHistory(format);
    }

    default void onFormatSelected(String format) {
        onOpenHistory(format);
    }

    default void onFormatRequested(String format) {
        onOpenHistory(format);
    }

    // point on the map
    void onShowWaypoint(Waypoint waypoint);

    default void onConvert(Waypoint waypoint) {
        onShowWaypoint(waypoint);
    }

    default void onCreateWaypoint(Waypoint waypoint) {
        onShowWaypoint(waypoint);
    }

    default void onPointSelected(Waypoint waypoint) {
        onShowWaypoint(waypoint);
    }

    default void showWaypoint(Waypoint waypoint) {
        onShowWaypoint(waypoint);
    }
}
