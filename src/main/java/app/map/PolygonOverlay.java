/*
 * Manages a map layer of polygons on an osmdroid MapView. Each polygon built by createPolygon is
 * stored as a Location2 in the layer's item map under its generated id and added to the map's
 * overlay manager. The editing flag decides whether polygons carry an info bubble, placed at their
 * vertex average. Taps reach the PolygonListener only while this layer has focus and is the
 * selected layer. The info dialog shows area minus holes plus edge lengths and bearings, and sends
 * hole and delete requests back through the listener; the layer exports as GeoJSON Polygon or
 * MultiPolygon depending on its item count.
 */
package app.map;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.coordinate.Location2;
import app.dialog.DialogCallback;
import app.map2.AreaCalculator;
import app.model.Waypoint;
import app.monetize.AppSettings;
import app.overlay.LinePath;
import app.overlay.MapPolygon;
import androidx.core.content.ContextCompat;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.prefs.GeometryType;
import app.resources.Drawables;
import app.resources.Ids;
import app.resources.Layouts;
import app.resources.Strings;
import app.ui.BubbleInfoWindow;

import com.braravex.degrees2utm.activities.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * This class is responsible for managing polygons added/removed from the map.
 */

public class PolygonOverlay extends Layer {

    /**
     * Numeric suffix of the next polygon id ("P" + counter, so the first is "P0"); it is only
     * incremented here, so deleting a polygon does not make createPolygon hand its id out again.
     */
    public int nameCounter = 0;

    /**
     * setParent(this) makes the tap handler's getParent() checks refer to this overlay; the layer
     * starts at transparency 75.
     */
    public PolygonOverlay(String name, MapView mapView, Context context) {
        super(name, GeometryType.POLYGON, mapView, context);
        setParent(this);
        setIcon(ContextCompat.getDrawable(context, Drawables.polygonIcon));
        setTransparency(75);
    }

    /**
     * Every method that changes polygons or bubbles ends here so the map repaints.
     */
    private void redraw() {
        mapView.invalidate();
    }

    /**
     * Receives selection, hole and delete events; it may be null and is checked before each call.
     */
    public PolygonListener listener;

    @Override
    public boolean isEditable() {
        return editing;
    }

    /**
     * While true, new polygons get a bubble, showItems reopens bubbles and openBubble acts; while
     * false, openBubble does nothing.
     */
    public boolean editing;

    /**
     * Takes the polygons off the map but keeps them in the item map, so they can be re-added
     * later; unlike hideItems the overlays are removed, not just made invisible.
     */
    @Override
    public void hide() {
        for (Location2 location : getItems().values()) {
            MapPolygon polygon = location.getPolygon();
            mapView.getOverlayManager().remove(polygon);
        }
        redraw();
    }

    @Override
    public void detach() {
        for (Location2 location : getItems().values()) {
            MapPolygon polygon = location.getPolygon();
            mapView.getOverlayManager().remove(polygon);
        }
        redraw();
    }

    /**
     * Full teardown: bubbles closed, overlays removed, items cleared and the layer id removed from
     * MapFragment.layers; the layer holds no polygons afterwards.
     */
    @Override
    public void destroy() {
        for (Location2 location : getItems().values()) {
            MapPolygon polygon = location.getPolygon();
            closeBubble(polygon);
            mapView.getOverlayManager().remove(polygon);
        }
        redraw();
        getItems().clear();
        MapFragment.layers.remove(Integer.valueOf(getLayerId()));
    }

    @Override
    public void setHasFocus(boolean has) {
        super.setHasFocus(has);
    }

    /**
     * Only flips visibility; it does not add overlays back to the map.
     */
    @Override
    public void showItems() {
        for (Location2 location : getItems().values()) {
            MapPolygon polygon = location.getPolygon();
            polygon.setVisible(true);
            if (editing) openBubble(polygon);
        }
        redraw();
    }

