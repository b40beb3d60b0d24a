/*
 * Holds the state and behaviour shared by map layers: name, type, color, transparency, visibility,
 * focus and an insertion-ordered map of Location2 items, with geometry-specific work left to
 * abstract methods. Static fields hold the context, settings, coordinate converter and an instance
 * counter shared across layers, and each constructor refreshes the context and settings.
 * formatBounds turns corner coordinates into text per the coordinate format setting, and
 * getBoundsText feeds it the subclass's bounding box. Colors come lazily from a resource palette,
 * and getOrCreateCache builds a LayerTable on first use.
 */
package app.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import app.coordinate.Location2;
import app.geo.convert.CoordinateConverter;
import app.model.Waypoint;
import app.monetize.AppSettings;
import app.prefs.AppLog;
import app.prefs.AppUtils;
import app.prefs.GeometryType;
import app.resources.Layouts;

import geo.crs.GeogCoordSystem;
import notes.LayerTable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

public abstract class Layer {
    /**
     * Static, so each constructor's assignment replaces the context for all layers; getColor and
     * getOrCreateCache read it.
     */
    public static Context context;
    public static final CoordinateConverter converter = new CoordinateConverter();
    /**
     * Rebuilt by each constructor; the static formatBounds reads it.
     */
    public static AppSettings settings;
    /**
     * Gives each new layer its id, and its value at call time suffixes cache table names.
     */
    public static int instanceCount;

    public abstract BoundingBox getBoundingBox();
    public abstract int getItemCount();
    public abstract List getPoints();
    public abstract void applyColor ( int color );
    public abstract void applyTransparency ( int transparency );
    public abstract boolean isEditable();
    public abstract void hide();
    public abstract void detach();
    public abstract void destroy();
    public abstract void setEditable ( boolean editable );
    public abstract JSONObject toGeoJson();
    public abstract void setPoints ( List<Waypoint> points );
    public abstract void showItems();
    public abstract void hideItems();

    public boolean visible = true;
    public boolean clickable = true;
    public boolean hasFocus;
    public String name;
    public String cacheKey;
    public GeometryType type;
    public Drawable icon;
    public int layerId;
    public int zoomLevel = 0;
    public int position;
    /**
     * Percent from 0, opaque, to 100, clear.
     */
    public int transparency = 0;
    public MapView mapView;
    public String[] columns;
    public String[] colorPalette;
    /**
     * Boxed so null can mean no color chosen yet.
     */
    public Integer color;
    public final LinkedHashMap<String, Location2> items = new LinkedHashMap<>();
    public Layer parent;
    public LayerTable cache;

    public Layer ( String name, GeometryType type, MapView mapView, Context context ) {
        this.mapView = mapView;
        this.context = context;
        setName ( name );
        setType ( type );
        // The counter is bumped only at the end, so the first layer gets id 0.
        setLayerId ( instanceCount );
        // Runs after setType and the context assignment because it checks the type and reads the
        // palette from the context's resources.
        getColor();
        settings = new AppSettings ( context );
        instanceCount++;
    }

    // Format 3 prints UTM grid values, format 4 prints MGRS, any other format prints degrees
    public static String formatBounds ( double south, double west, double north, double east ) {
        String bounds = "[]";
        try {
            // Any failure below, including a null settings before any layer exists or a UTM string
            // with too few or non-numeric tokens, reaches the catch and returns "[]".
            int boundsOption = settings.getCoordinateFormat();
            if ( boundsOption == 3 ) {
                String utm = converter.formatUtm ( south, west, GeogCoordSystem.getDefault(), settings.getUtmOption() );
                if ( utm == null ) return bounds;
                // The third and fourth space-separated tokens are parsed as integer grid values
                // for each corner.
                String[ ] temp = utm.split ( " " );
                int minx = Integer.parseInt ( temp[ 2 ] );
                int miny = Integer.parseInt ( temp[ 3 ] );
                utm = converter.formatUtm ( north, east, GeogCoordSystem.getDefault(), settings.getUtmOption() );
                if ( utm == null ) return bounds;
                temp = utm.split ( " " );
                int maxx = Integer.parseInt ( temp[ 2 ] );
                int maxy = Integer.parseInt ( temp[ 3 ] );
                bounds = "minx, miny = " + minx + ", " + miny + "\nmaxx, maxy = " + maxx + ", " + maxy;
            } else if ( boundsOption == 4 ) {
                bounds = "sw = " + converter.formatMgrs ( south, west, settings.getMgrsPrecision() ) + "\nne = " + converter.formatMgrs ( north, east, settings.getMgrsPrecision() );
            } else {
                boolean isDefaultCoordSys = settings.getCoordinateSystem().sameAs ( GeogCoordSystem.getDefault() );
                if ( !isDefaultCoordSys ) {
                    // convertIfNeeded's result is read as latitude at index 0 and longitude at 1.
                    double[] swCoords = converter.convertIfNeeded ( south, west, GeogCoordSystem.getDefault (), settings.getCoordinateSystem() );
                    south = swCoords[ 0 ];
                    west = swCoords[ 1 ];
                    double[] neCoords = converter.convertIfNeeded ( north, east, GeogCoordSystem.getDefault (), settings.getCoordinateSystem() );
                    north = neCoords[ 0 ];
                    east = neCoords[ 1 ];
                }
                bounds = "sw = " + AppUtils.formatWithPattern ( south, "%.4f" ) + ", " + AppUtils.formatWithPattern ( west, "%.4f" ) + "\n" +
                        "ne = " + AppUtils.formatWithPattern ( north, "%.4f" ) + ", " + AppUtils.formatWithPattern ( east, "%.4f" );
                }
            return bounds;
        } catch ( Exception e ) {}
        return bounds;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        // Null until getOrCreateCache builds the key.
        return cacheKey;
    }

