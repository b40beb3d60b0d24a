/*
 * Shows a list of TabItems, each with its name and an icon. The icon is the drawable resource
 * given by the item's index, drawn into a square bitmap of a fixed size. Taps on a row go to an
 * optional listener with the item and its position.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.coordinate.TabItem;
import app.resources.Dimens;
import app.resources.Ids;
import app.resources.Strings;

public class ThumbnailAdapter extends BaseAdapter {
    private final Context context;
    private final List<TabItem> items;

    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(TabItem item, int position);
    }

    public ThumbnailAdapter(List<TabItem> items, Context context) {
        this.context = context;
        this.items = items;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, not the TabItem. Callers that need the item get it
        // through the click listener.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(Strings.thumbnailItem, parent, false);
        }

        final TabItem item = items.get(position);

        ImageView thumbnailImage = convertView.findViewById(Ids.thumbnailImage);
        TextView lblText = (TextView) convertView.findViewById(Ids.thumbnailText);
        LinearLayout itemContainer = convertView.findViewById(Ids.itemContainer);

        // The listener is replaced on each bind, so a recycled row reports the item now shown in
        // it.
        itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(item, position);
                }
            }
        });

        lblText.setText(item.getName());

        // Chargement de l'image
        Drawable icon = androidx.core.content.ContextCompat.getDrawable(context, item.getIndex());
        // getDimension gives pixels as a float, and the cast drops the fraction. For example,
        // 48.75 becomes a 48-pixel square.
        int size = (int) context.getResources().getDimension(Dimens.thumbnailSize);

        // Conversion Drawable -> Bitmap
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable paints only inside its bounds. Setting them to the bitmap's size makes the
        // icon fill the whole square.
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);

        // A new bitmap is made on every bind, including when a row is recycled.
        thumbnailImage.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));

        return convertView;
    }
}
