/*
 * Backs a spinner with a list of strings, showing each string in a row inflated from
 * Strings.choiceItem. When showCheck is set and readOnly is not, every row whose text differs from
 * the default datum's name gets a tick. That name is read once, when the adapter is created. Open
 * rows use the same view as the collapsed spinner.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.resources.Ids;
import app.resources.Strings;
import geo.crs.Datum;

/**
 * Spinner adapter for string choices that, when enabled, shows a tick
 * beside every entry except the current value.
 */
public class ChoiceAdapter extends BaseAdapter {

    /**
     * The tick appears only when this is true and readOnly is false, so readOnly overrides it.
     */
    private final boolean showCheck;
    private final Context context;
    private final List<String> items;
    private final boolean readOnly;
    //currently selected datum value
    private final String currentValue = Datum.getDefault().getName();

    public ChoiceAdapter(Context context, List<String> items, boolean showCheck, boolean readOnly) {
        this.context = context;
        this.showCheck = showCheck;
        this.items = items;
        this.readOnly = readOnly;
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        // A recycled row is reused as it is, so every child view below must be reset for the new
        // position.
        if(convertView == null) {
            // inflate the spinner row layout
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            row = inflater.inflate(Strings.choiceItem, parent, false);
        }

        TextView name = (TextView)row.findViewById(Ids.choiceText);

        String value = items.get(position);

        name.setText(value);

        ImageView imgTick = (ImageView)row.findViewById(Ids.choiceTick);

        // Hide the tick first, because a recycled row may still show the tick from the entry it
        // held before.
        imgTick.setVisibility(View.GONE);

        if(showCheck && !readOnly) {

            //show check mark except if current value
            if(! value.contentEquals(currentValue)) {
                imgTick.setVisibility(View.VISIBLE);
            }
        }

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Open rows share getView, so they follow the same tick rule.
        return getView(position, convertView, parent);
    }

}
