/*
 * Binds SavedItem rows into the platform's two-line list layout and sends each tap to one
 * OnSavedItemListener. The listener can be set at any time, because a row's click handler reads
 * the field only when the row is tapped.
 */
package saved;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the DataLoader items: the name above its text. A tap reports the item to the listener.
 */
public class SavedAdapter extends ArrayAdapter<SavedItem> {
    private OnSavedItemListener listener;

    public SavedAdapter(Context context, List<SavedItem> items) {
        // simple_list_item_2 provides text1 for the name and text2 for the text.
        super(context, android.R.layout.simple_list_item_2, items);
    }

    public void setListener(OnSavedItemListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so only their texts and click handler are set again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        final SavedItem item = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getValue());

        // A new handler is set on every bind, so a recycled row reports its current item and
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // onItemClick always runs before onItemSelected; without a listener, a tap
                    // does nothing.
                    listener.onItemClick(view, item, position);
                    listener.onItemSelected(item);
                }
            }
        });

        return convertView;
    }

    public interface OnSavedItemListener {
        void onItemSelected(SavedItem item);

        void onItemClick(View view, SavedItem item, int position);
    }
}
