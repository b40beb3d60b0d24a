/*
 * Robolectric tests that drive MainActivity as the launcher would. Each test builds the activity
 * with an optional intent, runs its setup and drains the main looper so posted fragment commits
 * settle, then inspects the fragment in R.id.fragmentContainer. Consent is kept in AppSettings
 * across activities within one test, so once it is accepted, later starts skip the consent screen.
 * Most tests therefore set it to accepted first, to begin at the home grid. Tiles are tapped
 * through freshly inflated adapter rows, and dialogs, toasts and started intents are read back
 * through Robolectric shadows.
 */
package com.braravex.degrees2utm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.braravex.degrees2utm.activities.MainActivity;
import com.google.android.gms.ads.AdView;

import app.monetize.AppSettings;
import app.prefs.AppPrefs;
import app.ui.ActionFragment;
import app.ui.DegreesFragment;
import app.ui.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1-3 and 37: the start of the program through MainActivity, as the launcher runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The test application, used to build AppSettings and AppPrefs, so that state written here is
     * what the activity finds at start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Work posted to the main looper stays queued until this runs, so every click or start
        // that posts a fragment commit must be followed by it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle
        // afterwards lets any fragment commit posted during those steps finish before the caller
        // reads the container.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        // The fragment now occupying the container is the screen the user sees; this is null if
        // nothing has been committed there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Taps tile i of the home grid, as its row view would be tapped. */
    private static void tapTile(MainActivity activity, int i) {
        GridView grid = activity.findViewById(R.id.gridView);
        // getView with a null convertView inflates a new row bound to tile i, so the click reaches
        // that tile's listener without the grid being laid out; the row is never attached to the
        // grid.
        grid.getAdapter().getView(i, null, grid).findViewById(R.id.itemContainer).performClick();
        idle();
    }

    @Test
    public void consentOnFirstStartThenHomeWithItsGrid() {
        // No consent is stored yet, so the first start shows the consent fragment, and declining
        // finishes the activity.
        MainActivity first = start(null);
        assertTrue(shown(first) instanceof ActionFragment);
        first.findViewById(R.id.decline_button).performClick();
        assertTrue(first.isFinishing());

        // Declining stored nothing, so consent is asked again; accepting replaces it with home
        // once the looper runs.
        MainActivity second = start(null);
        assertTrue(shown(second) instanceof ActionFragment);
        second.findViewById(R.id.accept_button).performClick();
        idle();
        assertTrue(shown(second) instanceof MainFragment);

        // Acceptance is kept, so a fresh start goes straight home; the grid has 13 tiles, the
        // twelve screens tested below plus sharing.
        MainActivity third = start(null);
        assertTrue(shown(third) instanceof MainFragment);
        ListAdapter tiles = ((GridView) third.findViewById(R.id.gridView)).getAdapter();
        assertEquals(13, tiles.getCount());
    }

    @Test
    public void everyTileOpensItsScreen() {
        new AppSettings(app).setAccepted(true);
        MainActivity activity = start(null);
        // Expected fragment class for each tile index from 0 to 11: tiles 7 and 8 both open
        // TransformFragment, and app.area.MainFragment is a different class from the home
        // app.ui.MainFragment.
        String[] screens = {"app.ui.DegreesFragment", "app.ui.DmsFragment", "app.ui.DdmConversionFragment",
                "app.ui.ConversionFragment", "app.ui.MgrsFragment", "app.ui.GpsFragment", "app.ui.ElevationFragment",
                "app.ui.TransformFragment", "app.ui.TransformFragment", "app.area.MainFragment",
                "app.ui.WaypointListFragment", "app.map.MapFragment"};
        for (int i = 0; i < screens.length; i++) {
            tapTile(activity, i);
            Fragment screen = shown(activity);
            assertEquals(screens[i], screen.getClass().getName());
            assertNotNull(screens[i], screen.getView());
            // Each screen must pop back to home so that the next tap starts from the grid again.
            activity.onBackPressed();
            idle();
            assertTrue(shown(activity) instanceof MainFragment);
        }
        // the last tile asks how to share
        tapTile(activity, 12);
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Share link", share.getListView().getAdapter().getItem(0).toString());
    }

    @Test
    public void headerSharesTheLinkAndStatusIconIsHiddenWithoutItems() {
        new AppSettings(app).setAccepted(true);
        MainActivity activity = start(null);
        // Nothing in this test gives the status icon items, so it starts gone.
        View icon = activity.findViewById(R.id.statusIcon);
        assertEquals(View.GONE, icon.getVisibility());

        activity.findViewById(R.id.headerButton).performClick();
        idle();
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking item 0 sends a plain text intent whose text ends with the store details path for
        // this package.
        share.getListView().performItemClick(null, 0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
    }

    @Test
    public void geoLinksOpenThePointInDegrees() {
        // Three link forms carry the same point: a geo URI, and two https links with lat and lng
        // or lon query parameters in either order; each must open the degrees screen with both
        // fields filled.
        String[] links = {"geo:-17.8292,31.0522", "https://maps.exampleapps.example/?lat=-17.8292&lng=31.0522",
                "https://cyclones.exampleapps.example/?lon=31.0522&lat=-17.8292"};
        for (String link : links) {
            MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertTrue(link, shown(activity) instanceof DegreesFragment);
            assertEquals(link, "-17.8292", ((EditText) activity.findViewById(R.id.latitude_input)).getText().toString());
            assertEquals(link, "31.0522", ((EditText) activity.findViewById(R.id.longitude_input)).getText().toString());
        }
    }

    @Test
    public void linkWithoutCoordinatesToastsAndCloses() {
        // This geo URI has a 0,0 point and a text query; it is treated as carrying no coordinates,
        // so a toast is shown and the activity finishes.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Harare")));
        assertEquals("No coordinates found or incompatible format", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheScreensItRestores() {
        new AppSettings(app).setAccepted(true);
        // The controller is kept so the same activity can be recreated, as after a configuration
        // change.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        tapTile(home.get(), 0);
        home.recreate();
        idle();
        assertTrue(shown(home.get()) instanceof DegreesFragment);
        // After recreation the stack holds two entries with the degrees screen on top, so the
        // tapped screen is neither lost nor repeated.
        assertEquals(2, home.get().getSupportFragmentManager().getBackStackEntryCount());

        ActivityController<MainActivity> link = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:-17.8292,31.0522"))).setup();
        idle();
        link.recreate();
        idle();
        // The activity keeps its launch intent through recreation, yet the count stays at two, so
        // the link's screen is not pushed a second time.
        assertEquals(2, link.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void backPopsWithAnInterstitialAndFinishesOnTheLastScreen() {
        new AppSettings(app).setAccepted(true);
        MainActivity activity = start(null);
        tapTile(activity, 0);
        AdView banner = activity.findViewById(R.id.ad_view);
        // The banner is not loading before back is pressed, so a loading state afterwards comes
        // from the back press.
        assertFalse(banner.isLoading());
        activity.onBackPressed();
        // the interstitial is asked of the ads stand-in (a failed one reloads, with the banner)
        assertTrue(banner.isLoading());
        // The pop to home happens only once the looper runs, and home is reached without
        // finishing.
        idle();
        assertTrue(shown(activity) instanceof MainFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Back on home, the last screen, finishes the activity instead of popping.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applicationStoresTheNetworkCountryAtStart() {
        // The shadow telephony service reports a network country, and calling onCreate again makes
        // the application store it where AppPrefs reads it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        app.onCreate();
        assertEquals("us", new AppPrefs(app).getIso());
    }
}
