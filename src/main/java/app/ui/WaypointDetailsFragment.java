/*
 * Shows one saved waypoint read by id from the notes database: its name, coordinates, elevation,
 * description and attributes. Coordinates appear as UTM or as decimal latitude/longitude,
 * depending on settings, and elevation in metres or feet. loadWaypoint runs in onStart and again
 * after an edit is reported; it fills the fixed views and calls showDetails, which rebuilds the
 * description and attribute list in code. The options menu can edit the waypoint, delete it after
 * confirmation, show it on the map, select it, open the list or share it, with each action
 * delegated to the host's two listeners or to another activity. The database helper is opened in
 * onCreateView and closed in each onPause.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.R;
import app.ads.BaseActivity;
import app.coordinate.Attribute;
import app.coordinate.CoordinateHelper;
import app.events.ConversionListener;
import app.events.DataChangeNotifier;
import app.geo.convert.CoordinateConverter;
import app.monetize.AppSettings;
import app.prefs.AppLog;
import app.model.Waypoint;
import com.braravex.degrees2utm.activities.SaveWaypointActivity;
import com.braravex.degrees2utm.activities.ShareCoordinateActivity;
import geo.crs.GeogCoordSystem;
import java.util.List;
import java.util.Locale;
import notes.NoteDeleter;
import notes.NoteReader;
import notes.NotesDbHelper;

public class WaypointDetailsFragment extends Fragment {

    /**
     * Used both for the coordinate text and for converting metres to feet in showElevation.
     */
    public final CoordinateConverter formatter = new CoordinateConverter();
    public final NoteReader waypointReader = new NoteReader();
    public String logTag = "WaypointDetails";
    public TextView locationView;
    public TextView elevationView;
    public TextView coordsView;
    public TextView datumView;
    public LinearLayout detailsContainer;
    /**
     * Taken from the fragment's "id" argument in onCreateView and used by the edit and delete
     * actions.
     */
    public int waypointId;
    /**
     * Replaced on each loadWaypoint; the menu actions read it, so they rely on a completed load.
     */
    public Waypoint currentWaypoint;
    public ConversionListener conversionListener;
    public WaypointDetailsListener detailsListener;
    public NotesDbHelper database;
    public AppSettings settings;
    /**
     * Elevation of the loaded waypoint as read from storage; showElevation converts it to feet
     * only for display.
     */
    public double elevation;

    public static NotesDbHelper getDatabase(WaypointDetailsFragment fragment) {
        return fragment.database;
    }

    public static AppSettings getSettings(WaypointDetailsFragment fragment) {
        return fragment.settings;
    }

    public static int getWaypointId(WaypointDetailsFragment fragment) {
        return fragment.waypointId;
    }

    /**
     * The host must implement both WaypointDetailsListener and ConversionListener, and the check
     * runs in that order, so a host missing both gets the WaypointDetailsListener message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WaypointDetailsListener) {
            this.detailsListener = (WaypointDetailsListener) context;
            if (context instanceof ConversionListener) {
                this.conversionListener = (ConversionListener) context;
                return;
            }
            throw new RuntimeException(context + " must implement ConversionFragmentListener");
        }
        throw new RuntimeException(context + " must implement WaypointDetailsListener");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.waypoint_details, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's menu items, including delete and share, would not be
        // added to the toolbar.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_waypoint_details, container, false);
        this.settings = new AppSettings(getActivity());
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((BaseActivity) getActivity()).setSupportActionBar(toolbar);
        this.locationView = (TextView) rootView.findViewById(R.id.location_text);
        this.elevationView = (TextView) rootView.findViewById(R.id.elevation_text);
        this.coordsView = (TextView) rootView.findViewById(R.id.coords_text);
        this.datumView = (TextView) rootView.findViewById(R.id.waypoint_datum_text);
        this.detailsContainer = (LinearLayout) rootView.findViewById(R.id.details_container);
        this.database = new NotesDbHelper(getActivity());
        // getInt returns 0 when the bundle has no "id" key, and the call requires arguments to be
        // set on the fragment.
        this.waypointId = getArguments().getInt("id");
        // Records the viewed waypoint in settings each time the view is created.
        this.settings.setSelectedWaypoint(this.waypointId);
        AppLog.logWarning(this.logTag, "onCreateView");
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only detailsListener is cleared here; conversionListener keeps the reference from
        // onAttach.
        this.detailsListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            // Reloads by the id the editor reports, so the screen shows the saved changes without
            // being recreated.
            DataChangeNotifier.getInstance().setListener(new DataChangeNotifier.DataChangeListener() {
                @Override
                public void onWaypointUpdated(int id, Waypoint waypoint) {
                    WaypointDetailsFragment.this.loadWaypoint(id);
                }

                @Override
                public void onWaypointAdded(Waypoint waypoint) {
                }
            });
            // Passing null with isEdit true and the id tells SaveWaypointActivity to edit the
            // stored waypoint rather than a new one.
            SaveWaypointActivity.setWaypointForEdit(null);
            Intent saveLocIntent = new Intent(getActivity(), SaveWaypointActivity.class);
            saveLocIntent.putExtra("isEdit", true);
            saveLocIntent.putExtra("id", this.waypointId);
            startActivity(saveLocIntent);
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(R.string.delete_waypoint));
            builder.setMessage(getActivity().getString(R.string.delete_confirmation));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A result above -1 counts as a successful delete; only then are waypoints
                    // marked changed and this screen popped off the back stack. The dialog is
                    // dismissed either way.
                    if (NoteDeleter.deleteNote(getDatabase(WaypointDetailsFragment.this), WaypointDetailsFragment.getWaypointId(WaypointDetailsFragment.this)) > -1L) {
                        getSettings(WaypointDetailsFragment.this).setWaypointsChanged(true);
                        WaypointDetailsFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
            return true;
        } else if (item.getItemId() == R.id.action_show) {
            this.conversionListener.showWaypoint(this.currentWaypoint);
            return true;
        } else if (item.getItemId() == R.id.action_select) {
            this.detailsListener.onWaypointSelected(this.currentWaypoint);
            return true;
        } else if (item.getItemId() == R.id.action_list) {
            this.detailsListener.onListRequested();
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            // Builds a text block of heading and value pairs separated by blank lines. A waypoint
            // named "Camp" with description "Tent", one attribute Color=Red and elevation 120.0
            // gives "Location\nCamp\n\nDescription\nTent\n\nColor\nRed\n\nElevation\n120.0".
            StringBuilder detailsText = new StringBuilder();
            detailsText.append("Location\n");
            detailsText.append(this.currentWaypoint.getName());
            detailsText.append("\n\n");
            detailsText.append("Description\n");
            detailsText.append(this.currentWaypoint.getDescription());
            detailsText.append("\n\n");
            List<Attribute> attrs = this.currentWaypoint.getAttributes();
            if (!(attrs == null || attrs.isEmpty())) {
                for (Attribute attr : attrs) {
                    detailsText.append(attr.getName());
                    detailsText.append("\n");
                    detailsText.append(attr.getValue());
                    detailsText.append("\n\n");
                }
            }
            detailsText.append("Elevation\n").append(this.currentWaypoint.getElevation());
            try {
                CoordinateHelper helper = new CoordinateHelper(getActivity());
                // Converts from the waypoint's latitude and longitude using the current settings;
                // the share activity is started only when the helper reports no error.
                helper.updateFromLatLon(this.currentWaypoint.getLatitude(), this.currentWaypoint.getLongitude(), this.settings.getGeogSystem(), this.settings.getProjectedSystem(), this.settings.getMgrsPrecision(), this.settings.getDecimalPlaces());
                if (!helper.hasError()) {
                    helper.showDetails();
                    Intent sendCoordIntent = new Intent(getActivity(), ShareCoordinateActivity.class);
                    sendCoordIntent.putExtra("details", detailsText.toString());
                    getActivity().startActivity(sendCoordIntent);
                }
            } catch (Exception e) {
                AppLog.logError("_share", e.getMessage());
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The helper created in onCreateView is closed whenever the fragment pauses.
        this.database.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.waypoint_details));
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.logWarning(this.logTag, "onStart");
        // Reloading on every start keeps the screen in step with data changed while the fragment
        // was stopped.
        loadWaypoint(this.waypointId);
    }

    /**
     * The container is emptied first so that repeated loads do not stack views.
     */
    public final void showDetails() {
        this.detailsContainer.removeAllViews();
        // The margin is computed from 12 pixels, so with a scaledDensity of 2.0 the attribute
        // headings get 6 pixels of top padding.
        int margin = toScaledSize(12.0f);
        GridLayout grid = new GridLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        grid.setLayoutParams(params);
        grid.setOrientation(GridLayout.VERTICAL);
        grid.setUseDefaultMargins(true);
        LinearLayout linearDescLayout = new LinearLayout(getActivity());
        linearDescLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearDescLayout.setOrientation(LinearLayout.VERTICAL);
        TextView noteHeadingView = new TextView(getActivity());
        noteHeadingView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        noteHeadingView.setText(getActivity().getString(R.string.description));
        noteHeadingView.setTextColor(getResources().getColor(R.color.heading_text));
        // getDimension returns pixels, and toScaledSize divides by scaledDensity to get a value in
        // sp. For example, 32 px at a scaledDensity of 2.0 becomes 16 sp.
        noteHeadingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, toScaledSize(getResources().getDimension(R.dimen.heading_text_size)));
        noteHeadingView.setTypeface(Typeface.DEFAULT_BOLD);
        TextView noteDescView = new TextView(getActivity());
        noteDescView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        noteDescView.setTextColor(getResources().getColor(R.color.body_text));
        noteDescView.setTextSize(TypedValue.COMPLEX_UNIT_SP, toScaledSize(getResources().getDimension(R.dimen.body_text_size)));
        noteDescView.setText(this.currentWaypoint.getDescription());
        linearDescLayout.addView(noteHeadingView);
        linearDescLayout.addView(noteDescView);
        grid.addView(linearDescLayout);
        List<Attribute> attributes = this.currentWaypoint.getAttributes();
        // A null or empty attribute list leaves only the description block.
        if (!(attributes == null || attributes.isEmpty())) {
            for (Attribute attr : attributes) {
                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                TextView nameView = new TextView(getActivity());
                nameView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, toScaledSize(getResources().getDimension(R.dimen.heading_text_size)));
                nameView.setTextColor(getActivity().getResources().getColor(R.color.heading_text));
                nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                nameView.setText(attr.getName());
                nameView.setPadding(0, margin, 0, 0);
                TextView valueView = new TextView(getActivity());
                valueView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                valueView.setTextColor(getActivity().getResources().getColor(R.color.body_text));
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, toScaledSize(getResources().getDimension(R.dimen.body_text_size)));
                valueView.setText(attr.getValue());
                linearLayout.addView(nameView);
                linearLayout.addView(valueView);
                grid.addView(linearLayout);
            }
        }
        this.detailsContainer.addView(grid);
    }

    /**
     * Formats to one decimal with the English locale, so the decimal mark is always a dot. For
     * example, 12.345 gives "12.3m", and in imperial mode the value from metersToFeet is formatted
     * with an "ft" suffix.
     */
    public final void showElevation(double elevation) {
        if (!this.settings.isImperialUnits()) {
            this.elevationView.setText(getActivity().getString(R.string.elevation) + ": " + String.format(Locale.ENGLISH, "%.1f", elevation) + "m");
        } else {
            this.elevationView.setText(getActivity().getString(R.string.elevation) + ": " + String.format(Locale.ENGLISH, "%.1f", this.formatter.metersToFeet(elevation)) + "ft");
        }
    }

    /**
     * Fills the datum, name, coordinates and elevation views for the given id and then rebuilds
     * the details list. The waypoint is stored in the default geographic system and converted to
     * the system chosen in settings.
     */
    public void loadWaypoint(int waypointId) {
        // In grid mode the label names the projected system's datum; otherwise it names the
        // geographic system itself.
        this.datumView.setText(this.settings.usesGridCoordinates() ? this.settings.getProjectedSystem().getGcs().getDatum().getName() : this.settings.getGeogSystem().getName());
        this.currentWaypoint = this.waypointReader.getNote(this.database, waypointId);
        String coords;
        if (this.settings.usesGridCoordinates()) {
            coords = this.formatter.formatUtm(this.currentWaypoint.getLatitude(), this.currentWaypoint.getLongitude(), GeogCoordSystem.getDefault(), this.settings.getProjectedSystem());
        } else {
            // The format is built from the decimal-places setting. For example, 5 gives "%.5f" and
            // text such as "Lat / Lon 45.12345, 7.65432".
            String precisionSpecifier = "%." + this.settings.getDecimalPlaces() + "f";
            double[] latLong = this.formatter.convertIfNeeded(this.currentWaypoint.getLatitude(), this.currentWaypoint.getLongitude(), GeogCoordSystem.getDefault(), this.settings.getGeogSystem());
            coords = "Lat / Lon " + String.format(Locale.ENGLISH, precisionSpecifier, latLong[0]) + ", " + String.format(Locale.ENGLISH, precisionSpecifier, latLong[1]);
        }
        this.locationView.setText(this.currentWaypoint.getName());
        // A null coordinate string is shown as "--/--" instead of an empty view.
        this.coordsView.setText(coords == null ? "--/--" : coords);
        this.elevation = this.currentWaypoint.getElevation();
        // -9999.99 marks a waypoint without elevation
        if (this.elevation != -9999.99d) {
            // Any value other than that exact marker is shown, including zero and negative
            // elevations.
            showElevation(this.elevation);
        } else {
            this.elevationView.setText("");
        }
        showDetails();
    }

    /**
     * Divides a pixel size by scaledDensity and truncates toward zero, so 13 px at a scaledDensity
     * of 2.0 gives 6, not 7.
     */
    public final int toScaledSize(float size) {
        return (int) (size / getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Implemented by the host activity for the select and list menu actions; onAttach rejects any
     * host that does not implement it.
     */
    public interface WaypointDetailsListener {
        void onListRequested();

        void onWaypointSelected(Waypoint waypoint);
    }
}
