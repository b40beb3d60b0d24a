/*
 * Draws one caption on the map view in screen pixels rather than map coordinates, so it stays
 * fixed while the map pans and zooms. The setters only change the text or the shared Paint, and
 * the next draw call picks up the change.
 */
package app.mapshapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * A line of text in the lower left corner of the map, optionally bold and with a shadow.
 */
public class CopyrightOverlay extends Overlay {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private String text = "";
    private int shadowColor = Color.BLACK;

    public CopyrightOverlay(Context context) {
        super();
        density = context.getResources().getDisplayMetrics().density;
        // Sizes scale with screen density: at density 2 the text is 24 px tall.
        paint.setTextSize(12 * density);
        paint.setColor(Color.DKGRAY);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBold(boolean bold) {
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    public void setShadowColor(int color) {
        shadowColor = color;
    }

    public void setShadowEnabled(boolean enabled) {
        if (enabled) {
            // The shadow color is read only here, so setShadowColor must come before
            // setShadowEnabled(true). The blur radius is 2*density and the offset is density to
            // the right and down.
            paint.setShadowLayer(2 * density, density, density, shadowColor);
        } else {
            paint.clearShadowLayer();
        }
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        // The baseline sits 10*density above the bottom edge and the text starts 10*density from
        // the left, whatever the projection.
        canvas.drawText(text, 10 * density, canvas.getHeight() - 10 * density, paint);
    }
}
