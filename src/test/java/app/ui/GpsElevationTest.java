/*
 * Drives MainActivity under Robolectric into two grid tiles and checks the coordinate and height
 * readouts. Every helper ends with idle(), because clicks and the simulated fix post their work to
 * the paused main looper. open() grants fine location, passes the consent button and clicks a grid
 * item. gpsFix() then turns GPS on and feeds one fix, and savedWaypoint() reads the waypoint that
 * SaveWaypointActivity holds statically after Save. All helpers use the field activity, so open()
 * must run first in each test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import app.events.DataChangeNotifier;
import app.model.Waypoint;

import com.braravex.degrees2utm.R;
import com.braravex.degrees2utm.activities.MainActivity;
import com.braravex.degrees2utm.activities.SaveWaypointActivity;
import com.braravex.degrees2utm.activities.ShareCoordinateActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * GpsFragment from a GPS fix, ElevationFragment from typed values. The geoid grid
 * (EGM96, 15') gives N = 44.53 m at the node 49.00 N, 2.25 E that both take for 48.85 N, 2.35 E.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsElevationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * Runs every task queued on the main looper; Robolectric's paused looper holds posted work
     * until this call, so each helper ends with it before any view is read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(int tile) {
        // Permission is granted before the activity is built, so location can be used without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The consent screen must be accepted before the grid of tiles is reachable.
        activity.findViewById(R.id.accept_button).performClick();
        idle();
        GridView grid = activity.findViewById(R.id.gridView);
        // getView with a null convertView inflates a fresh item for position tile; the click goes
        // to its itemContainer, the view that carries the listener.
        grid.getAdapter().getView(tile, null, grid).findViewById(R.id.itemContainer).performClick();
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** GPS on, then the device reports a fix 150 m above the ellipsoid, 4 m accurate, 9 satellites. */
    private void gpsFix() {
        // The switch comes first: simulateLocation only reaches listeners already registered, so a
        // fix sent before it would be lost.
        click(R.id.gpsSwitch);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAltitude(150);
        fix.setAccuracy(4);
        Bundle extras = new Bundle();
        // The satellite count travels in the extras bundle under "satellites" and is shown as "#:
        // 9".
        extras.putInt("satellites", 9);
        fix.setExtras(extras);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    private Waypoint savedWaypoint() {
        click(R.id.saveWaypointButton);
        // getNextStartedActivity removes the intent from the shadow's queue, so any earlier start
        // must already have been taken, or it would be returned here instead.
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveWaypointActivity.class.getName(), save.getComponent().getClassName());
        // The waypoint is read from SaveWaypointActivity's static holder, since Robolectric does
        // not run the started activity.
        return SaveWaypointActivity.getCurrentWaypoint();
    }

    @Test
    public void gpsFixInEveryFormat() {
        open(5);
        gpsFix();
        // Decimal degrees with three decimals; each format is read from the view the fragment
        // writes it to, whatever its id says.
        assertEquals("48.850,  2.350", text(R.id.northingLabel));
        // 0.85° is 51.0' and 0.35° is 21.0', giving 48° 51.0000' N and 2° 21.0000' E; in the
        // seconds form both remainders are 0.
        assertEquals("48° 51.0000' N  2° 21.0000' E", text(R.id.accuracyText));
        assertEquals("48° 51' 0.0000\" N  2° 21' 0.0000\" E", text(R.id.eastingLabel));
        // PROJ: 452314.891 E, 5410984.888 N
        assertEquals("31 U 452315 5410985", text(R.id.zoneText));
        // MGRS at the default precision of 1 m
        assertEquals("31UDQ5231510985", text(R.id.bandText));
        assertEquals("Height above mean sea level", text(R.id.altitudeTypeLabel));
        // 150 m above the ellipsoid minus N = 44.53 m is 105.47 m, shown with one decimal as
        // 105.5m.
        assertEquals("105.5m", text(R.id.altitudeValue));
        assertEquals("Vertical accuracy: 4.0m", text(R.id.altitudeLabel));
        assertEquals("#: 9", text(R.id.satellitesText));

        click(R.id.shareButton);
        // Checking the share intent also takes it off the queue, so savedWaypoint() then sees the
        // save intent.
        assertEquals(ShareCoordinateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Waypoint saved = savedWaypoint();
        assertEquals(48.85, saved.getLatitude(), 1e-9);
        // The stored elevation keeps two decimals, 105.47, not the 105.5 shown.
        assertEquals(105.47, saved.getElevation(), 1e-4);
    }

    /**
     * Without a readable geoid grid the height stays above the ellipsoid; in feet the display
     * changes but the stored elevation stays in metres.
     */
    @Test
    public void ellipsoidHeightInFeetIsStoredInMetres() {
        // mkdirs returns true only when it created the directory, so the assertion also proves the
        // path did not exist before.
        assertTrue(new File(app.getFilesDir(), "data/data").mkdirs());
        // commit() writes synchronously, so the preference is in place when open() builds the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.mapFeatureEnabledKey), true).commit();
        open(5);
        gpsFix();
        assertEquals("Ellipsoid height", text(R.id.altitudeTypeLabel));
        // 150 m ÷ 0.3048 m per foot is 492.13 ft, shown as 492.1ft.
        assertEquals("492.1ft", text(R.id.altitudeValue));
        assertEquals(150.0, savedWaypoint().getElevation(), 1e-9);
    }

    @Test
    public void heightAboveGeoidThenSave() {
        // The typed values match gpsFix(), so this path meets the same geoid node as the GPS
        // tests.
        open(6);
        ((EditText) activity.findViewById(R.id.latitudeInput)).setText("48.85");
        ((EditText) activity.findViewById(R.id.longitudeInput)).setText("2.35");
        ((EditText) activity.findViewById(R.id.altitudeInput)).setText("150");
        click(R.id.calculateButton);
        // 150 − 44.53 gives the 105.47 checked next, both with two decimals.
        assertEquals("44.53m", text(R.id.elevationText));
        assertEquals("105.47m", text(R.id.resultValue));
        // Save is enabled only after a successful calculation.
        assertTrue(activity.findViewById(R.id.saveButton).isEnabled());

        click(R.id.saveButton);
        Intent save = shadowOf(activity).getNextStartedActivity();
        // The flag arrives as the string "true" under source_elev, not as a boolean extra.
        assertEquals("true", save.getStringExtra("source_elev"));
        Waypoint saved = SaveWaypointActivity.getCurrentWaypoint();
        assertEquals(2.35, saved.getLongitude(), 1e-9);
        assertEquals(105.47, saved.getElevation(), 1e-4);
        // a second Save leaves one listener: the saved waypoint brings one "saved" toast
        click(R.id.saveButton);
        // Reset clears earlier toasts, so the count below counts only what the notification
        // produces.
        ShadowToast.reset();
        // The added-waypoint event goes through the DataChangeNotifier singleton to every
        // registered listener; two listeners would give two toasts.
        DataChangeNotifier.getInstance().notifyWaypointAdded(saved);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Waypoint saved", ShadowToast.getTextOfLatestToast());

        // a failed calculation turns Save off
        ((EditText) activity.findViewById(R.id.altitudeInput)).setText("1x0");
        click(R.id.calculateButton);
        // "1x0" does not parse and shows the invalid-input toast.
        assertEquals("Invalid input", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.saveButton).isEnabled());
    }
}
