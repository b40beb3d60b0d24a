/*
 * Manages a map layer of circle overlays. addCircle builds a Polygon around a centre waypoint,
 * pairs the two in a Location2, stores it in the inherited items map and adds the Polygon to the
 * MapView overlay manager. The other methods walk those same items to restyle, show, hide, remove
 * or export them, checking marker and zone separately because either may be null. hideItems and
 * showItems toggle overlays that stay in the overlay manager, while hide, detach and destroy take
 * the overlays out of it.
 */
package app.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.content.ContextCompat;

import app.coordinate.Location2;
import app.model.Waypoint;
import app.overlay.Marker;
import app.prefs.AppUtils;
import app.prefs.GeometryType;
import app.resources.Drawables;
import app.shape.Polygon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayWithIW;

/**
 * Layer of circles: each item is a Location2 whose zone holds the circle polygon, keyed by
 * circle.getId().
 */
public class CircleLayer extends Layer {

    public final int fixedIndex = 0;
    /**
     * Set by setEditable and read by showItems.
     */
    public boolean editMode;
    public boolean modified;
    /**
     * Suffix for the next circle id; addCircle only increments it, so ids run c0, c1, c2 within
     * one layer.
     */
    public int nameCounter = 0;

    public CircleLayer ( String name, MapView mapView, Context context ) {
        super ( name, GeometryType.CIRCLE, mapView, context );
        setParent ( this );
        setIcon ( ContextCompat.getDrawable ( context, Drawables.circleLayer ) );
        // Replaces the random palette color that the Layer constructor picked through getColor;
        // addCircle later replaces it again.
        setColor ( Color.YELLOW );
    }

    @Override
    public void applyTransparency ( int transparency ) {
        // The percent is stored first because getOpacity derives alpha from it: 40 gives (100 -
        // 40) * 255 / 100 = 153, so markers get 153 / 255 = 0.6.
        setTransparency ( transparency );
        for ( Location2 location : getItems().values() ) {
            Marker marker = location.getMarker();
            // A circle from addCircle has only its zone.
            if ( marker == null ) {
                // Only the outline alpha changes; the fill alpha set in addCircle is left alone.
                if ( location.getZone() != null ) location.getZone().getOutlinePaint().setAlpha ( getOpacity() );
                continue;
            }
            // A fresh swatch bitmap in the current layer color keeps each marker icon in step with
            // the layer.
            BitmapDrawable iconDrawable = new BitmapDrawable (
               context.getResources(),
               AppUtils.createSwatchBitmap ( context, getColor ( ) )
            );
            marker.setAlpha ( ( float ) ( getOpacity() / 255.0 ) );
            marker.setIcon ( iconDrawable );
        }
        invalidateMap();
    }

    @Override
    public void setPoints ( List list ) {
    }

