/*
 * Drives MainActivity under Robolectric against waypoints written straight into the notes database
 * with NoteWriter, then checks what the list and details screens show and what they store. Each
 * test seeds rows through store, opens the list with openSaved, and reads rows back through the
 * list adapter via row and names, so assertions see what the adapter would draw. Toolbar actions
 * go through menu, confirmation dialogs through confirm, and file pickers through pick. Each of
 * these helpers idles the main looper afterwards, so posted work and the async tasks, which run at
 * once, are done before the next assertion.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.coordinate.Attribute;
import app.map.MapFragment;
import app.model.Waypoint;
import app.monetize.AppSettings;
import app.resources.StringIds;
import com.braravex.degrees2utm.R;
import com.braravex.degrees2utm.activities.MainActivity;
import com.braravex.degrees2utm.activities.ShareCoordinateActivity;
import notes.NoteReader;
import notes.NoteWriter;
import notes.NotesDbHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The waypoint list behind the "Saved" tile and the details of one waypoint, on waypoints stored
 * in NotesDb as the add form stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own helper on the current
     * application; the row counts asserted below show that each test starts with only the rows it
     * stores.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotesDbHelper db = new NotesDbHelper(app);
    /**
     * Set by openSaved; every view lookup below reads it, so openSaved must run before row, names,
     * menu or pick.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // the import and delete tasks run their background part at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Runs every message already due on the main looper, because the app's reactions to clicks may
     * be posted rather than run inline.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The 0 id passed in is not kept: the value the writer returns is the stored row id, which
     * detailsShowShareAndDelete uses to attach attributes.
     */
    private int store(String name, String notes, long date, double lat, double lon, double elevation) {
        return (int) new NoteWriter().insertNote(db, new Waypoint(0, name, notes, date, lat, lon, elevation));
    }

    private void openSaved() {
        // The accept button must be clicked before the tile grid can be used.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.accept_button).performClick();
        idle();
        GridView grid = activity.findViewById(R.id.gridView);
        // getView with a null convertView inflates a fresh tile at position 10, so the click works
        // whether or not the grid has laid that tile out yet.
        grid.getAdapter().getView(10, null, grid).findViewById(R.id.itemContainer).performClick();
        idle();
    }

    /** Row i as the list draws it now. */
    private View row(int i) {
        ListView list = activity.findViewById(R.id.listView);
        // A freshly bound view reflects the current filter and selection state without waiting for
        // a layout pass.
        return list.getAdapter().getView(i, null, list);
    }

    private List<String> names() {
        // Names come back in adapter order, so the list's ordering is part of every assertion that
        // compares them; after a search only matching rows are counted.
        List<String> names = new ArrayList<>();
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(text(row(i), R.id.nameText));
        return names;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first concatenation of every TextView's text, each followed by a space; leaf views
     * that are not TextViews add nothing. For example, children showing "Description" and "Table"
     * give "Description Table ", which callers trim.
     */
    private static String allText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            sb.append(allText(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Fails the test when no item with that id handles the action, instead of silently doing
        // nothing.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The system picker answers the app's last request with the file. */
    private Intent pick(File file) {
        // Takes the oldest unanswered start-for-result request and answers it with RESULT_OK and a
        // file URI; returning the request lets a test check which picker action was asked for.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return request.intent;
    }

    @Test
    public void listSearchSelectDeleteAndShare() {
        store("Paris", "Capital", 1000L, 48.8566, 2.3522, 35);
        store("London", "City", 2000L, 51.5074, -0.1278, 11);
        openSaved();
        // London, then Paris; coordinates show three decimals, so 51.5074 becomes 51.507 and
        // -0.1278 becomes -0.128.
        assertEquals(Arrays.asList("London", "Paris"), names());
        assertEquals("51.507, -0.128", text(row(0), R.id.coordinatesText));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.actionSearch).getActionView();
        // "apit" occurs only in Paris's notes text "Capital", so the filter matches descriptions
        // as well as names; the empty query afterwards brings both rows back.
        search.setQuery("apit", false);
        assertEquals(Arrays.asList("Paris"), names());
        search.setQuery("", false);

        // A long click enters selection mode, which swaps the toolbar's add action for delete.
        row(1).findViewById(R.id.itemContainer).performLongClick();
        assertTrue(toolbar.getMenu().findItem(R.id.actionDelete).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.actionAdd).isVisible());
        // Deleting the selected Paris row must remove it both from the adapter and from the
        // database.
        menu(R.id.actionDelete);
        confirm();
        assertEquals(Arrays.asList("London"), names());
        assertEquals(1, new NoteReader().getAllNotes(db).size());

        row(0).findViewById(R.id.itemContainer).performLongClick();
        // Sharing the selection replaces the container's fragment with the map and records the
        // selected waypoints in AppSettings.
        menu(R.id.actionShare);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof MapFragment);
        assertEquals("London", new AppSettings(app).getSelectedWaypoints().get(0).getName());
    }

    /** Distance and bearing go from the fix to each row (Paris to London: 343.9 km to the NNW). */
    @Test
    public void distanceAndBearingFromFix() {
        store("London", "City", 2000L, 51.5074, -0.1278, 11);
        // Permission and an enabled GPS provider are set up before the switch is pressed so that
        // turning it on receives the simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openSaved();
        activity.findViewById(R.id.gpsSwitch).performClick();
        idle();
        // The fix sits at Paris. Distance is printed with two decimals and "km"; the bearing gets
        // two decimals, a degree sign and a 16-point compass name, and 329.95 falls in NNW's
        // sector of 326.25 to 348.75.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setAccuracy(4);
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertEquals("343.92km", text(row(0), R.id.distanceText));
        assertEquals("329.95° NNW", text(row(0), R.id.bearingText));
        // An accuracy of 4 is printed as a float with metres: "4.0m".
        assertEquals("Accuracy: 4.0m", ((TextView) activity.findViewById(R.id.accuracyText)).getText().toString());
    }

    /**
     * Lat/lon columns are found by their headers, the others picked; a quoted field keeps its comma;
     * a bad row is skipped without using up a generated name; no altitude column gives -9999.99.
     */
    @Test
    public void csvImportThroughColumnPicker() throws Exception {
        // An existing row shows that import adds rather than replaces: the list ends with Old plus
        // two imported rows.
        store("Old", "kept", 1000L, 1, 1, 1);
        File csv = new File(Files.createTempDirectory("import").toFile(), "pts.csv");
        // The "#" line precedes the header, so the header is found on the second line; row 2 has a
        // non-numeric latitude.
        Files.write(csv.toPath(), ("# exported\nid,Latitude,Lng,note\n1,10.5,20.25,\"a, b\"\n2,bad,1,x\n3,-5,-6,c\n")
                .getBytes(StandardCharsets.UTF_8));
        openSaved();
        menu(R.id.actionCsv);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(csv).getAction());

        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The headers "Latitude" and "Lng" are matched to the latitude and longitude spinners
        // without user input.
        assertEquals("Latitude", ((Spinner) picker.findViewById(R.id.latitudeSpinner)).getSelectedItem());
        assertEquals("Lng", ((Spinner) picker.findViewById(R.id.longitudeSpinner)).getSelectedItem());
        ((Spinner) picker.findViewById(R.id.descriptionSpinner)).setSelection(4);
        idle();
        picker.findViewById(R.id.processButton).performClick();
        idle();

        // Imported names are the file's base name, an underscore and a counter over accepted rows
        // only: rows 1 and 3 become pts_1 and pts_2.
        List<Waypoint> stored = new NoteReader().searchNotes(db, "pts_");
        assertEquals(2, stored.size());
        assertEquals("pts_1", stored.get(0).getName());
        assertEquals("a, b", stored.get(0).getDescription());
        assertEquals(10.5, stored.get(0).getLatitude(), 0);
        assertEquals(20.25, stored.get(0).getLongitude(), 0);
        assertEquals(-9999.99, stored.get(0).getElevation(), 0);
        assertEquals("pts_2", stored.get(1).getName());
        assertEquals(-6, stored.get(1).getLongitude(), 0);
        assertEquals(3, names().size());
    }

    /** Export writes the selected waypoints in selection mode, otherwise all of them. */
    @Test
    public void exportSelectedOrAll() throws Exception {
        store("Paris", "Capital", 1000L, 48.8566, 2.3522, 35);
        store("London", "City", 2000L, 51.5074, -0.1278, 11);
        openSaved();
        // One file serves both exports, and each export overwrites it, as the second read shows
        // only the header and Paris.
        File out = File.createTempFile("export", ".csv");
        menu(R.id.actionExport);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(out).getAction());
        List<String> lines = Files.readAllLines(out.toPath());
        // The header and one line per waypoint; names and descriptions are quoted, numbers are
        // not, and elevation prints as a double (11 becomes 11.0).
        assertEquals(3, lines.size());
        assertEquals("\"London\",51.5074,-0.1278,11.0,\"City\"", lines.get(1));

        // Long-clicking row 1, which is Paris, selects only it, so the second export writes just
        // that waypoint.
        row(1).findViewById(R.id.itemContainer).performLongClick();
        menu(R.id.actionExport);
        pick(out);
        lines = Files.readAllLines(out.toPath());
        assertEquals(Arrays.asList("name,lat,lon,alt,desc", "\"Paris\",48.8566,2.3522,35.0,\"Capital\""), lines);
    }

    @Test
    public void detailsShowShareAndDelete() {
        int id = store("Cape", "Table", 1000L, -33.9, 18.4, 12.5);
        // Attributes are stored against the returned row id and follow the description both on
        // screen and in the shared text.
        new NoteWriter().saveAttributes(db, id, Arrays.asList(new Attribute("Dip", "45")));
        openSaved();
        row(0).findViewById(R.id.itemContainer).performClick();
        idle();
        assertEquals("Cape", text(activity.getWindow().getDecorView(), R.id.location_text));
        // The default format prints "Lat / Lon" with three decimals: -33.9 becomes -33.900.
        assertEquals("Lat / Lon -33.900, 18.400", text(activity.getWindow().getDecorView(), R.id.coords_text));
        assertEquals("WGS 84, World", text(activity.getWindow().getDecorView(), R.id.waypoint_datum_text));
        assertEquals("Elevation: 12.5m", text(activity.getWindow().getDecorView(), R.id.elevation_text));
        String shown = allText(activity.findViewById(R.id.details_container));
        assertEquals("Description Table Dip 45", shown.trim());

        menu(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareCoordinateActivity.class.getName(), share.getComponent().getClassName());
        // The shared text is label and value pairs, each pair ended by a blank line, in the order
        // the screen shows them.
        assertTrue(share.getStringExtra("details").startsWith("Location\nCape\n\nDescription\nTable\n\nDip\n45\n\n"));

        // Deleting from the details removes the row and returns to the list, which is now empty.
        menu(R.id.action_delete);
        confirm();
        assertEquals(0, new NoteReader().getAllNotes(db).size());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof WaypointListFragment);
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }

    /** In the UTM display format the details give the grid position; no elevation shows nothing. */
    @Test
    public void detailsInUtmWithoutElevation() {
        // The format value "3" is written under the format setting key before the activity is
        // built, so the details read it from the start.
        new AppSettings(app).putString(app.getString(StringIds.formatSettingKey), "3");
        // -9999.99 is the elevation the details treat as absent, leaving the elevation text empty.
        store("Cape", "Table", 1000L, -33.9, 18.4, -9999.99);
        openSaved();
        row(0).findViewById(R.id.itemContainer).performClick();
        idle();
        View root = activity.getWindow().getDecorView();
        // Zone 34 and band H, easting 259583 and northing 6245888; in this format the datum text
        // drops the ", World" part shown in the default format.
        assertEquals("34 H 259583 6245888", text(root, R.id.coords_text));
        assertEquals("WGS 84", text(root, R.id.waypoint_datum_text));
        assertEquals("", text(root, R.id.elevation_text));
    }
}
