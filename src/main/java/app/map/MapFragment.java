/*
 * Builds the map view once and reuses it each time the fragment shows a view again. The layers
 * live in a static map shared with other code, and a private copy is kept while the view is away.
 * Map taps go to onMapTap, which adds to the selected layer according to its type and grows a
 * sketch until finishSketch ends it. The layer listeners, and the static helpers that
 * OptionClickListener calls, act on points, polygons and lines. GPS fixes update lastLocation, a
 * selected route layer and the navigation line, and projects are saved and read as GeoJSON with
 * one geometry per layer.
 */
package app.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.ads.BaseActivity;
import app.elevation.ElevationProfileController;
import app.files.FilePicker;
import app.map2.MapExporter;
import app.model.Waypoint;
import app.monetize.AppSettings;
import app.overlay.MapPolygon;
import app.overlay.Marker;
import app.overlay.OverlayItem;
import app.overlay.PointMarker;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.prefs.ExportFormat;
import app.prefs.GeometryType;
import app.prefs.LocationMode;
import app.project.Project;
import app.resources.Ids;
import app.resources.R;
import app.resources.StringIds;
import app.source.TileSource;

import assets.DocumentWriter;

import com.braravex.degrees2utm.activities.LayerPropertiesActivity;
import com.braravex.degrees2utm.activities.ProjectListActivity;
import com.braravex.degrees2utm.activities.SaveFileActivity;
import com.selvotra.core.activities.ContactActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import resources.Layouts;

/**
 * The map screen on osmdroid's MapView. Arguments: "mapMode" (LocationMode), "waypoint" (one
 * waypoint shown in poi mode) and "waypoint_list" (true to show the selected waypoints). The
 * options menu adds layers, opens the selected layer's properties, exports it, opens and saves
 * projects and turns GPS on and off. Taps on the map add to the selected layer; a long press ends
 * the line, polygon or hole being drawn.
 */
