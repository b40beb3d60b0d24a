/*
 * Extends osmdroid's Marker so that a Waypoint is both its related object and its position, with
 * ids drawn from a counter shared by every Marker, PointMarker included. setRelatedObject moves
 * the marker onto the waypoint, and setPosition writes later moves back into it, so the two stay
 * equal. getPosition reads the waypoint first.
 */
package app.overlay;

import android.graphics.Point;

import app.model.Waypoint;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Map marker that stands for one waypoint. Every marker gets its own id, so layers can key their
 * markers by getId(). The related waypoint follows the marker: setting it places the marker, and
 * moving the marker (dragging) moves the waypoint.
 */
public class Marker extends org.osmdroid.views.overlay.Marker {

    /**
     * Counts the markers made since the class was loaded: the first gets "m1", the next "m2". The
     * "m" prefix keeps these ids apart from the "l" ids of OverlayItem.
     */
    private static int idCounter = 0;

    public Marker(MapView mapView) {
        super(mapView);
        idCounter++;
        setId("m" + idCounter);
        // Layers give a marker its bubble; osmdroid's default one is not used.
        setInfoWindow((MarkerInfoWindow) null);
    }

    @Override
    public Waypoint getRelatedObject() {
        // The cast holds only while the related object is a Waypoint or null.
        return (Waypoint) super.getRelatedObject();
    }

    @Override
    public void setRelatedObject(Object relatedObject) {
        super.setRelatedObject(relatedObject);
        if (relatedObject instanceof Waypoint) {
            // The Waypoint itself is passed as the GeoPoint position, so the marker sits on it.
            setPosition((Waypoint) relatedObject);
        }
    }

    public void setWaypoint(Waypoint waypoint) {
        setRelatedObject(waypoint);
    }

    /**
     * The related waypoint; a marker without one gives a waypoint at its position.
     */
    @Override
    public Waypoint getPosition() {
        Waypoint waypoint = getRelatedObject();
        if (waypoint == null) {
            waypoint = new Waypoint(mPosition.getLatitude(), mPosition.getLongitude());
        }
        return waypoint;
    }

    @Override
    public void setPosition(GeoPoint position) {
        super.setPosition(position);
        Waypoint waypoint = getRelatedObject();
        // When the waypoint itself is passed in, as from setRelatedObject, it already holds these
        // coordinates, so the copy is skipped. Any other position is copied into the waypoint.
        if (waypoint != null && waypoint != position) {
            waypoint.setCoords(position.getLatitude(), position.getLongitude());
        }
    }

    public void setLabel(String label) {
        setSnippet(label);
    }

    /**
     * Screen position of the anchor as computed by the last draw.
     */
    public Point getScreenPoint() {
        // The returned Point is the marker's own field, not a copy, so its values change with the
        // next draw.
        return mPositionPixels;
    }
}
