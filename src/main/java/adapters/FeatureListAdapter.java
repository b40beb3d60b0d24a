/*
 * Shows each string of the given array as one row in the platform's single-line list item layout,
 * in array order.
 */
package adapters;

import android.app.Activity;
import android.widget.ArrayAdapter;

/**
 * One row per plan feature in the subscription dialog.
 */
public class FeatureListAdapter extends ArrayAdapter<String> {

    public FeatureListAdapter(Activity activity, String[] rows) {
        super(activity, android.R.layout.simple_list_item_1, rows);
    }
}