public class MapFragment extends Fragment implements PointListener, PolygonListener, FeatureListener,
        LocationListener {

    /**
     * Host of the map (MainActivity): opens the screens the map leads to. The map uses
     * openWaypointDetail to show a point's details.
     */
    public interface Callback {
        void onWaypointClicked(Waypoint waypoint);

        void openInfoPage();

        void openNamedFragment(String name);

        void openWaypointDetail(Waypoint point);
    }

    /**
     * The layers on the map, keyed by layer id. A layer's destroy() removes its own entry.
     */
    public static final LinkedHashMap<Integer, Layer> layers = new LinkedHashMap<>();

    /**
     * Set in onCreate and again when a kept view returns. onDestroy clears it only if it still
     * refers to this fragment, so a newer map's instance is kept.
     */
    private static MapFragment instance;

    /**
     * Made once. Later onCreateView calls return it, which is why onViewCreated checks mapView to
     * tell a first view from a returning one.
     */
    private View rootView;
    // This map's layers while its view is off screen (another map may show its own meanwhile).
    private final LinkedHashMap<Integer, Layer> keptLayers = new LinkedHashMap<>();
    private MapView mapView;
    private Callback callback;
    private AppSettings settings;
    private FilePicker filePicker;
    private MenuItem gpsItem;
    /**
     * The wanted GPS state. onPause stops updates but leaves this set, so onResume starts GPS
     * again.
     */
    private boolean gpsOn;
    /**
     * The only layer that taps, sketches, point moves' redraws and the properties and export items
     * act on. When it is null, those menu items are disabled.
     */
    private Layer selected;
    private MapEventsOverlay eventsOverlay;
    private MyLocationNewOverlay myLocationOverlay;
    private CompassOverlay compassOverlay;
    /**
     * The newest position, from a GPS fix or the last-known lookup. Navigation draws only once one
     * is known.
     */
    private Location lastLocation;
    /**
     * Switched through setNavigating. The line and compass are drawn only while this is true,
     * target is set and a position is known.
     */
    private boolean navigating;
    private Waypoint target;
    private OverlayItem navigationLine;
    private RelativeLayout profileLayout;
    private FrameLayout profileChart;

    // The shape being drawn with taps on the selected layer.
    private final List<Waypoint> sketch = new ArrayList<>();
    /**
     * The overlay made from the sketch once it has enough points: 2 for a line, 3 for a polygon.
     * Later taps extend it in place.
     */
    private OverlayItem sketchLine;
    private MapPolygon sketchPolygon;
    /**
     * The first tap of a circle. The second tap's distance from it becomes the radius.
     */
    private Waypoint circleCenter;
    /**
     * The polygon tapped last; a hole request cuts into this one.
     */
    private MapPolygon lastPolygon;
    /**
     * The polygon receiving a hole, and the hole's points so far. The hole is added to the polygon
     * from its third point on.
     */
    private MapPolygon holePolygon;
    private final List<Waypoint> holeSketch = new ArrayList<>();
    /**
     * Set by movePoint. The next map tap moves this point, before any handling by the selected
     * layer.
     */
    private Waypoint movingPoint;
    private PointLayer movingLayer;

    public static MapFragment getInstance() {
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement Callback leaves callback null, and point details then
        // fall back to a dialog.
        if (context instanceof Callback) {
            callback = (Callback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Without this, the options menu methods of this fragment are never called.
        setHasOptionsMenu(true);
        // FilePicker registers its result launcher in its constructor, which a fragment allows
        // only before it starts, so it is built here and not in a click handler.
        filePicker = new FilePicker(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map keeps its view, so that its layers and their items come back as they were left.
        if (rootView != null) {
            // A returned view may still be attached to the old container. Adding a view that
            // already has a parent throws IllegalStateException, so it is removed first.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        Context context = requireContext();
        // Tile cache under the app's own files.
        Configuration.getInstance().setUserAgentValue(context.getPackageName());
        Configuration.getInstance().setOsmdroidBasePath(new File(context.getFilesDir(), "osmdroid"));
        Configuration.getInstance().setOsmdroidTileCache(new File(context.getFilesDir(), "osmdroid/tiles"));
        // attachToRoot is false because the fragment manager adds the view itself.
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The screen's own toolbar is the action bar that shows its menu.
        ((BaseActivity) requireActivity()).setSupportActionBar((Toolbar) view.findViewById(Ids.toolbar));
        ((BaseActivity) requireActivity()).getSupportActionBar().setTitle(getString(StringIds.maps));
        if (mapView != null) {
            // The same map is back: its layers are the shown ones again.
            instance = this;
            // Everything below has already run for this MapView, so only the shared state is
            // restored; selected keeps its earlier value.
            layers.clear();
            layers.putAll(keptLayers);
            return;
        }
        settings = new AppSettings(requireActivity());
        mapView = view.findViewById(R.id.mapView);
        // Kept while its view is off screen; onDestroy detaches it.
        mapView.setDestroyMode(false);
        // MAPNIK is osmdroid's standard OpenStreetMap tile source.
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        profileLayout = view.findViewById(R.id.profileLayout);
        profileChart = view.findViewById(R.id.profileChart);
        view.findViewById(R.id.profileCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileLayout.setVisibility(View.GONE);
            }
        });

        // Taps that no overlay takes go to the selected layer.
        eventsOverlay = new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // Returning true uses up the tap, so nothing else on the map handles it.
                return onMapTap(p);
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                // finishSketch returns true only when something was being drawn, so a long press
                // with nothing drawn is left to other handlers.
                return finishSketch();
            }
        });
        mapView.getOverlayManager().add(eventsOverlay);
        // The device position is shown only while GPS is on; startGps and stopGps turn it on and
        // off.
        myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(requireContext()), mapView);
        mapView.getOverlayManager().add(myLocationOverlay);
        // The GPS item of the options menu; until that menu is built, a copy of it holds the state.
        Menu menu = new PopupMenu(requireContext(), view).getMenu();
        requireActivity().getMenuInflater().inflate(R.menu.map_menu, menu);
        gpsItem = menu.findItem(R.id.mapGps);

        // A new map starts without the layers of another one.
        layers.clear();
        selected = null;

        Bundle args = getArguments();
        // A missing mapMode means normal. Poi mode shows its point only when a waypoint is passed;
        // otherwise the map centres as in normal mode.
        LocationMode mode = args != null && args.getSerializable("mapMode") != null
                ? (LocationMode) args.getSerializable("mapMode") : LocationMode.normal;
        // waypoint_list takes precedence over the mode and shows the waypoints that AppSettings
        // holds as selected.
        if (args != null && args.getBoolean("waypoint_list", false)) {
            showWaypoints(settings.getSelectedWaypoints(), getString(R.string.mapSelectedLayerName));
        } else if (mode == LocationMode.poi && args != null && args.getSerializable("waypoint") != null) {
            List<Waypoint> points = new ArrayList<>();
            points.add((Waypoint) args.getSerializable("waypoint"));
            showWaypoints(points, getString(R.string.mapPoiLayerName));
        } else {
            centerOnLastPosition();
        }
    }

    /**
     * A point layer with the waypoints, centred on them.
     */
    private void showWaypoints(List<Waypoint> points, String name) {
        PointLayer layer = new PointLayer(name, mapView, requireActivity());
        // The layer is added and selected before the points go in, so it is on the map and has
        // this fragment as its listener first.
        addLayer(layer);
        for (Waypoint point : points) {
            layer.addPoint(point);
        }
        // One point centres on it at zoom 15. Several points first centre on their box at zoom 10,
        // then fit the box. No points fall back to the device position or the saved one.
        if (points.size() == 1) {
            centerMap(points.get(0).getLatitude(), points.get(0).getLongitude(), 15);
        } else if (points.size() > 1) {
            final BoundingBox box = layer.getBoundingBox();
            centerMap(box.getCenterLatitude(), box.getCenterLongitude(), 10);
            // Posted because fitting the box needs the view's size. Before layout the size is 0,
            // and the centre set just above stays.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
                        // The box is grown by a factor of 1.2 so that edge points are not drawn on
                        // the border, and false jumps without animation.
                        mapView.zoomToBoundingBox(box.increaseByScale(1.2f), false);
                    }
                }
            });
        } else {
            centerOnLastPosition();
        }
    }

    /**
     * Centres on the last known device position, else on the last coordinates the app saved.
     */
    private void centerOnLastPosition() {
        Location location = null;
        if (hasLocationPermission()) {
            LocationManager manager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
            // Picks the newest fix by time among all enabled providers. For example, a network fix
            // from a minute ago wins over a GPS fix from an hour ago.
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (location == null || l.getTime() > location.getTime())) {
                    location = l;
                }
            }
        }
        if (location != null) {
            // Kept so that navigation can draw from here before the first GPS fix.
            lastLocation = location;
            centerMap(location.getLatitude(), location.getLongitude(), 15);
            return;
        }
        try {
            // Index 0 is read as latitude and index 1 as longitude. A missing array, a missing
            // entry or text that is not a number throws, and the map falls back to 0,0 at zoom 3.
            String[] last = settings.getLastCoordinates();
            centerMap(Double.parseDouble(last[0]), Double.parseDouble(last[1]), 12);
        } catch (Exception e) {
            centerMap(0, 0, 3);
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView needs onResume and onPause forwarded to it so it can start and stop its own
        // work.
        mapView.onResume();
        if (gpsOn) startGps();
    }

    @Override
    public void onPause() {
        super.onPause();
        // stopGps leaves gpsOn unchanged, so onResume turns GPS back on.
        stopGps();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Copied when the view goes away, so a return restores this map's layers even if another
        // map has cleared the shared map in the meantime.
        keptLayers.clear();
        keptLayers.putAll(layers);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) mapView.onDetach();
        if (instance == this) instance = null;
    }

    public Activity getHostContext() {
        return getActivity();
    }

    public Layer getSelected() {
        return selected;
    }

    public void centerMap(double lat, double lon, int zoom) {
        mapView.getController().setZoom((double) zoom);
        // Set at once, also before the first layout, so that bubbles opened meanwhile are placed
        // around this centre.
        mapView.setExpectedCenter(new GeoPoint(lat, lon));
        mapView.invalidate();
    }

    /**
     * Opens a WhatsApp chat with the developer about offline map sources.
     */
    public void openWhatsappChannel() {
        new ContactActivity().openWhatsApp(getString(StringIds.appName), getString(R.string.mapAddRasterLayer),
                requireActivity(), getString(StringIds.whatsappContact));
    }

    // region layers

    /**
     * Puts the layer on the map and selects it.
     */
    private void addLayer(Layer layer) {
        // Layers are keyed by id, so a layer whose id is already present replaces that entry.
        layers.put(layer.getLayerId(), layer);
        selectLayer(layer);
    }

    private void selectLayer(Layer layer) {
        // Any unfinished sketch ends first, so points tapped on the old layer never reach the new
        // one.
        finishSketch();
        // The layer left keeps showing its items and labels.
        if (selected != null && selected != layer) {
            selected.setHasFocus(false);
        }
        selected = layer;
        layer.setHasFocus(true);
        // Each layer type reports to this fragment through its own listener interface; other types
        // get no listener.
        if (layer instanceof PointLayer) ((PointLayer) layer).setListener(this);
        if (layer instanceof PolygonOverlay) ((PolygonOverlay) layer).setListener(this);
        if (layer instanceof PolylineLayer) ((PolylineLayer) layer).setListener(this);
        layer.setEditable(true);
        // Refreshes the menu so that onPrepareOptionsMenu enables the items that need a selection.
        // It is skipped when the fragment is detached.
        if (getActivity() != null) requireActivity().invalidateOptionsMenu();
    }

    private String layerName(int format) {
        // Numbers the new layer from Layer.instanceCount; for example, with instanceCount 2 the
        // format gets 3.
        return getString(format, Layer.instanceCount + 1);
    }

    private boolean onMapTap(GeoPoint p) {
        Waypoint point = new Waypoint(p.getLatitude(), p.getLongitude());
        if (movingPoint != null) {
            // A pending move takes precedence over every layer, even when no layer is selected. If
            // the point's marker is no longer on movingLayer, the move is dropped and the tap is
            // still used up.
            PointMarker marker = movingLayer.getMarker(movingPoint.getMarkerId());
            movingPoint = null;
            if (marker != null) {
                marker.setPosition(point);
                // refreshPoint writes the moved point and updates its marker text.
                refreshPoint(this, marker, movingLayer);
            }
            return true;
        }
        if (selected == null) {
            // Returning false leaves the tap to the map.
            return false;
        }
        if (selected instanceof RouteLayer) {
            // Each tap at a new place adds its point, however soon.
            ((RouteLayer) selected).addTrackPoint(point.getLatitude(), point.getLongitude(), Long.MAX_VALUE, Double.MIN_VALUE);
        } else if (selected instanceof PointLayer) {
            PointLayer layer = (PointLayer) selected;
            // Names follow the layer's labelCounter; for example, a counter of 4 names the new
            // point M5.
            point.setName("M" + (layer.labelCounter + 1));
            layer.addPoint(point);
        } else if (selected instanceof PolylineLayer) {
            sketch.add(point);
            // The first tap is only recorded. The second makes the line from both points, and
            // later taps extend it. The sketch keeps growing until finishSketch clears it.
            if (sketch.size() == 2) {
                sketchLine = ((PolylineLayer) selected).addLine(new ArrayList<>(sketch));
            } else if (sketchLine != null) {
                sketchLine.addPoint(point);
                mapView.invalidate();
            }
        } else if (selected instanceof PolygonOverlay) {
            // While a hole is being cut, taps go to the hole and no new polygon is started.
            if (holePolygon != null) {
                holeSketch.add(point);
                if (holeSketch.size() >= 3) {
                    List<List<GeoPoint>> holes = holePolygon.getHoles();
                    // From the fourth point on, the hole added at the previous tap is replaced, so
                    // the polygon keeps one growing hole. For example, after taps 3, 4 and 5 there
                    // is a single hole with 5 points.
                    if (holeSketch.size() > 3) holes.remove(holes.size() - 1);
                    holes.add(new ArrayList<GeoPoint>(holeSketch));
                    holePolygon.setHoles(holes);
                    mapView.invalidate();
                }
            } else {
                sketch.add(point);
                // Three points make the first drawable polygon. Each later tap replaces its ring
                // with all the points so far.
                if (sketch.size() == 3) {
                    sketchPolygon = ((PolygonOverlay) selected).addPolygon(new ArrayList<>(sketch));
                } else if (sketchPolygon != null) {
                    sketchPolygon.setPoints(new ArrayList<GeoPoint>(sketch));
                    mapView.invalidate();
                }
            }
        } else if (selected instanceof CircleLayer) {
            if (circleCenter == null) {
                circleCenter = point;
                AppUtils.showToast(getString(R.string.mapCircleRadiusHint), requireActivity());
            } else {
                // Two taps make a circle: the centre, then a point on the rim. The radius is their
                // distance in metres, and the colour is the layer's.
                float radius = (float) circleCenter.distanceToAsDouble(point);
                ((CircleLayer) selected).addCircle(circleCenter, radius, selected.getColor());
                circleCenter = null;
            }
        } else {
            // Other layer types, such as raster layers, leave the tap to the map.
            return false;
        }
        return true;
    }

    /**
     * Ends the line, polygon, hole or circle being drawn.
     */
    private boolean finishSketch() {
        // Computed before the reset, so a long press reports whether it ended something. A line of
        // one tap, or a polygon of one or two taps, never had an overlay and simply disappears.
        boolean drawing = !sketch.isEmpty() || holePolygon != null || circleCenter != null;
        if (holePolygon != null && selected != null) {
            // Focus was taken off the layer when the hole started, and it is given back here.
            selected.setHasFocus(true);
        }
        sketch.clear();
        // Overlays already made stay on their layer. Only the references to them are dropped, so
        // the next tap starts a new shape.
        sketchLine = null;
        sketchPolygon = null;
        holePolygon = null;
        holeSketch.clear();
        circleCenter = null;
        return drawing;
    }

    // endregion

    // region layer listeners

    @Override
    public void onPointTap(PointMarker marker, PointLayer layer) {
        // The options appear in the dialog in this list's order, and the same list goes to
        // OptionClickListener with the marker and layer.
        final List<String> options = new ArrayList<>();
        options.add(getString(StringIds.optionNavigate));
        options.add(getString(StringIds.optionInfo));
        options.add(getString(StringIds.optionElevation));
        options.add(getString(StringIds.optionEdit));
        options.add(getString(StringIds.optionMove));
        options.add(getString(StringIds.optionShare));
        options.add(getString(StringIds.optionCenter));
        options.add(getString(StringIds.optionDelete));
        new AlertDialog.Builder(requireActivity())
                .setTitle(marker.getRelatedObject().getName())
                .setItems(options.toArray(new String[0]), new OptionClickListener(this, options, marker, layer))
                .create()
                .show();
    }

    /**
     * Only the end of a drag matters, so these two do nothing.
     */
    @Override
    public void onPointDragStart(PointMarker marker, PointLayer layer) {
    }

    @Override
    public void onPointDrag(PointMarker marker, PointLayer layer) {
    }

    @Override
    public void onPointDragEnd(PointMarker marker, PointLayer layer) {
        // The finished drag is written to the layer's table through storePoint.
        storePoint(marker.getRelatedObject(), layer);
    }

    @Override
    public void onPolygonSelected(MapPolygon polygon) {
        // Kept whatever layer is selected; onHoleRequested cuts into it.
        lastPolygon = polygon;
        if (selected instanceof PolygonOverlay) {
            ((PolygonOverlay) selected).showInfoDialog(polygon);
        }
    }

    @Override
    public void onHoleRequested(boolean cut) {
        // Any sketch in progress ends before a hole starts. With cut false, ending the sketch is
        // all that happens.
        finishSketch();
        if (cut && lastPolygon != null) {
            holePolygon = lastPolygon;
            // Taps on the polygon go to the hole until it is finished.
            selected.setHasFocus(false);
            AppUtils.showToast(getString(R.string.mapHoleHint), requireActivity());
        }
    }

    @Override
    public void onPolygonDeleted() {
        finishSketch();
        // Forgotten so that a hole request after a delete does nothing until another polygon is
        // tapped.
        lastPolygon = null;
    }

    @Override
    public void onSelect(OverlayItem item) {
        if (selected instanceof PolylineLayer) {
            ((PolylineLayer) selected).showInfoDialog(item);
        }
    }

    @Override
    public void onDelete() {
        // Ends the sketch so that later taps do not extend a shape that was deleted.
        finishSketch();
    }

    @Override
    public void onProfile(String trackerId, List<Waypoint> points) {
        // trackerId is not used. A new controller draws each profile into profileChart inside
        // profileLayout, which the close button hides.
        new ElevationProfileController(profileChart, requireActivity()).loadElevationProfile(points, profileLayout);
    }

    // endregion

    // region point options (OptionClickListener)

    public static MenuItem gpsToggle(MapFragment fragment) {
        // Returns the item of the options menu once it exists, and before that the item of the
        // menu inflated in onViewCreated.
        return fragment.gpsItem;
    }

    public static void refreshMenus(MapFragment fragment) {
        fragment.requireActivity().invalidateOptionsMenu();
    }

    public static void setNavigating(MapFragment fragment, boolean navigating) {
        // Turning navigation off also clears the target and removes the line and compass. Turning
        // it on draws nothing until navigateTo sets a target.
        fragment.navigating = navigating;
        if (!navigating) {
            fragment.target = null;
            fragment.updateNavigation();
        }
    }

    /**
     * Draws a line from the current position to the point and turns the compass to its bearing;
     * each GPS fix redraws them.
     */
    public static void navigateTo(MapFragment fragment, Waypoint point) {
        fragment.target = point;
        // The line and compass appear only if navigation is on; without a position they appear at
        // the first GPS fix.
        fragment.updateNavigation();
        if (fragment.lastLocation != null) {
            double distance = fragment.lastLocation.distanceTo(toLocation(point));
            double bearing = fragment.lastLocation.bearingTo(toLocation(point));
            // bearingTo gives -180 to 180 degrees. Adding 360 and taking the remainder maps this
            // to 0 to 360; for example, -90 becomes 270.
            AppUtils.showToast(fragment.getString(R.string.mapDistanceBearing,
                    AppUtils.formatLength(distance, fragment.settings.isImperial()),
                    AppUtils.formatDegrees((bearing + 360) % 360)), fragment.requireActivity());
        }
    }

    private static Location toLocation(GeoPoint point) {
        // Only latitude and longitude are set. The provider name is required by the constructor
        // and does not affect distance or bearing.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        return location;
    }

    private void updateNavigation() {
        // If any piece is missing, both overlays are removed, so ending navigation or losing the
        // target clears the map.
        if (!navigating || target == null || lastLocation == null) {
            if (navigationLine != null) {
                mapView.getOverlayManager().remove(navigationLine);
                navigationLine = null;
            }
            if (compassOverlay != null) {
                mapView.getOverlayManager().remove(compassOverlay);
                compassOverlay = null;
            }
            mapView.invalidate();
            return;
        }
        // The overlays are made once per navigation; later fixes only move them.
        if (navigationLine == null) {
            navigationLine = new OverlayItem();
            navigationLine.getPaint().setColor(Color.BLUE);
            navigationLine.getPaint().setStrokeWidth(4f);
            mapView.getOverlayManager().add(navigationLine);
        }
        if (compassOverlay == null) {
            compassOverlay = new CompassOverlay(requireContext(), mapView);
            mapView.getOverlayManager().add(compassOverlay);
        }
        List<GeoPoint> points = new ArrayList<>();
        points.add(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
        points.add(target);
        navigationLine.setPoints(points);
        // The compass is turned to the bearing from the current position to the target, normalised
        // to 0 to 360 as in navigateTo.
        compassOverlay.onOrientationChanged((lastLocation.bearingTo(toLocation(target)) + 360) % 360, null);
        mapView.invalidate();
    }

    /**
     * The host shows the point's details; without a host that does, a dialog shows them.
     */
    public static void showPointInfo(MapFragment fragment, Waypoint point, PointLayer layer) {
        if (fragment.callback != null) {
            fragment.callback.openWaypointDetail(point);
        } else {
            new AlertDialog.Builder(fragment.requireActivity())
                    .setTitle(point.getName())
                    .setMessage(AppUtils.formatDegrees(point.getLatitude()) + ", " + AppUtils.formatDegrees(point.getLongitude()))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

    /**
     * Stores the point's row again and shows its text on the marker.
     */
    public static void refreshPoint(MapFragment fragment, Marker marker, PointLayer layer) {
        Waypoint point = marker.getRelatedObject();
        // The point is written first and its marker is then found by markerId. A marker no longer
        // on the layer gets no new text, but the map is still redrawn.
        fragment.storePoint(point, layer);
        PointMarker pointMarker = layer.getMarker(point.getMarkerId());
        if (pointMarker != null) {
            String text = layer.queryPointText(point);
            // a point with an elevation shows it under its name
            if (point.getElevation() != 0) {
                // An elevation of exactly 0 counts as none and adds no line.
                text = text + "\n" + AppUtils.formatLength(point.getElevation(), fragment.settings.isImperial());
            }
            layer.applyMarkerText(pointMarker, text);
        }
        fragment.mapView.invalidate();
    }

    /**
     * After a point is deleted: a navigation to it ends.
     */
    public static void onPointDeleted(MapFragment fragment) {
        // Navigation ends only when the target's marker is gone from the selected point layer; a
        // target on another layer keeps navigation running.
        if (fragment.target != null && fragment.selected instanceof PointLayer
                && ((PointLayer) fragment.selected).getMarker(fragment.target.getMarkerId()) == null) {
            setNavigating(fragment, false);
        }
        fragment.mapView.invalidate();
    }

    /**
     * Lets the user change the point's name and description. With store, the changed point is
     * written to the layer's table and its marker text refreshed.
     */
    public static void editPoint(final MapFragment fragment, final Waypoint point, final PointLayer layer,
                                 final boolean store) {
        Activity activity = fragment.requireActivity();
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText nameEdit = new EditText(activity);
        nameEdit.setHint(R.string.mapPointName);
        nameEdit.setText(point.getName());
        final EditText descriptionEdit = new EditText(activity);
        descriptionEdit.setHint(R.string.mapPointDescription);
        descriptionEdit.setText(point.getDescription());
        form.addView(nameEdit);
        form.addView(descriptionEdit);
        new AlertDialog.Builder(activity)
                .setTitle(StringIds.optionEdit)
                .setView(form)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text is trimmed, so an empty field stores an empty name or description,
                        // not null.
                        point.setName(nameEdit.getText().toString().trim());
                        point.setDescription(descriptionEdit.getText().toString().trim());
                        PointMarker marker = layer.getMarker(point.getMarkerId());
                        // Without store, or when the marker is gone, only the point object
                        // changes; nothing is written or redrawn.
                        if (store && marker != null) {
                            refreshPoint(fragment, marker, layer);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * The next tap on the map moves the point there.
     */
    public static void movePoint(MapFragment fragment, Waypoint point, PointLayer layer) {
        // The move happens in onMapTap. Calling movePoint again before that replaces the pending
        // move.
        fragment.movingPoint = point;
        fragment.movingLayer = layer;
        AppUtils.showToast(fragment.getString(R.string.mapMoveHint), fragment.requireActivity());
    }

    public static void shareMarker(MapFragment fragment, Marker marker) {
        Waypoint point = marker.getPosition();
        // The text ends with a geo URI so that receivers can open the place; for example, 1.5, 2.5
        // gives geo:1.5,2.5.
        String text = point.getName() + "\n" + point.getLatitude() + ", " + point.getLongitude()
                + "\ngeo:" + point.getLatitude() + "," + point.getLongitude();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, point.getName());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        fragment.startActivity(Intent.createChooser(intent, point.getName()));
    }

    public static void centerOnMarker(MapFragment fragment, Marker marker) {
        // Only the centre changes; the zoom stays as it is.
        fragment.mapView.getController().setCenter(marker.getPosition());
        fragment.mapView.invalidate();
    }

    /**
     * Writes the point as a new row of the layer's table; the point keeps the new row id.
     */
    private void storePoint(Waypoint point, PointLayer layer) {
        // Nothing is written for a null point or for a layer without a cache.
        if (point == null || layer.getCache() == null) return;
        SQLiteDatabase db = layer.getCache().getWritableDb();
        long id = layer.getCache().insertEntry(point, db, false);
        // An id of 0 or less leaves the point's row id unchanged.
        if (id > 0) {
            point.setRowId((int) id);
        }
        db.close();
    }

    // endregion

    // region GPS

    private void startGps() {
        // Without the permission, startGps asks for it and leaves GPS off and unchecked. The user
        // turns GPS on again once the permission is granted.
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            gpsOn = false;
            if (gpsItem != null) gpsItem.setChecked(false);
            return;
        }
        LocationManager manager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // Asks for fixes at most every 1000 ms with no minimum distance. A failure, such as a
            // device without a GPS provider, is logged, and the position overlay is still enabled.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (Exception e) {
            AppLog.logError("map_gps", e.getMessage());
        }
        myLocationOverlay.enableMyLocation();
    }

    private void stopGps() {
        LocationManager manager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // Stops both the updates to this fragment and the overlay's own position provider.
        manager.removeUpdates(this);
        myLocationOverlay.disableMyLocation();
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        // Only a selected route layer records fixes; other layer types ignore GPS.
        if (selected instanceof RouteLayer) {
            ((RouteLayer) selected).addTrackPoint(location.getLatitude(), location.getLongitude(), 5000, 10);
        }
        // Each fix moves the start of the navigation line and turns the compass.
        updateNavigation();
    }

    /**
     * Empty implementations; only the fixes matter here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    // endregion

    // region menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map_menu, menu);
        // The item of the real menu replaces the one from onViewCreated. Its check mark is set in
        // onPrepareOptionsMenu.
        gpsItem = menu.findItem(R.id.mapGps);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        gpsItem = menu.findItem(R.id.mapGps);
        // gpsOn is what counts; the check mark only mirrors it each time the menu is prepared.
        gpsItem.setChecked(gpsOn);
        menu.findItem(R.id.mapLayerProperties).setEnabled(selected != null);
        // Raster layers have no items to export, so export is disabled for them.
        menu.findItem(R.id.mapExportLayer).setEnabled(selected != null && selected.getType() != GeometryType.RASTER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Activity activity = requireActivity();
        if (id == R.id.mapGps) {
            // The new state is the opposite of the check mark. startGps may turn it off again when
            // the permission is missing.
            gpsOn = !item.isChecked();
            item.setChecked(gpsOn);
            if (gpsOn) {
                startGps();
            } else {
                stopGps();
                // Turning GPS off also ends navigation, because no new fixes will arrive.
                setNavigating(this, false);
            }
        } else if (id == R.id.mapAddPointLayer) {
            // Each add makes a new layer and selects it, named with the next instance number.
            addLayer(new PointLayer(layerName(R.string.mapPointLayerName), mapView, activity));
        } else if (id == R.id.mapAddLineLayer) {
            addLayer(new PolylineLayer(layerName(R.string.mapLineLayerName), mapView, activity));
        } else if (id == R.id.mapAddPolygonLayer) {
            addLayer(new PolygonOverlay(layerName(R.string.mapPolygonLayerName), mapView, activity));
        } else if (id == R.id.mapAddCircleLayer) {
            addLayer(new CircleLayer(layerName(R.string.mapCircleLayerName), mapView, activity));
        } else if (id == R.id.mapAddRouteLayer) {
            addLayer(new RouteLayer(layerName(R.string.mapRouteLayerName), mapView, activity));
        } else if (id == R.id.mapAddRasterLayer) {
            // The picked file is copied and shown as a raster layer by addRasterLayer.
            filePicker.pickFile(ExportFormat.all, new FilePicker.FilePickCallback() {
                @Override
                public void onFilePicked(Uri uri) {
                    addRasterLayer(uri);
                }
            });
        } else if (id == R.id.mapLayerProperties) {
            if (selected == null) {
                AppUtils.showToast(getString(R.string.mapNoLayer), activity);
            } else {
                // The layer and the listener are handed over through static setters before the
                // screen starts; a change only redraws the map.
                LayerPropertiesActivity.setLayer(selected, new LayerPropertiesActivity.ChangeListener() {
                    @Override
                    public void onChanged() {
                        mapView.invalidate();
                    }
                });
                startActivity(new Intent(activity, LayerPropertiesActivity.class));
            }
        } else if (id == R.id.mapExportLayer) {
            if (selected == null) {
                AppUtils.showToast(getString(R.string.mapNoLayer), activity);
            } else {
                // SaveFileActivity gets the name, the CSV type, the layer as coordinate source and
                // its geometry type through static setters before it starts.
                SaveFileActivity.setDefaultFileName(selected.getName());
                SaveFileActivity.setFileType(ExportFormat.csv);
                SaveFileActivity.setCoordinateSource(selected);
                SaveFileActivity.setExportTarget(selected.getType());
                startActivity(new Intent(activity, SaveFileActivity.class));
            }
        } else if (id == R.id.mapOpenProject) {
            // The listener is set statically; picking a project on that screen calls openProject
            // with its name.
            ProjectListActivity.setSelectionListener(new ProjectListActivity.ProjectSelectionListener() {
                @Override
                public void onProjectSelected(String name) {
                    openProject(name);
                }
            });
            startActivity(new Intent(activity, ProjectListActivity.class));
        } else if (id == R.id.mapSaveProject) {
            showSaveProjectDialog();
        } else {
            // Items not handled here go to the default handling, which returns false.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // endregion

    // region raster archives

    /**
     * Copies the picked archive into the app's external files and shows it as a raster layer.
     */
    private void addRasterLayer(Uri uri) {
        Activity activity = requireActivity();
        try {
            String name = displayName(uri);
            // The copy goes to the app's external files folder under the display name, and a file
            // of the same name there is overwritten.
            File file = new File(activity.getExternalFilesDir(null), name);
            InputStream input = activity.getContentResolver().openInputStream(uri);
            // openInputStream may return null; that is treated as a failure.
            if (input == null) throw new java.io.IOException("no input");
            DocumentWriter.copy(input, new FileOutputStream(file));
            addLayer(new RasterLayer(new TileSource(file), true, mapView, activity));
        } catch (Exception e) {
            AppLog.logError("map_raster", e.getMessage());
            AppUtils.showToast(getString(R.string.mapFileFailed), activity);
        }
    }

    private String displayName(Uri uri) {
        // A file Uri gives the last part of its path, and a content Uri is asked for its display
        // name. Failing both, the Uri's last path segment is used, which may be null.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).getName();
        }
        Cursor cursor = requireActivity().getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && cursor.moveToFirst()) {
                    return cursor.getString(index);
                }
            } finally {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    // endregion

    // region projects

    private File projectFile(String name) {
        // Project files are kept in DocumentWriter's projects folder; for example, the name site
        // gives site.geojson.
        return new File(DocumentWriter.getDirectory("projects", requireActivity()), name + ".geojson");
    }

    private void showSaveProjectDialog() {
        final Activity activity = requireActivity();
        // Inflated without a parent because the dialog provides one.
        View view = LayoutInflater.from(activity).inflate(Layouts.dialogSaveProject, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        final TextView nameInput = view.findViewById(Ids.projectNameInput);
        ((TextView) view.findViewById(Ids.projectFolderPath)).setText(
                DocumentWriter.getDirectory("projects", activity).getAbsolutePath());
        view.findViewById(Ids.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                // An empty or blank name keeps the dialog open, with an error on the field.
                if (name.isEmpty()) {
                    nameInput.setError(getString(StringIds.nameRequired));
                    nameInput.requestFocus();
                    return;
                }
                // The dialog closes whether or not the save worked; the result is shown by the
                // toast in saveProject.
                saveProject(name);
                dialog.dismiss();
            }
        });
        view.findViewById(Ids.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Writes the layers as projects/name.geojson, with a picture of the map and its world file
     * (name.png, name.pgw) beside it.
     */
    public boolean saveProject(String name) {
        Activity activity = requireActivity();
        Project project = new Project();
        project.setName(name);
        // The time, zoom and centre go into the project, so that openProject can restore the view.
        project.setTime(System.currentTimeMillis());
        project.setZoomLevel(mapView.getZoomLevelDouble());
        project.setCenterLatitude(mapView.getMapCenter().getLatitude());
        project.setCenterLongitude(mapView.getMapCenter().getLongitude());
        // The layers are written in the shared map's insertion order.
        JSONObject json = project.toGeoJson(new ArrayList<>(layers.values()));
        // A null JSON counts as a failure, and nothing is written.
        boolean saved = json != null && SaveFileActivity.writeJsonFile(projectFile(name), json);
        AppUtils.showToast(getString(saved ? R.string.mapProjectSaved : R.string.mapProjectSaveFailed), activity);
        // The picture is taken only after a successful save and when the map has a size, because a
        // view that has not been laid out has nothing to draw.
        if (saved && mapView.getWidth() > 0 && mapView.getHeight() > 0) {
            final File folder = DocumentWriter.getDirectory("projects", activity);
            final String baseName = name;
            try {
                // The snapshot arrives later at the listener. The png and its world file share the
                // project's base name.
                MapExporter.getInstance().attach(mapView, getView(), requireActivity())
                        .setListener(new MapExporter.SnapshotListener() {
                            @Override
                            public void onSnapshotReady(MapExporter sender, android.graphics.Bitmap map) {
                                sender.saveBitmap(map, new File(folder, baseName + ".png"));
                                sender.writeWorldFile(new File(folder, baseName + ".pgw"));
                            }
                        }).run();
            } catch (Exception e) {
                // A failed snapshot does not change the result, which reflects the GeoJSON file
                // only.
                AppLog.logError("map_snapshot", e.getMessage());
            }
        }
        return saved;
    }

    /**
     * Replaces the layers with those of projects/name.geojson and moves to its centre and zoom.
     */
    public boolean openProject(String name) {
        // Read before anything is removed, so an unreadable file leaves the current layers in
        // place.
        JSONObject json = filePicker.readGeoJson(projectFile(name));
        if (json == null) {
            AppUtils.showToast(getString(R.string.mapProjectOpenFailed), requireActivity());
            return false;
        }
        // Loops over a copy because destroy removes each layer from layers.
        for (Layer layer : new ArrayList<>(layers.values())) {
            layer.destroy();
        }
        // Emptied again after the loop so that no old entry survives.
        layers.clear();
        selected = null;
        try {
            JSONArray geometries = json.getJSONArray("geometries");
            for (int i = 0; i < geometries.length(); i++) {
                // readLayer adds and selects each layer as it goes, so the last readable geometry
                // ends up selected; geometries of unknown types are skipped.
                Layer layer = readLayer(geometries.getJSONObject(i));
                if (layer != null) {
                    JSONObject properties = geometries.getJSONObject(i).optJSONObject("properties");
                    if (properties != null) {
                        if (properties.has("color") && layer.getType() != GeometryType.RASTER) {
                            layer.applyColor(Color.parseColor(properties.getString("color")));
                        }
                        // Transparency falls back to the layer's own value, and visibility falls
                        // back to shown.
                        layer.applyTransparency(properties.optInt("transparency", layer.getTransparency()));
                        layer.setVisible(properties.optBoolean("is_visible", true));
                    }
                }
            }
            JSONObject properties = json.getJSONObject("properties");
            JSONArray center = properties.getJSONArray("center_coordinates");
            // The centre is stored as longitude then latitude, as in GeoJSON, so index 1 is the
            // latitude. The zoom is rounded and defaults to 12; for example, 12.6 opens at 13.
            centerMap(center.getDouble(1), center.getDouble(0), (int) Math.round(properties.optDouble("zoom_level", 12)));
            return true;
        } catch (JSONException e) {
            // A JSON error partway through leaves the layers read before it on the map.
            AppLog.logError("map_project", e.getMessage());
            AppUtils.showToast(getString(R.string.mapProjectOpenFailed), requireActivity());
            return false;
        }
    }

    /**
     * One layer from a geometry that a layer's toGeoJson wrote.
     */
    private Layer readLayer(JSONObject geometry) throws JSONException {
        Activity activity = requireActivity();
        String type = geometry.getString("type");
        // The name falls back to the geometry type when missing.
        String name = geometry.optString("name", type);
        Layer layer;
        switch (type) {
            case "Point":
            case "MultiPoint": {
                PointLayer points = new PointLayer(name, mapView, activity);
                // Added before it is filled, as in showWaypoints.
                addLayer(points);
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                // A Point holds one coordinate array, and a MultiPoint holds an array of them.
                if (type.equals("Point")) {
                    points.addPoint(readPoint(coordinates));
                } else {
                    for (int i = 0; i < coordinates.length(); i++) {
                        points.addPoint(readPoint(coordinates.getJSONArray(i)));
                    }
                }
                layer = points;
                break;
            }
            case "LineString":
            case "MultiLineString": {
                PolylineLayer lines = new PolylineLayer(name, mapView, activity);
                addLayer(lines);
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                if (type.equals("LineString")) {
                    lines.addLine(readRing(coordinates));
                } else {
                    for (int i = 0; i < coordinates.length(); i++) {
                        lines.addLine(readRing(coordinates.getJSONArray(i)));
                    }
                }
                layer = lines;
                break;
            }
            case "Polygon":
            case "MultiPolygon": {
                PolygonOverlay polygons = new PolygonOverlay(name, mapView, activity);
                addLayer(polygons);
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                if (type.equals("Polygon")) {
                    // Only ring 0, the outer boundary in GeoJSON, is read for each polygon.
                    polygons.addPolygon(readRing(coordinates.getJSONArray(0)));
                } else {
                    for (int i = 0; i < coordinates.length(); i++) {
                        polygons.addPolygon(readRing(coordinates.getJSONArray(i).getJSONArray(0)));
                    }
                }
                layer = polygons;
                break;
            }
            case "Raster": {
                JSONObject properties = geometry.getJSONObject("properties");
                // The raster layer is rebuilt from the tilesource object in its properties, and
                // is_overlay defaults to true.
                RasterLayer raster = new RasterLayer(new TileSource(properties.getJSONObject("tilesource")),
                        properties.optBoolean("is_overlay", true), mapView, activity);
                addLayer(raster);
                layer = raster;
                break;
            }
            default:
                // Other types give null, which openProject skips.
                layer = null;
        }
        return layer;
    }

    /**
     * [lon, lat, elevation, {id, name, description, date}] as a point layer writes it.
     */
    private static Waypoint readPoint(JSONArray coordinate) throws JSONException {
        // Elevation is 0 when missing or not a number. A fourth element that is not an object
        // counts as no data.
        JSONObject data = coordinate.length() > 3 ? coordinate.optJSONObject(3) : null;
        double elevation = coordinate.length() > 2 ? coordinate.optDouble(2, 0) : 0;
        if (data == null) {
            // GeoJSON order is longitude then latitude, so [8.5, 47.4] is latitude 47.4 and
            // longitude 8.5.
            Waypoint point = new Waypoint(coordinate.getDouble(1), coordinate.getDouble(0));
            point.setAltitude(elevation);
            return point;
        }
        // With data present, the id, name, description and date come from it. A missing date is
        // passed as null, and a missing id as 0.
        return new Waypoint(data.optInt("id"), data.optString("name", ""), data.optString("description", ""),
                data.has("date") ? data.getLong("date") : null,
                coordinate.getDouble(1), coordinate.getDouble(0), elevation);
    }

    private static List<Waypoint> readRing(JSONArray coordinates) throws JSONException {
        List<Waypoint> points = new ArrayList<>();
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray coordinate = coordinates.getJSONArray(i);
            // Only longitude and latitude are read; any elevation or extra data in a coordinate is
            // dropped.
            points.add(new Waypoint(coordinate.getDouble(1), coordinate.getDouble(0)));
        }
        return points;
    }

    // endregion
}
