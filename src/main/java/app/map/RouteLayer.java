/*
 * Builds a route line from waypoints, or from track points throttled by distance and time, and
 * marks the start with a draggable swatch marker. addTrackPoint feeds addWaypoint, which creates
 * the line through addLine once two points exist and extends it afterwards. updateMeasurement
 * reads that line back to draw a blue segment between its two newest points and to turn the
 * compass. Markers live in the locations map, separate from the line items, and destroy removes
 * both.
 */
package app.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import app.coordinate.Location2;
import app.model.Waypoint;
import app.overlay.LinePath;
import app.overlay.Marker;
import app.overlay.OverlayItem;
import androidx.core.content.ContextCompat;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.resources.Drawables;
import app.resources.Strings;
import app.ui.BubbleInfoWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.compass.CompassOverlay;

public class RouteLayer extends PolylineLayer {

    /**
     * Every waypoint added so far, in order; its size decides when the route line is first
     * created.
     */
    private final List points = new ArrayList<>();
    private LinePath route;
    /**
     * The line that the last updateMeasurement drew, replaced by the next.
     */
    private OverlayItem measurement;
    private Waypoint startPoint;
    private Waypoint lastPoint;
    /**
     * -9999 until the first track point sets a real time.
     */
    private long lastTime = -9999;
    private int markerIndex = 0;
    /**
     * The route's markers, apart from the lines that the polyline layer keeps in its items.
     */
    private final LinkedHashMap<String, Location2> locations = new LinkedHashMap<>();

    public RouteLayer(final String name, final MapView mapView, final Context context) {
        super(name, mapView, context);
        setIcon(ContextCompat.getDrawable(context, Drawables.routeIcon));
        setColor(Color.parseColor("#ffaa00"));
        setStrokeWidth(6.0F);
        setClickable2(true);
    }

    public LinkedHashMap<String, Location2> getLocations() {
        return locations;
    }

    @Override
    public void destroy() {
        for (Location2 location : locations.values()) {
            mapView.getOverlayManager().remove(location.getMarker());
        }
        locations.clear();
        super.destroy();
    }

    /**
     * Colours the marker with a swatch of the waypoint's colour, or of the layer colour. Its alpha
     * is the opacity divided by 255, so 255 gives 1.0. It is registered in locations under its
     * marker id so that destroy can remove it.
     */
    private Marker createMarker(Waypoint waypoint) {
        int color = waypoint.getColor() == null ? getColor() : waypoint.getColor();
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), AppUtils.createSwatchBitmap(context, color));
        Marker marker = new Marker(mapView);
        marker.setTitle("M" + markerIndex);
        marker.setWaypoint(waypoint);
        marker.setDraggable(true);
        marker.setVisible(true);
        marker.setAnchor(0.5F, 0.5F);
        marker.setIcon(drawable);
        marker.setAlpha((float) (getOpacity() / 255.0));
        waypoint.setMarkerId(marker.getId());
        if (waypoint.getName().isEmpty()) {
            waypoint.setName(waypoint.getMarkerId());
        }
        marker.setLabel(waypoint.getName());
        if (waypoint.getColor() == null) {
            waypoint.setColor(color);
        }
        BubbleInfoWindow infoWindow = new BubbleInfoWindow(Strings.bubbleLayout, mapView);
        infoWindow.setText("label");
        marker.setInfoWindow(infoWindow);
        Location2 location = new Location2(waypoint, marker);
        getLocations().put(marker.getId(), location);
        mapView.getOverlayManager().add(marker);
        mapView.invalidate();
        markerIndex++;
        return marker;
    }

    /**
     * The first point only waits in points; the second creates the line from both, and later
     * points are appended to that line.
     */
    public void addWaypoint(Waypoint waypoint) {
        points.add(waypoint);
        if (points.size() >= 2) {
            if (route == null) {
                route = addLine(points);
            } else {
                route.addPoint(waypoint);
            }
        }
    }

    /**
     * Returns new Waypoint objects named pt-0, pt-1 and so on, built from the line's points, so
     * changing them leaves the route itself unchanged.
     */
    public List getRoutePoints() {
        List waypoints = new ArrayList();
        // Until two waypoints exist there is no route yet.
        if (route == null) return waypoints;
        int index = 0;
        for (GeoPoint waypoint: route.getPoints()) {
            Waypoint wp = new Waypoint(waypoint.getLatitude(), waypoint.getLongitude());
            wp.setName("pt-" + index);
            waypoints.add(wp);
            index++;
        }
        return waypoints;
    }

    /**
     * Needs addTrackPoint to have run first, because startPoint's marker is looked up.
     */
    public void updateMeasurement(double latitude, double longitude, CompassOverlay compass) {
        List<Waypoint> points = getRoutePoints();
        // After reversing, index 0 is the newest point and index 1 the one before it.
        Collections.reverse(points);
        if (points.size() >= 2) {
            Location2 location = getLocations().get(startPoint.getMarkerId());
            location.getMarker().setImage(ContextCompat.getDrawable(context, Drawables.routeIcon));
            Waypoint waypoint = points.get(0);
            waypoint.setColor(Color.GREEN);
            Waypoint waypoint2 = points.get(1);
            waypoint2.setColor(Color.RED);
            List vectors = new ArrayList();
            vectors.add(waypoint);
            vectors.add(waypoint2);
            // The previous measurement line is closed, removed from the map and dropped from
            // items, so only one exists at a time.
            if (measurement != null) {
                measurement.closeInfoWindow();
                mapView.getOverlayManager().remove(measurement);
                getItems().remove(measurement.getId());
            }
            LinePath linePath = measurement = addLine(vectors);
            Paint paint = linePath.getPaint();
            paint.setColor(Color.BLUE);
            // The compass is turned to the bearing from the given position to the second-newest
            // route point.
            double bearing = converter.bearingBetween(latitude, longitude, waypoint2.getLatitude(), waypoint2.getLongitude());
            compass.onOrientationChanged((float)bearing, null);
            mapView.invalidate();
        }
    }

    /**
     * The first call stores the point and starts the time and distance reference. Later points are
     * added when at least distance from the last added point or at least duration milliseconds
     * after it. Example: with distance 10 and duration 5000, a point 4 away after 6000 ms is added
     * because of the time.
     */
    public void addTrackPoint(double latitude, double longitude, long duration, double distance) {
        Waypoint wp = new Waypoint(latitude, longitude);
        long time = System.currentTimeMillis();
        if (points.isEmpty()) {
            addWaypoint(wp);
            try {
                // A clone carries the red colour and marker id, so the stored route point is not
                // changed.
                startPoint = wp.clone();
                startPoint.setColor(Color.RED);
                createMarker(startPoint);
            } catch (Exception e) {
                AppLog.logError("_err", e.getMessage());
            }
            lastTime = time;
            lastPoint = wp;
        }
        // On the first call the point is compared with itself (separation 0, lapsed 0), so it is
        // added a second time only when distance or duration is 0 or less.
        double separation = converter.distanceBetween(wp.getLatitude(), wp.getLongitude(), lastPoint.getLatitude(), lastPoint.getLongitude());
        long lapsed = time - lastTime;
        if (separation >= distance || lapsed >= duration) {
            addWaypoint(wp);
            lastTime = time;
            lastPoint = wp;
            mapView.invalidate();
        }
    }
}
