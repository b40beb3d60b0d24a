/*
 * Drives the map screen end to end under Robolectric: the map is opened from the home grid, layers
 * are drawn by synthetic touches on the map, their tap menus and properties screen are used, and
 * projects and CSV files are saved and read back on disk. A local elevation server is started once
 * for the class on a free port, and both elevation URL preferences point at it before every test.
 * MapFragment keeps its layers in a static map, so each test works on what MapFragment.layers
 * holds after its own actions. Premium features are switched on through test purchases plus a
 * pause and resume of the main screen, and the purchases are always cleared again in a finally
 * block. Helpers such as shown and started must run after any action that swaps the fragment or
 * starts a screen, because the views and fields they set are read by the following steps.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.coordinate.TabItem;
import app.csv.ExportTask;
import app.prefs.CoordinateFormat;
import app.model.Waypoint;
import app.monetize.AppSettings;
import app.overlay.MapPolygon;
import app.overlay.PointMarker;
import app.project.Project;
import app.repository.ItemRepository;
import app.resources.Ids;
import app.resources.R;
import app.resources.StringIds;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.braravex.degrees2utm.activities.LayerPropertiesActivity;
import com.braravex.degrees2utm.activities.MainActivity;
import com.braravex.degrees2utm.activities.ProjectListActivity;
import com.braravex.degrees2utm.activities.SaveFileActivity;

import elevationserver.ElevationServer;

import geo.ElevationService;
import geo.crs.GeogCoordSystem;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The map as MainActivity opens it: its three modes, layers drawn with taps and their options,
 * layer properties, projects, CSV export and elevations from the elevation stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Shared by all tests; started once before the class and stopped after it.
     */
    private static ElevationServer server;
    /**
     * Kept so the billing tests can pause and resume the main screen, which makes it check
     * purchases again.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MapFragment map;
    private MapView mapView;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick any free port; setUp reads it back through getPort.
        server = ElevationServer.start(0, new File(MapTest.class.getResource("/elevationserver/grid.asc").toURI()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        String url = "http://127.0.0.1:" + server.getPort();
        // Both elevation services go to the local server, so elevation and profile requests never
        // leave the machine.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ElevationService.openTopoDataUrlKey, url)
                .putString(ElevationService.googleElevationUrlKey, url).commit();
        // Marked accepted so that MainActivity opens straight to its home grid.
        settings().setAccepted(true);
        // the device has the store that billing needs
        android.content.pm.PackageInfo store = new android.content.pm.PackageInfo();
        store.packageName = "com.android.vending";
        // Billing checks that the store package is installed, so a package of that name is
        // registered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // FileProvider keeps the files folder of the first test that shared a file
        ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    private AppSettings settings() {
        return new AppSettings(RuntimeEnvironment.getApplication());
    }

    /** The Maps tile of the home grid. */
    private void openMaps() {
        // Finds the tile whose label equals the maps string and clicks it the way the grid adapter
        // would, passing its position.
        List<TabItem> items = new ItemRepository().loadItems(activity);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getName().equals(activity.getString(StringIds.maps))) {
                activity.onItemClicked(items.get(i), i);
            }
        }
        // The fragment has just been replaced, so the map references must be fetched again.
        shown();
    }

    private void shown() {
        // a few frames
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        map = (MapFragment) activity.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        // Must be called after every action that replaces the fragment; otherwise map and mapView
        // point at views that are no longer shown.
        mapView = map.getView().findViewById(R.id.mapView);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item of the menu on the map's own toolbar, as the user taps it. */
    private void menu(int id) {
        Toolbar bar = map.getView().findViewById(R.id.toolbar);
        // Checks that the map's own toolbar is shown under the maps title before its item is
        // fired, so a menu of another screen cannot answer.
        assertTrue(bar.isShown());
        assertEquals(activity.getString(StringIds.maps), bar.getTitle().toString());
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** The screen of the app that the last action started. */
    private <T extends Activity> T started(Class<T> type) {
        // Consumes the next started intent, so each call moves on to the following screen that was
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the started screen with its own intent, as the system would when launching it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Depth-first walk that adds every view of the type, the root included, to found in layout
     * order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    /** A finger tap on the drawn map at the point. */
    private void tap(double lat, double lon) {
        // The map is drawn once first so its projection matches the current size, centre and zoom
        // before the point is turned into pixels.
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = mapView.getProjection().toPixels(new GeoPoint(lat, lon), null);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Down and up at the same pixel 50 ms apart make a tap; 400 ms of idling lets the delayed
        // tap handling and any dialog run.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private void longPress(double lat, double lon) {
        Point p = mapView.getProjection().toPixels(new GeoPoint(lat, lon), null);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // The finger stays down for a second of looper time so the gesture is taken as a long
        // press, not a tap.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }

    /** Waits for the answer of a web request. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 25 ms sleeps, about five seconds, running the looper each
        // time so results posted from background threads arrive; after the timeout it returns
        // quietly and the caller's assertion reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Chooses the labelled entry of the latest list dialog. */
    private static void choose(String label) {
        AlertDialog dialog = dialog();
        // Compares the label with each list item and clicks every match through the list view, as
        // a finger on that row would.
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (label.equals(dialog.getListView().getItemAtPosition(i))) {
                dialog.getListView().performItemClick(null, i, i);
            }
        }
        idle();
    }

    private Waypoint point(String name, double lat, double lon) {
        Waypoint point = new Waypoint(lat, lon);
        point.setName(name);
        return point;
    }

    private static void assertNear(double expected, double actual, double tolerance) {
        assertEquals(expected, actual, tolerance);
    }

    @Test
    public void mapShowsLastPositionOneWaypointOrTheSelectedWaypoints() {
        // The saved last position decides where the map opens when there are no waypoints.
        settings().saveCoordinates("48.85", "2.35");
        openMaps();
        assertNear(48.85, mapView.getMapCenter().getLatitude(), 1e-3);
        assertNear(2.35, mapView.getMapCenter().getLongitude(), 1e-3);
        assertTrue(MapFragment.layers.isEmpty());

        activity.onWaypointClicked(point("Tower", -33.86, 151.21));
        shown();
        // Opening from a single waypoint creates one point layer holding only that point and
        // centres on it.
        PointLayer poi = (PointLayer) MapFragment.layers.values().iterator().next();
        assertEquals(1, poi.getItemCount());
        assertEquals("Tower", ((Waypoint) poi.getPoints().get(0)).getName());
        assertNear(-33.86, mapView.getMapCenter().getLatitude(), 1e-3);
        assertNear(151.21, mapView.getMapCenter().getLongitude(), 1e-3);
        View bubble = ((PointMarker) poi.markers.values().iterator().next()).getInfoWindow().getView();
        // The info bubble fits across the map and ends at or above the map's vertical middle,
        // where the centred marker sits.
        assertTrue(bubble.getLeft() > 0 && bubble.getRight() < mapView.getWidth());
        assertTrue(bubble.getBottom() > 0 && bubble.getBottom() <= mapView.getHeight() / 2 + 1);

        settings().setSelectedWaypoints(Arrays.asList(point("A", 10, 20), point("B", 12, 24), point("C", 11, 22)));
        activity.onShareRequested();
        shown();
        // Sharing replaces what the map showed with a single layer of the selected waypoints.
        assertEquals(1, MapFragment.layers.size());
        PointLayer list = (PointLayer) MapFragment.layers.values().iterator().next();
        assertEquals(3, list.getItemCount());
        assertEquals(3, list.markers.size());
        // The layer's box is the min and max of the three points: latitudes 10 to 12 and
        // longitudes 20 to 24.
        BoundingBox box = list.getBoundingBox();
        assertEquals(12, box.getLatNorth(), 0);
        assertEquals(24, box.getLonEast(), 0);
        assertEquals(10, box.getLatSouth(), 0);
        assertEquals(20, box.getLonWest(), 0);
        // The map centres on the middle of that box, 11 and 22.
        assertNear(11, mapView.getMapCenter().getLatitude(), 1e-2);
        assertNear(22, mapView.getMapCenter().getLongitude(), 1e-2);
    }

    @Test
    public void tapsDrawPointsLinesPolygonsCirclesAndRoutes() {
        settings().saveCoordinates("45", "7");
        openMaps();
        menu(R.id.mapAddPointLayer);
        // Each tap in point mode adds a waypoint; the first one is named M1.
        tap(45.01, 7.01);
        tap(44.99, 6.99);
        PointLayer points = (PointLayer) map.getSelected();
        assertEquals(2, points.getItemCount());
        assertEquals("M1", ((Waypoint) points.getPoints().get(0)).getName());
        assertNear(45.01, ((Waypoint) points.getPoints().get(0)).getLatitude(), 1e-3);

        menu(R.id.mapAddLineLayer);
        tap(45.02, 6.98);
        tap(45.02, 7.02);
        tap(44.98, 7.02);
        // Three taps in line mode give one line of three points, not three items.
        PolylineLayer lines = (PolylineLayer) map.getSelected();
        assertEquals(1, lines.getItemCount());
        assertEquals(3, lines.getPoints().size());

        menu(R.id.mapAddPolygonLayer);
        tap(44.97, 6.97);
        tap(44.97, 6.99);
        tap(44.95, 6.98);
        // Three taps in polygon mode make one polygon.
        PolygonOverlay polygons = (PolygonOverlay) map.getSelected();
        assertEquals(1, polygons.getItemCount());

        menu(R.id.mapAddCircleLayer);
        tap(45.0, 7.03);
        // The first tap sets the centre and the second sets the radius; 0.01 degree of longitude
        // at 45 N is about 790 m, and the radius must match that distance within 20 m.
        tap(45.0, 7.04);
        CircleLayer circles = (CircleLayer) map.getSelected();
        assertEquals(1, circles.getItemCount());
        app.shape.Polygon circle = circles.getItems().values().iterator().next().getZone();
        assertNear(new GeoPoint(45.0, 7.03).distanceToAsDouble(new GeoPoint(45.0, 7.04)), circle.getRadius(), 20);

        menu(R.id.mapAddRouteLayer);
        // below the toolbar the map is shorter than the screen: the route's points in view
        map.centerMap(44.97, 7.01, 13);
        tap(44.96, 7.0);
        tap(44.96, 7.01);
        tap(44.96, 7.02);
        RouteLayer route = (RouteLayer) map.getSelected();
        assertEquals(3, route.getRoutePoints().size());
        assertEquals(1, route.getLocations().size());
        // One layer was created for each of the five drawing modes.
        assertEquals(5, MapFragment.layers.size());
    }

    @Test
    public void infoOnAPointThenBackShowsTheMapAsItWasLeft() {
        settings().saveCoordinates("45", "7");
        openMaps();
        menu(R.id.mapAddLineLayer);
        tap(45.02, 6.99);
        tap(45.02, 7.01);
        PolylineLayer lines = (PolylineLayer) map.getSelected();
        menu(R.id.mapAddPointLayer);
        tap(45.0, 7.0);
        tap(44.99, 7.01);
        PointLayer points = (PointLayer) map.getSelected();
        // The layers and their order are recorded so they can be compared after coming back from
        // the info screen.
        List<Layer> drawn = new ArrayList<>(MapFragment.layers.values());

        Waypoint first = (Waypoint) points.getPoints().get(0);
        tap(first.getLatitude(), first.getLongitude());
        choose("Info");
        // Info replaces the map fragment with the degrees screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer) instanceof app.ui.DegreesFragment);
        activity.onBackPressed();
        shown();
        // Coming back keeps the same layer instances in the same order, with the same one selected
        // and unchanged item counts.
        assertEquals(drawn, new ArrayList<>(MapFragment.layers.values()));
        assertEquals(points, map.getSelected());
        assertEquals(1, lines.getItemCount());
        assertEquals(2, points.getItemCount());
        // The point markers are on the new map view's overlays again, which is why the tap below
        // opens their dialog.
        assertTrue(mapView.getOverlays().containsAll(points.markers.values()));
        // its points still answer a tap, and its menu is there again
        tap(first.getLatitude(), first.getLongitude());
        assertEquals("M1", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog().dismiss();
        menu(R.id.mapAddPointLayer);
        // The toolbar menu works again: adding a point layer makes a third layer.
        assertEquals(3, MapFragment.layers.size());
    }

    @Test
    public void pointOptionsEditMoveShareNavigateCentreAndDelete() {
        settings().saveCoordinates("45", "7");
        openMaps();
        menu(R.id.mapAddPointLayer);
        tap(45.0, 7.0);
        PointLayer layer = (PointLayer) map.getSelected();
        Waypoint point = (Waypoint) layer.getPoints().get(0);

        tap(point.getLatitude(), point.getLongitude());
        assertEquals("M1", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        choose("Edit");
        // The edit dialog's text fields are collected in layout order; the first is taken as the
        // name and the second as the description.
        List<EditText> fields = views(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
        fields.get(0).setText("Camp");
        fields.get(1).setText("by the lake");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Camp", point.getName());
        // The new name is stored on the waypoint and also in the layer's table.
        assertEquals("Camp", layer.queryPointText(point));

        tap(point.getLatitude(), point.getLongitude());
        choose("Move");
        // After Move, a hint is shown and the next tap on the map becomes the new position.
        assertEquals(activity.getString(R.string.mapMoveHint), ShadowToast.getTextOfLatestToast());
        tap(45.01, 7.02);
        assertNear(45.01, point.getLatitude(), 1e-3);
        assertNear(7.02, point.getLongitude(), 1e-3);
        // The marker follows the waypoint, so moving both keeps them at the same place.
        assertEquals(point, layer.getMarker(point.getMarkerId()).getPosition());

        tap(point.getLatitude(), point.getLongitude());
        choose("Share");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text starts with the name, then a line of coordinates, and also holds a geo
        // URI.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Camp\n45.0"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\ngeo:45.0"));

        tap(point.getLatitude(), point.getLongitude());
        choose("Navigate");
        // Navigation needs a GPS fix; with none, only a toast is shown.
        assertEquals(activity.getString(StringIds.gpsRequired), ShadowToast.getTextOfLatestToast());

        // The map is moved away first so that Center has something to undo.
        map.centerMap(45.005, 7.015, 15);
        tap(point.getLatitude(), point.getLongitude());
        choose("Center");
        assertNear(point.getLatitude(), mapView.getMapCenter().getLatitude(), 1e-4);
        assertNear(point.getLongitude(), mapView.getMapCenter().getLongitude(), 1e-4);

        tap(point.getLatitude(), point.getLongitude());
        choose("Delete");
        // Delete empties both the point list and the layer's items.
        assertEquals(0, layer.getItemCount());
        assertTrue(layer.getItems().isEmpty());
    }

    @Test
    public void polygonInfoShowsAreaAndItsHolesArePremium() throws Exception {
        settings().saveCoordinates("0", "0");
        openMaps();
        // Zoom 14 centred on the square keeps all four corners in view for the taps.
        map.centerMap(0.005, 0.005, 14);
        menu(R.id.mapAddPolygonLayer);
        tap(0, 0);
        tap(0, 0.01);
        tap(0.01, 0.01);
        tap(0.01, 0);
        PolygonOverlay polygons = (PolygonOverlay) map.getSelected();
        MapPolygon polygon = polygons.getItems().values().iterator().next().getPolygon();
        // Four taps give a polygon of four points; no closing point is added.
        assertEquals(4, polygon.getActualPoints().size());

        tap(0.005, 0.005);
        String area = ((TextView) dialog().findViewById(Ids.areaText)).getText().toString();
        // A tap inside the polygon opens its info; 0.01 degree square at the equator is about 1113
        // m by 1106 m, about 1.23e6 square metres.
        assertEquals(1.2392e6, Double.parseDouble(area.split(" ")[0]), 0.03e6);
        dialog().findViewById(Ids.addHoleButton).performClick();
        idle();
        // Without premium, the add-hole button shows the premium message and the polygon gets no
        // hole.
        assertEquals(activity.getString(app.resources.Strings.premiumMessage),
                ((TextView) dialog().findViewById(Ids.infoText)).getText().toString());
        assertTrue(polygon.getHoles().isEmpty());

        BillingClient.setTestPurchases("subs", Collections.singletonList(
                new Purchase("{\"productId\":\"grid_conversion_monthly_subs\",\"purchaseToken\":\"t1\"}", "")));
        try {
            // Pausing and resuming makes the screen query purchases again, which turns premium on.
            controller.pause().resume();
            idle();
            assertTrue(settings().isPremium());
            tap(0.005, 0.005);
            dialog().findViewById(Ids.addHoleButton).performClick();
            idle();
        } finally {
            // Cleared even on failure, so no other test starts out premium.
            BillingClient.setTestPurchases("subs", Collections.<Purchase>emptyList());
        }
        // Three taps inside the square draw a triangle; a long press outside ends the hole.
        tap(0.001, 0.002);
        tap(0.001, 0.008);
        tap(0.004, 0.005);
        longPress(0.02, 0.02);
        assertEquals(1, polygon.getHoles().size());
        assertEquals(3, polygon.getHoles().get(0).size());
        tap(0.008, 0.002);
        area = ((TextView) dialog().findViewById(Ids.areaText)).getText().toString();
        // The hole has a 0.006 degree base and a 0.003 degree height, about 0.5 x 668 m x 334 m =
        // 1.12e5 square metres, so the area falls to about 1.13e6; the tap at 0.008, 0.002 lies
        // inside the polygon but outside the hole.
        assertEquals(1.128e6, Double.parseDouble(area.split(" ")[0]), 0.03e6);
    }

    @Test
    public void layerPropertiesRenameRecolourAndFadeTheLayer() {
        settings().saveCoordinates("45", "7");
        openMaps();
        menu(R.id.mapAddLineLayer);
        tap(45.0, 7.0);
        tap(45.01, 7.01);
        PolylineLayer lines = (PolylineLayer) map.getSelected();
        menu(R.id.mapLayerProperties);
        LayerPropertiesActivity properties = started(LayerPropertiesActivity.class);
        // The layer holds one line, so the count is 1.
        assertEquals("1", ((TextView) properties.findViewById(Ids.count_text)).getText().toString());
        String bounds = ((TextView) properties.findViewById(Ids.bounds_text)).getText().toString();
        // The bounds text is the south-west corner on one line and the north-east corner on the
        // next, four decimals each.
        assertTrue(bounds, bounds.matches("sw = 4\\d\\.\\d{4}, [67]\\.\\d{4}\nne = 45\\.0\\d{3}, 7\\.0\\d{3}"));

        ((EditText) properties.findViewById(Ids.name_edit)).setText("Road");
        properties.findViewById(Ids.second_tab).performClick();
        idle();
        GridView colours = properties.findViewById(Ids.color_grid);
        colours.getChildAt(2).performClick();
        int colour = android.graphics.Color.parseColor(activity.getResources().getStringArray(app.resources.Layouts.layerColors)[2]);
        SeekBar seekBar = properties.findViewById(Ids.opacity_seek_bar);
        // The touch lands 40 % of the way along the track between the paddings, which sets
        // progress 40.
        float x = seekBar.getPaddingLeft() + 0.4f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        // Back returns to the map.
        properties.findViewById(Ids.back_button).performClick();

        assertEquals("Road", lines.getName());
        assertEquals(40, seekBar.getProgress());
        // Transparency 40 leaves 60 % opacity: 0.6 x 255 = 153 as the paint alpha and 0.6 as the
        // preview alpha.
        assertEquals(40, lines.getTransparency());
        app.overlay.OverlayItem line = lines.getItems().values().iterator().next().getTrack();
        // Only the RGB bits are compared, because the alpha byte carries the opacity.
        assertEquals(colour & 0xffffff, line.getPaint().getColor() & 0xffffff);
        assertEquals(153, line.getPaint().getAlpha());
        assertEquals(0.6f, ((android.widget.ImageView) properties.findViewById(Ids.color_preview)).getAlpha(), 1e-6);
    }

    @Test
    public void aClearedNameLeavesTheLayerItsLastName() {
        openMaps();
        menu(R.id.mapAddLineLayer);
        Layer lines = map.getSelected();
        String name = lines.getName();
        menu(R.id.mapLayerProperties);
        org.robolectric.android.controller.ActivityController<LayerPropertiesActivity> properties =
                Robolectric.buildActivity(LayerPropertiesActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        ((EditText) properties.get().findViewById(Ids.name_edit)).setText(" ");
        properties.get().findViewById(Ids.back_button).performClick();
        properties.pause();
        assertEquals(name, lines.getName());
    }

    @Test
    public void hiddenLinesCloseTheirBubblesAndAPointLayerKeepsItsTableName() {
        settings().saveCoordinates("45", "7");
        openMaps();
        menu(R.id.mapAddPointLayer);
        tap(45.0, 7.0);
        PointLayer points = (PointLayer) map.getSelected();
        String table = points.getTableName();
        menu(R.id.mapAddLineLayer);
        tap(45.02, 6.99);
        tap(45.02, 7.01);
        PolylineLayer lines = (PolylineLayer) map.getSelected();
        app.overlay.OverlayItem line = lines.getItems().values().iterator().next().getTrack();
        // A freshly drawn line shows its info bubble.
        assertTrue(line.isInfoWindowOpen());
        // as a project opens a layer saved hidden
        lines.setVisible(false);
        assertTrue(!line.isInfoWindowOpen());
        points.getOrCreateCache();
        // Building the cache does not give the point layer a different table name.
        assertEquals(table, points.getTableName());
    }

    @Test
    public void routeMeasurementWaitsForTwoPointsAndKeepsOneLine() {
        settings().saveCoordinates("45", "7");
        openMaps();
        menu(R.id.mapAddRouteLayer);
        map.centerMap(44.97, 7.01, 13);
        tap(44.96, 7.0);
        RouteLayer route = (RouteLayer) map.getSelected();
        CompassOverlay compass = new CompassOverlay(activity, mapView);
        // Called while the route has only one point, so no measurement line is drawn.
        route.updateMeasurement(44.96, 7.0, compass);
        tap(44.96, 7.01);
        tap(44.96, 7.02);
        // Two measurements are made in a row with enough route points; the second replaces the
        // first.
        route.updateMeasurement(44.96, 7.03, compass);
        route.updateMeasurement(44.96, 7.04, compass);
        // the route and the last measurement's line
        assertEquals(2, route.getItemCount());
        assertEquals(2, mapView.getOverlays().stream().filter(o -> o instanceof app.overlay.OverlayItem).count());
    }

    @Test
    public void pointElevationAndLineProfileComeFromTheElevationService() throws Exception {
        activity.onWaypointClicked(point("Peak", 40, 10));
        shown();
        PointLayer layer = (PointLayer) map.getSelected();
        final Waypoint peak = (Waypoint) layer.getPoints().get(0);
        tap(40, 10);
        choose("Elevation");
        // The elevation is fetched from the local server in the background, so the test waits for
        // it.
        await(() -> peak.getElevation() != 0);
        assertEquals(1113, peak.getElevation(), 1e-9);
        // The fetched value is also written into the layer's table, in column 4 of the point's
        // row.
        assertEquals(1113, Double.parseDouble(layer.getCache().getValue(4, peak.getRowId())), 1e-9);

        map.centerMap(40.001, 10.001, 17);
        menu(R.id.mapAddLineLayer);
        tap(40, 10);
        tap(40.002, 10.002);
        List<Waypoint> ends = ((PolylineLayer) map.getSelected()).getPoints();
        tap(40.001, 10.001);
        // A tap on the middle of the line opens a dialog; its negative button opens the elevation
        // profile.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        final ViewGroup chart = map.getView().findViewById(R.id.profileChart);
        await(() -> chart.getChildCount() > 0);
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.profileLayout).getVisibility());
        XYSeries series = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(chart.getChildAt(0), "mDataset")).getSeriesAt(0);
        // 51 samples give 50 equal steps: x runs from 0 at the first end to the line's length at
        // index 50, with half the length at index 25.
        assertEquals(51, series.getItemCount());
        assertEquals(0, series.getX(0), 0);
        double length = ends.get(0).distanceToAsDouble(ends.get(1));
        assertEquals(length, series.getX(50), length / 100);
        assertEquals(length / 2, series.getX(25), length / 100);
        // The profile starts at the same elevation the point above received.
        assertEquals(1113, series.getY(0), 1);
    }

    @Test
    public void projectsAreSavedListedSearchedSharedOpenedAndDeletedWhileMergeStaysPremium() throws Exception {
        settings().saveCoordinates("45", "7");
        openMaps();
        menu(R.id.mapAddPointLayer);
        tap(45.0, 7.0);
        tap(45.01, 7.01);
        PointLayer points = (PointLayer) map.getSelected();
        // A non-default transparency, so that reopening the project can be seen to keep it.
        points.applyTransparency(30);
        List<Waypoint> saved = points.getPoints();
        menu(R.id.mapAddPolygonLayer);
        tap(44.99, 6.99);
        tap(44.99, 7.0);
        tap(44.98, 6.995);
        List<Waypoint> ring = map.getSelected().getPoints();
        int colour = map.getSelected().getColor();
        // The same layers are saved under two names, giving two project files.
        for (String name : new String[]{"trip", "walk"}) {
            menu(R.id.mapSaveProject);
            ((EditText) dialog().findViewById(Ids.projectNameInput)).setText(name);
            dialog().findViewById(Ids.okButton).performClick();
            idle();
            assertEquals(activity.getString(R.string.mapProjectSaved), ShadowToast.getTextOfLatestToast());
        }
        File folder = assets.DocumentWriter.getDirectory("projects", activity);
        assertTrue(new File(folder, "trip.geojson").exists());

        menu(R.id.mapOpenProject);
        ProjectListActivity projects = started(ProjectListActivity.class);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        final ListView list = projects.findViewById(Ids.projectList);
        // Both saved projects are listed.
        assertEquals(2, list.getAdapter().getCount());
        androidx.appcompat.widget.Toolbar toolbar = projects.findViewById(Ids.toolbar);
        ((androidx.appcompat.widget.SearchView) toolbar.getMenu().findItem(Ids.actionSearch).getActionView()).setQuery("TR", false);
        // The search filters the list asynchronously, so the test waits for one row; "TR" matches
        // "trip", which shows the match ignores case.
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("trip", ((Project) list.getAdapter().getItem(0)).getName());

        toolbar.getMenu().performIdentifierAction(Ids.actionShare, 0);
        Intent share = shadowOf(projects).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing from the list attaches two file streams.
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        toolbar.getMenu().performIdentifierAction(Ids.actionMerge, 0);
        // Merge is a premium action, so without a subscription it shows the subscription message.
        assertEquals(activity.getString(StringIds.subscriptionMessage),
                ((TextView) dialog().findViewById(Ids.infoText)).getText().toString());
        dialog().dismiss();

        // Opening a project closes the list and replaces the map's layers with the project's, in
        // the order they were saved.
        list.getChildAt(0).findViewById(Ids.itemContainer).performClick();
        idle();
        assertTrue(projects.isFinishing());
        assertEquals(2, MapFragment.layers.size());
        List<Layer> opened = new ArrayList<>(MapFragment.layers.values());
        assertEquals(30, opened.get(0).getTransparency());
        assertEquals(saved.size(), opened.get(0).getPoints().size());
        for (int i = 0; i < saved.size(); i++) {
            Waypoint p = (Waypoint) opened.get(0).getPoints().get(i);
            assertEquals(saved.get(i).getName(), p.getName());
            // Point names and coordinates are restored, to within 1e-12 degrees.
            assertEquals(saved.get(i).getLatitude(), p.getLatitude(), 1e-12);
            assertEquals(saved.get(i).getLongitude(), p.getLongitude(), 1e-12);
        }
        assertEquals(ring.size(), opened.get(1).getPoints().size());
        assertTrue(opened.get(1).getPoints().containsAll(ring));
        // The polygon comes back with its ring points and its colour.
        assertEquals(colour, opened.get(1).getColor());

        menu(R.id.mapOpenProject);
        projects = started(ProjectListActivity.class);
        ListView rows = projects.findViewById(Ids.projectList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("walk".equals(((TextView) rows.getChildAt(i).findViewById(Ids.nameText)).getText().toString())) {
                // A long press selects the walk row, and Delete with its confirmation removes only
                // that project.
                rows.getChildAt(i).findViewById(Ids.itemContainer).performLongClick();
            }
        }
        ((androidx.appcompat.widget.Toolbar) projects.findViewById(Ids.toolbar)).getMenu().performIdentifierAction(Ids.actionDelete, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(folder, "trip.geojson").exists());
        assertTrue(!new File(folder, "walk.geojson").exists());
        // The trip file stays, and the list keeps one row.
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void layerExportsToCsvThroughTheSaveScreen() throws Exception {
        // Both points lie on the central meridians of their zones, 3 E in zone 31 and 9 E in zone
        // 32, so both eastings are 500000; the same latitude gives them the same northing.
        settings().setSelectedWaypoints(Arrays.asList(point("A", 45, 3), point("B", 45, 9)));
        activity.onShareRequested();
        shown();
        menu(R.id.mapExportLayer);
        SaveFileActivity save = started(SaveFileActivity.class);
        EditText name = save.findViewById(app.resources.R.id.fileNameEditText);
        // The file name starts as the selected-layer name.
        assertEquals(activity.getString(R.string.mapSelectedLayerName), name.getText().toString());
        save.findViewById(app.resources.R.id.utmRadioButton).performClick();
        save.findViewById(app.resources.R.id.browseButton).performClick();
        File folder = new File(activity.getFilesDir(), "exports");
        folder.mkdirs();
        // The folder picker's result is returned as a file URI to the folder.
        shadowOf(save).receiveResult(shadowOf(save).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(folder)));
        name.setText("camps");
        save.findViewById(app.resources.R.id.okButton).performClick();
        await(save::isFinishing);
        // UTM output writes the zone number and band together and rounds to whole metres; each
        // name is quoted.
        assertEquals("# Geom: POINT\nname,zone,easting,northing\n\"A\",31T,500000,4982950\n\"B\",32T,500000,4982950\n",
                new String(Files.readAllBytes(new File(folder, "camps.csv").toPath()), "UTF-8"));
    }

    @Test
    public void premiumMergeSkipsAProjectWithoutGeometriesAndAnUntickedSystemExportsPlainly() throws Exception {
        BillingClient.setTestPurchases("subs", Collections.singletonList(
                new Purchase("{\"productId\":\"grid_conversion_monthly_subs\",\"purchaseToken\":\"t1\"}", "")));
        try {
            controller.pause().resume();
            idle();
            assertTrue(settings().isPremium());
            File folder = assets.DocumentWriter.getDirectory("projects", activity);
            // Both project files start with no geometries at all.
            for (String name : new String[]{"one", "two"}) Files.write(new File(folder, name + ".geojson").toPath(), "{}".getBytes());
            openMaps();
            menu(R.id.mapOpenProject);
            ProjectListActivity projects = started(ProjectListActivity.class);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            ListView list = projects.findViewById(Ids.projectList);
            // the first listed project has no geometries, the second has one
            String second = ((Project) list.getAdapter().getItem(1)).getName();
            Files.write(new File(folder, second + ".geojson").toPath(),
                    "{\"geometries\":[{\"type\":\"Point\",\"coordinates\":[7,45]}]}".getBytes());
            androidx.appcompat.widget.Toolbar toolbar = projects.findViewById(Ids.toolbar);
            toolbar.getMenu().performIdentifierAction(Ids.actionSelectAll, 0);
            toolbar.getMenu().performIdentifierAction(Ids.actionMerge, 0);
            idle();
            ((EditText) dialog().findViewById(Ids.projectNameInput)).setText("both");
            dialog().findViewById(Ids.okButton).performClick();
            idle();
            // The merge writes only the one geometry, skipping the empty project.
            assertEquals(1, new org.json.JSONObject(new String(Files.readAllBytes(new File(folder, "both.geojson").toPath()), "UTF-8"))
                    .getJSONArray("geometries").length());

            settings().setSelectedWaypoints(Arrays.asList(point("A", 45, 3)));
            activity.onShareRequested();
            shown();
            menu(R.id.mapExportLayer);
            SaveFileActivity save = started(SaveFileActivity.class);
            android.widget.CheckBox custom = save.findViewById(app.resources.R.id.customCrsCheckBox);
            custom.performClick();
            // Ticked and then unticked again, the custom system is left off, and the export still
            // writes a plain CSV.
            custom.performClick();
            save.findViewById(app.resources.R.id.browseButton).performClick();
            File exports = new File(activity.getFilesDir(), "exports");
            exports.mkdirs();
            shadowOf(save).receiveResult(shadowOf(save).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(exports)));
            ((EditText) save.findViewById(app.resources.R.id.fileNameEditText)).setText("plain");
            save.findViewById(app.resources.R.id.okButton).performClick();
            await(save::isFinishing);
            assertTrue(new File(exports, "plain.csv").exists());
        } finally {
            BillingClient.setTestPurchases("subs", Collections.<Purchase>emptyList());
        }
    }

    @Test
    public void exportRowsFollowTheGeometryAndTheCoordinateFormat() {
        openMaps();
        // A layer built directly on the map, its items handed to the export task without any taps.
        PolylineLayer lines = new PolylineLayer("Lines", mapView, activity);
        lines.addLine(Arrays.asList(new Waypoint(45.5, 3.25), new Waypoint(-45.5, -3.25)));
        ExportTask task = new ExportTask(activity);
        task.setItems(lines.getItems());
        // Decimal degrees in the default geographic system write latitude and longitude with six
        // decimals, one row per point named pt-0, pt-1, under a POLYLINE line.
        task.prepare("lines", null, GeogCoordSystem.getDefault(), CoordinateFormat.Decimal_Degrees);
        assertEquals("# Geom: POLYLINE\nname,latitude,longitude\n# POLYLINE\n\"pt-0\",45.500000,3.250000\n"
                + "\"pt-1\",-45.500000,-3.250000\n", task.buildCsv());
        task.prepare("lines", null, GeogCoordSystem.getDefault(), CoordinateFormat.Degrees_Minutes_Seconds);
        // Degrees, minutes and seconds: 45.5 becomes 45° 30' 0.
        assertTrue(task.buildCsv(), task.buildCsv().contains("\"pt-0\",\"45° 30' 0"));
        task.prepare("lines", null, null, CoordinateFormat.MGRS_UTM);
        // MGRS needs no system here: one mgrs column, and 45.5 N 3.25 E falls in 31T.
        assertTrue(task.buildCsv(), task.buildCsv().startsWith("# Geom: POLYLINE\nname,mgrs\n# POLYLINE\n\"pt-0\",31T"));
    }

    @Test
    public void rasterArchiveShowsItsTilesInsideItsBounds() throws Exception {
        openMaps();
        File zip = new File(activity.getCacheDir(), "area.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("area/metadata.json"));
            // Bounds are given as west, south, east, north, as the assertions below read them.
            out.write("{\"name\":\"area\",\"minZoom\":5,\"maxZoom\":6,\"bounds\":\"6,44,8,46\"}".getBytes("UTF-8"));
            // At zoom 5, tile x 16, y 11 spans 0 to 11.25 E and about 41 to 49 N, which covers the
            // bounds.
            out.putNextEntry(new java.util.zip.ZipEntry("area/5/16/11.png"));
            Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            tile.eraseColor(android.graphics.Color.RED);
            tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        menu(R.id.mapAddRasterLayer);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Adding a raster layer opens the system document picker, and its result is returned as a
        // file URI.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        final RasterLayer raster = (RasterLayer) map.getSelected();
        // The archive is read in the background; the test waits until the bounds are known and the
        // layer holds one item.
        await(() -> raster.getBoundingBox() != null && raster.getItemCount() == 1);
        idle();
        BoundingBox box = raster.getBoundingBox();
        assertEquals(46, box.getLatNorth(), 0);
        assertEquals(8, box.getLonEast(), 0);
        assertEquals(44, box.getLatSouth(), 0);
        assertEquals(6, box.getLonWest(), 0);
        // The map centres on the middle of the bounds, 45 and 7, at the archive's minimum zoom 5.
        assertNear(45, mapView.getMapCenter().getLatitude(), 0.05);
        assertNear(7, mapView.getMapCenter().getLongitude(), 0.05);
        assertEquals(5, mapView.getZoomLevelDouble(), 0);
        // The layer's tile overlay is on the map.
        assertTrue(mapView.getOverlayManager().contains(ReflectionHelpers.getField(raster, "tileOverlay")));

        // without bounds in its metadata, an archive is bounded by the tiles of its first zoom level
        zip = new File(activity.getCacheDir(), "plain.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("plain/4/8/5.png"));
            Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        menu(R.id.mapAddRasterLayer);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip)));
        final RasterLayer plain = (RasterLayer) map.getSelected();
        await(() -> plain.getBoundingBox() != null && plain.getItemCount() == 1);
        box = plain.getBoundingBox();
        assertEquals(55.7766, box.getLatNorth(), 1e-4);
        // With no metadata, the first zoom level is 4 and its one tile is x 8, y 5: 360 / 16 =
        // 22.5 degrees wide from 0, and north 55.7766 to south 40.9799 in Web Mercator tile rows.
        assertEquals(22.5, box.getLonEast(), 1e-9);
        assertEquals(40.9799, box.getLatSouth(), 1e-4);
        assertEquals(0, box.getLonWest(), 1e-9);
    }
}
