/*
 * Keeps a set of osmdroid polylines, one per entry in the inherited item map keyed by the line's
 * id, and manages their overlays, styles and info balloons on a MapView. addLine builds and
 * registers each line. The show, hide, edit and color methods then loop over that same map and end
 * by invalidating the view. Balloons are opened and closed on the UI thread through the shared
 * context cast to Activity. A click on a line reaches the FeatureListener only while this layer is
 * focused and selected. showInfoDialog turns a line's points into per-segment lengths and
 * bearings, and offers deletion or a profile request.
 */
package app.map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.overlay.LinePath;
import app.overlay.OverlayItem;

import app.prefs.AppLog;
import app.prefs.AppPrefs;
import app.prefs.AppUtils;
import app.prefs.GeometryType;

import androidx.core.content.ContextCompat;

import app.coordinate.Location2;

import app.ui.BubbleInfoWindow;

import app.resources.Drawables;
import app.resources.Ids;
import app.resources.Layouts;

import app.model.Waypoint;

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
 * Map layer holding polylines keyed by item id. Each entry is a Location whose track is the drawn
 * line, and editMode decides whether info balloons are attached and opened.
 */
public class PolylineLayer extends Layer {

    /**
     * Receives select, delete and profile events; when null, clicks fall through unconsumed and
     * delete still removes the line without notice.
     */
    private FeatureListener listener;

    private boolean clickable2;

    /**
     * True while lines carry open info balloons; read by openBalloon, showItems, addLine and
     * setEditable.
     */
    private boolean editMode;
    /**
     * Suffix for line titles (L0, L1, ...); it only increases, so a title is not reused after a
     * deletion.
     */
    private int labelCounter = 0;

    private double anchorX, anchorY;
    private boolean hasAnchor;

    /**
     * Read only in addLine, so a new width affects lines created afterwards, not existing ones.
     */
    private float strokeWidth = 3;

    /**
     * Used only for isImperial, which picks the unit system in getSegmentInfo.
     */
    private final AppPrefs unitFormatter;

    public PolylineLayer(String layerName, MapView mapView, Context context)  {

        super(layerName, GeometryType.POLYLINE, mapView, context);

        // Makes getParent() return this layer, which the line click listener compares with the
        // selected layer.
        setParent(this);

        Drawable drawable = ContextCompat.getDrawable(context, Drawables.polylineLayerIcon);
        setIcon(drawable);

        this.unitFormatter = new AppPrefs(context);
    }

    @Override
    public boolean isEditable() {
        // Returns the same flag that setEditable sets, which also gates openBalloon.
        return this.editMode;
    }

    @Override
    public void hide() {

        // Only the overlays leave the map; entries in getItems stay, and balloons are not closed
        // here, unlike destroy.
        for (Location2 l: this.getItems().values()) {

            OverlayItem item = l.getTrack();
            this.mapView.getOverlayManager().remove(item);
        }

        redraw();
    }

    @Override
    public void detach() {

        // Same removal as hide: the entries remain in getItems and the layer stays registered in
        // MapFragment.layers.
        for (Location2 l: this.getItems().values()) {

            OverlayItem item = l.getTrack();
            this.mapView.getOverlayManager().remove(item);
        }

        redraw();
    }

    @Override
    public void destroy() {

        // Each balloon is closed before its overlay is removed, while the item is still visible
        // and closeBalloon will act on it.
        for (Location2 l: this.getItems().values()) {

            OverlayItem item = l.getTrack();
            closeBalloon(item);
            this.mapView.getOverlayManager().remove(item);
        }

        // Cleared after the loop so the map is not modified while it is being iterated.
        this.getItems().clear();

        // Boxing the id makes this a removal by object, never a removal by index.
        MapFragment.layers.remove(Integer.valueOf(this.getLayerId()));

        redraw();
    }

    @Override
    public void setHasFocus(boolean hasFocus) {
        super.setHasFocus(hasFocus);
    }

    @Override
    public void showItems() {

        // Visibility is restored before openBalloon so the balloon appears on a shown line.
        for (Location2 l: this.getItems().values()) {

            OverlayItem item = l.getTrack();
            item.setVisible(true);

            if (this.editMode) {
                openBalloon(item);
            }
        }

        redraw();
    }

    @Override
    public void hideItems() {

        for (Location2 l: this.getItems().values()) {

            OverlayItem item = l.getTrack();
            // Closed while still visible: closeBalloon skips hidden items.
            closeBalloon(item);
            item.setVisible(false);
        }

        redraw();
    }