    @Override
    public void setEditable(boolean editable) {
        // The flag drives editing mode. Entering it gives each polygon a new bubble at its
        // vertex average, and leaving it closes the bubbles.
        this.editing = editable;
        for (Location2 location : getItems().values()) {
            MapPolygon polygon = location.getPolygon();
            if (editing) {
                // A fresh bubble is built on every entry into editing mode, anchored at the vertex
                // average of the polygon's points.
                polygon.setInfoWindow(new BubbleInfoWindow(Layouts.infoBubble, mapView));
                polygon.setInfoWindowLocation(centroidOf(polygon.getPoints()));
                openBubble(polygon);
            } else {
                closeBubble(polygon);
            }
        }
        redraw();
    }

    @Override
    public JSONObject toGeoJson() {
        // Return geojson for this shape, with its properties.
        // Polygon:
        //      {'type':'Polygon','coordinates':[[[102.0,2.0],[103.0,2.0],[103.0,3.0],[102.0,3.0],[102.0,2.0]]]}
        // MultiPolygon:
        //      {'type':'MultiPolygon','coordinates':[[[[102.0,2.0],[103.0,2.0],[103.0,3.0],[102.0,3.0],[102.0,2.0]]],[[[100.0,0.0],[101.0,0.0],[101.0,1.0],[100.0,1.0],[100.0,0.0]],[[100.2,0.2],[100.8,0.2],[100.8,0.8],[100.2,0.8],[100.2,0.2]]]]}

        int count = getItemCount();
        try {
            JSONObject object = new JSONObject();
            // An empty layer yields null, the same result as a JSON failure, so callers cannot
            // tell the two apart.
            if (count == 0) return null;
            else if (count == 1) object.put("type", "Polygon");
            else object.put("type", "MultiPolygon");
            object.put("name", getName());
            JSONArray polygons = new JSONArray();
            // For a single polygon, the rings array left over after the loop is written directly
            // as "coordinates".
            JSONArray rings = null;
            for (Location2 location : getItems().values()) {
                LinePath linePath = location.getPolygon();
                // Each polygon contributes exactly one ring, its outer boundary; holes are not
                // exported.
                rings = new JSONArray();
                JSONArray ring = new JSONArray();
                List<GeoPoint> waypoints = linePath.getPoints();
                // get(0) needs at least one vertex; createPolygon refuses empty lists.
                GeoPoint first = waypoints.get(0);
                GeoPoint last = null;
                for (GeoPoint waypoint : waypoints) {
                    last = waypoint;
                    JSONArray coordinates = new JSONArray();
                    coordinates.put(waypoint.getLongitude());
                    coordinates.put(waypoint.getLatitude());
                    ring.put(coordinates);
                }
                // Ensure first and last match
                if (!last.equals(first)) {
                    // Example: vertices A,B,C become the ring A,B,C,A, while A,B,C,A is written
                    // unchanged, because GeoJSON rings must close.
                    JSONArray coordinates = new JSONArray();
                    coordinates.put(first.getLongitude());
                    coordinates.put(first.getLatitude());
                    ring.put(coordinates);
                }
                rings.put(ring);
                // With two or more polygons, each one-ring array becomes one MultiPolygon member.
                if (count != 1) polygons.put(rings);
            }
            if (count != 1) object.put("coordinates", polygons);
            else object.put("coordinates", rings);
            JSONObject props = new JSONObject();
            // The name appears both at the top level and in properties.
            props.put("name",getName());
            props.put("color", getColorHex());
            props.put("transparency", getTransparency());
            props.put("is_visible", isVisible());
            props.put("has_focus", hasFocus());
            object.put("properties", props);
            return object;
        } catch (JSONException e) {
            // Any JSON failure is logged and reported as null.
            AppLog.logError("_err", e.getMessage());
            return null;
        }
    }

