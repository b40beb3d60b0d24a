/*
 * Checks round trips between latitude/longitude, UTM strings and MGRS strings on the default
 * projected system against known points, and checks the error text each converter returns for bad
 * input. UtmProjection formats and parses the "zone band easting northing" form. MgrsConverter
 * turns an MGRS string into that UTM form. CoordinateConverter formats MGRS at a given precision
 * in metres and parses MGRS back to degrees. The converters are built once per test and hold no
 * state that the assertions depend on.
 */
package app.geo.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import geo.crs.ProjectedCoordSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * UTM and MGRS on WGS 84 through UtmProjection, MgrsConverter and CoordinateConverter. Reference values: the
 * GeographicLib GeoConvert manual example (38SMB4488, E44d24 N33d20) and PROJ's cs2cs for the others.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

    /**
     * One projection serves every test method in this class.
     */
    private final UtmProjection utm = new UtmProjection(ProjectedCoordSystem.getDefault());

    @Test
    public void utmOfKnownPointsAndBack() {
        // GeoConvert: 38n 444500 3688500 is 33.33424 44.40363; E44d24 N33d20 is 38n 444161.8 3688402.0
        assertArrayEquals(new double[]{33.334235, 44.403628}, utm.toLatLon(444500, 3688500, 38, "S"), 1e-6);
        // Eastings and northings are rounded to whole metres: 444161.8 becomes 444162 and
        // 3688402.0 becomes 3688402.
        assertEquals("38 S 444162 3688402", utm.toUtm(33 + 20 / 60.0, 44.4));
        // south of the equator (false northing), and in the next zone west, 3.4 degrees off its meridian
        assertEquals("34 H 261882 6243182", utm.toUtm(-33.9249, 18.4241));
        assertArrayEquals(new double[]{-33.9249, 18.4241}, utm.toLatLon(261881.599, 6243182.355, 34, "H"), 1e-7);
        // Forced into zone 33, whose central meridian is 15 E, the point lies east of it, so the
        // easting rises well above the 500000 of a central meridian.
        assertEquals("33 H 816558 6240888", utm.toUtmInZone(-33.9249, 18.4241, 33));
        assertArrayEquals(new double[]{-33.9249, 18.4241}, utm.toLatLon(816557.796, 6240887.996, 33, "H"), 1e-7);
    }

    @Test
    public void mgrsOfKnownPointsAndBack() {
        CoordinateConverter converter = new CoordinateConverter();
        MgrsConverter mgrs = new MgrsConverter();
        // GeoConvert: E44d24 N33d20 at 1 km is 38SMB4488; the app reads a square as its south-west corner
        assertEquals("38SMB4488", converter.formatMgrs(33 + 20 / 60.0, 44.4, 1000));
        assertEquals("38 S 444000 3688000", mgrs.convertMgrs("38SMB4488"));
        // Precision 1 keeps five digits each: 444500 becomes 44500 and 3688500 becomes 88500,
        // after the 100 km square letters MB.
        assertEquals("38SMB4450088500", converter.formatUtmGrid("38", "S", "444500", "3688500", 1));
        // Lower-case input parses to the same point as the UTM round trip above.
        assertArrayEquals(new double[]{33.334235, 44.403628}, converter.parseCoordinate("38smb4450088500"), 1e-6);
        // southern hemisphere, and a band (U) whose 2000 km northing cycle is told from its neighbour's
        assertEquals("34HBH6188243182", converter.formatMgrs(-33.9249, 18.4241, 1));
        assertEquals("34 H 261882 6243182", mgrs.convertMgrs("34HBH6188243182"));
        assertEquals("33UUU9177920072", converter.formatMgrs(52.52, 13.405, 1));
        assertEquals("33 U 391779 5820072", mgrs.convertMgrs("33UUU9177920072"));
        // just south of the equator the rows wrap to V
        assertEquals("31MBV2173444682", converter.formatMgrs(-0.5, 0.5, 1));
    }

    @Test
    public void badInputGivesTheClassesErrors() {
        MgrsConverter mgrs = new MgrsConverter();
        CoordinateConverter converter = new CoordinateConverter();
        // Three digits cannot be split evenly between easting and northing, so the string is
        // rejected; free text is rejected the same way.
        assertEquals("Coordinate error", mgrs.convertMgrs("38SMB448"));
        assertEquals("Coordinate error", mgrs.convertMgrs("hello"));
        // A is a column letter of zones 1, 4, 7 ..., not of zone 38; W is no row letter
        assertEquals("Invalid input or Easting letter A is not implemented", mgrs.convertMgrs("38SAB4488"));
        assertEquals("Invalid input or Northing letter W is not implemented", mgrs.convertMgrs("38SMW4488"));
        // The same odd-length string gives null, not a message, from the parser.
        assertNull(converter.parseCoordinate("38SMB448"));
        // Latitude 91 is out of range; longitude 180 is rejected as well.
        assertEquals("Invalid input", converter.formatMgrs(91, 0, 1));
        assertEquals("Invalid input", converter.formatMgrs(0, 180, 1));
        // north of 84 N there is no UTM band
        assertEquals("Z", utm.toUtm(85, 0).split(" ")[1]);
    }
}
