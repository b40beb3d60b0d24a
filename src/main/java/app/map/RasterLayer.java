/*
 * Shows one tile source on the map, either as the map's base tile provider or as a tile overlay on
 * top of it. The constructor hands the source to a TileLoader. When loading finishes, its listener
 * starts a background ArchiveLoader: for a .tiles file it checks the unlock state, and for a .zip
 * it reads metadata.json and the tile entries to find bounds, then places a centre marker and
 * zooms there. Work on the map view is mostly posted to the UI thread through the Activity held as
 * the layer context. Bounds, zoom limits, the marker and the load count are fields written by that
 * thread and read by the layer's other methods.
 */
package app.map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.model.Waypoint;
import app.overlay.Marker;
import androidx.core.content.ContextCompat;
import app.prefs.AppInfo;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.prefs.GeometryType;
import app.resources.Drawables;
import app.resources.StringIds;
import app.resources.Strings;
import app.source.TileSource;
import app.tileprovider.TileLoader;
import app.ui.BubbleInfoWindow;
import app.ui.TileOverlay;

import com.selvotra.core.activities.ContactActivity;
import com.selvotra.core.libhandlers.LibCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;

/**
 * A read-only layer: the editing, colour and point setters do nothing, and its item count is
 * loadCount.
 */
public class RasterLayer extends Layer {

    /**
     * Tag passed to AppLog when toGeoJson fails.
     */
    private final String layerName = "RasterLayer";
    private TileOverlay tileOverlay;
    /**
     * Set only by ArchiveLoader for .zip sources, so getBoundingBox returns null for .tiles
     * sources and before loading ends.
     */
    private BoundingBox bounds;
    /**
     * Converts tile z/x/y numbers to lon/lat when bounds must be derived from the tile entries.
     */
    private final LibCore core = new LibCore();

    /**
     * Centre marker from the latest addMarker call; each call replaces this reference.
     */
    private Marker marker;
    int markerCount = 0;
    /**
     * Defaults that initSource replaces with the source's limits, and that ArchiveLoader may
     * replace again from metadata.json; minZoom also decides when the centre marker is visible.
     */
    int maxZoom = 13;
    int minZoom = 9;
    private final TileSource source;
    private final boolean isOverlay;
    /**
     * Reported by getItemCount: set to 1 once a .tiles source is installed, and raised by one each
     * time a source is added as an overlay.
     */
    private int loadCount = 0;