    /**
     * Polygon ids come from nameCounter, so an empty list returns null without creating a polygon
     * or using up an id.
     */
    public final MapPolygon createPolygon(List<Waypoint> waypoints) {
        if (waypoints.isEmpty()) return null;
        MapPolygon polygon = new MapPolygon();
        polygon.getOutlinePaint().setStrokeWidth(3.0f);
        polygon.getOutlinePaint().setColor(getColor());
        polygon.getFillPaint().setColor(getColor());
        // Alpha goes after setColor because Paint.setColor also overwrites the alpha channel.
        polygon.getFillPaint().setAlpha(getOpacity());
        // The id is taken before the increment: with nameCounter at 3 this polygon is "P3" and the
        // counter becomes 4.
        polygon.setId("P" + nameCounter);
        polygon.setTitle(polygon.getId());
        nameCounter++;
        // The waypoints are copied into a new list, so later changes to the caller's list do not
        // move the polygon.
        polygon.setPoints(new ArrayList<GeoPoint>(waypoints));
        attachClickListener(polygon);
        if (editing) {
            polygon.setInfoWindow(new BubbleInfoWindow(Layouts.infoBubble, mapView));
            polygon.setInfoWindowLocation(centroidOf(polygon.getPoints()));
            openBubble(polygon);
        }
        Location2 location = new Location2();
        location.setPolygon(polygon);
        // The id serves as the item key, which getPointsOf, describeEdges and the delete button
        // rely on.
        getItems().put(polygon.getId(), location);
        mapView.getOverlayManager().add(polygon);
        redraw();
        return polygon;
    }

    @Override
    public void setPoints(List<Waypoint> points) {
        // Each call adds another polygon; existing ones are not replaced.
        createPolygon(points);
    }

