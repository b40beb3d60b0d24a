/*
 * Drives the transform screen of MainActivity as a premium user. Each side's coordinate system is
 * picked in a dialog of three spinners, then Convert runs and the shown result is compared with
 * reference values. The system property robolectric.useRealSpinnerSelection is set before each
 * test and put back after it, so spinner selections fire their listeners. openTransform() must run
 * first: it sets the product state, builds the activity, accepts consent and clicks grid item 7.
 * pickCrs() selects datum, location and projection in that order, idling after each so its
 * listener has run before the next spinner is read.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import app.monetize.AppSettings;

import com.braravex.degrees2utm.R;
import com.braravex.degrees2utm.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * TransformFragment in single mode, its CRS picker and the datum transform behind Convert.
 * Expected values are PROJ's (cs2cs) with the same published parameters: Arc 1950 on Clarke 1880
 * (6378249.145, 1/293.465), WGS 84 shifts Zambia -147,-74,-283, Zimbabwe -142,-96,-293, mean
 * solution -143,-90,-294.
 */
@RunWith(RobolectricTestRunner.class)
public class TransformTest {

    private static final String REAL_SPINNERS = "robolectric.useRealSpinnerSelection";
    private final Application app = RuntimeEnvironment.getApplication();
    private String spinnerSetting;
    private MainActivity activity;

    /** Spinners report a selection on layout, as on a device. */
    @Before
    public void realSpinners() {
        // setProperty returns the previous value, or null when there was none; restoreSpinners
        // uses it.
        spinnerSetting = System.setProperty(REAL_SPINNERS, "true");
    }

