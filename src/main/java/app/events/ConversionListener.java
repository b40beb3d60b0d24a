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

    void onDismissed();

    void onNavigationRequested();

    // history of the format named by HistoryEntry.CoordinateFormat.name()
    void onOpenHistory(String format);

    void onShowFormat(String format);

    void onFormatSelected(String format);

    void onFormatRequested(String format);

    // point on the map
    void onShowWaypoint(Waypoint waypoint);

    void onConvert(Waypoint waypoint);

    void onCreateWaypoint(Waypoint waypoint);

    void onPointSelected(Waypoint waypoint);

    void showWaypoint(Waypoint waypoint);
}
