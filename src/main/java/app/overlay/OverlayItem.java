/*
 * Adapts osmdroid's Polyline for the layers. Each instance takes the next id from a counter of its
 * own, and setClickListener wraps the listener so it receives an OverlayItem and a Waypoint. The
 * getPoints, addPoint and getPaint methods that LinePath requires come from Polyline.
 */
package app.overlay;

import app.model.Waypoint;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

/**
 * Line of a polyline or route layer. Every line gets its own id, so layers can key their lines
 * by getId(). A tap reports the line and the tapped position as a Waypoint.
 */
public class OverlayItem extends Polyline implements LinePath {

    private static int idCounter = 0;

    public interface ClickListener {
        boolean onClick(OverlayItem item, MapView mapView, Waypoint eventPosition);
    }

    public OverlayItem() {
        super();
        // This counter is separate from Marker's, so "l1" and "m1" can both exist. The prefix
        // keeps them distinct.
        idCounter++;
        setId("l" + idCounter);
    }

    public void setClickListener(final ClickListener listener) {
        setOnClickListener(new Polyline.OnClickListener() {
            @Override
            public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
                // The cast relies on osmdroid passing the clicked line, which is this item.
                return listener.onClick((OverlayItem) polyline, mapView,
                        new Waypoint(eventPos.getLatitude(), eventPos.getLongitude()));
            }
        });
    }
}