    @Override
    public void setEditable(boolean editable) {

        // Set before the loop because openBalloon returns early unless editMode is true.
        this.editMode = editable;

        for (Location2 l: getItems().values()) {

            OverlayItem item = l.getTrack();

            if (editMode) {

                // A new bubble is created on every switch into edit mode, replacing any earlier
                // one.
                item.setInfoWindow(new BubbleInfoWindow(Layouts.infoBubble, this.mapView));

                // Anchored at the first point; the cast expects the stored points to be the
                // Waypoint objects given to addLine, and addLine never stores an empty line, so
                // index 0 exists for lines it created.
                Waypoint gp = (Waypoint) item.getPoints().get(0);
                item.setInfoWindowLocation(gp);
                openBalloon(item);
            }
            else {
                closeBalloon(item);
            }
        }

        redraw();
    }

    @Override
    public JSONObject toGeoJson() {

        // Zero lines give null; one gives a LineString whose coordinates are a single list of
        // [lon, lat] pairs; more give a MultiLineString with one such list per line. Example: two
        // lines of two points produce [[[lon,lat],[lon,lat]],[[lon,lat],[lon,lat]]].
        int totalPaths = getItemCount();

        try {
            JSONObject root = new JSONObject();

            if (totalPaths == 0) {
                return null;
            }
            else if (totalPaths == 1) {
                root.put("type", "LineString");
            }
            else {
                root.put("type", "MultiLineString");
            }

            root.put("name", getName());

            JSONArray geometries = new JSONArray();

            JSONArray lineCoordinates = null;

            for (Location2 l: this.getItems().values()) {

                LinePath polyline = l.getTrack();
                // List of lists of coordinates
                lineCoordinates = new JSONArray();

                // Get LineString coordinates, GeoJSON order: longitude, latitude
                for (GeoPoint gp: polyline.getPoints()) {

                    JSONArray coordinate = new JSONArray();
                    coordinate.put(gp.getLongitude());
                    coordinate.put(gp.getLatitude());
                    lineCoordinates.put(coordinate);
                }

                // With a single line, stop here so lineCoordinates holds that line and geometries
                // stays empty.
                if (totalPaths == 1) {
                    break;
                }

                // Multiple paths
                geometries.put(lineCoordinates);
            }

            if (totalPaths == 1) {
                root.put("coordinates", lineCoordinates);
            }
            else {
                root.put("coordinates", geometries);
            }

            // Layer styling is written as properties on the same object as the geometry, not
            // inside a separate Feature wrapper.
            JSONObject properties = new JSONObject();
            properties.put("name", getName());
            properties.put("color", getColorHex());
            properties.put("transparency", getTransparency());
            properties.put("is_visible", isVisible());
            properties.put("has_focus", hasFocus());

            root.put("properties", properties);

            return root;
        }
        catch (JSONException exc) {
            // A JSON error is logged and reaches callers as null, the same result as an empty
            // layer.
            AppLog.logError("_err", exc.getMessage());

            return null;
        }
    }

    /**
     * Builds one styled, clickable polyline from the points, registers it under its id and adds it
     * to the map; an empty list returns null and adds nothing.
     */
    public OverlayItem addLine(List<Waypoint> points) {

        if (points.isEmpty()) {
            return null;
        }

        OverlayItem polyline = new OverlayItem();

        // Apply style
        polyline.getPaint().setStrokeWidth(this.strokeWidth);
        // Color is set before alpha because Paint.setColor also overwrites the paint's alpha with
        // the color's own.
        polyline.getPaint().setColor(this.getColor());
        polyline.getPaint().setAlpha(this.getOpacity());

        // The first line is titled L0, the next L1; the title is separate from the id used as the
        // map key.
        String pId = "L" + labelCounter;
        polyline.setTitle(pId);
        polyline.setId(polyline.getId());
        labelCounter++;

        // Copied into a new list, so later changes to the caller's list do not reach the drawn
        // line.
        polyline.setPoints(new ArrayList<GeoPoint>(points));

        polyline.setClickListener(new OverlayItem.ClickListener() {

            @Override
            public boolean onClick(OverlayItem item, MapView mapView, Waypoint eventPos) {

                AppLog.logWarning("line", "click");

                Layer layer = MapFragment.getInstance().getSelected();

                // Handled only when this layer is both focused and the selected layer in
                // MapFragment; otherwise false leaves the event unconsumed.
                if (getParent().hasFocus() && getParent().equals(layer)) {

                    // A hidden layer consumes the click with a toast instead of selecting the
                    // line.
                    if (!isVisible()) {
                        AppUtils.showToast("Make " + getName() + " visible.", context);
                        return true;
                    }

                    if (listener != null) {
                        listener.onSelect(item);
                        return true;
                    }
                }

                return false;
            }
        });

        // Same balloon setup as setEditable, for lines created while edit mode is already on.
        if (this.editMode) {

            polyline.setInfoWindow(new BubbleInfoWindow(Layouts.infoBubble, this.mapView));

            Waypoint gp = (Waypoint) polyline.getPoints().get(0);
            polyline.setInfoWindowLocation(gp);
            openBalloon(polyline);
        }

        Location2 newLoc = new Location2();
        newLoc.setTrack(polyline);

        // Stored before the overlay is added; showInfoDialog and getPoints(String) later look the
        // line up by this id key.
        this.getItems().put(polyline.getId(), newLoc);

        mapView.getOverlayManager().add(polyline);

        redraw();

        return polyline;
    }

