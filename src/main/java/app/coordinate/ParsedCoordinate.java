/*
 * Splits a space-separated string of the form "zone band easting northing", such as "36 S 500000
 * 4000000", into four immutable fields.
 */
package app.coordinate;

import java.io.Serializable;

public class ParsedCoordinate implements Serializable {

    public final int zone;
    public final String band;
    public final double easting;
    public final double northing;

    /**
     * Needs at least four tokens. Fewer tokens throw ArrayIndexOutOfBoundsException, and
     * non-numeric ones throw NumberFormatException.
     */
    public ParsedCoordinate(String latLon) {
        String[] parts = latLon.split(" ");
        zone = Integer.parseInt(parts[0]);
        band = parts[1];
        easting = Double.parseDouble(parts[2]);
        northing = Double.parseDouble(parts[3]);
    }
}
