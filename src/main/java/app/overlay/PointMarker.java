/*
 * Narrows osmdroid's marker click and drag callbacks to PointMarker. Each setter wraps the given
 * listener in osmdroid's interface and casts the marker it receives. Position, waypoint and id
 * handling stay as in Marker. Each call replaces the wrapper that the previous call set.
 */
package app.overlay;

import org.osmdroid.views.MapView;

/**
 * Marker of a point layer. Its click and drag listeners receive the PointMarker itself.
 */
public class PointMarker extends Marker {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(PointMarker marker, MapView mapView);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(PointMarker marker);

        void onMarkerDrag(PointMarker marker);

        void onMarkerDragEnd(PointMarker marker);
    }

    public PointMarker(MapView mapView) {
        super(mapView);
    }

    public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
        // This call resolves to osmdroid's setter, not to this method, because the anonymous class
        // has osmdroid's listener type.
        setOnMarkerClickListener(new org.osmdroid.views.overlay.Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(org.osmdroid.views.overlay.Marker marker, MapView mapView) {
                // osmdroid passes the clicked marker, which is this one, so the cast holds.
                return listener.onMarkerClick((PointMarker) marker, mapView);
            }
        });
    }

    public void setOnMarkerDragListener(final OnMarkerDragListener listener) {
        // osmdroid calls start once, drag on each move, then end. Each call is forwarded unchanged
        // apart from the cast.
        setOnMarkerDragListener(new org.osmdroid.views.overlay.Marker.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(org.osmdroid.views.overlay.Marker marker) {
                listener.onMarkerDragStart((PointMarker) marker);
            }

            @Override
            public void onMarkerDrag(org.osmdroid.views.overlay.Marker marker) {
                listener.onMarkerDrag((PointMarker) marker);
            }

            @Override
            public void onMarkerDragEnd(org.osmdroid.views.overlay.Marker marker) {
                listener.onMarkerDragEnd((PointMarker) marker);
            }
        });
    }
}
