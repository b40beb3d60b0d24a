/*
 * Manages a map layer of points on an osmdroid map, where each Waypoint becomes a PointMarker
 * overlay. Markers are kept in markers, keyed by marker id in insertion order, and mirrored in the
 * inherited items map as a Location2. New points enter through addPoint; when the layer is
 * clickable, addPoint also sets up a fixed-column cache table on first use, writes the point to it
 * and stores the returned row id on the Waypoint. queryPointText later reads a marker's
 * info-window text by that row id, and applyMarkerText only opens windows while editMode is on.
 * Marker clicks and drags are forwarded to the optional PointListener, and redraws and window
 * changes are posted to the UI thread, so context must be an Activity.
 */
package app.map;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;

import app.coordinate.Location2;
import app.model.Waypoint;
import app.overlay.PointMarker;
import androidx.core.content.ContextCompat;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.prefs.FieldType;
import app.prefs.GeometryType;
import app.resources.Drawables;
import app.resources.Strings;
import app.ui.BubbleInfoWindow;
import notes.LayerTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

public class PointLayer extends Layer {

    /**
     * Marker id to PointMarker, in insertion order; popLastPoint relies on that order to find the
     * newest marker, and getPoints returns points in the same order.
     */
    public final LinkedHashMap markers;
    /**
     * Decides whether markers are enabled and whether applyMarkerText opens or closes info
     * windows; isEditable reports it.
     */
    public boolean editMode;
    public PointListener listener;
    /**
     * Raised once per addPoint call and never lowered here, so titles keep growing after removals:
     * the third point added is titled M3 even if the first two were popped.
     */
    public int labelCounter = 0;

    public PointLayer(final String name, final MapView mapView,
                      final Context context) {
        super(name, GeometryType.POINT, mapView, context);
        this.markers = new LinkedHashMap();
        // The click handler compares getParent() with the map's selected layer, so the layer
        // registers itself as its own parent.
        setParent(this);
        setIcon(ContextCompat.getDrawable(context, Drawables.pointLayerIcon));
    }

    @Override
    public boolean isEditable() {
        return editMode;
    }

    @Override
    public void hide() {
        // Removes only the overlays from the map; the markers and items maps stay filled, unlike
        // destroy.
        if (markers != null && !markers.isEmpty()) {
            for (Iterator<PointMarker> iter = markers.values().iterator(); iter.hasNext(); ) {
                final PointMarker marker = iter.next();
                mapView.getOverlayManager().remove(marker);
            }
            refreshMap();
        }
    }

    @Override
    public void detach() {
        // Same as hide, but skips null entries in the map.
        if (markers != null && !markers.isEmpty()) {
            for (Iterator<PointMarker> iter = markers.values().iterator(); iter.hasNext(); ) {
                final PointMarker marker = iter.next();
                if (marker != null) {
                    mapView.getOverlayManager().remove(marker);
                }
            }
            refreshMap();
        }
    }

    @Override
    public void destroy() {
        // No empty guard is needed because markers is final and set in the constructor; info
        // windows are closed before their overlays are removed.
        for (Iterator<PointMarker> iter = markers.values().iterator(); iter.hasNext(); ) {
            final PointMarker marker = iter.next();
            closeInfoWindow(marker);
            mapView.getOverlayManager().remove(marker);
        }
        markers.clear();
        getItems().clear();
        // Any exception here, including one from a layer that never built a cache, is only logged,
        // so the layer is still unregistered and the map redrawn.
        try {
            getCache().dropTable(getTableName());
        } catch (Exception ex) {
            AppLog.logError("ldmdel_err",ex.getMessage());
        }
        MapFragment.layers.remove(Integer.valueOf(getLayerId()));
        refreshMap();
    }

    @Override
    public void setHasFocus(boolean hasFocus) {
        super.setHasFocus(hasFocus);
    }

    @Override
    public void showItems() {
        if (markers != null && !markers.isEmpty()) {
            for (Iterator<PointMarker> iter = markers.values().iterator(); iter.hasNext(); ) {
                final PointMarker marker = iter.next();
                // Showing makes markers draggable again, and in edit mode also opens each info
                // window.
                marker.setDraggable(true);
                if (editMode) marker.showInfoWindow();
            }
            refreshMap();
        }
    }

