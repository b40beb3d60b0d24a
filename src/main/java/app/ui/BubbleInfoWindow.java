/*
 * Shows a single text in an osmdroid info window. The constructor looks up the TextView once, and
 * setText stores the text and shows it at once. onOpen chooses between that text and the item's
 * title each time the bubble opens.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Info bubble of a map item that shows one text. The text goes into the first TextView of the
 * bubble layout.
 */
public class BubbleInfoWindow extends MarkerInfoWindow {

    private String text = "";
    private final TextView textView;

    public BubbleInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
        textView = findTextView(mView);
    }

    /**
     * Searches depth-first in layout order, so the first TextView found is used. When the layout
     * has none, it returns null, and setText and onOpen then only keep the text.
     */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void setText(String text) {
        // Null is stored as "", so the isEmpty check in onOpen always has a string to test.
        this.text = text == null ? "" : text;
        if (textView != null) {
            textView.setText(text);
        }
    }

    public String getText() {
        return text;
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * Shows the text; without one, the title of the map item.
     */
    @Override
    public void onOpen(Object item) {
        // Marker.isInfoWindowShown checks that the bubble is open on this marker.
        if (item instanceof org.osmdroid.views.overlay.Marker) {
            mMarkerRef = (org.osmdroid.views.overlay.Marker) item;
        }
        if (textView != null) {
            // The title is used only while the text is empty. An item that is not an
            // OverlayWithIW, or that has no title, shows the empty text.
            if (text.isEmpty() && item instanceof OverlayWithIW && ((OverlayWithIW) item).getTitle() != null) {
                textView.setText(((OverlayWithIW) item).getTitle());
            } else {
                textView.setText(text);
            }
        }
    }
}
