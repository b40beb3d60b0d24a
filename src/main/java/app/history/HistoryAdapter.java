package app.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.monetize.AppSettings;
import app.prefs.AppUtils;
import app.resources.Ids;
import app.resources.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Подкласс для ListAdapter.
 */
public class HistoryAdapter extends ArrayAdapter<HistoryEntry> implements Filterable {
    public static final int layoutResId = Strings.historyItem;
    public final AppSettings settings;
    /**
     * Returned from getItemViewType while items is empty.
     */
    public final int emptyViewType = -9999;
    /**
     * items is the list shown, possibly filtered. getItem, getCount and getView read it instead of
     * the list handed to super.
     */
    public List<HistoryEntry> items;
    public final HistoryFilter filter = new HistoryFilter();
    /**
     * allItems keeps the full list that every filter pass searches, so successive filters do
     * not narrow each other.
     */
    public List<HistoryEntry> allItems;
    public HistoryAdapter.OnEntryClickListener listener;

    /**
     * Constructor.
     * @param context The current context.
     * @param items The objects to represent in the ListView.
     */
    public HistoryAdapter(Context context, List<HistoryEntry> items) {
        super(context, layoutResId, items);
        this.items = items;
        allItems = items;
        settings = new AppSettings(context);
    }

    /**
     * Get the data item associated with the specified position in the data set.
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public HistoryEntry getItem(int position) {
        return items.get(position);
    }

    public void setListener(HistoryAdapter.OnEntryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Обновить записи.
     * @param updatedItems Список обновленных записей
     */
    public void updateItems(List<HistoryEntry> updatedItems) {
        // Both fields end up pointing at the same new list, which drops any active filter.
        synchronized (items) {
            items = updatedItems;
        }
        synchronized (allItems) {
            allItems = updatedItems;
        }
        notifyDataSetChanged();
    }

    /**
     * Gets the number of exists entries.
     * @return The actual number of entries.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Get the Filter associated with this adapter.
     * @return the HistoryFilter for this HistoryAdapter.
     */
    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.isEmpty()) {
            return emptyViewType;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Get a View that displays the data at the specified position in the data
     * set. You can either create a View manually or inflate it from an XML
     * layout file.
     * @param position The position of the item within the adapter's data set of
     *                 the item whose view we want.
     * @param convertView The old view to reuse, if possible. Note: You should
     *                    check that this view is non-null and of an appropriate
     *                    type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can
     *                    create a new view.
     * @param parent The parent that this view will eventually be attached to.
     */
    @Override
    public View getView(
            final int position,
            View convertView,
            ViewGroup parent
    ) {
        // With nothing to show, the existing empty view found from the root is returned instead of
        // a row.
        if (items.isEmpty()) {
            return parent.getRootView().findViewById(Ids.emptyView);
        }

        // Rows are reused when the list passes one back.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }

        TextView entryText = convertView.findViewById(Ids.historyEntryText);
        LinearLayout linearLayout = convertView.findViewById(Ids.historyEntryLayout);
        TextView timeText = convertView.findViewById(Ids.historyEntryTime);

        final HistoryEntry entry = items.get(position);
        entryText.setText(entry.getFormattedText());
        timeText.setText(AppUtils.formatDateTime(entry.getCreateTime()));
        // listener is read at click time, so it may be set after rows are bound. position is the
        // one captured when the row was bound.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onEntryClick(view, entry, position);
                }
            }
        });

        // Returning true consumes the long press, so it does not also fire the click.
        linearLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });

        return convertView;
    }

    /**
     * The Filter that this HistoryAdapter is using.
     */
    public class HistoryFilter extends Filter {
        /**
         * Filter runs this off the UI thread. Matching is a case-insensitive substring test on
         * input or output, and an empty constraint keeps every entry. A null constraint, input or
         * output throws.
         */
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            String textFilter = constraint.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();

            final List<HistoryEntry> listOfFilteredItems =
                    new ArrayList<>(allItems.size());

            for (int i = 0; i < allItems.size(); i++) {
                String input = allItems.get(i).getInput();
                String output = allItems.get(i).getOutput();

                if (input.toLowerCase().contains(textFilter) ||
                        output.toLowerCase().contains(textFilter))
                    listOfFilteredItems.add(allItems.get(i));
            }

            filterResults.values = listOfFilteredItems;
            filterResults.count = listOfFilteredItems.size();
            return filterResults;
        }

        @Override
        public void publishResults(
                CharSequence constraint,
                FilterResults results
        ) {
            // Runs on the UI thread. Only items is replaced; allItems stays the full list.
            items = (List<HistoryEntry>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Listener for clicks on a HistoryEntry.
     */
    public interface OnEntryClickListener {

        /**
         * Listener for when an item in the ListView is clicked.
         * @param view The view which this HistoryEntry is attached.
         * @param item The HistoryEntry which has been acted upon.
         * @param position The position in the ListView where the item is located.
         */
        void onEntryClick(View view, HistoryEntry item, int position);


    }


}
