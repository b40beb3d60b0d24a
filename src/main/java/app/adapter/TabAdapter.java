/*
 * Shows TabItems in the platform's single-line list row. Each row has the item's name with, to its
 * left, the drawable whose resource id getIndex returns. A click on a row hands the row view, the
 * item and its position to the listener set with setItemClickListener, if there is one.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.coordinate.TabItem;

/**
 * List rows for TabItems: the item's icon (drawable id in index) beside its name.
 */
public class TabAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The caller's list is held, not copied, so changes to it show up at the next getCount and
     * getView. The adapter must be told to refresh after such changes.
     */
    private final List<TabItem> items;

    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClicked(View view, TabItem info, int position);
    }

    public TabAdapter(Context context, List<TabItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        final TabItem item = items.get(position);

        TextView label = (TextView) convertView.findViewById(android.R.id.text1);
        label.setText(item.getName());
        // The 0 values mean no drawable on the top, right and bottom. getIndex must be a drawable
        // resource id, or 0 for no icon.
        label.setCompoundDrawablesWithIntrinsicBounds(item.getIndex(), 0, 0, 0);

        // The listener is rebound on every call, so a recycled row reports the item and position
        // it shows now, not those it was first made for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClicked(view, item, position);
                }
            }
        });

        return convertView;
    }
}
