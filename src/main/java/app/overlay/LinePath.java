/*
 * Lets layer code treat MapPolygon and OverlayItem alike through their vertex list and outline
 * paint.
 */
package app.overlay;

import android.graphics.Paint;

import org.osmdroid.util.GeoPoint;

import java.util.List;

/**
 * What lines and polygons on the map share: their vertices and the paint of their outline.
 */
public interface LinePath {

    List<GeoPoint> getPoints();

    void addPoint(GeoPoint point);

    Paint getPaint();
}
