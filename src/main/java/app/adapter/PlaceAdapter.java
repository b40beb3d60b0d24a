/*
 * Lists waypoints in rows showing name, notes, time and coordinates formatted from the user's
 * settings. Once a location is set, rows also show distance and bearing from that location. A long
 * press starts a multi-select mode. In that mode taps toggle a tick on a waypoint, and the mode
 * ends once no waypoint is checked. Outside the mode a tap goes to the listener as a selection.
 * visibleItems drives the rows and allItems drives the selection queries. Both refer to the same
 * list after construction and after setItems.
 */
package app.adapter;

import android.app.Activity;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.geo.convert.CoordinateConverter;
import app.monetize.AppSettings;
import app.prefs.AppUtils;
import app.resources.Ids;
import app.resources.Strings;
import app.model.Waypoint;

public class PlaceAdapter extends BaseAdapter {
    private static final int ROW_LAYOUT = Strings.placeItem;

    private final Activity activity;
    private final AppSettings settings;
    /**
     * One converter formats coordinates and computes distance and bearing for every row.
     */
    private final CoordinateConverter distanceCalculator = new CoordinateConverter();
    /**
     * These are the rows that are shown; getCount, getItem and getView read only this list.
     */
    private List<Waypoint> visibleItems;
    private List<Waypoint> allItems;
    private PlaceAdapter.PlaceSelectionListener listener;
    private boolean selectionMode = false;
    /**
     * Only toggleSelectAll changes this flag; taps don't. So if everything is selected and then
     * unticked by hand, the next toggle still flips true to false and unchecks all.
     */
    private boolean allSelected = false;
    /**
     * Null until setLocation is called. setLocation does not notify, so distances appear only when
     * rows are bound again.
     */
    private Location location;
    private boolean detailsVisible;

    public PlaceAdapter(Activity activity, List<Waypoint> items) {
        this.activity = activity;
        this.visibleItems = items;
        this.allItems = items;
        this.settings = new AppSettings(activity);
    }

    public void setDetailsVisible(boolean detailsVisible) {
        this.detailsVisible = detailsVisible;
        // Rows are bound again so the distance and bearing views pick up the new visibility.
        this.notifyDataSetChanged();
    }

    public List<Waypoint> getAllItems() {
        return allItems;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Waypoint getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = (convertView != null)
                ? convertView
                : LayoutInflater.from(activity).inflate(ROW_LAYOUT, parent, false);

        TextView lblName = (TextView) row.findViewById(Ids.nameText);
        TextView lblDate = (TextView) row.findViewById(Ids.dateText);
        TextView lblRemarks = (TextView) row.findViewById(Ids.notesText);
        LinearLayout itemContainer = row.findViewById(Ids.itemContainer);
        ImageView checkImage = row.findViewById(Ids.checkImage);
        TextView lblCoordinates = (TextView) row.findViewById(Ids.coordinatesText);
        TextView lblDistance = (TextView) row.findViewById(Ids.distanceText);
        TextView lblBearing = (TextView) row.findViewById(Ids.bearingText);

        final Waypoint place = visibleItems.get(position);
        lblName.setText(place.getName());
        lblRemarks.setText(place.getNotes());
        lblDate.setText(AppUtils.formatDateTime(place.getTime().longValue()));
        // Settings are read again for each row bound, so a changed coordinate system shows up on
        // the next refresh.
        lblCoordinates.setText(distanceCalculator.formatCoordinate(
                place.getLatitude(), place.getLongitude(),
                settings.getCoordinateSystem(),
                settings.getProjectedSystem(),
                settings.getMgrsPrecision(),
                settings.getDecimalPlaces(),
                settings.getFormatIndex(),
                activity)
        );

        // Visibility depends only on detailsVisible. With no location set, the views are shown but
        // get no new text.
        if (detailsVisible) {
            lblDistance.setVisibility(View.VISIBLE);
            lblBearing.setVisibility(View.VISIBLE);
        } else {
            lblDistance.setVisibility(View.GONE);
            lblBearing.setVisibility(View.GONE);
        }

        if (location != null) {
            double distance = distanceCalculator.distanceBetween(
                    location.getLatitude(), location.getLongitude(),
                    place.getLatitude(), place.getLongitude());
            double bearing = distanceCalculator.bearingBetween(
                    location.getLatitude(), location.getLongitude(),
                    place.getLatitude(), place.getLongitude());

            lblDistance.setText(AppUtils.formatLength(distance, settings.isImperial()));
            lblBearing.setText(AppUtils.formatBearing(bearing));
        }

        // INVISIBLE rather than GONE keeps the tick's space reserved whether or not the waypoint
        // is checked.
        int v = place.isChecked() ? View.VISIBLE : View.INVISIBLE;
        checkImage.setVisibility(v);

        // Listeners are replaced on each bind, so a recycled row always acts on the waypoint and
        // position it now shows.
        itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectionMode()) {
                    // Toggle selection
                    place.setChecked(!place.isChecked());
                    int vis = place.isChecked() ? View.VISIBLE : View.INVISIBLE;
                    checkImage.setVisibility(vis);
                } else {
                    if (listener != null) {
                        listener.onPlaceSelected(v, place, position);
                    }
                }