    @After
    public void restoreSpinners() {
        // A property that was absent before the test is cleared rather than set, leaving the JVM
        // as it was.
        if (spinnerSetting == null) System.clearProperty(REAL_SPINNERS);
        else System.setProperty(REAL_SPINNERS, spinnerSetting);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home after the consent screen, as a subscriber (the CRS other than WGS 84 are premium). */
    private void openTransform() {
        // The product state is stored before the activity is built, so the screen opens with the
        // premium systems.
        new AppSettings(app).updateProductState("premium", true, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.accept_button).performClick();
        idle();
        GridView grid = activity.findViewById(R.id.gridView);
        grid.getAdapter().getView(7, null, grid).findViewById(R.id.itemContainer).performClick();
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void choose(View dialog, int spinnerId, String entry) {
        AdapterView<?> spinner = dialog.findViewById(spinnerId);
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Entries are compared with equals against the adapter item, so the name must match
            // exactly.
            if (entry.equals(adapter.getItem(i))) {
                spinner.setSelection(i);
                // idle() lets the selection listener run before the next spinner is searched.
                idle();
                return;
            }
        }
        // A missing entry fails with its name instead of leaving the old selection in place.
        throw new AssertionError("no entry " + entry);
    }

    /** Opens the picker of one side and takes datum, location and (when shown) projection. */
    private void pickCrs(int button, String datum, String location, String projection) {
        click(button);
        // The dialog's views are reached through its window's decor view.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        choose(dialog, R.id.datumSpinner, datum);
        choose(dialog, R.id.locationSpinner, location);
        // null skips the projection spinner for a geographic side.
        if (projection != null) choose(dialog, R.id.projectionSpinner, projection);
        dialog.findViewById(R.id.okButton).performClick();
        idle();
    }

    @Test
    public void geographicToProjectedThroughThePicker() {
        openTransform();
        type(R.id.latInput, "-15.4");
        type(R.id.lonInput, "28.3");
        // The output side becomes projected, so its picker shows the projection spinner.
        click(R.id.outputSwitch);
        pickCrs(R.id.outputCrsButton, "Arc 1950", "Zambia", "Arc 1950 / UTM zone 35S");
        assertEquals("Arc 1950 / UTM zone 35S", text(R.id.outputCrsLabel));

        // PROJ's 639506.155 E and 8297299.654 N round to whole metres, 639506 and 8297300, in zone
        // 35 band L.
        click(R.id.convertButton);
        // PROJ: 639506.155 E, 8297299.654 N
        assertEquals("35 L 639506 8297300", text(R.id.resultText));
    }

    /**
     * The other three paths: the hemisphere comes from the input CRS name, a shift between two
     * local datums passes through WGS 84, and two sides on one projection keep their own datums.
     */
    @Test
    public void projectedInputAndShiftsBetweenLocalDatums() {
        // Precision "7" gives geographic results seven decimals, which assertLatLon requires.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.precisionKey), "7").commit();
        openTransform();
        click(R.id.inputSwitch);
        pickCrs(R.id.inputCrsButton, "Arc 1950", "Zambia", "Arc 1950 / UTM zone 35S");
        // These are the rounded results of the first test, so converting them back to WGS 84 lands
        // near -15.4, 28.3 but not on it.
        type(R.id.eastingInput, "639506");
        type(R.id.northingInput, "8297300");

        click(R.id.outputSwitch);
        // Same projection on both sides with different Arc 1950 locations: the datum shift alone
        // moves the point 16 m east and 12 m north (639522 − 639506, 8297312 − 8297300).
        pickCrs(R.id.outputCrsButton, "Arc 1950", "Mean Solution", "Arc 1950 / UTM zone 35S");
        click(R.id.convertButton);
        // PROJ: 639522.052 E, 8297311.586 N
        assertEquals("35 L 639522 8297312", text(R.id.resultText));

        click(R.id.outputSwitch);
        // The second click turns the output side back to geographic, so WGS 84 is picked without a
        // projection.
        pickCrs(R.id.outputCrsButton, "WGS 84", "World", null);
        click(R.id.convertButton);
        // The gaps of 3.1e-6° in latitude and 1.5e-6° in longitude match the 0.346 m and 0.155 m
        // lost when the first result was rounded.
        assertLatLon(-15.3999969, 28.2999985, text(R.id.resultText));

        click(R.id.inputSwitch);
        // The input side turns back to geographic with Arc 1950 Zambia; the output stays
        // geographic with Arc 1950 Zimbabwe.
        pickCrs(R.id.inputCrsButton, "Arc 1950", "Zambia", null);
        pickCrs(R.id.outputCrsButton, "Arc 1950", "Zimbabwe", null);
        type(R.id.latInput, "-15.4");
        type(R.id.lonInput, "28.3");
        click(R.id.convertButton);
        // The shift between the two locations moves the point about 1.0e-4° in latitude and
        // 2.0e-4° in longitude.
        assertLatLon(-15.3998984, 28.3002025, text(R.id.resultText));
    }

    /** The picker opens again on the saved location and projection. */
    @Test
    public void pickerRestoresSavedPositions() {
        openTransform();
        click(R.id.inputSwitch);
        pickCrs(R.id.inputCrsButton, "Arc 1950", "Zimbabwe", "Arc 1950 / UTM zone 36S");
        // Reopening the picker must show the saved choices, not the first entries.
        click(R.id.inputCrsButton);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Zimbabwe", ((AdapterView<?>) dialog.findViewById(R.id.locationSpinner)).getSelectedItem());
        assertEquals("Arc 1950 / UTM zone 36S", ((AdapterView<?>) dialog.findViewById(R.id.projectionSpinner)).getSelectedItem());
    }

    /** An unparsable easting to geographic output: the invalid-number toast, and no result. */
    @Test
    public void unparsableEastingToGeographic() {
        openTransform();
        click(R.id.inputSwitch);
        // "45231x" cannot be parsed as a number.
        type(R.id.eastingInput, "45231x");
        type(R.id.northingInput, "5410985");
        click(R.id.convertButton);
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
        // The result view stays empty after the failure.
        assertEquals("", text(R.id.resultText));
    }

    private static void assertLatLon(double lat, double lon, String shown) {
        // Geographic results read "lat, lon"; any other separator or part count fails the next
        // assertion, with the shown text as its message.
        String[] parts = shown.split(", ");
        // The pattern requires exactly seven decimals in the latitude.
        assertTrue(shown, parts.length == 2 && parts[0].matches("-?\\d+\\.\\d{7}"));
        // 3e-7 allows three units in the seventh decimal.
        assertEquals(lat, Double.parseDouble(parts[0]), 3e-7);
        assertEquals(lon, Double.parseDouble(parts[1]), 3e-7);
    }
}