    /**
     * Does nothing if the marker has no info window or it is already closed; the close itself runs
     * later on the UI thread.
     */
    public final void closeInfoWindow(final PointMarker marker) {
        if (marker.getInfoWindow() != null && marker.isInfoWindowShown()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    marker.closeInfoWindow();
                }
            });
        }
    }

    /**
     * Posting the invalidate to the UI thread lets callers on any thread request a redraw.
     */
    private void refreshMap() {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                mapView.invalidate();
            }
        });
    }

    @Override
    public BoundingBox getBoundingBox() {
        // Opposite extremes make the first point set all four bounds; with no points the sentinels
        // reach BoundingBox unchanged. For (lat, lon) points (10, 20) and (12, 18) this yields
        // north 12, east 20, south 10, west 18.
        double minlat = Double.MAX_VALUE;
        double maxlat = -Double.MAX_VALUE;
        double minlon = Double.MAX_VALUE;
        double maxlon = -Double.MAX_VALUE;
        final List<Waypoint> points = getPoints();
        for (Iterator<Waypoint> iter = points.iterator(); iter.hasNext(); ) {
            final Waypoint point = iter.next();
            final double lon = point.getLongitude();
            final double lat = point.getLatitude();
            minlon = Math.min(minlon, lon);
            minlat = Math.min(minlat, lat);
            maxlon = Math.max(maxlon, lon);
            maxlat = Math.max(maxlat, lat);
        }
        // Argument order is north, east, south, west.
        return new BoundingBox(maxlat, maxlon, minlat, minlon);
    }

    @Override
    public int getItemCount() {
        // Counts markers, whereas getPoints skips markers that have no related Waypoint.
        return markers.size();
    }

    @Override
    public void setPoints(final List nodes) {
        // Each node goes through addPoint, so it gets a new marker, title and, on clickable
        // layers, a database row; the raw list must hold Waypoints or the cast in the loop fails.
        for (Iterator<Waypoint> iter = nodes.iterator(); iter.hasNext(); ) {
            final Waypoint point = iter.next();
            addPoint(point);
        }
    }

    @Override
    public void setEditable(final boolean isEditable) {
        // Re-reads each point's cached text and reapplies it, so points with non-empty text get
        // their windows opened when edit mode turns on and closed when it turns off.
        this.editMode = isEditable;
        for (Iterator<PointMarker> iter = markers.values().iterator(); iter.hasNext() ; ) {
            final PointMarker marker = iter.next();
            marker.setEnabled(editMode);
            final Waypoint point = marker.getRelatedObject();
            final String text = queryPointText(point);
            applyMarkerText(marker, text);
        }
        refreshMap();
    }

    @Override
    public JSONObject toGeoJson() {
        // Returns null when there are no markers or a JSONException occurs. One marker gives type
        // Point with a single coordinate array; two or more give MultiPoint with an array of such
        // arrays.
        final int count = getItemCount();
        if (count == 0) {
            return null;
        }
        String type_ = null;
        final boolean isMulti;
        if (count == 1) {
            isMulti = false;
            type_ = "Point";
        } else {
            isMulti = true;
            type_ = "MultiPoint";
        }
        final JSONObject featureCollection = new JSONObject();
        try {
            featureCollection.put("type", type_);
            final String vis = getName();
            featureCollection.put("name", vis);
            final JSONArray multiCoords = new JSONArray();
            JSONArray coordinates = null;
            final List<Waypoint> points = this.getPoints();
            for (Iterator<Waypoint> it = points.iterator(); it.hasNext(); ) {
                final Waypoint pt = it.next();
                // Each entry is [lon, lat, elevation, {id, name, description, date}], with
                // longitude first as GeoJSON requires.
                coordinates = new JSONArray();
                final double lon = pt.getLongitude();
                coordinates.put(lon);
                final double lat = pt.getLatitude();
                coordinates.put(lat);
                final double elevation = pt.getElevation();
                coordinates.put(elevation);
                final JSONObject wptData = new JSONObject();
                wptData.put("id",pt.getId());
                wptData.put("name",pt.getName());
                wptData.put("description",pt.getDescription());
                // A missing date is replaced with the export time in milliseconds, so every entry
                // carries a date.
                final Long wptDate = pt.getDate() == null ? System.currentTimeMillis() : pt.getDate();
                wptData.put("date",wptDate);
                coordinates.put(wptData);
                // Only multi mode collects entries; in single mode the one array built stays in
                // coordinates.
                if (isMulti) {
                    multiCoords.put(coordinates);
                }
            }
            final Object coordsFinal;
            if (isMulti) {
                coordsFinal = multiCoords;
            } else {
                // With a single point, coordinates still holds the only entry built in the loop.
                coordsFinal = coordinates;
            }
            featureCollection.put("coordinates", coordsFinal);
            // a GeoJSON FeatureProperties
            final JSONObject props = new JSONObject();
            final String name_ = getName();
            props.put("name", name_);
            // Layer styling and state are written alongside the coordinates so they travel with
            // the JSON.
            final String colorHex = getColorHex();
            props.put("color", colorHex);
            final int transparency = getTransparency();
            props.put("transparency", transparency);
            final boolean isVisible = isVisible();
            props.put("is_visible", isVisible);
            final boolean hasFocus_ = hasFocus();
            props.put("has_focus", hasFocus_);
            featureCollection.put("properties", props);
            return featureCollection;
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Steps run in a fixed order: marker setup, marker id stamped on the point, default name and
     * icon filled in, optional database write, then text lookup and registration. The write must
     * come before queryPointText, which reads by the row id the write sets.
     */
    public PointMarker addPoint(final Waypoint point) {
        this.labelCounter++;
        // A point without its own icon colour takes the layer colour, and that colour is then
        // stored back on the point.
        final int iconColor = point.getIconId() == null ? getColor() : point.getIconId();
        final BitmapDrawable scaledDrawable = new BitmapDrawable(context.getResources(),
                AppUtils.createSwatchBitmap(context, iconColor));
        final PointMarker marker = new PointMarker(mapView);
        marker.setTitle("M" + labelCounter);
        marker.setRelatedObject(point);
        marker.setVisible(point.isVisible());
        marker.setDraggable(true);
        marker.setAnchor(0.5F, 0.5F);
        marker.setIcon(scaledDrawable);
        // Dividing by 255.0 maps an opacity of 0 to 255 onto the 0.0 to 1.0 alpha range; 128 gives
        // about 0.502.
        final double opacity = getOpacity() / 255.0;
        marker.setAlpha((float) opacity);
        point.setMarkerId(marker.getId());
        // Unnamed points are named after their id so text and GeoJSON output carry a non-empty
        // name.
        if (point.getName().isEmpty()) {
            point.setName(String.valueOf(point.getId()));
        }
        if (point.getIconId() == null) {
            point.setIconId(iconColor);
        }
        setMarkerListeners(marker);
        // add to database
        if (isClickable()) {
            if (getCache() == null) {
                final LayerTable table = getOrCreateCache();
                table.setFixedColumns(true);
                // build columns
                final LinkedHashMap<String, FieldType> columnTypes = new LinkedHashMap<String, FieldType>();
                columnTypes.put("name", FieldType.TEXT);
                columnTypes.put("description", FieldType.TEXT);
                columnTypes.put("lat", FieldType.DOUBLE);
                columnTypes.put("lon", FieldType.DOUBLE);
                columnTypes.put("elevation", FieldType.DOUBLE);
                // LinkedHashMap keeps insertion order, so the column array is name, description,
                // lat, lon, elevation, matching the types map.
                final String[] columns = columnTypes.keySet().toArray(
                        new String[columnTypes.keySet().size()]);
                this.setColumns(columns);
                table.setColumnNames(columns);
                table.setColumnTypes(columnTypes);
            }
            final LayerTable table = getCache();
            // Before the first create, any old table under the layer's name is dropped so
            // createTable starts fresh; a failed drop is only logged.
            if (!table.isCreated()) {
                try {
                    table.dropTable(getTableName());
                } catch (Exception ex) {
                    AppLog.logError("ldm_err", ex.getMessage());
                }
                table.createTable();
            }
            // A writable handle is opened for each point and closed right after the write.
            final SQLiteDatabase db = table.getWritableDb();
            // isInsert is true only when the point has no marker id.
            final boolean isInsert = point.getMarkerId() != null ? false : true;
            long id = table.insertEntry(point, db, isInsert);
            // Only a positive id is stored; otherwise the point keeps its previous row id.
            if (id > 0) {
                point.setRowId((int) id);
            }
            db.close();
        }
        final String descrip = queryPointText(point);
        applyMarkerText(marker, descrip);
        // Both maps use the marker id as key, so removeMarker can clear the pair with one id.
        this.markers.put(marker.getId(), marker);
        getItems().put(marker.getId(), new Location2(point, marker));
        mapView.getOverlayManager().add(marker);
        refreshMap();
        return marker;
    }

    @Override
    public List getPoints() {
        // Builds a new list on every call, in marker insertion order, skipping markers with no
        // related point.
        final List points = new ArrayList();
        for (Iterator<PointMarker> it = markers.values().iterator(); it.hasNext(); ) {
            final PointMarker m = it.next();
            final Waypoint pt = m.getRelatedObject();
            if (pt != null) {
                points.add(pt);
            }
        }
        return points;
    }

    public final String queryPointText(final Waypoint point) {
        // Relies on the row id addPoint stored after the database write, and needs the cache to
        // exist.
        return getCache().getValue(getPosition(), point.getRowId());
    }

    @Override
    public void applyColor(final int color) {
        // Every marker is redrawn with the layer colour, replacing any per-point icon colour set
        // in addPoint; opacity is reapplied too.
        this.setColor(color);
        for (Iterator<PointMarker> iter = markers.values().iterator(); iter.hasNext(); ) {
            final PointMarker marker = iter.next();
            final BitmapDrawable scaledDrawable = new BitmapDrawable(context.getResources(),
                    AppUtils.createSwatchBitmap(context, getColor()));
            final double opacity = getOpacity() / 255.0;
            marker.setAlpha((float) opacity);
            marker.setIcon(scaledDrawable);
        }
        refreshMap();
    }

    /**
     * Get marker by Id
     */
    public PointMarker getMarker(final String id) {
        // Returns null for an unknown id.
        return (PointMarker) markers.get(id);
    }

    public void setListener(PointListener listener) {
        this.listener = listener;
    }

    /**
     * Static accessor used by the anonymous marker listeners below.
     */
    public static PointListener getListener(final PointLayer layer) {
        return layer.listener;
    }

    @Override
    public void hideItems() {
        if (markers != null && !markers.isEmpty()) {
            for (Iterator<PointMarker> iter = markers.values().iterator(); iter.hasNext(); ) {
                final PointMarker marker = iter.next();
                // Hidden items can no longer be dragged, and their windows are closed.
                marker.setDraggable(false);
                closeInfoWindow(marker);
            }
            refreshMap();
        }
    }

    @Override
    public void applyTransparency(final int transparency) {
        // Like applyColor, this rebuilds icons from the layer colour, so per-point colours are
        // reset as well.
        this.setTransparency(transparency);
        for (Iterator<PointMarker> iter = markers.values().iterator(); iter.hasNext(); ) {
            final PointMarker marker = iter.next();
            final BitmapDrawable scaledDrawable = new BitmapDrawable(context.getResources(),
                    AppUtils.createSwatchBitmap(context, getColor()));
            final double opacity = getOpacity() / 255.0;
            marker.setAlpha((float) opacity);
            marker.setIcon(scaledDrawable);
        }
        this.refreshMap();
    }

    public List findNearbyPoints(final Waypoint point, final double meters) {
        final List result = new ArrayList();
        return result;
    }

    /**
     * Removes the last marker.
     *
     * @return point of the marker that is last afterwards, or null
     */
    public Waypoint popLastPoint() {
        // Keys are copied into an array because LinkedHashMap gives no direct access to its last
        // key. With markers added as A, B, C, this removes C and returns B's point; with one
        // marker it removes it and returns null.
        Waypoint pt = null;
        if (!markers.isEmpty()) {
            final String ids[] = (String[]) markers.keySet().toArray(new String[markers.size()]);
            removeMarker(ids[markers.size() - 1]);
            if (!markers.isEmpty()) {
                final String remainingIds[] = (String[]) markers.keySet().toArray(
                        new String[markers.size()]);
                final PointMarker next = (PointMarker) markers.get(remainingIds[markers.size() - 1]);
                pt = next.getRelatedObject();
            }
        }
        return pt;
    }

    /**
     * Removes the marker from the overlay, markers and items together so the two maps stay in
     * step.
     */
    public synchronized void removeMarker(final String id) {
        final PointMarker marker = (PointMarker) markers.get(id);
        closeInfoWindow(marker);
        mapView.getOverlayManager().remove(marker);
        markers.remove(id);
        getItems().remove(id);
        refreshMap();
    }

    public void updateMarker(final PointMarker marker) {
        // The passed marker supplies only the text; it is applied to the stored marker with the
        // same id.
        final PointMarker orig = (PointMarker) this.markers.get(marker.getId());
        final String text = marker.getSnippet();
        applyMarkerText(orig, text);
        refreshMap();
    }

    public final void applyMarkerText(final PointMarker marker, final String text) {
        // Null or empty text leaves the marker untouched, so an open window stays open.
        if (text == null || text.isEmpty()) {
            return;
        }
        if (editMode) {
            try {
                // Reuses the marker's own bubble if it has one, else makes a new one; the cast
                // assumes any existing window is a BubbleInfoWindow, and failures are rethrown
                // unchecked.
                BubbleInfoWindow iw = (BubbleInfoWindow) marker.getInfoWindow();
                if (iw == null) {
                    iw = new BubbleInfoWindow(Strings.infoBubble, mapView);
                }
                iw.setText(text);
                marker.setInfoWindow(iw);
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        marker.showInfoWindow();
                    }
                });
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } else {
            // Outside edit mode the text is ignored and any open window is closed.
            closeInfoWindow(marker);
        }
    }

    public final void setMarkerListeners(final PointMarker marker) {
        // Returns true (handled) only when this layer has focus and is the selected layer, and
        // then either shows a toast because the layer is hidden or passes the tap to the listener;
        // otherwise it returns false.
        marker.setOnMarkerClickListener(new PointMarker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final PointMarker marker, final MapView mapView) {
                AppLog.logWarning("point", "click");
                final Layer layer = MapFragment.getInstance().getSelected();
                if (getParent().hasFocus() && getParent().equals(layer)) {
                    if (!isVisible()) {
                        AppUtils.showToast("Make " + getName() + " visible.", context);
                        return true;
                    }
                    if (getListener(PointLayer.this) != null) {
                        getListener(PointLayer.this).onPointTap(marker, PointLayer.this);
                        return true;
                    }
                }
                return false;
            }
        });
        marker.setOnMarkerDragListener(new PointMarker.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(final PointMarker marker) {
                if (getListener(PointLayer.this) != null) {
                    getListener(PointLayer.this).onPointDragStart(marker, PointLayer.this);
                }
            }

            @Override
            public void onMarkerDrag(final PointMarker marker) {
                if (getListener(PointLayer.this) != null) {
                    getListener(PointLayer.this).onPointDrag(marker, PointLayer.this);
                } else {
                    // A drag without a listener is only logged; the drag continues.
                    AppLog.logError("onMarkerDrag", "mlistener is null");
                }
            }

            @Override
            public void onMarkerDragEnd(final PointMarker marker) {
                // After a drag the marker text is reset to the point's name before the listener is
                // told, which opens or closes the window according to editMode.
                final Waypoint point = marker.getRelatedObject();
                final String text = point.getName();
                updateMarkerText(PointLayer.this, marker, text);
                if (getListener(PointLayer.this) != null) {
                    getListener(PointLayer.this).onPointDragEnd(marker, PointLayer.this);
                }
            }
        });
    }

    /**
     * Static wrapper that applies text to a marker on the given layer.
     */
    public static void updateMarkerText(final PointLayer layer, final PointMarker marker,
                                        final String text) {
        layer.applyMarkerText(marker, text);
    }
}