    public int getOpacity() {
        int alpha = 0;
        // Integer math truncates: 40 gives 60 * 255 / 100 = 153, 0 gives 255, 100 gives 0. Nothing
        // clamps, so transparency must stay within 0 to 100.
        alpha = ( 100 - transparency ) * 255 / 100;
        return alpha;
    }

    public void setColumns ( String[ ] columns ) {
        this.columns = columns;
    }

    public String[ ] getColumns() {
        return columns;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public LinkedHashMap<String, Location2> getItems() {
        return items;
    }

    public String getBoundsText() {
        String bounds = "[ ]";
        // Returns "[ ]", with a space unlike formatBounds' "[]", before asking for the box of an
        // empty layer.
        if ( getItemCount() == 0 ) return bounds;
        BoundingBox bBox = getBoundingBox();
        return formatBounds ( bBox.getLatSouth(), bBox.getLonWest(), bBox.getLatNorth(), bBox.getLonEast() );
    }

    public Layer getParent() {
        return parent;
    }

    public int getPosition() {
        return position;
    }

    public LayerTable getOrCreateCache() {
        // The key is built once, with the table, so it keeps naming that table.
        if ( cache != null ) return cache;
        try {
            // getBytes uses the platform default charset; a failure is logged and the fallback
            // below takes over.
            cacheKey = AppUtils.md5Hex ( getName ( ).getBytes ( ) );
        } catch ( Exception e ) {
            AppLog.logError ( "cld_err", e.getMessage ( ) );
            cacheKey = null;
        }
        if ( cacheKey == null ) {
            cacheKey = getName ( ).replaceAll ( "[^a-zA-Z0-9]", "_" ) + instanceCount;
        }
        // instanceCount here is the live count, not this layer's id: with the fallback, name
        // "Trail 1" and a count of 3 give "table_Trail_133".
        cacheKey = "table_" + cacheKey + instanceCount;
        if ( cache == null ) {
            cache = new LayerTable(context, cacheKey, columns );
        }
        return cache;
    }

    public GeometryType getType() {
        return type;
    }

    public int getTransparency() {
        return transparency;
    }

    public int getColor() {
        String hex;
        // Raster layers always report white, overwriting any earlier color.
        if ( getType() == GeometryType.RASTER ) {
            setColor ( Color.WHITE );
            return color;
        } else {
            if ( colorPalette == null ) {
                colorPalette = context.getResources().getStringArray ( Layouts.layerColors );
            }
        }
        if ( color == null ) {
            Random random = new Random();
            // Picked only while no color is set, so it happens once; palette entries must be
            // strings Color.parseColor accepts.
            hex = colorPalette[ random.nextInt ( colorPalette.length ) ];
            setColor ( Color.parseColor ( hex ) );
        }
        return color;
    }

    public boolean hasFocus() {
        return hasFocus;
    }

    public int getLayerId() {
        return layerId;
    }

    public LayerTable getCache() {
        return cache;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel ( int zoomLevel ) {
        this.zoomLevel = zoomLevel;
    }

    public void setName ( String name ) {
        this.name = name;
    }

    public void setClickable ( boolean clickable ) {
        this.clickable = clickable;
    }

    public void setTransparency ( int transparency ) {
        this.transparency = transparency;
    }

    public void setType ( GeometryType type ) {
        this.type = type;
    }

    public void setIcon ( Drawable icon ) {
        this.icon = icon;
    }

    public void setPosition ( int position ) {
        this.position = position;
    }

    public void setVisible ( boolean visible ) {
        // Stored before the items change; failures are logged, not rethrown, so the flag keeps its
        // new value either way.
        this.visible = visible;
        if ( isVisible() ) {
            try {
                showItems();
            } catch ( Exception e ) {
                AppLog.logError ( "sv_err", e.getMessage ( ) );
            }
        } else {
            try {
                hideItems();
            } catch ( Exception e ) {
                AppLog.logError ( "h_err", e.getMessage ( ) );
            }
        }
    }

    public void setParent ( Layer parent ) {
        this.parent = parent;
    }

    public void setLayerId ( int layerId ) {
        this.layerId = layerId;
    }

    public void setColor ( int color ) {
        this.color = color;
    }

    public void setHasFocus ( boolean hasFocus ) {
        this.hasFocus = hasFocus;
    }

    @Override
    public String toString() {
        return "Layer{" +
                "name='" + name + '\'' +
                ", layerId=" + layerId +
                ", type=" + type +
                ", hasFocus=" + hasFocus +
                '}';
    }

    public String getColorHex() {
        // An opaque color gives eight hex digits, alpha first, which substring(2) drops:
        // Color.YELLOW, 0xFFFFFF00, gives "ffffff00" and so "#ffff00".
        String hex = "#" + Integer.toHexString ( getColor() ).substring ( 2 );
        return hex;
    }
}