    @Override
    public void setPoints(List<Waypoint> points) {
        // Each call adds another line; existing lines are not replaced.
        addLine(points);
    }

    public void setListener(FeatureListener listener) {
        this.listener = listener;
    }

    private void redraw() {
        // Requests a redraw of the whole map view; every method here that changes the lines ends
        // with it.
        this.mapView.invalidate();
    }

    private void closeBalloon(final OverlayItem item) {

        // The close is posted to the UI thread and may run after this method returns;
        // Layer.context must be an Activity or the cast fails.
        if (item.getInfoWindow() != null && item.isVisible()) {

            ((Activity) Layer.context).runOnUiThread(new Runnable() {
                public void run() {

                    item.closeInfoWindow();
                }
            });
        }
    }

    private void openBalloon(final OverlayItem item) {

        // Does nothing unless editMode is set, so callers need not check it.
        if (! this.editMode) {
            return;
        }

        // Posted to the UI thread like closeBalloon; lines without an info window, such as those
        // created outside edit mode, are skipped.
        if (item.getInfoWindow() != null) {
            ((Activity) Layer.context).runOnUiThread(new Runnable() {
                public void run() {

                    item.showInfoWindow();
                }
            });
        }
    }

    @Override
    public void applyColor(int color) {

        // setColor only stores the color; reapplying the current transparency is what repaints
        // every line with it.
        setColor(color);
        applyTransparency(getTransparency());
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    /**
     * Keys are the items' ids, the same keys as getItems, not their L-number titles; entries keep
     * getItems' iteration order.
     */
    public LinkedHashMap<String, OverlayItem> getItemsByName() {

        LinkedHashMap<String, OverlayItem> result = new LinkedHashMap<String, OverlayItem>();

        for (Map.Entry<String, Location2> entry: this.getItems().entrySet()) {

            OverlayItem item = entry.getValue().getTrack();
            result.put(entry.getKey(), item);
        }

        return result;
    }

    @Override
    public void applyTransparency(int transparency) {

        setTransparency(transparency);

        for (Location2 l: this.getItems().values()) {

            LinePath item = l.getTrack();
            // Color is reset before alpha because Paint.setColor also replaces the alpha.
            item.getPaint().setColor(getColor());
            item.getPaint().setAlpha(getOpacity());
        }

        redraw();
    }

    public boolean isClickable2() {
        return clickable2;
    }

    public void setClickable2(boolean clickable2) {
        this.clickable2 = clickable2;
    }

    public void setAnchor(double anchorX, double anchorY) {

        this.hasAnchor = true;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public void showInfoDialog(OverlayItem item) {

        // The shared Layer.context serves as an Activity for the inflater and as the dialog's
        // context.
        LayoutInflater inflater = ((Activity) Layer.context).getLayoutInflater();

        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(Layer.context);

        builder.setCancelable(true);

        final View dialogView = inflater.inflate(Layouts.segmentInfoDialog, null);

        builder.setView(dialogView);

        final String id = item.getId();

        // Element 0 holds the per-segment text and element 1 the formatted total length.
        String[] segmentInfo = getSegmentInfo(id);

        TextView segmentDetailsView = dialogView.findViewById(Ids.segmentDetailsText);
        segmentDetailsView.setText(segmentInfo[0]);

        TextView totalLengthView = dialogView.findViewById(Ids.totalLengthText);
        totalLengthView.setText(segmentInfo[1]);

        final androidx.appcompat.app.AlertDialog dialog = builder.create();

        View buttonClose = dialogView.findViewById(Ids.closeButton);
        buttonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        View buttonDelete = dialogView.findViewById(Ids.deleteButton);
        buttonDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Removes this one line the way destroy removes all: balloon closed, overlay
                // removed, entry dropped, map redrawn, then the listener told.
                closeBalloon(item);
                mapView.getOverlayManager().remove(item);
                getItems().remove(id);
                refreshMap(PolylineLayer.this);

                if (listener != null) {

                    listener.onDelete();
                }

                dialog.dismiss();
            }
        });