    public RasterLayer(TileSource source, boolean isOverlay, final MapView mapView, final Context context) {
        super(source.getName(), GeometryType.RASTER, mapView, context);
        setParent(this);
        setIcon(ContextCompat.getDrawable(context, Drawables.rasterIcon));
        this.source = source;
        this.isOverlay = isOverlay;
        // Loading starts at construction, so the layer fills in asynchronously after the
        // constructor returns.
        initSource(source, isOverlay);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void setEditable(boolean editable) {}

    /**
     * Takes the overlay and marker off the map without releasing anything, the same steps as
     * detach. For a base-layer source tileOverlay stays null, so the base tiles remain on screen.
     */
    @Override
    public void hide() {
        mapView.getOverlayManager().remove(tileOverlay);
        if (marker != null) {
            mapView.getOverlayManager().remove(marker);
        }
        mapView.invalidate();
    }

    /**
     * Keeps the overlay registered but stops it drawing; does nothing for base-layer sources,
     * whose tileOverlay stays null.
     */
    @Override
    public void hideItems() {
        if (tileOverlay != null) {
            tileOverlay.hide();
            mapView.invalidate();
        }
    }

    @Override
    public void detach() {
        mapView.getOverlayManager().remove(tileOverlay);
        if (marker != null) {
            mapView.getOverlayManager().remove(marker);
        }
        mapView.invalidate();
    }

    /**
     * Closes the marker's info window before removing it, then unregisters the layer from
     * MapFragment.layers by its id.
     */
    @Override
    public void destroy() {
        if (marker != null) {
            closeInfoWindow(marker);
            mapView.getOverlayManager().remove(marker);
        }
        mapView.getOverlayManager().remove(tileOverlay);
        mapView.invalidate();
        MapFragment.layers.remove(Integer.valueOf(getLayerId()));
    }

    @Override
    public void showItems() {
        if (tileOverlay != null) {
            tileOverlay.show();
            mapView.invalidate();
        }
    }

    /**
     * Any failure while filling the object is logged and null is returned, so callers must handle
     * null.
     */
    @Override
    public JSONObject toGeoJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "Raster");
            jsonObject.put("name", getName());
            JSONObject properties = new JSONObject();
            properties.put("name", getName());
            properties.put("color", getColorHex());
            properties.put("transparency", getTransparency());
            properties.put("is_visible", isVisible());
            properties.put("has_focus", hasFocus());
            properties.put("tilesource", source.getTileSource());
            properties.put("is_overlay", isOverlay);
            jsonObject.put("properties", properties);
            return jsonObject;
        } catch (Exception e) {
            AppLog.logError(layerName, e.getMessage());
            return null;
        }
    }

    /**
     * The value is stored first so it is kept even when no overlay exists yet; the alpha applied
     * comes from getOpacity.
     */
    @Override
    public void applyTransparency(int transparency) {
        setTransparency(transparency);
        if (tileOverlay != null) {
            tileOverlay.setAlpha(getOpacity());
            mapView.invalidate();
        }
    }

    @Override
    public void applyColor(int selectedColor) {}

    /**
     * Raster layers have no vertex list; this always returns null.
     */
    @Override
    public List getPoints() {
        return null;
    }

    @Override
    public void setPoints(List points) {}

    @Override
    public BoundingBox getBoundingBox() {
        return bounds;
    }

    /**
     * Places a non-draggable centre marker at the waypoint, titled M1, M2 and so on from
     * markerCount, and opens its bubble. It then installs a zoom-button listener that hides the
     * marker and bubble above minZoom and shows them again at or below it. Called from the
     * ArchiveLoader thread, so the redraw is posted to the UI thread.
     */
    private void addMarker(Waypoint waypoint) {
        markerCount++;
        // The colour is resolved before the waypoint is changed, so a waypoint without a colour
        // ends up with the layer's colour.
        int color = waypoint.getColor() == null ? getColor() : waypoint.getColor().intValue();
        marker = new Marker(mapView);
        marker.setTitle("M" + markerCount);
        marker.setWaypoint(waypoint);
        marker.setDraggable(false);
        marker.setVisible(true);
        marker.setAnchor(0.5F, 0.5F);
        marker.setIcon(ContextCompat.getDrawable(context, Drawables.rasterIcon));
        // The marker id must be copied to the waypoint before the empty-name check, because that
        // id becomes the fallback name.
        waypoint.setMarkerId(marker.getId());
        if (waypoint.getName().isEmpty()) {
            waypoint.setName(waypoint.getMarkerId());
        }
        marker.setLabel(waypoint.getName());
        if (waypoint.getColor() == null) {
            waypoint.setColor(color);
        }
        BubbleInfoWindow infoWindow = new BubbleInfoWindow(Strings.bubbleLayout, mapView);
        infoWindow.setText(waypoint.getName());
        marker.setInfoWindow(infoWindow);
        showInfoWindow(marker);
        mapView.getOverlayManager().add(marker);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate();
            }
        });
        final IMapController controller = mapView.getController();
        // The zoom buttons now call this listener, so it performs the zoom itself before deciding
        // visibility. Example: with minZoom 9, zooming from 9 to 10 hides the marker and closes
        // its bubble; zooming back to 9 shows both again.
        mapView.getZoomController().setOnZoomListener(new CustomZoomButtonsController.OnZoomListener() {
            @Override
            public void onZoom(boolean zoomIn) {
                if (zoomIn) {
                    controller.zoomIn();
                } else {
                    controller.zoomOut();
                }
                // The marker only shows while zoomed out to the layer's minimum zoom or below
                if (mapView.getZoomLevelDouble() > minZoom) {
                    marker.setVisible(false);
                    closeInfoWindow(marker);
                } else {
                    marker.setVisible(true);
                    // Avoids reopening a bubble that is already showing.
                    if (!marker.isInfoWindowOpen()) {
                        showInfoWindow(marker);
                    }
                }
                mapView.invalidate();
            }

            @Override
            public void onVisibilityChanged(boolean visible) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return loadCount;
    }

    private void setBounds(BoundingBox box) {
        bounds = box;
    }

    /**
     * Copies the source's zoom range into the layer, then builds an XYTileSource from the source's
     * name, zoom range, tile size and getUrl(), with an empty base-URL array. The listener is
     * attached before load, so a completion reported during load still reaches it.
     */
    private void initSource(TileSource tileSource, boolean isOverlay) {
        // A missing source only shows a toast; the layer stays empty with its default zoom limits.
        if (tileSource == null) {
            AppUtils.showToast(context.getString(StringIds.noSourceMessage), context);
            return;
        }
        minZoom = tileSource.getMinZoom();
        maxZoom = tileSource.getMaxZoom();
        XYTileSource config = new XYTileSource(tileSource.getName(), tileSource.getMinZoom(), tileSource.getMaxZoom(), tileSource.getTileSize(), tileSource.getUrl(), new String[0]);
        SimpleRegisterReceiver cache = new SimpleRegisterReceiver(context);
        // The loader's name is the file name up to its first dot, e.g. "coast.v2.zip" gives
        // "coast".
        TileLoader loader = new TileLoader(cache, new File(tileSource.getFile().getPath()).getName().split("\\.")[0]);
        loader.setConfig(config);
        loader.setListener(new TileLoadListener(this, tileSource, loader, isOverlay));
        loader.load(cache, tileSource, context);
    }

    /**
     * Carries the layer, source, loader and overlay flag that the archive step needs. onLoaded
     * runs ArchiveLoader on a new thread instead of the thread that calls it.
     */
    static class TileLoadListener implements TileLoader.LoadListener {
        private final RasterLayer owner;
        private final TileSource source;
        private final TileLoader loader;
        private final boolean isOverlay;

        TileLoadListener(RasterLayer layer, TileSource source, TileLoader loader, boolean isOverlay) {
            this.owner = layer;
            this.source = source;
            this.loader = loader;
            this.isOverlay = isOverlay;
        }

        @Override
        public void onLoaded() {
            new Thread(new ArchiveLoader(this)).start();
        }

        /**
         * Load failures are shown to the user as an alert built with the shared layer context.
         */
        @Override
        public void onError(String msg) {
            AppUtils.showAlert("Error", msg, context);
        }

        static class ArchiveLoader implements Runnable {
            private final TileLoadListener listener;

            ArchiveLoader(TileLoadListener listenerParam) {
                this.listener = listenerParam;
            }

            /**
             * Branches on the file extension. A .tiles file is installed as the base provider only
             * when unlocked. A .zip is first scanned for bounds. Every non-.tiles file is then
             * added as an overlay or as the base provider, according to isOverlay.
             */
            @Override
            public void run() {
                BoundingBox boundingBox = null;
                // -9999 marks the zoom as not known yet; it is replaced by the metadata zoom or by
                // the first tile's zoom.
                int minZoom = -9999;
                if (listener.source.getFile().getAbsolutePath().endsWith(".tiles")) {
                    // A locked .tiles file is never loaded: the user gets a dialog and the method
                    // returns.
                    if (!listener.source.isUnlocked()) {
                        // Underscores in the source name become spaces for the dialog title.
                        final String name = listener.source.getName().replace("_", " ");
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(name);
                                builder.setMessage("Access to this file is restricted. Contact developer to purchase unlock code?");
                                // OK opens a pre-filled contact message about the unlock code, the
                                // neutral button opens the channel through MapFragment, and cancel
                                // only closes the dialog.
                                builder.setPositiveButton(android.R.string.ok, new PurchaseClickListener(ArchiveLoader.this, name));
                                builder.setNeutralButton(context.getString(StringIds.purchaseLabel), new ConfirmClickListener(ArchiveLoader.this));
                                builder.setNegativeButton(android.R.string.cancel, new DismissClickListener(ArchiveLoader.this));
                                builder.create().show();
                            }
                        });
                        return;
                    }
                    // The map's view is changed on the UI thread.
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stops the map fetching tiles over the network, so only the loader
                            // supplies tiles.
                            listener.owner.mapView.setUseDataConnection(false);
                            listener.owner.mapView.setTileProvider(listener.loader);
                            listener.owner.mapView.invalidate();
                            try {
                                // Centres on the source's stated centre at its minimum zoom;
                                // loadCount becomes 1 only if that succeeds, and any failure is
                                // only logged.
                                Waypoint point = listener.source.getCenter();
                                MapFragment.getInstance().centerMap(point.getLatitude(), point.getLongitude(), listener.source.getMinZoom());
                                listener.owner.loadCount = 1;
                            } catch (Exception e) {
                                AppLog.logError("_err", e.getMessage());
                            }
                        }
                    });
                } else {
                    if (listener.source.getFile().getAbsolutePath().endsWith(".zip")) {
                        try {
                            // basename is the archive's file name without ".zip", e.g. "coast.zip"
                            // gives "coast"; it is used to spot entries nested in a folder of that
                            // name.
                            String sourceName = new File(listener.source.getUri().getPath()).getName();
                            String basename = sourceName.replace(".zip", "").trim();
                            File file;
                            // Local sources are read where they are; other sources are expected as
                            // a same-named copy in the app's external files directory. If that
                            // file is missing, no bounds or marker are produced, but the tiles are
                            // still attached further down.
                            if (listener.source.isLocal()) {
                                file = listener.source.getFile();
                            } else {
                                file = new File(context.getExternalFilesDir(null), sourceName);
                            }
                            if (file.exists()) {
                                listener.source.setFile(file);
                                // Metadata is streamed from the source Uri through the content
                                // resolver, while the tile scan further down opens the file
                                // directly with ZipFile.
                                InputStream inputStream = context.getContentResolver().openInputStream(listener.source.getUri());
                                // 1 when the tile folders sit inside a folder named after the archive
                                int dirOffset = 0;
                                if (inputStream != null) {
                                    // The first pass reads every entry once, detecting folder
                                    // nesting and parsing metadata.json.
                                    ZipInputStream zipInputStream = new ZipInputStream(inputStream);
                                    minZoom = -9999;
                                    while (true) {
                                        ZipEntry entry = zipInputStream.getNextEntry();
                                        if (entry == null) {
                                            break;
                                        }
                                        AppLog.logWarning("RasterLayer", String.format("basename = %s : entry = %s", basename, entry.getName()));
                                        // Any entry starting with the basename sets dirOffset to 1
                                        // for the whole archive. For example,
                                        // "coast/12/2200/1400.png" splits into coast, 12, 2200 and
                                        // 1400.png, so z sits at index 1.
                                        if (entry.getName().startsWith(basename)) {
                                            dirOffset = 1;
                                        }
                                        // Any non-directory entry whose path contains
                                        // metadata.json is read fully in 1 KB chunks; if several
                                        // match, later ones overwrite the earlier values.
                                        if (!entry.isDirectory() && entry.getName().contains("metadata.json")) {
                                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                            byte[] buffer = new byte[1024];
                                            for (int length = zipInputStream.read(buffer); length != -1; length = zipInputStream.read(buffer)) {
                                                byteArrayOutputStream.write(buffer, 0, length);
                                            }
                                            String metadataJson = byteArrayOutputStream.toString();
                                            JSONObject jsonObject = new JSONObject(metadataJson);
                                            // A metadata file without "name" throws JSONException
                                            // here. That ends the scan and skips the bounds,
                                            // marker and zoom steps, though the tiles are still
                                            // attached below.
                                            jsonObject.getString("name");
                                            if (jsonObject.has("minZoom")) {
                                                listener.owner.minZoom = jsonObject.getInt("minZoom");
                                            }
                                            // From here the local zoom is the metadata's minZoom
                                            // or, if that is absent, the source minimum copied in
                                            // initSource; it limits the tile scan and is the zoom
                                            // used to centre the map.
                                            minZoom = listener.owner.minZoom;
                                            if (jsonObject.has("maxZoom")) {
                                                listener.owner.maxZoom = jsonObject.getInt("maxZoom");
                                            }
                                            if (jsonObject.has("bounds")) {
                                                // Bounds are read as west,south,east,north:
                                                // "10,45,12,47" gives north 47, east 12, south 45,
                                                // west 10, matching BoundingBox's argument order of
                                                // north, east, south, west.
                                                String[] boundsString = jsonObject.getString("bounds").split(",");
                                                boundingBox = new BoundingBox(Double.parseDouble(boundsString[3]), Double.parseDouble(boundsString[2]), Double.parseDouble(boundsString[1]), Double.parseDouble(boundsString[0]));
                                            }
                                            zipInputStream.closeEntry();
                                        }
                                    }
                                    zipInputStream.close();
                                } else {
                                    minZoom = -9999;
                                }
                                if (boundingBox == null) {
                                    // No bounds in the metadata: derive them from the tiles of the first zoom level found
                                    ZipFile zipFile = new ZipFile(file);
                                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                                    double minLat = Double.MAX_VALUE;
                                    double minLon = Double.MAX_VALUE;
                                    double maxLat = -Double.MAX_VALUE;
                                    double maxLon = -Double.MAX_VALUE;
                                    while (true) {
                                        if (!entries.hasMoreElements()) {
                                            break;
                                        }
                                        ZipEntry entry = entries.nextElement();
                                        // Tile paths are read as z/x/y.png after the optional
                                        // folder; a non-numeric part throws NumberFormatException,
                                        // which the final catch logs.
                                        String[] p = entry.getName().split("/");
                                        if (entry.getName().endsWith(".png")) {
                                            int z = Integer.parseInt(p[dirOffset]);
                                            // The first tile's zoom fixes the scan zoom when none
                                            // is set yet. The scan stops at the first tile from
                                            // another zoom, so only the leading run of same-zoom
                                            // entries, in archive order, counts.
                                            if (minZoom == -9999) {
                                                minZoom = z;
                                            } else if (z != minZoom) {
                                                break;
                                            }
                                            int x = Integer.parseInt(p[dirOffset + 1]);
                                            int y = Integer.parseInt(p[dirOffset + 2].split("\\.")[0]);
                                            // Each tile contributes two corners, (x, y+1) and
                                            // (x+1, y), read back as lon at index 0 and lat at
                                            // index 1; e.g. tile 12/2200/1400 uses 12/2200/1401
                                            // and 12/2201/1400.
                                            double[] lonLat = listener.owner.core.zxyToLonLat(z, x, y + 1);
                                            double pLon = lonLat[0];
                                            double pLat = lonLat[1];
                                            minLat = Math.min(minLat, pLat);
                                            minLon = Math.min(minLon, pLon);
                                            maxLat = Math.max(maxLat, pLat);
                                            maxLon = Math.max(maxLon, pLon);
                                            double[] lonLat2 = listener.owner.core.zxyToLonLat(z, x + 1, y);
                                            double pLon2 = lonLat2[0];
                                            double pLat2 = lonLat2[1];
                                            double minLat2 = Math.min(minLat, pLat2);
                                            double minLon2 = Math.min(minLon, pLon2);
                                            double maxLat2 = Math.max(maxLat, pLat2);
                                            double maxLon2 = Math.max(maxLon, pLon2);
                                            // The box grows to cover every tile seen so far; the
                                            // running minimum and maximum values carry into the
                                            // next tile through the four locals.
                                            if (boundingBox == null) {
                                                boundingBox = new BoundingBox(maxLat2, maxLon2, minLat2, minLon2);
                                            } else {
                                                boundingBox = new BoundingBox(
                                                        Math.max(maxLat2, boundingBox.getLatNorth()),
                                                        Math.max(maxLon2, boundingBox.getLonEast()),
                                                        Math.min(minLat2, boundingBox.getLatSouth()),
                                                        Math.min(minLon2, boundingBox.getLonWest()));
                                            }
                                            minLat = minLat2;
                                            minLon = minLon2;
                                            maxLat = maxLat2;
                                            maxLon = maxLon2;
                                        }
                                    }
                                    zipFile.close();
                                }
                            }
                            // A box exists only when the metadata or the tile scan produced one,
                            // and in both cases minZoom already holds a real zoom by this point.
                            if (boundingBox != null) {
                                // setBounds feeds getBoundingBox; the marker goes at the box
                                // centre and carries the source name.
                                listener.owner.setBounds(boundingBox);
                                Waypoint point = new Waypoint(boundingBox.getCenterLatitude(), boundingBox.getCenterLongitude());
                                point.setName(listener.source.getName());
                                listener.owner.addMarker(point);
                                ((Activity) Layer.context).runOnUiThread(new ZoomToBoundsRunnable(this, boundingBox, minZoom));
                            }
                        } catch (JSONException e) {
                            AppLog.logError("_off_json", e.getMessage());
                        } catch (FileNotFoundException e) {
                            AppLog.logError("_off_fnf", e.getMessage());
                        } catch (ZipException e) {
                            AppLog.logError("_off_zip", e.getMessage());
                        } catch (IOException e) {
                            AppLog.logError("_off_io", e.getMessage());
                        } catch (Exception e) {
                            AppLog.logError("_off_e", e.getMessage());
                        }
                    }
                    // Reached for every non-.tiles source, even after an exception above, so the
                    // tiles are attached even when no bounds were found.
                    listener.owner.mapView.setUseDataConnection(false);
                    // Overlay sources get a new TileOverlay above the current base map and raise
                    // loadCount. Base sources replace the map's tile provider on the UI thread and
                    // leave loadCount unchanged.
                    if (listener.isOverlay) {
                        listener.owner.loadCount++;
                        listener.owner.tileOverlay = new TileOverlay(listener.loader, Layer.context);
                        listener.owner.mapView.getOverlayManager().add(listener.owner.tileOverlay);
                        // Re-applies the stored transparency now that the overlay exists.
                        listener.owner.setTransparency(listener.owner.getTransparency());
                    } else {
                        ((Activity) Layer.context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.owner.mapView.setTileProvider(listener.loader);
                                listener.owner.mapView.invalidate();
                            }
                        });
                    }
                    ((Activity) Layer.context).runOnUiThread(new InvalidateMapRunnable(this));
                }
            }

            /**
             * Builds a subject from the app name, its version name and the source title, then
             * opens a contact message through ContactActivity with a fixed request text and the
             * contact taken from resources.
             */
            static class PurchaseClickListener implements DialogInterface.OnClickListener {
                private final ArchiveLoader loader;
                private final String title;

                PurchaseClickListener(ArchiveLoader loader, String title) {
                    this.loader = loader;
                    this.title = title;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppInfo appInfo = new AppInfo();
                    ContactActivity contact = new ContactActivity();
                    String subject = context.getString(StringIds.appName) + " " + appInfo.getVersionName(context) + "\n\n";
                    contact.openWhatsApp(subject + "Offline Map Source - " + title, "I'd like to purchase the unlock code for this offline map.", context, context.getString(StringIds.whatsappContact));
                    dialog.dismiss();
                }
            }

            /**
             * Hands off to MapFragment's channel-opening method, then closes the dialog.
             */
            static class ConfirmClickListener implements DialogInterface.OnClickListener {
                private final ArchiveLoader loader;

                ConfirmClickListener(ArchiveLoader loader) {
                    this.loader = loader;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MapFragment.getInstance().openWhatsappChannel();
                    dialog.dismiss();
                }
            }

            static class DismissClickListener implements DialogInterface.OnClickListener {
                private final ArchiveLoader loader;

                DismissClickListener(ArchiveLoader loader) {
                    this.loader = loader;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }

            /**
             * Posted to the UI thread so the map is centred there, on the bounds centre at the
             * zoom found during the scan.
             */
            static class ZoomToBoundsRunnable implements Runnable {
                private final ArchiveLoader loader;
                private final BoundingBox bounds;
                private final int zoom;

                ZoomToBoundsRunnable(ArchiveLoader loaderParam, BoundingBox bounds, int zoom) {
                    this.loader = loaderParam;
                    this.bounds = bounds;
                    this.zoom = zoom;
                }

                @Override
                public void run() {
                    MapFragment.getInstance().centerMap(bounds.getCenterLatitude(), bounds.getCenterLongitude(), zoom);
                }
            }

            /**
             * Final redraw, posted on every path of the non-.tiles branch.
             */
            static class InvalidateMapRunnable implements Runnable {
                private final ArchiveLoader loader;

                InvalidateMapRunnable(ArchiveLoader loader) {
                    this.loader = loader;
                }

                @Override
                public void run() {
                    loader.listener.owner.mapView.invalidate();
                }
            }
        }
    }

    /**
     * Only markers with an info window get one opened; the call is posted to the UI thread because
     * addMarker runs on the loader thread.
     */
    private void showInfoWindow(final Marker marker) {
        if (marker.getInfoWindow() != null) {
            ((Activity) Layer.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    marker.showInfoWindow();
                }
            });
        }
    }

    /**
     * Closes only a window that is open; the check runs on the calling thread and the close itself
     * on the UI thread.
     */
    private void closeInfoWindow(final Marker marker) {
        if (marker.getInfoWindow() != null) {
            if (marker.isInfoWindowOpen()) {
                ((Activity) Layer.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        marker.closeInfoWindow();
                    }
                });
            }
        }
    }
}
