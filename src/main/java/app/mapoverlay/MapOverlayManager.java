/*
 * Holds the osmdroid info windows shown on one MapView, plus a lazily loaded default icon, and
 * tears them all down together. addOverlay collects windows. release detaches each one, empties
 * the set and drops every reference. After release, getDefaultIcon returns null until mapView is
 * assigned again.
 */
package app.mapoverlay;

import android.graphics.drawable.Drawable;

import app.resources.Drawables;

import java.util.HashSet;
import java.util.Set;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class MapOverlayManager {

    /**
     * A HashSet, so adding the same window twice keeps a single entry and release detaches it
     * once.
     */
    public final Set<InfoWindow> overlays = new HashSet<>();
    public MapView mapView;
    public InfoWindow firstOverlay;
    public InfoWindow secondOverlay;
    public InfoWindow thirdOverlay;
    public Drawable defaultIcon;

    public MapOverlayManager(MapView mapView) {
        this.mapView = mapView;
    }

    public void addOverlay(InfoWindow overlay) {
        overlays.add(overlay);
    }

    public Drawable getDefaultIcon() {
        // The icon is loaded once from the map's context and then cached. While no map view or
        // context is available it returns null without caching anything.
        if (defaultIcon == null) {
            if (mapView == null
                    || mapView.getContext() == null
            )
                return null;
            defaultIcon = mapView.getContext()
                    .getResources()
                    .getDrawable(Drawables.overlayDefaultIcon);
        }
        return defaultIcon;
    }

    public void release() {
        synchronized (overlays) {
            for (InfoWindow overlay : overlays) {
                overlay.onDetach();
            }
            overlays.clear();
        }
        mapView = null;
        firstOverlay = null;
        secondOverlay = null;
        thirdOverlay = null;
        defaultIcon = null;
    }

}