        // Fresh Waypoints named pt-0, pt-1, ..., not the line's own point objects, are what the
        // listener receives.
        final List<Waypoint> points = getPoints(id);

        // The Profile button is offered only for a line of exactly two points, and it is added
        // before show.
        if (points.size() == 2) {

            // Calculate profile based on two points
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Profile", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    if (listener != null) {
                        listener.onProfile(id, points);
                    }

                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    private static void refreshMap(PolylineLayer layer) {

        layer.redraw();
    }

    /**
     * Walks consecutive point pairs, so n points give n-1 blocks such as "pt-0 - pt-1" with length
     * and bearing. Lengths are summed unformatted and formatted once at the end, so a one-point
     * line yields empty details and a formatted zero total.
     */
    private String[] getSegmentInfo(String trackerId) {

        List<Waypoint> points = getPoints(trackerId);

        double totalLength = 0;

        StringBuilder segmentDetails = new StringBuilder();

        for (int i = 1; i < points.size(); i++) {

            Waypoint f0 = points.get(i - 1);
            Waypoint f1 = points.get(i);

            double lat0 = f0.getLatitude();
            double lon0 = f0.getLongitude();
            double lat1 = f1.getLatitude();
            double lon1 = f1.getLongitude();

            double segmentLength = converter.distanceBetween(lat0, lon0, lat1, lon1);

            String info = f0.getName() + " - " + f1.getName() + "\nLength: " +
                    AppUtils.formatLength(segmentLength, unitFormatter.isImperial()) + ", " +
                    "Bearing: " + AppUtils.formatDegrees(converter.bearingBetween(lat0, lon0, lat1, lon1)) + "\n\n";
            segmentDetails.append(info);

            totalLength += segmentLength;
        }

        String totalLen = AppUtils.formatLength(totalLength, unitFormatter.isImperial());

        String[] r = new String[] {segmentDetails.toString(), totalLen};

        return r;
    }

    /**
     * Rebuilds the line as new Waypoints named by position: a three-point line yields pt-0, pt-1
     * and pt-2. A line whose track is null gives an empty list.
     */
    public List<Waypoint> getPoints(String trackerId) {

        List<Waypoint> flags = new ArrayList<>();

        Location2 location = getItems().get(trackerId);

        LinePath polyline = location.getTrack();

        if (polyline == null) {
            return flags;
        }

        int flagNo = 0;

        for (GeoPoint p: polyline.getPoints()) {

            Waypoint f1 = new Waypoint(p.getLatitude(), p.getLongitude());
            f1.setName("pt-" + flagNo++);

            flags.add(f1);
        }

        return flags;
    }

    /**
     * Concatenates every line's points in getItems order; numbering restarts for each line, so
     * names such as pt-0 repeat across lines.
     */
    @Override
    public List<Waypoint> getPoints() {

        List<Waypoint> points = new ArrayList<Waypoint>();

        for (Map.Entry<String, Location2> entry: this.getItems().entrySet()) {

            String trackerId = entry.getKey();
            List<Waypoint> pts = getPoints(trackerId);
            points.addAll(pts);
        }

        return points;
    }

    @Override
    public int getItemCount() {
        return this.getItems().size();
    }

    /**
     * Takes the minimum and maximum latitude and longitude over all points of all lines. Example:
     * points (10, 20) and (12, 18) give north 12, east 20, south 10, west 18. With no points the
     * starting sentinels come back unchanged.
     */
    @Override
    public BoundingBox getBoundingBox() {

        double minLat = Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;

        double maxLat = -Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;

        for (Location2 location: this.getItems().values()) {

            LinePath item = location.getTrack();

            if (item == null) {
                continue;
            }

            for (GeoPoint p: item.getPoints()) {

                double lat = p.getLatitude();
                double lon = p.getLongitude();

                minLat = Math.min(minLat, lat);
                minLon = Math.min(minLon, lon);

                maxLat = Math.max(maxLat, lat);
                maxLon = Math.max(maxLon, lon);
            }
        }

        // Passed as north, east, south, west.
        return new BoundingBox(maxLat, maxLon, minLat, minLon);
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
