/*
 * Parses the palette string array into colour ints once, at construction, and serves them as
 * fixed-size square swatch views. Each swatch's click handler wraps its colour in an IndexHolder
 * and passes it, with the position, to the listener that is set at click time.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import app.coordinate.IndexHolder;
import app.resources.Layouts;

/**
 * Grid of colour swatches from the layer colour palette. A tap hands the colour, held in an
 * IndexHolder, and its position to the listener.
 */
public class ColorAdapter extends BaseAdapter {

    public interface ColorSelectListener {
        void onColorSelected(IndexHolder holder, int position);
    }

    private final Context context;
    private final int[] colors;
    private ColorSelectListener listener;

    public ColorAdapter(Context context) {
        this.context = context;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so one
        // bad palette entry makes the constructor fail.
        String[] palette = context.getResources().getStringArray(Layouts.layerColors);
        colors = new int[palette.length];
        for (int i = 0; i < palette.length; i++) {
            colors[i] = Color.parseColor(palette[i]);
        }
    }

    public void setOnColorSelectListener(ColorSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the colour boxed as an Integer, not as an IndexHolder.
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View swatch = convertView;
        if (swatch == null) {
            // 40 dp converted to pixels and truncated; for example, density 2.75 gives 110 px. It
            // is set only on new views, because a recycled swatch already carries it.
            int size = (int) (40 * context.getResources().getDisplayMetrics().density);
            swatch = new View(context);
            swatch.setLayoutParams(new AbsListView.LayoutParams(size, size));
        }
        swatch.setBackgroundColor(colors[position]);
        // The listener is bound again on every call, so a recycled swatch reports the position it
        // shows now.
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a listener set after the grid is shown still
                // gets the taps.
                if (listener != null) {
                    listener.onColorSelected(new IndexHolder(colors[position]), position);
                }
            }
        });
        return swatch;
    }
}
