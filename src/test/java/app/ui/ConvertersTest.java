/*
 * Opens each converter from the MainActivity home grid and checks its results, the actions it
 * offers, and how it validates input. The small helpers find views by resource name, fill fields
 * from "id=text" pairs, click tiles by their visible text, and read the latest dialog or toast.
 * Every click drains the main looper so posted work has finished before an assertion. setUp clears
 * the static usage counter and history screen, then builds and resumes a fresh activity; tearDown
 * takes it down, so state carries between tests only through stored settings and history. The last
 * test calls the conversion and parsing helpers directly rather than through a screen.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.events.DataChangeNotifier;
import app.geo.convert.CoordinateConverter;
import app.geo.convert.UtmProjection;
import app.history.HistoryManager;
import app.map.MapFragment;
import app.model.Waypoint;
import app.monetize.AppSettings;
import app.prefs.AppPrefs;
import app.prefs.FeatureManager;
import app.resources.Ids;
import com.braravex.degrees2utm.activities.MainActivity;
import com.braravex.degrees2utm.activities.SaveWaypointActivity;
import com.braravex.degrees2utm.activities.ShareCoordinateActivity;
import geo.crs.Datum;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The converter screens opened from the home grid of MainActivity, and the rules they rest on.
 * Expected grid values come from PROJ's cs2cs for the same points.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertersTest {

    /**
     * Kept so tearDown can pause, stop and destroy the same activity that setUp built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The usage counter and the history screen live in statics that outlive a test.
        FeatureManager.instance = null;
        HistoryFragment.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Accept is pressed before any test touches the grid.
        click("accept_button");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(String id) {
        // Ids are resolved by name through resources, so tests refer to views by string. A missing
        // view fails with its id as the message.
        View v = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        assertNotNull(id, v);
        return v;
    }

    private void click(String id) {
        view(id).performClick();
        idle();
    }

    /** Each pair is "id=text". */
    private void fill(String... pairs) {
        for (String pair : pairs) {
            // A limit of 2 keeps any later "=" inside the text. "id=" yields an empty string,
            // which clears the field.
            String[] kv = pair.split("=", 2);
            ((TextView) view(kv[0])).setText(kv[1]);
        }
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Clicks the clickable view around the text, as a tap on a grid tile or a list row. */
    static boolean clickText(View v, String text) {
        // On a text match it walks up the parents to the nearest clickable ancestor, so the tap
        // lands on the tile or row rather than on the label.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            while (!v.isClickable()) v = (View) v.getParent();
            v.performClick();
            idle();
            return true;
        }
        if (v instanceof ViewGroup) {
            // Depth-first search: the first matching view in child order is the one clicked.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void open(String module) {
        if (!clickText(view("gridView"), module)) fail(module);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
    }

    static String dialogMessage() {
        // The latest dialog must still be showing. Its text is read from android.R.id.message, the
        // message view of a standard alert.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void setClipboard(Context context, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    private void assertStarted(Class<?> screen) {
        // This consumes the next started intent, so each call checks a different launch.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void decimalDegreesToOthersMapAndFieldsKept() {
        open("Decimal Degrees");
        fill("latitude_input=48.858370", "longitude_input=2.294481");
        click("convert_button");
        // The field names do not match their contents: result_latitude holds DDM, result_longitude
        // DMS, result_easting UTM, and result_northing MGRS. For example, 0.858370 × 60 = 51.5022
        // minutes, and 0.5022 × 60 = 30.132 seconds.
        assertEquals("48° 51.5022' N  2° 17.6689' E", text("result_latitude"));
        assertEquals("48° 51' 30.1320\" N  2° 17' 40.1316\" E", text("result_longitude"));
        assertEquals("31 U 448251 5411952", text("result_easting"));
        assertEquals("31UDQ4825111952", text("result_northing"));

        click("show_waypoint_button");
        assertTrue(shown() instanceof MapFragment);
        // The map receives the point as the serializable "waypoint" argument.
        Waypoint point = (Waypoint) shown().getArguments().getSerializable("waypoint");
        assertEquals(48.85837, point.getLatitude(), 1e-9);
        assertEquals(2.294481, point.getLongitude(), 1e-9);

        // Back leaves the map and close leaves the converter. Reopening must show the inputs as
        // last entered.
        activity.onBackPressed();
        idle();
        click("close_button");
        open("Decimal Degrees");
        assertEquals("48.858370", text("latitude_input"));
        assertEquals("2.294481", text("longitude_input"));
        click("clear_button");
        // Concatenating both fields checks that the input and the result were cleared together.
        assertEquals("", text("latitude_input") + text("result_easting"));
    }

    @Test
    public void dmsToOthersAndSave() {
        open("Degrees Minutes Seconds");
        fill("latDegrees=40", "latMinutes=41", "latSeconds=21.12", "latHemisphere=N",
                "lonDegrees=74", "lonMinutes=2", "lonSeconds=40.2", "lonHemisphere=W");
        click("convertButton");
        // 40 + 41/60 + 21.12/3600 = 40.6892, and 74 + 2/60 + 40.2/3600 = 74.0445, made negative
        // for W. The display shows three decimals.
        assertEquals("40.689,  -74.045", text("decimalResult"));
        assertEquals("40° 41.3520' N  74° 2.6700' W", text("utmResult"));
        assertEquals("18 T 580736 4504695", text("firstResult"));
        assertEquals("18TWL8073604695", text("secondResult"));

        click("saveButton");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveWaypointActivity.class.getName(), next.getComponent().getClassName());
        // The default of true means a false here proves the screen set isEdit explicitly.
        assertFalse(next.getBooleanExtra("isEdit", true));
        assertEquals(-74.0445, SaveWaypointActivity.getCurrentWaypoint().getLongitude(), 1e-9);
    }

    @Test
    public void ddmToOthersAndShare() {
        open("Degrees Decimal Minutes");
        fill("latDegreesInput=33", "latMinutesInput=51.408", "latHemisphereInput=S",
                "lonDegreesInput=151", "lonMinutesInput=12.918", "lonHemisphereInput=E");
        click("convertButton");
        // 51.408/60 = 0.8568 gives -33.8568 for S, and 12.918/60 = 0.2153 gives 151.2153. The
        // seconds are 0.408 × 60 = 24.48.
        assertEquals("-33.857,  151.215", text("northingText"));
        assertEquals("33° 51' 24.4800\" S  151° 12' 55.0800\" E", text("eastingText"));
        assertEquals("56 H 334901 6252289", text("zoneText"));
        assertEquals("56HLH3490152289", text("bandText"));

        click("shareButton");
        assertStarted(ShareCoordinateActivity.class);
        // Share stores the UTM text in settings under result_utm.
        assertEquals("56 H 334901 6252289", new AppSettings(activity).getString("result_utm"));

        // Save's listener takes the place of one an earlier save left, so they do not pile up.
        final int[] heard = {0};
        DataChangeNotifier.getInstance().setListener(new DataChangeNotifier.DataChangeListener() {
            @Override
            public void onWaypointUpdated(int id, Waypoint waypoint) {
            }

            @Override
            public void onWaypointAdded(Waypoint waypoint) {
                heard[0]++;
            }
        });
        click("saveButton");
        assertStarted(SaveWaypointActivity.class);
        DataChangeNotifier.getInstance().notifyWaypointAdded(SaveWaypointActivity.getCurrentWaypoint());
        // Save replaced the listener set above, so notifying an addition reaches it no more and
        // the count stays 0.
        assertEquals(0, heard[0]);
    }

    @Test
    public void utmToOthersAndValidZones() {
        open("UTM to Degrees");
        fill("lon_zone_input=31", "lat_zone_input=u", "easting_input=448251", "northing_input=5411952");
        click("convert_button");
        assertEquals("48.858,  2.294", text("first_result"));
        // The inverse differs slightly from the forward result (51.5024 versus 51.5022) because
        // easting and northing are whole metres.
        assertEquals("48° 51.5024' N  2° 17.6692' E", text("second_result"));
        assertEquals("48° 51' 30.1455\" N  2° 17' 40.1522\" E", text("third_result"));
        assertEquals("31UDQ4825111952", text("fourth_result"));
        click("share_button");
        assertStarted(ShareCoordinateActivity.class);
        assertEquals("31 U 448251 5411952", new AppSettings(activity).getString("result_utm"));

        click("show_button");
        Waypoint point = (Waypoint) shown().getArguments().getSerializable("waypoint");
        assertEquals(48.8583737, point.getLatitude(), 1e-7);
        assertEquals(2.2944867, point.getLongitude(), 1e-7);
        activity.onBackPressed();
        idle();
        // A northing beyond the pole gives the message and no new entry (Convert, Share and Map stored one each).
        fill("northing_input=54119520");
        click("convert_button");
        assertEquals("Conversion failed", ShadowToast.getTextOfLatestToast());
        // The failed conversion added nothing to history: the count stays at the three entries
        // stored earlier.
        assertEquals(3, new HistoryManager(activity).queryByType("UTM", false).size());

        fill("lon_zone_input=61");
        click("convert_button");
        String message = dialogMessage();
        // Zone 61 is outside the valid range. The dialog lists zones from 1N through 60S, and the
        // earlier results are cleared.
        assertTrue(message, message.startsWith("Valid zones: [1N, 2N, 3N,") && message.endsWith(", 59S, 60S]"));
        assertEquals("", text("first_result") + text("fourth_result"));
    }

    @Test
    public void mgrsToOthersAndInvalidText() {
        open("MGRS");
        fill("coordinateInput=18twl 80736 04695");
        click("convertButton");
        // Lower-case input with spaces is rewritten in upper case without spaces.
        assertEquals("18TWL8073604695", text("coordinateInput"));
        assertEquals("40.689,  -74.044", text("latLonText"));
        assertEquals("40° 41.3519' N  74° 2.6699' W", text("eastingNorthingText"));
        assertEquals("40° 41' 21.1146\" N  74° 2' 40.1946\" W", text("zoneText"));
        assertEquals("18 T 580736 4504695", text("mgrsDetailText"));
        click("shareButton");
        assertStarted(ShareCoordinateActivity.class);
        assertEquals("18TWL8073604695", new AppSettings(activity).getString("result_mgrs"));

        // An odd digit count and a band letter MGRS lacks: the message, and no result or history.
        click("resetButton");
        for (String bad : new String[]{"18TWL807360469", "18IWL8073604695"}) {
            fill("coordinateInput=" + bad);
            click("convertButton");
            assertEquals("", text("latLonText"));
        }
        assertTrue(ShadowToast.showedToast("Something went wrong, check input coordinate"));
        // Only the earlier convert and share entries are in history; the rejected inputs stored
        // none.
        assertEquals(2, new HistoryManager(activity).queryByType("MGRS", false).size());
    }

    @Test
    public void chosenDatumArc1950() {
        Datum zimbabwe = null;
        // Arc 1950 has several regional entries, and the one whose location is Zimbabwe is chosen.
        for (Object d : Datum.loadDatumList("Arc 1950", activity)) {
            if (((Datum) d).getLocation().equals("Zimbabwe")) zimbabwe = (Datum) d;
        }
        GeogCoordSystem gcs = new GeogCoordSystem(zimbabwe);
        ProjectedCoordSystem pcs = new ProjectedCoordSystem();
        pcs.setGcs(gcs);
        pcs.setName(gcs.getName());
        // Stored as the chosen geographic and projected systems, so the converters work on Arc
        // 1950 instead of the default.
        new AppPrefs(activity).setGcsLocation(gcs);
        new AppPrefs(activity).setPcsLocation(pcs);

        open("Decimal Degrees");
        fill("latitude_input=-17.8292", "longitude_input=31.0522");
        click("convert_button");
        // Degree formats come from the input alone, so only the UTM value moves with the datum.
        assertEquals("17° 49.7520' S  31° 3.1320' E", text("result_latitude"));
        assertEquals("36 K 293566 8027808", text("result_easting"));
        // MGRS is always on WGS 84: the point moves to 17.83035743 S, 31.05211513 E.
        assertEquals("36KTF9356327508", text("result_northing"));

        click("close_button");
        open("UTM to Degrees");
        fill("lon_zone_input=33", "lat_zone_input=K", "easting_input=293566", "northing_input=8027808");
        click("convert_button");
        // Zone 33 is rejected for this point, and only 34S to 36S are offered.
        assertEquals("Valid zones: [34S, 35S, 36S]", dialogMessage());
        fill("lon_zone_input=36");
        click("convert_button");
        assertEquals("-17.829,  31.052", text("first_result"));
        // The inverse on Arc 1950 returns the same degrees, and its MGRS value matches the forward
        // result.
        assertEquals("36KTF9356327508", text("fourth_result"));
    }

    @Test
    public void fieldChecks() {
        open("Decimal Degrees");
        click("convert_button");
        // Converting with empty fields flags latitude as Required.
        assertEquals("Required", ((TextView) view("latitude_input")).getError().toString());
        fill("latitude_input=91", "longitude_input=2");
        click("convert_button");
        // A latitude of 91 is out of range and gives a toast rather than a field error.
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
        click("close_button");

        open("Degrees Minutes Seconds");
        fill("latHemisphere=X");
        // An invalid hemisphere letter is rejected as it is typed: the field stays empty and shows
        // its error without any convert.
        assertEquals("", text("latHemisphere"));
        assertEquals("Enter N or S", ((TextView) view("latHemisphere")).getError().toString());
        click("closeButton");

        open("Degrees Decimal Minutes");
        fill("latDegreesInput=33", "latMinutesInput=51.4", "latHemisphereInput=");
        click("convertButton");
        // An empty hemisphere is only flagged when convert is pressed.
        assertEquals("Enter N or S", ((TextView) view("latHemisphereInput")).getError().toString());
        click("closeButton");

        open("UTM to Degrees");
        fill("lon_zone_input=31", "lat_zone_input=U", "easting_input=448,251", "northing_input=5411952");
        click("convert_button");
        // The toast names both the offending character and the characters allowed.
        assertEquals("Invalid input \",\". Valid input \"0-9.\"", ShadowToast.getTextOfLatestToast());
        // This screen is left through navigation_button rather than a close button.
        click("navigation_button");

        open("MGRS");
        fill("coordinateInput=");
        click("convertButton");
        assertEquals("Enter an MGRS coordinate", ((TextView) view("coordinateInput")).getError().toString());
    }

    @Test
    public void clipboardOffers() {
        setClipboard(activity, "Opera House: 33° 51.408' S, 151° 12.918' E");
        open("Degrees Decimal Minutes");
        click("clipboardIcon");
        // The clipboard text has a label before the coordinates. The dialog offers only the parsed
        // latitude and longitude.
        assertEquals("lat: 33° 51.408' S\nlon: 151° 12.918' E", dialogMessage());
        // button1 is the positive button. Accepting fills all six fields and hides the clipboard
        // icon.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals("33 51.408 S 151 12.918 E", text("latDegreesInput") + " " + text("latMinutesInput") + " "
                + text("latHemisphereInput") + " " + text("lonDegreesInput") + " " + text("lonMinutesInput") + " "
                + text("lonHemisphereInput"));
        assertEquals(View.INVISIBLE, view("clipboardIcon").getVisibility());
        click("closeButton");

        setClipboard(activity, "-33.8568, 151.2153");
        open("Decimal Degrees");
        click("paste_button");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        click("convert_button");
        // Pasting the same point in decimal form gives the same UTM value as the DDM test.
        assertEquals("56 H 334901 6252289", text("result_easting"));
    }

    @Test
    public void freeUsesRunOut() {
        assertFalse(new AppSettings(activity).isPremium());
        open("Decimal Degrees");
        fill("latitude_input=48.858370", "longitude_input=2.294481");
        int uses = 0;
        // Clicks until the first dialog appears or 30 tries are used. The usage counter starts
        // fresh because setUp cleared it.
        while (ShadowDialog.getLatestDialog() == null && uses < 30) {
            click("convert_button");
            uses++;
        }
        // 21 clicks means 20 allowed uses, with the 21st raising the limit dialog.
        assertEquals(21, uses);
        assertEquals("You have reached the daily limit of 20 uses for decimal degrees conversion. "
                + "Upgrade to premium for unlimited use.", dialogMessage());
        fill("latitude_input=40.6892");
        click("convert_button");
        // After the limit, a changed latitude leaves the old UTM result, so no conversion ran.
        assertEquals("31 U 448251 5411952", text("result_easting"));
    }

    @Test
    public void textRules() {
        CoordinateConverter math = new CoordinateConverter();
        // Small values print as "1.0E-4" through ""+double.
        assertEquals("0° 0.0060' N", math.formatDdm(0.0001, true));
        assertEquals("0° 0' 1.8000\" W", math.formatDmsWithSeconds(-0.0005, false));
        // Band letters C to M are south, N to X north.
        assertEquals("S", UtmProjection.hemisphereOf("M"));
        // The letter decides the hemisphere on its own, with M as the last southern band and N the
        // first northern one.
        assertEquals("N", UtmProjection.hemisphereOf("N"));
        assertTrue(new UtmProjection(ProjectedCoordSystem.getDefault()).isSouth("C"));
        assertFalse(new UtmProjection(ProjectedCoordSystem.getDefault()).isSouth("X"));
        String[] lat = new String[4];
        String[] lon = new String[4];
        // Each array is filled with degrees, minutes, seconds and hemisphere, taken from free text
        // containing symbols and spaces.
        new DmsFragment().parseCoordinates("40°41'21.12\" N 74° 2' 40.2\" W", lat, lon);
        assertEquals("40 41 21.12 N 74 2 40.2 W", String.join(" ", lat) + " " + String.join(" ", lon));
    }
}
