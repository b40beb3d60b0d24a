/*
 * Extracts a latitude and longitude from text in one of three forms: a geo: URI, or a query-string
 * link on either of two recognised hosts. parseLatLng tries the forms in order and returns a
 * two-element array with latitude first. It returns null when no form matches or when any split or
 * parse throws. The geo: branch also trims the stored geoUri in place.
 */
package app.prefs;

import java.util.Locale;

public class GeoLinkParser {
    public String geoUri;

    public GeoLinkParser(String geoUri) {
        this.geoUri = geoUri;
    }

    public double[] parseLatLng() {
        String shortGeoUri;
        double[] coords = null;

        try {
            // For example, "geo:12.5,-3.25,100" splits into "12.5" and "-3.25"; a third value such
            // as altitude is ignored.
            if (geoUri.toLowerCase(Locale.ENGLISH).contains("geo:") && geoUri.toLowerCase(Locale.ENGLISH).contains(",")) {
                geoUri = geoUri.trim();
                shortGeoUri = geoUri.toLowerCase(Locale.ENGLISH).split("geo:")[1];

                String shortLat = shortGeoUri.split(",")[0];
                String shortLng = shortGeoUri.split(",")[1];

                Double lat = Double.parseDouble(shortLat);
                Double lng = Double.parseDouble(shortLng);

                coords = new double[2];
                coords[0] = lat;
                coords[1] = lng;
            } else if (geoUri.toLowerCase(Locale.ENGLISH).contains("maps.exampleapps") && geoUri.contains("?")) {
                shortGeoUri = geoUri.split("\\?")[1];

                String shortLat = shortGeoUri.split("&")[0].split("=")[1];
                String shortLng = shortGeoUri.split("&")[1].split("=")[1];

                Double lat = Double.parseDouble(shortLat);
                Double lng = Double.parseDouble(shortLng);

                coords = new double[2];
                coords[0] = lat;
                coords[1] = lng;
            } else if (geoUri.toLowerCase(Locale.ENGLISH).contains("cyclones.exampleapps") && geoUri.contains("?")) {
                shortGeoUri = geoUri.split("\\?")[1];

                // This host puts longitude first, so "?x=30&y=10" gives latitude 10 and longitude
                // 30. Parameter names aren't checked, only their order.
                String shortLng = shortGeoUri.split("&")[0].split("=")[1];
                String shortLat = shortGeoUri.split("&")[1].split("=")[1];

                Double lat = Double.parseDouble(shortLat);
                Double lng = Double.parseDouble(shortLng);

                coords = new double[2];
                coords[0] = lat;
                coords[1] = lng;
            }
        } catch (Exception ex) {
            // Do nothing.
        }

        return coords;
    }
}
