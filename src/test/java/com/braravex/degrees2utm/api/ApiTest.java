/*
 * Calls the app's external entry points as another app would. convert sends the conversion
 * broadcast with a type name in EXTRA_TEXT and the coordinate extras, then takes the last
 * broadcast the app sent. If that is the reply, its extras hold a result or an error string and
 * echo the type. The elevation test starts Elevation with string extras and reads the result it
 * sets.
 */
package com.braravex.degrees2utm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Jobs 35-36: what another app gets from the conversion broadcast and the elevation activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the broadcast as another app would; returns the reply's extras, or null without a reply. */
    private Bundle convert(String type, Bundle extras) {
        // setPackage limits delivery to this app's receivers.
        Intent request = new Intent("com.tennyapps.intent.CONVERT_COORDINATES").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_TEXT, type).putExtras(extras);
        app.sendBroadcast(request);
        // Receivers run on the main looper, so it is drained before the reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // Cleared so the next call cannot mistake this reply for its own.
        shadowOf(app).clearBroadcastIntents();
        // Returns null when the last broadcast is not the reply action, so a missing reply makes
        // the caller's getString fail.
        if (!"com.tennyapps.intent.coordinate.RECEIVER".equals(last.getAction())) return null;
        assertEquals(type, last.getStringExtra(Intent.EXTRA_TEXT));
        return last.getExtras();
    }

    private static Bundle latLon(double lat, double lon) {
        Bundle b = new Bundle();
        b.putDouble("lat", lat);
        b.putDouble("lon", lon);
        return b;
    }

    /**
     * Keys read for UTM: x is the easting, y the northing, lonzone the zone number and latzone the
     * band letter.
     */
    private static Bundle utm(double x, double y, int zone, String band) {
        Bundle b = new Bundle();
        b.putDouble("x", x);
        b.putDouble("y", y);
        b.putInt("lonzone", zone);
        b.putString("latzone", band);
        return b;
    }

    private static Bundle mgrs(String mgrs) {
        Bundle b = new Bundle();
        b.putString("mgrs", mgrs);
        return b;
    }

    private static double[] numbers(String pair) {
        // A result is "lat,lon"; parseDouble ignores the space after the comma.
        String[] p = pair.split(",");
        return new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])};
    }

    @Test
    public void convertAnswersEachType() {
        // GeographicLib's GeoConvert example: E44d24 N33d20 = 38n 444161.8 3688402.0 = 38SMB4488 (1 km)
        assertEquals("38 S 444162 3688402", convert("ll_wgs84utm", latLon(33 + 20 / 60.0, 44.4)).getString("result"));
        Bundle toMgrs = latLon(33 + 20 / 60.0, 44.4);
        // An accuracy of 1000 gives two digits each for easting and northing, as in 38SMB4488.
        toMgrs.putInt("accuracy", 1000);
        assertEquals("38SMB4488", convert("ll_mgrs", toMgrs).getString("result"));
        assertArrayEquals(new double[]{33.334235, 44.403628},
                numbers(convert("wgs84utm_ll", utm(444500, 3688500, 38, "S")).getString("result")), 1e-6);
        assertEquals("38SMB4450088500", convert("wgs84utm_mgrs", utm(444500, 3688500, 38, "S")).getString("result"));
        assertEquals("38 S 444500 3688500", convert("mgrs_wgs84utm", mgrs("38SMB4450088500")).getString("result"));
        // The lower-case reference is accepted and gives the same point as the UTM input.
        assertArrayEquals(new double[]{33.334235, 44.403628},
                numbers(convert("mgrs_ll", mgrs("38smb4450088500")).getString("result")), 1e-6);
        // Harare: PROJ's cs2cs gives Arc 1950 (Clarke 1880, -143,-90,-294) UTM 36S 293568 8027936
        assertEquals("36 K 293568 8027936", convert("ll_arc1950utm", latLon(-17.8292, 31.0522)).getString("result"));
        // The MGRS reference is converted to Arc 1950 UTM as well, giving the same easting and
        // northing as the degrees input.
        assertEquals("36 K 293568 8027936", convert("mgrs_arc1950utm", mgrs("36KTF9357127636")).getString("result"));
        // not listed: "Not available"
        assertEquals("Not available", convert("utm_ups", latLon(0, 0)).getString("error"));
        // no type at all: the same reply
        assertEquals("Not available", convert(null, latLon(0, 0)).getString("error"));
    }

    @Test
    public void convertValidatorsAnswerErrors() {
        // 90.5 is past the latitude range.
        assertEquals("Invalid latitude. Valid range: [-90, 90]", convert("ll_mgrs", latLon(90.5, 0)).getString("error"));
        // 180 is refused, so longitude excludes its upper end.
        assertEquals("Invalide longitude. Valid range: [-180, 180]", convert("ll_wgs84utm", latLon(0, 180)).getString("error"));
        // a missing lat is read as the -9999.9999 marker, out of range
        assertEquals("Invalid latitude. Valid range: [-90, 90]", convert("ll_wgs84utm", new Bundle()).getString("error"));
        Bundle noZone = utm(444500, 3688500, 38, "S");
        noZone.remove("lonzone");
        // A missing lonzone or an empty band gives Invalid utm coordinate, but a missing latzone
        // gives the general Coordinate error.
        assertEquals("Invalid utm coordinate", convert("wgs84utm_ll", noZone).getString("error"));
        assertEquals("Invalid utm coordinate", convert("wgs84utm_mgrs", utm(444500, 3688500, 38, "")).getString("error"));
        Bundle noBand = utm(444500, 3688500, 38, "S");
        noBand.remove("latzone");
        assertEquals("Coordinate error", convert("wgs84utm_ll", noBand).getString("error"));
        // An empty reference and a missing one get different errors.
        assertEquals("Invalid mgrs coordinate", convert("mgrs_ll", mgrs("")).getString("error"));
        assertEquals("Coordinate error", convert("mgrs_wgs84utm", new Bundle()).getString("error"));
        // a reference the converter cannot read
        assertEquals("Coordinate error", convert("mgrs_ll", mgrs("38SMB448")).getString("error"));
        assertEquals("Coordinate error", convert("mgrs_wgs84utm", mgrs("54STE935")).getString("error"));
        // Arc 1950 has zones 34S-36S only: a point in Europe, and the same point given as WGS 84 UTM
        assertEquals("Coordinate error", convert("ll_arc1950utm", latLon(48.85, 2.35)).getString("error"));
        assertEquals("Coordinate error", convert("wgs84utm_arc1950utm", utm(452000, 5411000, 31, "U")).getString("error"));
    }

    @Test
    public void elevationReturnsAltitudeMinusGeoidHeight() {
        Intent call = new Intent("com.tennyapps.correct.altitude").putExtra("lat", "38.6281550")
                .putExtra("lon", "-90.2208450").putExtra("altitude", "100");
        Activity activity = Robolectric.buildActivity(Elevation.class, call).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // RESULT_OK is already set once setup returns.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // NGA's EGM96 test point: N = -31.628 m, so 100 m above the ellipsoid is 131.6 m above the geoid
        // (the reader's nearest grid node lies within 0.5 m of it)
        assertEquals(131.628, Double.parseDouble(shadow.getResultIntent().getStringExtra("elevation")), 0.5);
        // The activity finishes right after setting its result.
        assertEquals(true, activity.isFinishing());
    }
}
