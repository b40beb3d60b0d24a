package app.map;

import app.overlay.MapPolygon;

/**
 * This class will be the event listener for the polygon drawing operation.
 */

public interface PolygonListener {
    /**
     * Called when a polygon has been selected by the user.
     * @param polygon the polygon selected
     */
    void onPolygonSelected(MapPolygon polygon);

    /**
     * Called when a hole in a polygon has been requested.
     * @param cut when true, a hole should be drawn in the currently
     *            selected polygon. false otherwise.
     */
    void onHoleRequested(boolean cut);

    /**
     * Called when a polygon has been deleted by user action.
     */
    void onPolygonDeleted();
}
