/*
 * Describes an offline tile archive for the map. It is built either from a file found on disk with
 * fixed defaults, or from the JSON that getTileSource wrote. Both constructors fill the same
 * fields with the same defaults (zoom 0 to 18, 256-pixel tiles, ".png"), so a source that is saved
 * and reloaded keeps its values. Only the file can change after construction.
 */
package app.source;

import android.net.Uri;

import app.model.Waypoint;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An offline tile archive: its file, zoom range, tile size and image file ending. getTileSource()
 * gives the JSON that a project stores and the JSON constructor reads back.
 */
public class TileSource {

    private final String name;
    private final int minZoom;
    private final int maxZoom;
    private final int tileSize;
    /**
     * Holds the image file ending, not a web address, and is stored under "file_ending".
     */
    private final String url;
    private File file;
    private final boolean local;
    /**
     * Archives that need an unlock code stay locked: the app has no way to enter one.
     */
    private final boolean unlocked = false;
    private final String bounds;

    public TileSource(File file) {
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        // Drops the extension after the last dot: "city.zip" gives "city" and "a.b.zip" gives
        // "a.b". A name such as ".zip", whose only dot comes first, is kept whole because dot is
        // then 0.
        this.name = dot > 0 ? fileName.substring(0, dot) : fileName;
        this.minZoom = 0;
        this.maxZoom = 18;
        this.tileSize = 256;
        this.url = ".png";
        this.file = file;
        this.local = true;
        this.bounds = null;
    }

    public TileSource(JSONObject json) throws JSONException {
        // name and file are required, and a missing one throws JSONException. The other keys fall
        // back to the file constructor's defaults.
        this.name = json.getString("name");
        this.minZoom = json.optInt("min_zoom", 0);
        this.maxZoom = json.optInt("max_zoom", 18);
        this.tileSize = json.optInt("tile_size", 256);
        this.url = json.optString("file_ending", ".png");
        this.file = new File(json.getString("file"));
        this.local = json.optBoolean("is_local", true);
        this.bounds = json.has("bounds") ? json.getString("bounds") : null;
    }

    public String getName() {
        return name;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public int getTileSize() {
        return tileSize;
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    /**
     * Centre of the bounds "west,south,east,north", or null without bounds.
     */
    public Waypoint getCenter() {
        if (bounds == null) {
            return null;
        }
        // Needs four comma-separated numbers: fewer parts throw ArrayIndexOutOfBoundsException,
        // and a part that is not a number throws NumberFormatException. For "10,40,12,44" the
        // centre is latitude (40+44)/2 = 42 and longitude (10+12)/2 = 11.
        String[] b = bounds.split(",");
        double west = Double.parseDouble(b[0]);
        double south = Double.parseDouble(b[1]);
        double east = Double.parseDouble(b[2]);
        double north = Double.parseDouble(b[3]);
        return new Waypoint((south + north) / 2, (west + east) / 2);
    }

    public JSONObject getTileSource() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("min_zoom", minZoom);
            json.put("max_zoom", maxZoom);
            json.put("tile_size", tileSize);
            json.put("file_ending", url);
            // The absolute path is stored so the JSON constructor can rebuild the File. After
            // setFile, the new path is written.
            json.put("file", file.getAbsolutePath());
            json.put("is_local", local);
            // Left out when there are no bounds, so the JSON constructor also gets null.
            if (bounds != null) json.put("bounds", bounds);
        } catch (JSONException e) {
            // Returns null instead of a partly filled object.
            return null;
        }
        return json;
    }
}
