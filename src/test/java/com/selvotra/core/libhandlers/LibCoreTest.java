/*
 * Checks LibCore against published reference values. Where a method takes the flag, it is tested
 * both on the ellipsoid (false, degrees) and on the plane (true, metres). Distance, bearing and
 * destination share one pair of points, so the destination test runs the published result
 * backwards. The datum test chains three calls: geographic to Cartesian on the source ellipsoid, a
 * three-parameter shift, then back to latitude and longitude on WGS 84.
 */
package com.selvotra.core.libhandlers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native geodesy library on known values. Points go in x first: (lon, lat) in degrees, or
 * (easting, northing) in metres when the flag is true.
 */
@RunWith(RobolectricTestRunner.class)
public class LibCoreTest {

    // Flinders Peak and Buninyong, the worked example of Vincenty's formulae published by
    // Geoscience Australia: 54 972.271 m, forward azimuth 306°52'05.37".
    private static final double LAT1 = -(37 + 57 / 60.0 + 3.72030 / 3600.0);
    private static final double LON1 = 144 + 25 / 60.0 + 29.52440 / 3600.0;
    private static final double LAT2 = -(37 + 39 / 60.0 + 10.15610 / 3600.0);
    private static final double LON2 = 143 + 55 / 60.0 + 35.38390 / 3600.0;
    /**
     * 306 + 52/60 + 5.37/3600 ≈ 306.868158 degrees.
     */
    private static final double AZIMUTH = 306 + 52 / 60.0 + 5.37 / 3600.0;

    private final LibCore core = new LibCore();

    @Test
    public void distanceBetweenKnownPoints() {
        assertEquals(54972.271, core.calculateDistance(LON1, LAT1, LON2, LAT2, false), 0.001);
        assertEquals(500.0, core.calculateDistance(0, 0, 300, 400, true), 1e-9);
    }

    @Test
    public void bearingBetweenKnownPoints() {
        assertEquals(AZIMUTH, core.calculateBearing(LON1, LAT1, LON2, LAT2, false), 0.01 / 3600.0);
        // Due east on the plane gives 90, so planar bearings run clockwise from the y (north)
        // axis, not anticlockwise from x.
        assertEquals(90.0, core.calculateBearing(0, 0, 100, 0, true), 1e-9);
    }

    @Test
    public void destinationOfKnownPoint() {
        // Inputs go lon, lat, distance in metres, bearing in degrees, but the result comes back
        // lat first.
        double[] latLon = core.extrapolateLocation(LON1, LAT1, 54972.271, AZIMUTH, false);
        assertEquals(LAT2, latLon[0], 1e-7);
        assertEquals(LON2, latLon[1], 1e-7);
    }

    @Test
    public void areaAndPerimeterOfSquare() {
        // 100 m square, counter-clockwise
        double[] xs = {500000, 500100, 500100, 500000};
        double[] ys = {8000000, 8000000, 8000100, 8000100};
        assertEquals(10000.0, core.calculateSignedArea(xs, ys, true), 1e-6);
        // The first point is not repeated, yet four sides of 100 m are counted, so the ring is
        // closed back to its start.
        assertEquals(400.0, core.calculatePerimeter(xs, ys, true), 1e-9);
    }

    @Test
    public void datumShiftArc1950ZimbabweToWgs84() {
        // Arc 1950 (Clarke 1880: a 6378249.145, 1/f 293.465) to WGS 84 with dX -142, dY -96,
        // dZ -293 (NIMA TR8350.2, Zimbabwe). PROJ's cs2cs gives 17.83035743 S, 31.05211513 E
        // for 17.8292 S, 31.0522 E.
        double[] xyz = core.geographic2Cartesian(Math.toRadians(31.0522), Math.toRadians(-17.8292), 0,
                6378249.145, 1 / 293.465);
        // Longitude went in before latitude, in radians, with flattening passed as 1/293.465; the
        // shift is dX, dY, dZ in metres.
        double[] wgs = core.transformDatum(xyz, new double[]{-142, -96, -293}, true);
        double[] latLon = core.xyzToLL(wgs[0], wgs[1], wgs[2], 6378137, 1 / 298.257223563);
        assertEquals(-17.83035743, latLon[0], 1e-8);
        assertEquals(31.05211513, latLon[1], 1e-8);
    }

    @Test
    public void feetAndTiles() {
        assertEquals(1.0, core.metersToFeet(0.3048), 1e-12);
        assertEquals(0.3048, core.feetToMeters(1.0), 1e-12);
        // Zoom 2 has 4 × 4 tiles. Column 2 starts at −180 + 360·2/4 = 0°, and row 1's top edge is
        // atan(sinh(π(1 − 2·1/4))) = atan(sinh(π/2)) ≈ 66.513°. The north-west corner comes back
        // lon first.
        double[] lonLat = core.zxyToLonLat(2, 2, 1);
        assertEquals(0.0, lonLat[0], 1e-12);
        assertEquals(66.51326044311186, lonLat[1], 1e-9);
    }
}
