/*
 * Groups the objects that belong to one place: a waypoint, its map marker and optionally a zone
 * polygon, a track overlay and a map polygon, plus an ordered attribute map. All fields are
 * public, and the setters only assign them, so nothing here keeps the pieces consistent with each
 * other.
 */
package app.coordinate;

import app.overlay.MapPolygon;
import app.overlay.Marker;
import app.overlay.OverlayItem;
import app.shape.Polygon;
import app.model.Waypoint;

import java.util.LinkedHashMap;

public class Location2 {

    /**
     * A raw LinkedHashMap keeps its keys in insertion order, so toString lists the attributes in
     * the order they were added.
     */
    public LinkedHashMap attributes = new LinkedHashMap<>();
    public Waypoint waypoint;
    public Marker marker;
    public Polygon zone;
    public OverlayItem track;
    public MapPolygon polygon;

    public Location2() {
    }

    public Polygon getZone() {
        return zone;
    }

    public Marker getMarker() {
        return marker;
    }

    public MapPolygon getPolygon() {
        return polygon;
    }

    public OverlayItem getTrack() {
        return track;
    }

    public Waypoint getWaypoint() {
        return waypoint;
    }

    public void setZone(Polygon zone) {
        this.zone = zone;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public void setPolygon(MapPolygon polygon) {
        this.polygon = polygon;
    }

    public void setTrack(OverlayItem track) {
        this.track = track;
    }

    public void setWaypoint(Waypoint waypoint) {
        this.waypoint = waypoint;
    }

    /**
     * Prints only the attributes, waypoint and marker. Zone, track and polygon are left out.
     */
    @Override
    public String toString() {
        return "Location{" +
                "attributes=" + attributes +
                ", waypoint=" + waypoint +
                ", marker=" + marker +
                '}';
    }

    /**
     * Zone, track and polygon stay null with this constructor.
     */
    public Location2(Waypoint waypoint, Marker marker) {
        setWaypoint(waypoint);
        setMarker(marker);
    }
}
