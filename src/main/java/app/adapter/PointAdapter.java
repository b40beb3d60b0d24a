/*
 * Binds each Waypoint to the platform's two-line list row, recycling the rows the list hands back.
 * The name goes on the first line and the coordinates, with six decimals, on the second.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Waypoint;

import java.util.List;
import java.util.Locale;

/**
 * Rows of the points of a layer: the name, and latitude and longitude in degrees.
 */
public class PointAdapter extends ArrayAdapter<Waypoint> {

    public PointAdapter(Context context, List<Waypoint> points) {
        super(context, android.R.layout.simple_list_item_2, points);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Waypoint point = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(point.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(String.format(Locale.ENGLISH,
                "%.6f, %.6f", point.getLatitude(), point.getLongitude()));
        return row;
    }
}