    public final void closeBubble(final MapPolygon polygon) {
        // Only an existing, open bubble is closed, so this is harmless for polygons that never had
        // one.
        if (polygon.getInfoWindow() != null) {
            if (polygon.isInfoWindowOpen()) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        polygon.closeInfoWindow();
                    }
                });
            }
        }
    }

    @Override
    public void applyColor(int color) {
        setColor(color);
        // Reapplying the transparency is what pushes the new color onto every polygon.
        applyTransparency(getTransparency());
    }

    public MapPolygon addPolygon(List<Waypoint> points) {
        return createPolygon(points);
    }

    @Override
    public void applyTransparency(int transparency) {
        setTransparency(transparency);
        for (Location2 location : getItems().values()) {
            MapPolygon polygon = location.getPolygon();
            polygon.getOutlinePaint().setColor(getColor());
            polygon.getFillPaint().setColor(getColor());
            // Alpha is set last because setting the color resets it.
            polygon.getFillPaint().setAlpha(getOpacity());
        }
        redraw();
    }

    /**
     * Plain average of the vertices, not the area centroid.
     */
    public final Waypoint centroidOf(List<GeoPoint> points) {
        double lat = 0;
        double lon = 0;
        GeoPoint first = points.get(0);
        GeoPoint last = points.get(points.size() - 1);
        if (new Waypoint(first.getLatitude(), first.getLongitude())
                .isSameLocation(new Waypoint(last.getLatitude(), last.getLongitude()))) {
            // A closing vertex equal to the first is removed from the passed list itself, so it
            // would not be counted twice. Example: (0,0),(0,2),(2,2),(2,0),(0,0) gives (1,1);
            // keeping the duplicate would give (0.8,0.8).
            points.remove(points.get(points.size() - 1));
        }
        for (int i = 0; i < points.size(); i++) {
            lon += points.get(i).getLongitude();
            lat += points.get(i).getLatitude();
        }
        lon = lon / points.size();
        lat = lat / points.size();
        return new Waypoint(lat, lon);
    }

    /**
     * Returns a String array containing edge details of a polygon and its perimeter.
     */
    public String[] describeEdges(String key) {
        // getPointsOf returns new Waypoint objects named "pt-0", "pt-1"..., so removing the
        // closing duplicate below leaves the polygon untouched.
        List<Waypoint> points = getPointsOf(key);
        StringBuilder allEdges = new StringBuilder();
        int size = points.size();
        // Account for duplicate end-points
        Waypoint first = points.get(0);
        Waypoint last = points.get(size - 1);
        if (first.isSameLocation(last)) {
            points.remove(points.get(size - 1));
            size = points.size();
        }

        double perimeter = 0;
        for (int i = 0; i < size ; i++) {
            Waypoint pt1 = points.get(i);
            // The modulo closes the ring: with size 4, i = 3 pairs pt-3 with pt-0.
            Waypoint pt2 = points.get((i + 1) % size);
            double distance = converter.distanceBetween(pt1.getLatitude(), pt1.getLongitude(),pt2.getLatitude(), pt2.getLongitude());
            StringBuilder edge = new StringBuilder();
            edge.append(pt1.getName()).append(" - ").append(pt2.getName()).append("\n");
            edge.append("Length: ").append(AppUtils.formatLength(distance, settings.isImperial()));
            edge.append(", Bearing: ").append(AppUtils.formatDegrees(converter.bearingBetween(pt1.getLatitude(), pt1.getLongitude(), pt2.getLatitude(), pt2.getLongitude()))).append("\n\n");
            allEdges.append(edge.toString());
            perimeter += distance;
        }
        // Element 0 is the edge list text, element 1 the formatted perimeter; showInfoDialog reads
        // both.
        return new String[]{allEdges.toString(), AppUtils.formatLength(perimeter, settings.isImperial())};
    }

    /**
     * Builds a new map in the items' iteration order on each call; changing it does not change the
     * layer.
     */
    public LinkedHashMap getPolygonMap() {
        LinkedHashMap polygons = new LinkedHashMap<String, MapPolygon>();
        for (Map.Entry entry : getItems().entrySet()) {
            polygons.put((String) entry.getKey(),
                    ((Location2) entry.getValue()).getPolygon());
        }
        return polygons;
    }

    @Override
    public BoundingBox getBoundingBox() {
        // Limits start inverted so the first vertex sets them; an empty layer therefore produces a
        // box whose south lies above its north.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = minLat, maxLon = maxLat;
        for (Location2 location : getItems().values()) {
            for (GeoPoint waypoint : location.getPolygon().getPoints()) {
                double lat = waypoint.getLatitude();
                double lon = waypoint.getLongitude();
                minLat = Math.min(minLat, lat);
                minLon = Math.min(minLon, lon);
                maxLat = Math.max(maxLat, lat);
                maxLon = Math.max(maxLon, lon);
            }
        }
        // BoundingBox takes north, east, south, west in that order.
        return new BoundingBox(maxLat, maxLon, minLat, minLon);
    }

    /**
     * Obtains a clone of the polygon points based on its key
     * @param key id of polygon
     * @return points of polygon
     */
    public List<Waypoint> getPointsOf(String key) {
        int i = 0;
        List<Waypoint> points = new ArrayList<>();
        // Vertex order is kept and names are numbered from 0 for each polygon.
        for (GeoPoint pt : getItems().get(key).getPolygon().getPoints()) {
            Waypoint wpt = new Waypoint(pt.getLatitude(), pt.getLongitude());
            wpt.setName("pt-" + i);
            points.add(wpt);
            i++;
        }
        return points;
    }

    public void setListener(PolygonListener listener) {
        this.listener = listener;
    }

    public final void attachClickListener(final MapPolygon polygon) {
        polygon.setOnTapListener(new MapPolygon.TapListener() {
            // Returning true consumes the tap; false lets the map hand it on.
            @Override
            public boolean onTap(MapPolygon poly, MapView mapView, Waypoint eventPosition) {
                AppLog.logEvent("polygon","click");
                Layer selected = MapFragment.getInstance().getSelected();
                // Taps only count when this layer has focus and is the layer selected in
                // MapFragment.
                if (getParent().hasFocus() && getParent().equals(selected)) {
                    if (!isVisible()) {
                        AppUtils.showToast("Make " + getName() + " visible.", context);
                        // A hidden but selected layer still consumes the tap, after asking the
                        // user to make it visible.
                        return true;
                    }
                    if (listener != null) listener.onPolygonSelected(poly);
                    else return false;
                    return true;
                }
                return false;
            }
        });
    }

    public void showInfoDialog(final MapPolygon polygon) {
        final AppSettings settings = new AppSettings(context);
        LayoutInflater li = ((Activity) context).getLayoutInflater();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        View view = li.inflate(Layouts.polygonInfoDialog, null);
        builder.setView(view);
        // Net area is the outer ring's area minus the sum of all hole areas.
        double area = AreaCalculator.polygonArea(polygon.getPoints());
        double holeArea = 0;
        List<List<GeoPoint>> holes = polygon.getHoles();
        if (!holes.isEmpty()) {
            for (List<GeoPoint> waypoints: holes) {
                holeArea = holeArea + AreaCalculator.polygonArea(waypoints);
            }
        }
        area = area - holeArea;
        final String id = polygon.getId();

        ((TextView)view.findViewById(Ids.areaText)).setText(
                AppUtils.formatArea(area, context));
        // describeEdges looks the polygon up by id, so the polygon must still be in the item map
        // when the dialog opens.
        String[] edgeDetails = describeEdges(id);
        ((TextView)view.findViewById(Ids.edgesText)).setText(edgeDetails[0]);
        ((TextView)view.findViewById(Ids.perimeterText)).setText(edgeDetails[1]);
        final AlertDialog dialog = builder.create();

        View closeBtn = view.findViewById(Ids.closeButton);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        View cutBtn = view.findViewById(Ids.addHoleButton);
        cutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-premium users get a purchase message instead of the hole request; the dialog
                // closes either way.
                if (settings.isPremium()) {
                    if (listener != null) listener.onHoleRequested(true);
                    AppUtils.showOneTimeDialog("pref_add_hole",
                            context.getString(Strings.addHoleTitle),
                            context.getString(Strings.addHoleMessage), context, true);
                } else {
                    MainActivity.getInstance().setPurchaseListener(new DialogCallback() {
                        @Override
                        public void onResult(String result) {
                            return;
                        }
                    }).showInfoDialog(context,
                            context.getString(Strings.addHoleTitle),
                            context.getString(Strings.premiumMessage));
                }
                dialog.dismiss();
            }
        });

        View deleteBtn = view.findViewById(Ids.deleteButton);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete order: close the bubble, take the overlay off the map, drop the item,
                // repaint, then notify the listener.
                hideBubbleOf(PolygonOverlay.this, polygon);
                mapView.getOverlayManager().remove(polygon);
                getItems().remove(id);
                redrawOf(PolygonOverlay.this);
                if (listener != null) listener.onPolygonDeleted();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Static helpers let the dialog's click handlers call the instance methods on a given overlay.
     */
    public static void hideBubbleOf(PolygonOverlay overlay, MapPolygon polygon) {
        overlay.closeBubble(polygon);
    }

    public static void redrawOf(PolygonOverlay overlay) {
        overlay.redraw();
    }

    public static PolygonListener getListener(PolygonOverlay overlay) {
        return overlay.listener;
    }

    public final void openBubble(final MapPolygon polygon) {
        // Needs both editing mode and an info window; createPolygon and setEditable attach the
        // window before calling this.
        if (editing && polygon.getInfoWindow() != null) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    polygon.showInfoWindow();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Number of polygons; toGeoJson uses it to choose between Polygon and MultiPolygon.
        return getItems().size();
    }

    @Override
    public List<Waypoint> getPoints() {
        // Flattens every polygon's vertices in item order; since numbering restarts per polygon,
        // names like "pt-0" repeat.
        List<Waypoint> points = new ArrayList<>();
        for (Map.Entry entry: getItems().entrySet()) {
            points.addAll(getPointsOf((String)entry.getKey()));
        }
        return points;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void hideItems() {
        // Unlike hide, the overlays stay on the map and are only made invisible, with their
        // bubbles closed.
        for (Location2 location : getItems().values()) {
            MapPolygon polygon = location.getPolygon();
            polygon.setVisible(false);
            closeBubble(polygon);
        }
        redraw();
    }
}
