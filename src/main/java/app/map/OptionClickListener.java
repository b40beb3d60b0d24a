/*
 * Handles a tap in a marker's option dialog by comparing the chosen option's text with localized
 * labels and running the matching MapFragment action on the marker and its PointLayer. Navigation
 * requires the GPS toggle to be on. Elevation is fetched asynchronously and written into the
 * marker's position before the point is refreshed.
 */
package app.map;

import android.content.DialogInterface;

import app.model.Waypoint;
import app.overlay.Marker;
import app.prefs.AppUtils;
import app.resources.StringIds;

import geo.ElevationService;

import java.util.List;

public class OptionClickListener implements DialogInterface.OnClickListener {
    private final MapFragment fragment;
    /**
     * Dialog labels; which indexes into it, and each entry is cast to String.
     */
    private final List options;
    private final Marker marker;
    private final PointLayer pointLayer;

    public OptionClickListener ( MapFragment fragment, List options, Marker marker, PointLayer layer ) {
        this.fragment = fragment;
        this.options = options;
        this.marker = marker;
        this.pointLayer = layer;
    }

    @Override
    public void onClick ( DialogInterface dialog, int which ) {
        // Navigate sits in its own if, so after it runs the chain below is still tested.
        if ( ( ( String ) options.get ( which ) ).contentEquals ( fragment.getHostContext().getString( StringIds.optionNavigate ) ) ) {
            // Without GPS the user gets a toast, menus are refreshed and no other option is
            // tested.
            if ( !MapFragment.gpsToggle ( fragment ).isChecked() ) {
                AppUtils.showToast ( fragment.getHostContext().getString( StringIds.gpsRequired ), fragment.getHostContext() );
                MapFragment.refreshMenus ( fragment );
                return;
            }
            MapFragment.setNavigating ( fragment, true );
            // Only latitude and longitude are passed on, in a new Waypoint.
            MapFragment.navigateTo ( fragment, new Waypoint ( marker.getPosition().getLatitude(), marker.getPosition().getLongitude() ) );
        }
        if ( ( ( String ) options.get ( which ) ).contentEquals ( fragment.getHostContext().getString( StringIds.optionInfo ) ) ) {
            MapFragment.showPointInfo ( fragment, marker.getPosition(), pointLayer );
        } else if ( ( ( String ) options.get ( which ) ).contentEquals ( fragment.getHostContext().getString( StringIds.optionElevation ) ) ) {
            ElevationService elevationService = new ElevationService();
            // fetchElevationOpenTopoData is tried first; a failure reported here falls back to
            // fetchElevationGoogle, and a success sets the altitude and refreshes the point.
            elevationService.setListener ( new ElevationService.ElevationListener() {
                @Override
                public void onFailure() {
                    elevationService.fetchElevationGoogle ( marker.getPosition().getLatitude(), marker.getPosition().getLongitude(), fragment.getHostContext() );
                }
                @Override
                public void onElevation ( double elevation ) {
                    marker.getPosition().setAltitude ( elevation );
                    MapFragment.refreshPoint ( fragment, marker, pointLayer );
                }
            });
            elevationService.fetchElevationOpenTopoData ( marker.getPosition().getLatitude(), marker.getPosition().getLongitude(), fragment.getHostContext() );
        } else if ( ( ( String ) options.get ( which ) ).contentEquals ( fragment.getHostContext().getString( StringIds.optionDelete ) ) ) {
            pointLayer.removeMarker ( marker.getPosition().getMarkerId() );
            MapFragment.onPointDeleted ( fragment );
        } else if ( ( ( String ) options.get ( which ) ).contentEquals ( fragment.getHostContext().getString( StringIds.optionEdit ) ) ) {
            MapFragment.editPoint ( fragment, marker.getPosition(), pointLayer, true );
            // Edit is the only option that dismisses the dialog itself.
            dialog.dismiss();
        } else if ( ( ( String ) options.get ( which ) ).contentEquals ( fragment.getHostContext().getString( StringIds.optionMove ) ) ) {
             MapFragment.movePoint ( fragment, marker.getPosition(), pointLayer );
        } else if ( ( ( String ) options.get ( which ) ).contentEquals ( fragment.getHostContext().getString( StringIds.optionShare ) ) ) {
            MapFragment.shareMarker ( fragment, marker );
        } else if ( ( ( String ) options.get ( which ) ).contentEquals ( fragment.getHostContext().getString( StringIds.optionCenter ) ) ) {
            MapFragment.centerOnMarker ( fragment, marker );
        }
    }
}
