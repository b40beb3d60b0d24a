/*
 * Holds a segment by its two endpoints and tests whether another segment's ends lie on opposite
 * sides of it.
 */
package geo;

import app.model.Waypoint;

public class Line {
    public final double x1;
    public final double x2;
    public final double y1;
    public final double y2;

    public Line(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public Line(Waypoint a, Waypoint b) {
        // Latitude becomes x and longitude becomes y.
        this(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    /**
     * Only tests whether the other line's endpoints fall on opposite sides of this line, extended
     * without end.
     */
    public boolean crosses(Line other) {
        double x3 = other.x1;
        double y3 = other.y1;
        double x4 = other.x2;
        double y4 = other.y2;
        // Putting each endpoint into this line's equation gives a value whose sign tells its side,
        // and 0 means the point is on the line.
        double d1 = ((((this.y2 - this.y1) * x3) + ((this.x1 - this.x2) * y3)) + ((this.x2 * this.y1) - (this.x1 * this.y2)));
        double d2 = ((((this.y2 - this.y1) * x4) + ((this.x1 - this.x2) * y4)) + ((this.x2 * this.y1) - (this.x1 * this.y2)));
        // A zero d1 always gives false; a zero d2 counts as crossing when d1 is non-zero.
        if (d1 < 0) {
            return d2 >= 0;
        }
        return d1 > 0 && d2 <= 0;
    }

    @Override
    public String toString() {
        return "Line{x1=" + this.x1 + ", x2=" + this.x2 + ", y1=" + this.y1 + ", y2=" + this.y2 + '}';
    }
}
