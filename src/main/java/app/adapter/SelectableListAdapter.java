/*
 * Lists projects newest first, with a case-insensitive search on names and a long-press
 * multi-select mode. allItems holds the full sorted list. visibleItems holds what the rows show,
 * which is either the same list or the last filter result. SearchFilter reads allItems and writes
 * its matches into visibleItems. getSelectedItems scans allItems, so checked projects hidden by a
 * filter are still counted. setItems replaces both lists at once and drops any filter result.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.prefs.AppUtils;
import app.project.Project;
import app.resources.Ids;
import app.resources.Strings;

public class SelectableListAdapter extends ArrayAdapter<Project> implements Filterable {

    protected final Context context;
    private static final int ROW_LAYOUT = Strings.projectItem;
    /**
     * A single filter instance is shared by getFilter and any direct caller.
     */
    public final SearchFilter filter = new SearchFilter();

    // selection flag
    private boolean selectionMode = false;
    /**
     * Changed only by toggleSelectAll; ticking or unticking by hand does not update it.
     */
    private boolean allSelected = false;

    /**
     * getCount, getItem and getView read only this list, not ArrayAdapter's own storage.
     */
    private List<Project> visibleItems;
    private List<Project> allItems;

    protected ItemSelectionListener listener;

    public void refresh() {
    }

    public interface ItemSelectionListener {
        void onSelectionModeChanged(boolean enabled);
        void onItemSelected(View v, Project project, int position);
    }

    public SelectableListAdapter(Context context, List<Project> items) {

        super(context, ROW_LAYOUT, items);

        this.context = context;

        // The sort is done in place, so the caller's list and the list handed to super are
        // reordered too.
        sortByDate(items);

        this.visibleItems = items;
        this.allItems = items;
    }

    /**
     * Orders by descending time. For example, times 100 and 200 compare as 1, so 200 comes first.
     * Explicit comparisons avoid the overflow that casting a long difference to int could cause.
     */
    public static void sortByDate(List<Project> items) {
        Collections.sort(items, new Comparator<Project>() {
            public int compare(Project first, Project second) {

                long a = first.getTime();
                long b = second.getTime();

                if(a > b) {
                    return -1;
                }
                if(a < b){
                    return 1;
                }
                return 0;
            }
        });
    }

    public List<Project> getAllItems() {

      return this.allItems;
    }

    @Override
    public int getCount() {

        return visibleItems.size();
    }

    @Override
    public Project getItem(int position) {

        return visibleItems.get(position);
    }

    @Override
    public Filter getFilter() {

        return filter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // With nothing visible, the view with Ids.emptyView is found in the parent's root view and
        // returned in place of a row.
        if(visibleItems.isEmpty())  {

            View rootView = parent.getRootView();

            return rootView.findViewById(Ids.emptyView);
        }

        View row = convertView;

        if(row == null) {

            LayoutInflater inflater = LayoutInflater.from(getContext());

            row = inflater.inflate(ROW_LAYOUT, parent, false);
        }

        TextView lblName = row.findViewById(Ids.nameText);
        TextView lblDate = row.findViewById(Ids.dateText);

        LinearLayout itemContainer = row.findViewById(Ids.itemContainer);
        ImageView checkImage = row.findViewById(Ids.checkImage);

        final Project project = visibleItems.get(position);

        lblName.setText(project.getName());
        lblDate.setText(AppUtils.formatDateTime(project.getTime()));

        // GONE here removes the tick's space, so an unticked row has no gap for it.
        int v = project.isChecked() ?  View.VISIBLE : View.GONE;

        checkImage.setVisibility(v);

        // Listeners are replaced on each bind, so a recycled row acts on the project and position
        // it now shows.
        itemContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(isSelectionMode()) {

                    project.setChecked(!project.isChecked());

                    int visibility = project.isChecked() ?  View.VISIBLE : View.GONE;

                    checkImage.setVisibility(visibility);
                }
                else {

                    if (listener != null) {
                        listener.onItemSelected(v, project, position);
                    }
                }

                // Selection mode ends once nothing in allItems is checked, so unticking the last
                // item leaves the mode. An ordinary tap leaves the mode as it is.
                List<Project> items = getSelectedItems();

                if(isSelectionMode() && items.isEmpty()) {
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

                // A long press always enters the mode and toggles this project. If that unticks
                // the last checked project, the listener is told the mode is on and then at once
                // that it is off.
                selectionMode = true;

                project.setChecked(!project.isChecked());

                int visibility = project.isChecked() ?  View.VISIBLE : View.GONE;

                checkImage.setVisibility(visibility);

                listener.onSelectionModeChanged(isSelectionMode());

                List<Project> items = getSelectedItems();

                if(items.isEmpty()) {
                    selectionMode = false;

                    listener.onSelectionModeChanged(isSelectionMode());
                }

                return true;
            }
        });

        return row;
    }

    /**
     * Because allItems is scanned, a project checked before a filter hid it is still returned.
     */
    public List<Project> getSelectedItems() {

        List<Project> list = new ArrayList<Project>();

        for(Project item : allItems) {

            if(item.isChecked()) {

                list.add(item);
            }
        }

        return list;
    }

    public boolean isSelectionMode() {

        return this.selectionMode;
    }

    // --- Select all
    public void toggleSelectAll() {

        // Only visible projects change. For example, if a query shows 2 of 5 projects, select all
        // checks just those 2, and the other 3 keep their flags.
        allSelected = !allSelected;

        for(Project item : visibleItems) {
            item.setChecked(allSelected);
        }

        this.notifyDataSetChanged();

        this.selectionMode = allSelected;

        listener.onSelectionModeChanged(selectionMode);
    }

    public void setSelectionMode(boolean enabled) {

        this.selectionMode = enabled;

        listener.onSelectionModeChanged(enabled);
    }
    public void setListener(ItemSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Sorts the new list first. Afterwards visibleItems is the full list even if a query was
     * active, until the filter runs again.
     */
    public void setItems(List<Project> items) {

        sortByDate(items);

        synchronized (this.visibleItems) {
            this.visibleItems = items;
        }

        synchronized (this.allItems) {
            this.allItems = items;
        }

        this.notifyDataSetChanged();
    }

    public class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence query) {

            // Both sides are lowercased, so matching ignores case. An empty query matches every
            // name, because every string contains the empty string.
            query = query.toString().toLowerCase();

            FilterResults result = new FilterResults();

            List<Project> filteredList = new ArrayList<Project>(getAllItems().size());

            for (int i = 0; i < getAllItems().size(); i++) {

                String name = getAllItems().get(i).getName().toLowerCase();

                if(name.contains(query)) {
                    filteredList.add(getAllItems().get(i));
                }
            }

            result.values = filteredList;
            result.count = filteredList.size();

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {

            // values is always the list built in performFiltering, so the cast holds.
            visibleItems = (List<Project>) filterResults.values;

            SelectableListAdapter.this.notifyDataSetChanged();
        }
    }
}
