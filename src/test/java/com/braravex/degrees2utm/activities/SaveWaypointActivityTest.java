/*
 * Drives the waypoint form under Robolectric. Each test opens SaveWaypointActivity from an intent,
 * types into its fields through fill and attribute, and presses save. It then drains the main
 * looper and checks field errors, toasts or dialogs, or reads what reached the notes database
 * through NoteReader. setUp clears the static edit waypoint and puts a listener on the shared
 * DataChangeNotifier that records updated ids. Settings written through AppSettings or AppPrefs
 * before open choose the UTM form or a non-default datum.
 */
package com.braravex.degrees2utm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.coordinate.Attribute;
import app.events.DataChangeNotifier;
import app.model.Waypoint;
import app.monetize.AppSettings;
import app.prefs.AppPrefs;
import app.resources.StringIds;
import com.braravex.degrees2utm.R;
import geo.crs.Datum;
import geo.crs.GeogCoordSystem;
import geo.crs.ProjectedCoordSystem;
import notes.NoteReader;
import notes.NoteWriter;
import notes.NotesDbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding and editing a waypoint in the degrees and the UTM form, with attributes, and the rules
 * the form rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveWaypointActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used only to read back what the form saved; the asserts rely on the form writing to the same
     * database.
     */
    private final NotesDbHelper db = new NotesDbHelper(app);
    /**
     * Ids passed to onWaypointUpdated, in call order; editReplacesAttributes expects exactly one
     * entry.
     */
    private final List<Integer> updated = new ArrayList<>();
    /**
     * Set by open; every view helper below looks up views in it, so open must run first.
     */
    private SaveWaypointActivity form;

    @Before
    public void setUp() {
        // the form's waypoint and the notifier are statics that outlive a test
        SaveWaypointActivity.setWaypointForEdit(null);
        // The listener replaces any earlier one on the singleton notifier; it records only updates
        // and ignores adds.
        DataChangeNotifier.getInstance().setListener(new DataChangeNotifier.DataChangeListener() {
            @Override
            public void onWaypointUpdated(int id, Waypoint waypoint) {
                updated.add(id);
            }

            @Override
            public void onWaypointAdded(Waypoint waypoint) {
            }
        });
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, so clicks, spinner selections and saves take
        // effect before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Intent intent) {
        // setup takes the activity through create, start and resume; idle then lets any work it
        // posted finish.
        form = Robolectric.buildActivity(SaveWaypointActivity.class, intent).setup().get();
        idle();
    }

    private void fill(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private CharSequence error(int id) {
        return ((EditText) form.findViewById(id)).getError();
    }

    private void save() {
        // The click alone may leave posted work pending, so save drains the looper before toasts,
        // dialogs or rows are checked.
        form.findViewById(R.id.save_button).performClick();
        idle();
    }

    /** Attribute row i: the name chosen in its spinner and its value. */
    private void attribute(int i, String name, String value) {
        // Rows are children of custom_fields_container in display order; child 0 of a row is the
        // name spinner and child 1 its value field.
        LinearLayout row = (LinearLayout) ((LinearLayout) form.findViewById(R.id.custom_fields_container)).getChildAt(i);
        Spinner names = (Spinner) row.getChildAt(0);
        // A null name keeps the spinner's current choice, which is how edited rows that already
        // hold an attribute are changed.
        if (name != null) {
            for (int p = 0; p < names.getCount(); p++) {
                // Matches by equals and does not break, so if names repeat, the last match is
                // selected.
                if (names.getItemAtPosition(p).equals(name)) names.setSelection(p);
            }
            idle();
        }
        ((EditText) row.getChildAt(1)).setText(value);
        idle();
    }

    private List<Waypoint> stored() {
        return new NoteReader().getAllNotes(db);
    }

    @Test
    public void addFromListWithAttribute() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.accept_button).performClick();
        idle();
        GridView grid = main.findViewById(R.id.gridView);
        // Builds the adapter's view for grid position 10 and clicks its container; that tile's
        // screen holds the listView read at the end.
        grid.getAdapter().getView(10, null, grid).findViewById(R.id.itemContainer).performClick();
        idle();
        main.findViewById(R.id.addWaypointButton).performClick();
        // The add button started an intent, and the form is opened from it, as the platform would.
        open(shadowOf(main).getNextStartedActivity());

        fill(R.id.latitude_input, "-33.9");
        fill(R.id.longitude_input, "18.4");
        fill(R.id.elevation_input, "12.5");
        fill(R.id.name_input, "Cape");
        fill(R.id.notes_input, "Table");
        attribute(0, "Dip", "45");
        save();
        assertTrue(ShadowToast.showedToast("Waypoint saved"));
        assertTrue(form.isFinishing());

        // Reads the single stored note again by id through getNote; the attributes are checked on
        // that result.
        Waypoint saved = new NoteReader().getNote(db, stored().get(0).getId());
        assertEquals(-33.9, saved.getLatitude(), 0);
        assertEquals(12.5, saved.getElevation(), 0);
        assertEquals("Dip", saved.getAttributes().get(0).getName());
        assertEquals("45", saved.getAttributes().get(0).getValue());
        ListView list = main.findViewById(R.id.listView);
        // The list on the main screen already shows the new row once the form has finished.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Fields are checked in order; ranges after the datum step; a bad number stores nothing. */
    @Test
    public void degreesFormValidation() {
        open(new Intent(app, SaveWaypointActivity.class));
        // Latitude 91 is out of range, but notes are empty: the first save marks only notes, so
        // required fields are checked before ranges.
        fill(R.id.latitude_input, "91");
        fill(R.id.longitude_input, "18.4");
        fill(R.id.name_input, "Cape");
        save();
        assertEquals("Required", error(R.id.notes_input));
        assertNull(error(R.id.latitude_input));

        fill(R.id.notes_input, "Table");
        save();
        assertEquals("Valid range: -90,90", error(R.id.latitude_input));

        fill(R.id.latitude_input, "-33.9");
        // 180 is refused, so the longitude range excludes its upper end even though the message
        // reads -180,180.
        fill(R.id.longitude_input, "180");
        save();
        assertEquals("Valid range: -180,180", error(R.id.longitude_input));

        fill(R.id.longitude_input, "18.4");
        // A non-numeric elevation fails during parsing. It gives a toast instead of a field error,
        // keeps the form open and writes nothing.
        fill(R.id.elevation_input, "high");
        save();
        assertTrue(ShadowToast.showedToast("Invalid input"));
        assertFalse(form.isFinishing());
        assertEquals(0, stored().size());
    }

    /** A lower-case southern band is southern; a zone outside the datum's list is refused. */
    @Test
    public void utmFormHemisphereAndZones() {
        // Format 3 selects the UTM form; the Display settings test shows entry 3 as UTM.
        new AppSettings(app).putString(app.getString(StringIds.formatSettingKey), "3");
        open(new Intent(app, SaveWaypointActivity.class));
        // Zone 61 with lower-case band h: the band is read as southern, 61 is not in the datum's
        // zone list, and a dialog lists the valid zones.
        fill(R.id.zone_input, "61");
        fill(R.id.band_input, "h");
        fill(R.id.easting_input, "259583");
        fill(R.id.northing_input, "6245888");
        fill(R.id.name_input, "Cape");
        fill(R.id.notes_input, "Table");
        save();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Valid zones: [1N, 2N"));
        assertEquals(0, stored().size());

        // Zone 34 south with this easting and northing is stored as -33.9, 18.4, the same point
        // the share test shows as 34 H 259583 6245888.
        fill(R.id.zone_input, "34");
        save();
        assertEquals(-33.9, stored().get(0).getLatitude(), 1e-5);
        assertEquals(18.4, stored().get(0).getLongitude(), 1e-5);
    }

    /** Both forms take the chosen datum (Arc 1950, Zimbabwe) and store WGS 84. */
    @Test
    public void chosenDatumStoredAsWgs84() {
        Datum zimbabwe = null;
        for (Object d : Datum.loadDatumList("Arc 1950", app)) {
            if (((Datum) d).getLocation().equals("Zimbabwe")) zimbabwe = (Datum) d;
        }
        // The same Zimbabwe datum is saved as both the geographic and the projected system, so
        // both forms read their input in Arc 1950.
        GeogCoordSystem gcs = new GeogCoordSystem(zimbabwe);
        ProjectedCoordSystem pcs = new ProjectedCoordSystem();
        pcs.setGcs(gcs);
        pcs.setName(gcs.getName());
        new AppPrefs(app).setGcsLocation(gcs);
        new AppPrefs(app).setPcsLocation(pcs);

        open(new Intent(app, SaveWaypointActivity.class));
        fill(R.id.latitude_input, "-17.8292");
        fill(R.id.longitude_input, "31.0522");
        fill(R.id.name_input, "Harare");
        fill(R.id.notes_input, "degrees");
        save();
        // Input -17.8292, 31.0522 in Arc 1950 is stored shifted to about -17.830357, 31.052115 in
        // WGS 84.
        assertEquals(-17.83035743, stored().get(0).getLatitude(), 1e-6);
        assertEquals(31.05211513, stored().get(0).getLongitude(), 1e-6);

        new AppSettings(app).putString(app.getString(StringIds.formatSettingKey), "3");
        SaveWaypointActivity.setWaypointForEdit(null);
        open(new Intent(app, SaveWaypointActivity.class));
        fill(R.id.zone_input, "36");
        fill(R.id.band_input, "K");
        fill(R.id.easting_input, "293566");
        fill(R.id.northing_input, "8027808");
        fill(R.id.name_input, "Harare");
        fill(R.id.notes_input, "grid");
        save();
        assertEquals(2, stored().size());
        // Index 1 is the second save; the UTM entry lands on the same WGS 84 point as the degrees
        // entry, within 1e-5.
        assertEquals(-17.830357, stored().get(1).getLatitude(), 1e-5);
        assertEquals(31.052115, stored().get(1).getLongitude(), 1e-5);
    }

    /** An edit replaces the attributes: a changed value is kept once, a cleared row is dropped. */
    @Test
    public void editReplacesAttributes() {
        // The note and its two attributes are written directly, so the form can open in edit mode
        // on a known id.
        int id = (int) new NoteWriter().insertNote(db, new Waypoint(0, "Cape", "Table", 1000L, -33.9, 18.4, 12.5));
        new NoteWriter().saveAttributes(db, id, Arrays.asList(new Attribute("Dip", "45"), new Attribute("Strike", "N10E")));
        // The isEdit and id extras make the form load that note, so its stored name and latitude
        // appear in the fields.
        open(new Intent(app, SaveWaypointActivity.class).putExtra("isEdit", true).putExtra("id", id));
        assertEquals("Cape", ((EditText) form.findViewById(R.id.name_input)).getText().toString());
        assertEquals("-33.9", ((EditText) form.findViewById(R.id.latitude_input)).getText().toString());
        // Row 0 keeps Dip and takes 50; row 1 is emptied, which drops Strike when saved.
        attribute(0, null, "50");
        attribute(1, null, "");
        fill(R.id.name_input, "Cape Point");
        save();
        assertTrue(ShadowToast.showedToast("Waypoint updated"));
        // Exactly one update notification, carrying the edited id.
        assertEquals(Arrays.asList(id), updated);

        Waypoint saved = new NoteReader().getNote(db, id);
        assertEquals("Cape Point", saved.getName());
        assertEquals(1, saved.getAttributes().size());
        assertEquals("Dip", saved.getAttributes().get(0).getName());
        assertEquals("50", saved.getAttributes().get(0).getValue());
        // Still one note, so an edit rewrites the stored waypoint instead of adding one.
        assertEquals(1, stored().size());
    }
}
