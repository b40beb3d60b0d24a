/*
 * Reads the datum and projection files in assets through Datum and ProjectedCoordSystem, then runs
 * one datum conversion through CoordinateConverter. A datum name can have several rows, one per
 * location, so the helper picks the Zimbabwe row. The expected result is the one LibCoreTest
 * reaches by calling the library directly.
 */
package geo.crs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.geo.convert.CoordinateConverter;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The CRS files in assets/crs read through the geo.crs classes.
 */
@RunWith(RobolectricTestRunner.class)
public class CrsFilesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fails the test with an AssertionError rather than returning null when no row has the
     * Zimbabwe location.
     */
    private Datum arc1950Zimbabwe() {
        List<Datum> datums = Datum.loadDatumList("Arc 1950", context);
        assertNotNull(datums);
        for (Datum datum : datums) {
            if (datum.getLocation().equals("Zimbabwe")) return datum;
        }
        throw new AssertionError("no Zimbabwe entry");
    }

    @Test
    public void arc1950DatumFile() {
        assertTrue(Arrays.asList(Datum.listCrsCodes(context, false)).containsAll(Arrays.asList("WGS 84", "Arc 1950")));
        Datum datum = arc1950Zimbabwe();
        assertEquals("Arc 1950", datum.getName());
        // Delta 0: the shifts must match exactly.
        assertArrayEquals(new double[]{-142, -96, -293}, new double[]{datum.getDX(), datum.getDY(), datum.getDZ()}, 0);
        assertEquals(6378249.145, datum.getEllipsoid().getSemiMajorAxisA(), 1e-6);
        assertEquals(293.465, datum.getEllipsoid().inverseFlattening, 1e-9);
    }

    @Test
    public void arc1950ProjectionsAndZones() {
        List<ProjectedCoordSystem> systems = ProjectedCoordSystem.loadPcsList("Arc 1950", context);
        // The list keeps the order of the zones, so 35S sits at index 1 between 34S and 36S.
        assertEquals(3, systems.size());
        assertEquals("Arc 1950 / UTM zone 35S", systems.get(1).getName());
        // A southern zone has a false northing of 10 000 000 m.
        assertEquals(1.0E7, systems.get(1).getFalseNorthing(), 0);
        assertEquals(Arrays.asList("34S", "35S", "36S"), ProjectedCoordSystem.loadZones("Arc 1950", context));
        assertEquals("WGS 84 / UTM zone 1N", ProjectedCoordSystem.loadDefault(context).getName());
    }

    @Test
    public void arc1950ToWgs84ThroughConverter() {
        // PROJ's cs2cs, with the same shift, gives 17.83035743 S, 31.05211513 E
        double[] latLon = new CoordinateConverter().convertDatum(-17.8292, 31.0522, arc1950Zimbabwe(), Datum.getDefault());
        // convertDatum takes lat before lon, the reverse of LibCore's calls, and returns lat
        // first.
        assertEquals(-17.83035743, latLon[0], 1e-8);
        assertEquals(31.05211513, latLon[1], 1e-8);
    }
}
