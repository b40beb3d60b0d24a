/*
 * Immutable two-dimensional point or vector: plus, minus and scale return new instances, and
 * distanceTo gives the Euclidean distance, so calls can be chained without changing any operand.
 */
package geo;

public class Point2 {
    public final double x;
    public final double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point2 plus(Point2 other) {
        return new Point2(this.x + other.x, this.y + other.y);
    }

    public double distanceTo(Point2 other) {
        return Math.sqrt(((this.x - other.x) * (this.x - other.x)) + ((this.y - other.y) * (this.y - other.y)));
    }

    public Point2 scale(double c) {
        return new Point2(this.x * c, this.y * c);
    }

    public Point2 minus(Point2 other) {
        return new Point2(this.x - other.x, this.y - other.y);
    }

    @Override
    public String toString() {
        return "Point{x=" + this.x + ", y=" + this.y + '}';
    }
}
