package app.map2;

import java.util.List;

import app.model.Waypoint;

import org.osmdroid.util.GeoPoint;

/**
 * Методи вимірювання площі полігона на сферичній земній поверхні та обчислення точки
 * призначення за відстанню й азимутом.
 */
public abstract class AreaCalculator {

    // Площа полігона за модулем, кв. м.
    public static double polygonArea(List<? extends GeoPoint> v) {
        // The sign follows vertex winding; the absolute value gives the same area for either
        // order.
        return Math.abs(sphericalArea(v));
    }

    /**
     * Обчислити точку, в яку прийдеш із заданої точки за вказаною відстанню та азимутом.
     *
     * @param src Початкова точка.
     * @param dist Дистанція переміщення, м.
     * @param brg Азимут, градуси.
     * @return Точка призначення.
     */
    public static Waypoint destinationPoint(Waypoint src, double dist, double brg) {
        // This uses a sphere with the equatorial radius, not an ellipsoid. For example, 1000 m
        // gives an angle of about 1.568e-4 rad.
        double angDist = dist / 6378137.0; // Кутова відстань, rad; 6378137 м - екваторіальний радіус.
        double angAzimuth = Math.toRadians(brg);

        double latTo = Math.asin(Math.sin(Math.toRadians(src.getLatitude())) * Math.cos(angDist) +
                Math.cos(Math.toRadians(src.getLatitude())) * Math.sin(angDist) * Math.cos(angAzimuth));
        // The longitude is not wrapped, so a result past the antimeridian can fall outside
        // -180..180.
        double lonTo = Math.toRadians(src.getLongitude()) +
                Math.atan2(Math.sin(angAzimuth) * Math.sin(angDist) * Math.cos(Math.toRadians(src.getLatitude())),
                        Math.cos(angDist) - Math.sin(Math.toRadians(src.getLatitude())) * Math.sin(latTo));
        return new Waypoint(Math.toDegrees(latTo), Math.toDegrees(lonTo));
    }

    /**
     * Площа полігона зі знаком на сфері з екваторіальним радіусом Землі.
     * @param v Колекція вершин полігона.
     * @return Площа, кв. м.
     */
    public static double sphericalArea(List<? extends GeoPoint> v) {
        return areaWithRadius(v, 6378137.0);
    }

    /**
     * Виміряти площу сферичного полігона із вказаним радіусом сфери.
     * @param vertices Вершини полігона.
     * @param radius Радіус сфери.
     * @return Площа, кв. м.
     */
    public static double areaWithRadius(List<? extends GeoPoint> vertices, double radius) {
        // Fewer than three vertices enclose no area, so an empty list also returns 0.
        if (vertices.size() < 3) return 0.0;

        double area = 0.0;
        // Почати з останньої вершини, щоб замкнути полігон.
        GeoPoint v0 = vertices.get(vertices.size() - 1);
        // This is the tangent of half the colatitude: 0 at the north pole and 1 on the equator.
        double prevTan = Math.tan((Math.PI / 2.0 - Math.toRadians(v0.getLatitude())) / 2.0);
        double prevLon = Math.toRadians(v0.getLongitude());

        // Each step adds the edge from the previous vertex to the current one. Starting from the
        // last vertex closes the ring, and a repeated closing vertex adds a zero term.
        for (GeoPoint v1 : vertices) {
            double curTan = Math.tan((Math.PI / 2.0 - Math.toRadians(v1.getLatitude())) / 2.0);
            double curLon = Math.toRadians(v1.getLongitude());
            area += edgeTerm(curTan, curLon, prevTan, prevLon);
            prevTan = curTan;
            prevLon = curLon;
        }
        // The sum is in steradians; multiplying by the radius squared gives square metres.
        area *= (radius * radius);
        return area;
    }

    /**
     * Доданок площі для ребра полігона.
     *
     * @param tan1 Тангенс половини полярної відстані 1-ї точки.
     * @param lon1 Довгота 1-ї точки в радіанах.
     * @param tan2 Тангенс половини полярної відстані 2-ї точки.
     * @param lon2 Довгота 2-ї точки в радіанах.
     * @return Радіанна площа для вказаної пари сусідніх точок.
     */
    public static double edgeTerm(double tan1, double lon1, double tan2, double lon2) {
        // Only sin and cos of the longitude difference are used, so edges crossing the
        // antimeridian need no normalization.
        return 2.0 * Math.atan2(tan1 * tan2 * Math.sin(lon1 - lon2), 1.0 + tan1 * tan2 * Math.cos(lon1 - lon2));
    }
}
