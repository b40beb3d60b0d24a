/*
 * Adapts osmdroid's polygon click callback so that layer code receives a MapPolygon and a Waypoint
 * instead of a plain Polygon and GeoPoint. It also gives LinePath the outline paint through
 * getPaint.
 */
package app.overlay;

import android.graphics.Paint;

import app.model.Waypoint;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

/**
 * Polygon of a polygon layer. A tap reports the polygon and the tapped position as a Waypoint.
 */
public class MapPolygon extends Polygon implements LinePath {

    public interface TapListener {
        boolean onTap(MapPolygon polygon, MapView mapView, Waypoint eventPosition);
    }

    public MapPolygon() {
        super();
    }

    public void setOnTapListener(final TapListener listener) {
        setOnClickListener(new Polygon.OnClickListener() {
            @Override
            public boolean onClick(Polygon polygon, MapView mapView, GeoPoint eventPos) {
                // The cast holds because osmdroid passes the clicked polygon, which is this one.
                // The returned boolean tells osmdroid whether the tap was consumed.
                return listener.onTap((MapPolygon) polygon, mapView,
                        new Waypoint(eventPos.getLatitude(), eventPos.getLongitude()));
            }
        });
    }

    @Override
    public Paint getPaint() {
        return getOutlinePaint();
    }
}
