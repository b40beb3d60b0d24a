/*
 * Receives callbacks from PolylineLayer when a line is selected, deleted, or sent for profiling.
 */
package app.map;

import app.overlay.OverlayItem;

import app.model.Waypoint;

import java.util.List;

public interface FeatureListener {

    void onSelect(OverlayItem item);
    void onDelete();

    void onProfile(String trackerId, List<Waypoint> points);

}
