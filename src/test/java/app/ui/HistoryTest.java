/*
 * Drives the history screen of several converters through MainActivity, finding views by resource
 * name at run time. start() clears the static singletons FeatureManager.instance and
 * HistoryFragment.instance before building the activity, so state left by an earlier test in the
 * same JVM cannot leak in. tearDown() takes the activity through pause, stop and destroy. Entries
 * reach the history either by converting on screen or by inserting through HistoryManager. tap()
 * picks a list row or menu entry by its visible text through ConvertersTest.clickText.
 */
package app.ui;

import static app.ui.ConvertersTest.clickText;
import static app.ui.ConvertersTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.history.HistoryEntry;
import app.history.HistoryManager;
import app.prefs.FeatureManager;
import com.braravex.degrees2utm.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * HistoryFragment opened from the converters: its list, a pick back into the converter, and Clear.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start(Intent intent) {
        FeatureManager.instance = null;
        HistoryFragment.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Runs the remaining lifecycle callbacks so this activity is destroyed before the next
        // test builds its own.
        controller.pause().stop().destroy();
    }

    private View view(String id) {
        // getIdentifier returns 0 for an unknown name and findViewById then yields null; the
        // assertion fails with the name as its message instead of a later NullPointerException.
        View v = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        assertNotNull(id, v);
        return v;
    }

    private void click(String id) {
        view(id).performClick();
        // Idling after the click lets posted fragment transactions and list updates finish before
        // the next lookup.
        idle();
    }

    private void type(String id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(String text) {
        // The assertion message is the text itself, so a failed tap names what was not found.
        assertTrue(text, clickText(view("fragmentContainer"), text));
    }

    @Test
    public void listPickAndClear() {
        start(null);
        click("accept_button");
        tap("Degrees Minutes Seconds");
        // Eight values in the field order of ids, paired by index.
        String[] liberty = {"40", "41", "21.12", "N", "74", "2", "40.2", "W"};
        String[] ids = {"latDegrees", "latMinutes", "latSeconds", "latHemisphere", "lonDegrees", "lonMinutes", "lonSeconds", "lonHemisphere"};
        for (int i = 0; i < ids.length; i++) type(ids[i], liberty[i]);
        click("convertButton");
        // The second conversion differs only in the latitude degrees, giving a second entry next
        // to the first.
        type("latDegrees", "48");
        click("convertButton");

        click("historyButton");
        assertEquals("History DMS", text("titleText") + " " + text("subtitleText"));
        ListView list = (ListView) view("itemList");
        // One entry per conversion: two.
        assertEquals(2, list.getAdapter().getCount());
        tap("Lat: 40° 41' 21.12\" N Lon: 74° 2' 40.2\" W");
        // The pick fills all eight DMS fields with the first conversion's values, hemispheres
        // included.
        for (int i = 0; i < ids.length; i++) assertEquals(liberty[i], text(ids[i]));

        click("historyButton");
        click("clearButton");
        assertEquals("Delete all history entries of this screen?", ConvertersTest.dialogMessage());
        // button1 is the dialog's positive button, which confirms the clear.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The clear completes off the main thread; up to 100 rounds of yield then idle give it
        // time and deliver its result, stopping as soon as the list is empty.
        for (int i = 0; i < 100 && ((ListView) view("itemList")).getAdapter().getCount() > 0; i++) {
            Thread.yield();
            idle();
        }
        assertEquals(0, ((ListView) view("itemList")).getAdapter().getCount());
        // A second Clear on the now empty list shows a toast instead of the dialog.
        click("clearButton");
        assertEquals("Nothing to clear", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeUsersSeeTenOfTheFormat() {
        start(null);
        click("accept_button");
        // Entries inserted through HistoryManager reach the list without a conversion on screen.
        HistoryManager store = new HistoryManager(activity);
        // Twelve Degrees entries, "1.5,1" to "12.5,12", plus one DDM entry that must not appear in
        // the Degrees list.
        for (int i = 1; i <= 12; i++) store.insert(new HistoryEntry(i + ".5," + i, HistoryEntry.CoordinateFormat.Degrees));
        store.insert(new HistoryEntry("45° 30.5' N,122° 15.25' W", HistoryEntry.CoordinateFormat.DDM));
        tap("Decimal Degrees");
        click("history_button");
        ListView list = (ListView) view("itemList");
        // Ten of the twelve show, newest first: row 0 is the twelfth entry and row 9 the third,
        // counting 12 down to 3.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Lat: 12.5 Lon: 12", ((HistoryEntry) list.getAdapter().getItem(0)).getFormattedText());
        assertEquals("Lat: 3.5 Lon: 3", ((HistoryEntry) list.getAdapter().getItem(9)).getFormattedText());
    }

    @Test
    public void pickReturnsToDegreesOpenedByLinkAndToDdmUtmMgrs() {
        // The link's point fills the fields once; a pick made later must not be overwritten by it.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:48.85837,2.294481")));
        // The geo: link's latitude fills the field on start.
        assertEquals("48.85837", text("latitude_input"));
        type("latitude_input", "40.6892");
        type("longitude_input", "-74.0445");
        click("convert_button");
        // Changing the field after converting means the pick below has something to restore.
        type("latitude_input", "1");
        click("history_button");
        tap("Lat: 40.6892 Lon: -74.0445");
        // Both fields show the picked entry: neither the typed 1 nor the link's 48.85837.
        assertEquals("40.6892 -74.0445", text("latitude_input") + " " + text("longitude_input"));

        HistoryManager store = new HistoryManager(activity);
        // Entries in three more formats; each converter lists only its own.
        store.insert(new HistoryEntry("45° 30.5' N,122° 15.25' W", HistoryEntry.CoordinateFormat.DDM));
        store.insert(new HistoryEntry("31 U 448251 5411952", HistoryEntry.CoordinateFormat.UTM));
        store.insert(new HistoryEntry("18TWL8073604695", HistoryEntry.CoordinateFormat.MGRS));
        click("close_button");
        click("accept_button");
        tap("Degrees Decimal Minutes");
        // This converter's history button has the id formatButton; the names differ between
        // layouts, so each lookup follows its own layout.
        click("formatButton");
        tap("Lat: 45° 30.5' N Lon: 122° 15.25' W");
        // The DDM entry is split into degrees, minutes and hemisphere fields for each side.
        assertEquals("45 30.5 N 122 15.25 W", text("latDegreesInput") + " " + text("latMinutesInput") + " "
                + text("latHemisphereInput") + " " + text("lonDegreesInput") + " " + text("lonMinutesInput") + " "
                + text("lonHemisphereInput"));
        click("closeButton");
        tap("UTM to Degrees");
        click("format_button");
        tap("31 U 448251 5411952");
        // The UTM entry splits into four fields: zone number into lon_zone_input, band letter into
        // lat_zone_input, then easting and northing.
        assertEquals("31 U 448251 5411952", text("lon_zone_input") + " " + text("lat_zone_input") + " "
                + text("easting_input") + " " + text("northing_input"));
        click("navigation_button");
        tap("MGRS");
        click("historyButton");
        tap("18TWL8073604695");
        // The MGRS entry goes whole into one field.
        assertEquals("18TWL8073604695", text("coordinateInput"));
    }
}