                // Selection mode ends once nothing in allItems is checked; an ordinary tap leaves
                // the mode as it is.
                List<Waypoint> items = getSelectedItems();
                // The check follows the toggle. For example, a tap that unticks the last checked
                // waypoint leaves the list empty, so the mode turns off and the listener is told.
                if (isSelectionMode() && items.isEmpty()) {
                    selectionMode = false;
                    if (listener != null) {
                        listener.onSelectionModeChanged(isSelectionMode());
                    }
                }
            }
        });

        itemContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press always enters the mode and toggles this waypoint. If that unticks
                // the only checked waypoint, the listener hears the mode turn on and then off
                // again at once.
                selectionMode = true;

                // Toggle selection
                place.setChecked(!place.isChecked());
                int visible = place.isChecked() ? View.VISIBLE : View.INVISIBLE;
                checkImage.setVisibility(visible);

                listener.onSelectionModeChanged(isSelectionMode());

                List<Waypoint> items = getSelectedItems();
                if (items.isEmpty()) {
                    selectionMode = false;
                    listener.onSelectionModeChanged(isSelectionMode());
                }

                return true;
            }
        });

        return row;
    }

    /**
     * Builds a new list on each call, in allItems order, of the waypoints whose checked flag is
     * set.
     */
    public List<Waypoint> getSelectedItems() {
        List<Waypoint> list = new ArrayList<Waypoint>();
        for (Waypoint item : allItems) {
            if (item.isChecked()) {
                list.add(item);
            }
        }
        return list;
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    /**
     * Sets every visible waypoint to the new allSelected value and redraws. The mode then follows
     * that value, so deselecting all also leaves selection mode.
     */
    public void toggleSelectAll() {
        allSelected = !allSelected;
        for (Waypoint item : visibleItems) {
            item.setChecked(allSelected);
        }
        notifyDataSetChanged();
        this.selectionMode = allSelected;
        listener.onSelectionModeChanged(selectionMode);
    }

    /**
     * Changes only the mode flag; checked flags on waypoints are left as they are.
     */
    public void setSelectionMode(boolean enabled) {
        this.selectionMode = enabled;
        listener.onSelectionModeChanged(enabled);
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Locks on the old list objects while swapping, then points both fields at the new list.
     * Selection mode and allSelected are not reset.
     */
    public void setItems(List<Waypoint> items) {
        synchronized (this.visibleItems) {
            this.visibleItems = items;
        }
        synchronized (this.allItems) {
            this.allItems = items;
        }
        this.notifyDataSetChanged();
    }

    /**
     * onPlaceSelected is called for taps outside selection mode. onSelectionModeChanged is called
     * on each mode switch made by taps, long presses or the selection methods.
     */
    public interface PlaceSelectionListener {
        void onSelectionModeChanged(boolean enabled);
        void onPlaceSelected(View v, Waypoint place, int position);
    }
}