    @Override
    public BoundingBox getBoundingBox() {
        // Opposite extremes let the first waypoint set all four edges; with no waypoints the box
        // stays inverted, which is why getBoundsText checks getItemCount first.
        double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLat = - Double.MAX_VALUE, maxLon = - Double.MAX_VALUE;
        for ( Waypoint w : ( List< Waypoint > ) getPoints() ) {
            double lat = w.getLatitude();
            double lon = w.getLongitude();
            minLat = Math.min( minLat, lat );
            minLon = Math.min( minLon, lon );
            maxLat = Math.max( maxLat, lat );
            maxLon = Math.max( maxLon, lon );
        }
        // Argument order is north, east, south, west: centres (10, 20) and (12, 18) give 12, 20,
        // 10, 18. Only centres count; radii do not widen the box.
        return new BoundingBox ( maxLat, maxLon, minLat, minLon );
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    @Override
    public List getPoints() {
        // Items iterate in insertion order; items without a waypoint are skipped, so the list can
        // be shorter than getItemCount.
        List list = new ArrayList();
        for ( Location2 location : getItems().values() ) {
            Waypoint wp = location.getWaypoint();
            if ( wp != null ) list.add ( wp );
        }
        return list;
    }

    @Override
    public void hideItems() {
        // Overlays stay in the overlay manager and are only made invisible or disabled, so
        // showItems can bring them back.
        for ( Location2 location : getItems().values() ) {
            Marker marker = location.getMarker();
            Polygon polygon = location.getZone();
            if ( marker != null ) {
                marker.setVisible ( false );
                if ( marker.isInfoWindowOpen() ) marker.closeInfoWindow();
            }
            if ( polygon != null ) {
                polygon.setEnabled( false );
                if ( polygon.isInfoWindowOpen() ) polygon.closeInfoWindow();
            }
        }
        invalidateMap();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void hide() {
        // Takes overlays out of the overlay manager but keeps them in items; showItems only
        // re-enables overlays, so it does not re-add these.
        for ( Location2 location : getItems().values() ) {
            OverlayWithIW marker = location.getMarker();
            OverlayWithIW zone = location.getZone();
            if ( marker != null ) {
                if ( marker.isInfoWindowOpen() ) marker.closeInfoWindow();
                mapView.getOverlayManager().remove ( marker );
            }
            if ( zone != null ) {
                mapView.getOverlayManager().remove ( zone );
                if ( zone.isInfoWindowOpen() ) zone.closeInfoWindow();
            }
        }
        invalidateMap();
    }

    @Override
    public void detach() {
        // Like hide, but info windows are left as they are.
        for ( Location2 location : getItems().values() ) {
            Marker marker = location.getMarker();
            Polygon polygon = location.getZone();
            if ( marker != null ) {
                mapView.getOverlayManager().remove( marker );
            }
            if ( polygon != null ) {
                mapView.getOverlayManager().remove( polygon );
            }
        }
        invalidateMap();
    }

    @Override
    public void applyColor ( int color ) {
        setColor ( color );
        for ( Location2 location : getItems().values() ) {
            Marker marker = location.getMarker();
            if ( marker == null ) {
                // Paint.setColor also sets the paint's alpha from the color, so the layer opacity
                // is applied again after it.
                if ( location.getZone() != null ) location.getZone().getOutlinePaint().setColor ( getColor() );
                if ( location.getZone() != null ) location.getZone().getOutlinePaint().setAlpha ( getOpacity() );
                continue;
            }
            BitmapDrawable iconDrawable = new BitmapDrawable (
               context.getResources(),
               AppUtils.createSwatchBitmap ( context, getColor ( ) )
            );
            marker.setAlpha(( float ) ( getOpacity() / 255.0) );
            marker.setIcon(iconDrawable);
        }
        invalidateMap();
    }

    @Override
    public void destroy() {
        for ( Location2 location : getItems().values() ) {
            OverlayWithIW marker = location.getMarker();
            Polygon polygon = location.getZone();
            if ( marker != null ) {
                if ( marker.isInfoWindowOpen() ) marker.closeInfoWindow();
                mapView.getOverlayManager().remove( marker );
            }
            if ( polygon != null ) {
                mapView.getOverlayManager().remove( polygon );
            }
        }
        // Cleared only after the loop, which needs the items to find their overlays.
        getItems().clear();
        // An Integer object makes remove match by value; on a List, a plain int would select a
        // position instead.
        MapFragment.layers.remove ( Integer.valueOf ( getLayerId() ) );
        invalidateMap();
    }

    @Override
    public void setHasFocus ( boolean focus ) {
        super.setHasFocus ( focus );
    }

    @Override
    public void showItems() {
        for ( Location2 location : getItems().values() ) {
            Marker marker = location.getMarker();
            Polygon polygon = location.getZone();
            if ( marker != null ) {
                marker.setVisible ( true );
                // In edit mode, each overlay that is shown again opens its bubble again.
                if ( editMode ) marker.showInfoWindow();
            }
            if ( polygon != null ) {
               polygon.setEnabled( true );
                if ( editMode ) polygon.showInfoWindow();
            }
        }
        invalidateMap();
    }

    @Override
    public void setEditable ( boolean editable ) {
        this.editMode = editable;
        // Only markers get their info windows toggled; for zone-only circles this just records
        // editMode.
        for ( Location2 location : getItems().values() ) {
            Marker marker = location.getMarker();
            if ( marker == null ) continue;
            if ( this.editMode ) {
                marker.showInfoWindow();
            } else {
                if ( marker.isInfoWindowOpen() ) marker.closeInfoWindow();
            }
        }
        invalidateMap();
    }

    @Override
    public JSONObject toGeoJson() {
        JSONObject jsonObject;
        int layerSize = getItemCount();
        try {
            jsonObject = new JSONObject();
            // An empty layer yields null, the same result as a JSONException.
            if ( layerSize == 0 ) return null;
            boolean hasMultiple = true;
            // One item becomes a Point whose coordinates is a single array; more become a
            // MultiPoint with an array of such arrays.
            if ( layerSize == 1 ) {
                jsonObject.put( "type", "Point" );
                hasMultiple = false;

            } else {
                jsonObject.put( "type", "MultiPoint" );
            }
            jsonObject.put( "name", getName() );
            JSONArray coordinates = new JSONArray();
            JSONArray coordinate = null;
            for ( Waypoint w : ( List< Waypoint > ) getPoints() ) {
                // Each position is [lon, lat, altitude, {id, name, description, date}], longitude
                // first; a missing date is filled with the current time in milliseconds.
                coordinate = new JSONArray();
                coordinate.put( w.getLongitude() );
                coordinate.put( w.getLatitude() );
                coordinate.put ( w.getAltitude() );
                JSONObject desc = new JSONObject();
                desc.put( "id", w.getId() );
                desc.put( "name", w.getName() );
                desc.put( "description", w.getDescription() );
                desc.put( "date", w.getDate() == null ? System.currentTimeMillis() : w.getDate() );
                coordinate.put( desc );
                if ( hasMultiple ) coordinates.put( coordinate );
            }
            if ( hasMultiple ) {
                jsonObject.put( "coordinates", coordinates );
            } else {
                jsonObject.put( "coordinates", coordinate );
            }
            JSONObject properties = new JSONObject();
            properties.put( "name", getName());
            properties.put( "color", getColorHex() );
            properties.put( "transparency", getTransparency() );
            properties.put( "is_visible", isVisible() );
            properties.put( "has_focus", hasFocus() );
            jsonObject.put ( "properties", properties );

        } catch ( JSONException e ) {
            return null;
        }
        return jsonObject;
    }

    public Polygon addCircle ( Waypoint point, float radius, int color ) {
        // The layer color becomes the last added circle's color, which getColorHex then reports.
        setColor ( color );
        int r = Color.red ( color );
        int g = Color.green ( color );
        int b = Color.blue ( color );
        Polygon circle = new Polygon();
        circle.setId ( "c" + nameCounter );
        nameCounter++;
        circle.setRadius ( radius );
        circle.setCenter ( point );
        // 0.2 * 255 is 51.0, cast to 51, whatever the layer transparency.
        circle.setFillAlpha ( ( int ) ( 0.2 * 255 ) );
        circle.getOutlinePaint().setColor ( color );
        circle.getOutlinePaint().setStrokeWidth ( 2f );
        Location2 location = new Location2();
        location.setZone ( circle );
        location.setWaypoint ( point );
        getItems().put ( circle.getId(), location );
        // Drawn at once; layer opacity is applied only later, by applyTransparency or applyColor.
        mapView.getOverlayManager().add ( circle );
        mapView.invalidate();
        modified = true;
        return circle;
    }

    public final void invalidateMap() {
        mapView.invalidate();
    }
}
