package geo;

import java.util.ArrayList;
import java.util.List;

public class Circle {
    public final double centerX;
    public double centerY;
    public final double radius;

    public Circle(double centerX, double centerY, double radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    public double distanceTo(Circle other) {
        return Math.sqrt(((this.centerX - other.centerX) * (this.centerX - other.centerX)) + ((this.centerY - other.centerY) * (this.centerY - other.centerY)));
    }

    /**
     * Empty unless intersects is true. a is the distance from this centre to the chord midpoint
     * p0, and h is half the chord. Circles at (0,0) and (8,0), both radius 5, give a = 4, h = 3
     * and the points (4, -3) and (4, 3).
     */
    public List<Point2> intersections(Circle other) {
        List<Point2> intersections = new ArrayList<>();
        if (intersects(other)) {
            Point2 p1 = new Point2(this.centerX, this.centerY);
            Point2 p2 = new Point2(other.centerX, other.centerY);
            double d = p1.distanceTo(p2);
            double a = (((this.radius * this.radius) - (other.radius * other.radius)) + (d * d)) / (2.0d * d);
            double h = Math.sqrt((this.radius * this.radius) - (a * a));
            Point2 p0 = p2.minus(p1).scale(a / d).plus(p1);
            intersections.add(new Point2(p0.x + (((p2.y - p1.y) * h) / d), p0.y - (((p2.x - p1.x) * h) / d)));
            intersections.add(new Point2(p0.x - (((p2.y - p1.y) * h) / d), p0.y + ((h * (p2.x - p1.x)) / d)));
        }
        return intersections;
    }

    /**
     * True only when the centre distance is strictly below the sum of radii and strictly above
     * their difference, so touching circles, one circle inside the other and circles with one
     * centre count as not intersecting.
     */
    public boolean intersects(Circle other) {
        double distance = distanceTo(other);
        return distance != this.radius + other.radius && !(distance > this.radius + other.radius)
                && distance > Math.abs(this.radius - other.radius);
    }
}
