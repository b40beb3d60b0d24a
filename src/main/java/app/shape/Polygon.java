/*
 * Draws a circle as an osmdroid polygon. setCenter and setRadius each rebuild the vertex list with
 * osmdroid's pointsAsCircle, so they can be called in either order. draw sets the fill colour from
 * the outline colour just before each draw.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Color;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

/**
 * Circle on the map: a polygon through points at the radius around the centre. The fill takes
 * the outline colour at the fill alpha.
 */
public class Polygon extends org.osmdroid.views.overlay.Polygon {

    /**
     * Null until setCenter is called; while it is null, no points are built.
     */
    private GeoPoint center;
    /**
     * Radius in metres, the unit pointsAsCircle takes; 0 until set.
     */
    private float radius;
    /**
     * Ranges from 0 to 255. The default of 0 leaves the fill fully transparent.
     */
    private int fillAlpha;

    public Polygon() {
        super();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        updatePoints();
    }

    public void setCenter(GeoPoint center) {
        this.center = center;
        updatePoints();
    }

    public GeoPoint getCenter() {
        return center;
    }

    public float getRadius() {
        return radius;
    }

    public void setFillAlpha(int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    private void updatePoints() {
        // Skipped before a centre is set; a radius set earlier is used once setCenter is called.
        if (center != null) {
            setPoints(pointsAsCircle(center, radius));
        }
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        int color = getOutlinePaint().getColor();
        // The fill alpha scales the outline's own alpha. With fillAlpha 128 and an opaque outline
        // the result is 128*255/255 = 128; with an outline alpha of 128 it is 128*128/255 = 64
        // (integer division). Red, green and blue stay those of the outline.
        getFillPaint().setColor(Color.argb(fillAlpha * Color.alpha(color) / 255, Color.red(color), Color.green(color), Color.blue(color)));
        super.draw(canvas, projection);
    }
}
