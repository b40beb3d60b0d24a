/*
 * Receives PointLayer marker events: taps on the focused, selected layer, and each drag phase.
 */
package app.map;

import app.overlay.PointMarker;

public interface PointListener {

    void onPointTap(PointMarker marker, PointLayer layer);

    void onPointDragStart(PointMarker marker, PointLayer layer);

    void onPointDrag(PointMarker marker, PointLayer layer);

    void onPointDragEnd(PointMarker marker, PointLayer layer);
}
