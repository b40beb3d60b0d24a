/*
 * Drives MainActivity under Robolectric the way a user would. Each test builds the activity,
 * accepts the consent screen, taps the Tools tile and a tool row, fills fields, taps buttons and
 * then reads texts, toasts and dialogs. The coordinate format is stored in AppSettings before a
 * screen opens or resumes, because the screens read it at that point. After every click the main
 * looper is idled so that posted work and fragment transactions finish before the assertions.
 */
package app.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.monetize.AppSettings;
import app.prefs.FeatureManager;

import com.braravex.degrees2utm.R;
import com.braravex.degrees2utm.activities.MainActivity;
import com.braravex.degrees2utm.activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The tools: the Tools tile of the home grid, its list, and the area, distance and
 * bearing, and destination point screens, with the rules they rest on. Known points: Flinders
 * Peak and Buninyong, the worked example of Vincenty's formulae published by Geoscience Australia
 * (54 972.271 m, forward azimuth 306°52'05.37").
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * The start point as typed decimal strings, shared by the distance test and the destination
     * test.
     */
    private static final String FLINDERS_LAT = "-37.951033416666665";
    private static final String FLINDERS_LON = "144.42486788888888";
    /**
     * Buninyong from degrees, minutes and seconds: 37 + 39/60 + 10.15610/3600 = 37.65282113888889
     * south, the same value that the distance test types in.
     */
    private static final double BUNINYONG_LAT = -(37 + 39 / 60.0 + 10.15610 / 3600.0);
    private static final double BUNINYONG_LON = 143 + 55 / 60.0 + 35.38390 / 3600.0;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openTool and released in tearDown.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The usage counter lives in a static that outlives a test.
        FeatureManager.instance = null;
    }

    @After
    public void tearDown() {
        // Destroys the activity so that the next test builds a new one.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Runs everything queued on the main looper, such as fragment transactions and posted
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Coordinate format of the display settings: 0 degrees, 3 UTM (x/y), 4 MGRS. */
    private void setFormat(int format) {
        // Stored as a string under the format setting's key.
        new AppSettings(app).putString(app.getString(R.string.formatSettingKey), String.valueOf(format));
    }

    /** Home after the consent screen, the Tools tile, then the tool named. */
    private void openTool(String tool) {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The consent screen has to be accepted before the home grid accepts taps.
        click(R.id.accept_button);
        clickRow(R.id.gridView, app.getString(R.string.moduleTools));
        clickRow(R.id.moduleList, tool);
    }

    /** A tap on the row of the list or grid that shows the name. */
    private void clickRow(int listId, String name) {
        AdapterView<?> list = activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row fresh from the adapter, so rows that were never laid out are found
            // too. performClick on such a row reaches only a click listener that the adapter set
            // on the row view itself.
            View row = list.getAdapter().getView(i, null, list);
            if (shows(row, name)) {
                row.performClick();
                idle();
                return;
            }
        }
        // Fails the test when no row shows that exact text.
        throw new AssertionError("no row " + name);
    }

    private static boolean shows(View v, String name) {
        // Depth-first search that matches a TextView only on its exact whole text.
        if (v instanceof TextView) return name.equals(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), name)) return true;
        }
        return false;
    }

    private Fragment shown() {
        // The fragment that currently fills the container, used to check which screen is showing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Each pair is the id and the text. */
    private void fill(Object... pairs) {
        // Pairs alternate an Integer id and a String; an odd number of arguments throws.
        for (int i = 0; i < pairs.length; i += 2) {
            ((EditText) activity.findViewById((Integer) pairs[i])).setText((String) pairs[i + 1]);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills the area rows in order, two values a row (typing in a last row adds one). */
    private void fillRows(String... values) {
        ViewGroup rows = activity.findViewById(R.id.rowsContainer);
        // Value i goes to row i / 2 and field i % 2; value 5 lands in the second field of row 2.
        for (int i = 0; i < values.length; i++) {
            ((EditText) ((ViewGroup) rows.getChildAt(i / 2)).getChildAt(i % 2)).setText(values[i]);
        }
    }

    /** The item of the screen's own toolbar menu, as the user taps it: both tools' items open the settings. */
    private void toolbarItemOpensSettings(String title, int item) {
        // Searched in the fragment's own view, not the activity's toolbar, and checked to be
        // visible.
        Toolbar bar = shown().getView().findViewById(R.id.toolbar);
        assertTrue(bar.isShown());
        assertEquals(title, bar.getTitle().toString());
        // Returns true only when an item with that id exists and its action is handled.
        assertTrue(bar.getMenu().performIdentifierAction(item, 0));
        idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String dialogText(int id) {
        // Reads a view from the most recent dialog, whether or not it is still showing.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void toolsTileListsTheThreeTools() {
        openTool(app.getString(R.string.toolLineConversion));
        assertTrue(shown() instanceof LineConversionFragment);
        // popBackStack is asynchronous; idle lets it finish before checking for MainFragment.
        activity.getSupportFragmentManager().popBackStack();
        idle();
        assertTrue(shown() instanceof MainFragment);
        AdapterView<?> list = activity.findViewById(R.id.moduleList);
        // Exactly three tools are listed; a fourth would break this count.
        assertEquals(3, list.getAdapter().getCount());
        clickRow(R.id.moduleList, app.getString(R.string.toolArea));
        assertTrue(shown() instanceof AreaFragment);
    }

    @Test
    public void areaAndPerimeterOfOneDegreeSquare() {
        openTool(app.getString(R.string.toolArea));
        assertEquals("Decimal degrees", text(R.id.unitTitle));
        // Four lat/lon pairs for the corners of a one-degree square at the equator.
        fillRows("0", "0", "0", "1", "1", "1", "1", "0");
        click(R.id.calculateButton);
        // Area on the sphere of radius 6378137 m (AreaCalculator): the spherical excess of the
        // great-circle quadrilateral, 12391714368.86 m² (the WGS 84 ellipsoid gives 0.7% less).
        assertEquals("12391714368.86 m²", text(R.id.areaResult));
        // Geodesic edges on WGS 84: 1° of longitude on the equator 111319.491 m, at 1°N
        // 111302.649 m, the meridian arc from 0° to 1° 110574.389 m (twice).
        assertEquals("443.77km", text(R.id.perimeterResult));
        // the points are kept for the next visit
        assertEquals("[[\"0\",\"0\"],[\"0\",\"1\"],[\"1\",\"1\"],[\"1\",\"0\"]]",
                new AppSettings(app).getString("AREA_PREF_deg"));
        // The area screen's toolbar uses the title string and the menuAction item.
        toolbarItemOpensSettings(app.getString(R.string.title), R.id.menuAction);
    }

    @Test
    public void distanceAndBearingBetweenKnownPoints() {
        openTool(app.getString(R.string.toolDistanceBearing));
        fill(R.id.lat1_input, FLINDERS_LAT, R.id.lon1_input, FLINDERS_LON,
                R.id.lat2_input, "-37.65282113888889", R.id.lon2_input, "143.92649552777777");
        click(R.id.calc_button);
        // Distance and bearing are rounded to two decimals: 306°52'05.37" = 306.868° becomes
        // 306.87.
        assertEquals("54972.27m", text(R.id.distance_text));
        assertEquals("306.87°", text(R.id.bearing_text));

        // the info alert: title, then message
        click(R.id.info_button);
        assertEquals(app.getString(R.string.alertTitle), dialogText(R.id.alertTitle));
        assertEquals(app.getString(R.string.alertMessage), dialogText(android.R.id.message));
        // The distance screen uses titleText and the action_clear item.
        toolbarItemOpensSettings(app.getString(R.string.titleText), R.id.action_clear);
    }

    @Test
    public void destinationPointOfKnownStart() {
        openTool(app.getString(R.string.toolLineConversion));
        fill(R.id.latInput, FLINDERS_LAT, R.id.lonInput, FLINDERS_LON,
                R.id.distanceInput, "54972.271", R.id.bearingInput, String.valueOf(306 + 52 / 60.0 + 5.37 / 3600.0));
        click(R.id.convertButton);
        // The result holds latitude and longitude separated by two spaces.
        String[] latLon = text(R.id.resultText).split("  ");
        // 2e-8 degrees of latitude is about 2 mm on the ground.
        assertEquals(BUNINYONG_LAT, Double.parseDouble(latLon[0]), 2e-8);
        assertEquals(BUNINYONG_LON, Double.parseDouble(latLon[1]), 2e-8);
    }

    @Test
    public void areaIsShownInTheChosenUnit() {
        openTool(app.getString(R.string.toolArea));
        fillRows("0", "0", "0", "1", "1", "1", "1", "0");
        // Dividing the m² area gives 1239171.44 ha (÷ 10⁴), 12391.71 km² (÷ 10⁶) and
        // 133384413466.40 ft² (÷ 0.09290304).
        String[] expected = {"133384413466.40 ft²", "1239171.44 ha", "12391.71 km²"};
        for (int unit = 1; unit <= 3; unit++) {
            // commit writes synchronously, so the next tap already reads the new unit.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.areaUnitKey), String.valueOf(unit)).commit();
            click(R.id.calculateButton);
            assertEquals(expected[unit - 1], text(R.id.areaResult));
        }
    }

    @Test
    public void gridModesNeedASubscription() {
        // MGRS is taken as the x/y mode by the area screen
        setFormat(4);
        openTool(app.getString(R.string.toolArea));
        assertEquals("UTM", text(R.id.unitTitle));
        // Without a subscription, the action button turns into an unlock button and Clear is
        // hidden.
        assertEquals("Unlock", text(R.id.calculateButton));
        assertEquals(View.GONE, activity.findViewById(R.id.clearButton).getVisibility());
        // Only three points are typed, yet no too-few-points message appears, because the unlock
        // dialog comes before any validation.
        fillRows("500000", "8000000", "500100", "8000000", "500100", "8000100");
        click(R.id.calculateButton);
        assertEquals(app.getString(R.string.message), dialogText(R.id.infoText));
        // After the tap the screen returns to the tool list, with the area tool's own message.
        assertTrue(shown() instanceof MainFragment);

        ShadowDialog.getLatestDialog().dismiss();
        setFormat(3);
        clickRow(R.id.moduleList, app.getString(R.string.toolLineConversion));
        // The line tool in UTM mode is locked too, with a different dialog message.
        assertEquals("Unlock", text(R.id.convertButton));
        click(R.id.convertButton);
        assertEquals(app.getString(R.string.subscribeDialogMessage), dialogText(R.id.infoText));
        assertTrue(shown() instanceof MainFragment);
    }

    @Test
    public void subscriberGetsTheGridModes() {
        // Marking the yearly subscription as owned unlocks the grid modes.
        new AppSettings(app).updateProductState("grid_conversion_yearly_subs", true, true);
        setFormat(3);
        openTool(app.getString(R.string.toolArea));
        // a 100 m square, clockwise
        fillRows("500000", "8000000", "500000", "8000100", "500100", "8000100", "500100", "8000000");
        click(R.id.calculateButton);
        // A 100 m square gives 100 × 100 = 10000.00 m² and 4 × 100 = 400.00 m.
        assertEquals("10000.00 m²", text(R.id.areaResult));
        assertEquals("400.00m", text(R.id.perimeterResult));

        activity.getSupportFragmentManager().popBackStack();
        idle();
        clickRow(R.id.moduleList, app.getString(R.string.toolLineConversion));
        fill(R.id.xInput, "500000", R.id.yInput, "8000000", R.id.distanceInput, "500",
                R.id.bearingInput, String.valueOf(Math.toDegrees(Math.atan2(3, 4))));
        click(R.id.convertButton);
        assertEquals("500300.0  8000400.0", text(R.id.resultText));

        // MGRS at 1 m precision (the default), moved 1 km east
        setFormat(4);
        // Pausing and resuming makes the screen read the new MGRS format.
        controller.pause().resume();
        idle();
        fill(R.id.mgrsInput, "33UUU9177920072", R.id.distanceInput, "1000", R.id.bearingInput, "90");
        click(R.id.convertButton);
        // The ten digits split into five for easting and five for northing; the easting goes from
        // 91779 to 92779 and the letters stay the same.
        assertEquals("33UUU9277920072", text(R.id.resultText));
    }

    @Test
    public void gridDistancesHaveAFreeUseLimit() {
        setFormat(4);
        openTool(app.getString(R.string.toolDistanceBearing));
        // spaces are dropped before decoding
        fill(R.id.mgrs1_input, "33U UU 91779 20072", R.id.mgrs2_input, "33UUU9277921072");
        click(R.id.calc_button);
        // Second point is 1000 m east and 1000 m north: √2 × 1000 = 1414.21 m at 45°.
        assertEquals("1414.21m", text(R.id.distance_text));
        assertEquals("45.00°", text(R.id.bearing_text));

        setFormat(3);
        controller.pause().resume();
        idle();
        fill(R.id.x1_input, "500000", R.id.y1_input, "8000000", R.id.x2_input, "500300", R.id.y2_input, "8000400");
        // Counts taps, starting with the MGRS tap above; each test starts from zero because setUp
        // resets the counter.
        int uses = 1;
        while (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
            click(R.id.calc_button);
            assertEquals("500.00m", text(R.id.distance_text));
            assertEquals("36.87°", text(R.id.bearing_text));
            // Stops the loop if the limit never appears.
            assertTrue(++uses <= 21);
        }
        // 20 uses a day, then the limit dialog
        assertEquals(21, uses);
        assertEquals(app.getString(R.string.limitReachedTitle), dialogText(R.id.alertTitle));
    }

    @Test
    public void emptyOrInvalidPointsGiveTheCodesMessages() {
        openTool(app.getString(R.string.toolArea));
        // The fourth point has only one value, so the tool reports too few points rather than a
        // bad number.
        fillRows("0", "0", "0", "1", "1", "");
        click(R.id.calculateButton);
        assertEquals(app.getString(R.string.tooFewPoints), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.areaResult));

        activity.getSupportFragmentManager().popBackStack();
        idle();
        clickRow(R.id.moduleList, app.getString(R.string.toolLineConversion));
        fill(R.id.latInput, FLINDERS_LAT, R.id.lonInput, FLINDERS_LON, R.id.distanceInput, "100");
        click(R.id.convertButton);
        // The missing bearing gets an error on its field, and no result is shown.
        assertEquals(app.getString(R.string.requiredField), ((EditText) activity.findViewById(R.id.bearingInput)).getError().toString());
        assertEquals("", text(R.id.resultText));

        setFormat(4);
        activity.getSupportFragmentManager().popBackStack();
        idle();
        clickRow(R.id.moduleList, app.getString(R.string.toolDistanceBearing));
        fill(R.id.mgrs1_input, "33UUU9177920072");
        click(R.id.calc_button);
        // A missing second MGRS point gets an error on its field.
        assertEquals(app.getString(R.string.errorRequired), ((EditText) activity.findViewById(R.id.mgrs2_input)).getError().toString());
        fill(R.id.mgrs2_input, "33U991");
        click(R.id.calc_button);
        // An MGRS string that is too short fails decoding and gives a toast instead.
        assertEquals(app.getString(R.string.errorCoordinate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loneSignOrPointIsNoNumber() {
        openTool(app.getString(R.string.toolArea));
        // A lone "-" as one value counts as an invalid number on the area screen.
        fillRows("0", "0", "0", "1", "1", "1", "-", "0");
        click(R.id.calculateButton);
        assertEquals(app.getString(R.string.invalidNumber), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.areaResult));

        activity.getSupportFragmentManager().popBackStack();
        idle();
        clickRow(R.id.moduleList, app.getString(R.string.toolLineConversion));
        // A lone "." as the distance counts as an invalid number too.
        fill(R.id.latInput, FLINDERS_LAT, R.id.lonInput, FLINDERS_LON, R.id.distanceInput, ".", R.id.bearingInput, "90");
        click(R.id.convertButton);
        assertEquals(app.getString(R.string.invalidNumber), ShadowToast.getTextOfLatestToast());
        fill(R.id.latInput, "-", R.id.distanceInput, "100");
        click(R.id.convertButton);
        // A lone "-" as the latitude leaves the result empty; no message is checked.
        assertEquals("", text(R.id.resultText));

        activity.getSupportFragmentManager().popBackStack();
        idle();
        clickRow(R.id.moduleList, app.getString(R.string.toolDistanceBearing));
        fill(R.id.lat1_input, FLINDERS_LAT, R.id.lon1_input, FLINDERS_LON, R.id.lat2_input, "-", R.id.lon2_input, "143.9");
        click(R.id.calc_button);
        // On the distance screen, a lone sign in any field gives the coordinate error.
        assertEquals(app.getString(R.string.errorCoordinate), ShadowToast.getTextOfLatestToast());
        setFormat(3);
        controller.pause().resume();
        idle();
        // The same holds for a lone "." in UTM mode.
        fill(R.id.x1_input, "500000", R.id.y1_input, "8000000", R.id.x2_input, ".", R.id.y2_input, "8000400");
        click(R.id.calc_button);
        assertEquals(app.getString(R.string.errorCoordinate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridPointsInTwoZonesOrHemispheresAreMeasuredByLatLon() {
        setFormat(4);
        openTool(app.getString(R.string.toolDistanceBearing));
        // 500 m north and south of the equator on zone 33's central meridian: 1000 m of the
        // meridian at the grid's scale of 0.9996 there
        fill(R.id.mgrs1_input, "33NWA0000000500", R.id.mgrs2_input, "33MWV0000099500");
        click(R.id.calc_button);
        // 1000 / 0.9996 ≈ 1000.40 m; the bearing is 180° because the first point is the northern
        // one.
        assertEquals("1000.40m", text(R.id.distance_text));
        assertEquals("180.00°", text(R.id.bearing_text));
        // 100 km inside zone 33 and zone 34 from their common edge (18°E), 500 m north of the
        // equator: 0.3050° of longitude either side, 67899.72 m on the WGS 84 ellipsoid
        fill(R.id.mgrs1_input, "33NZA0000000500", R.id.mgrs2_input, "34NBF0000000500");
        click(R.id.calc_button);
        assertEquals("67899.72m", text(R.id.distance_text));
        // Zone 34 lies east, so the bearing is 90°.
        assertEquals("90.00°", text(R.id.bearing_text));
        // a stray letter before the zone fails in the decoder: the last result stays
        fill(R.id.mgrs1_input, "X33NZA0000000500");
        click(R.id.calc_button);
        assertEquals("Something went wrong, check input coordinate", ShadowToast.getTextOfLatestToast());
        // The failed tap leaves the previous distance on screen.
        assertEquals("67899.72m", text(R.id.distance_text));
    }
}
