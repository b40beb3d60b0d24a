/*
 * Wraps osmdroid's TilesOverlay for an archive layer over the base map. hide and show switch
 * drawing off and on, and setAlpha applies a colour filter that scales only the alpha of each tile
 * pixel.
 */
package app.ui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Tiles drawn over the base map, which can be hidden and drawn with an alpha of 0 to 255.
 */
public class TileOverlay extends TilesOverlay {

    public TileOverlay(MapTileProviderBase provider, Context context) {
        super(provider, context);
        // Outside the archive's tiles the base map shows through.
        setLoadingBackgroundColor(android.graphics.Color.TRANSPARENT);
        setLoadingLineColor(android.graphics.Color.TRANSPARENT);
    }

    public void hide() {
        setEnabled(false);
    }

    public void show() {
        setEnabled(true);
    }

    public void setAlpha(int alpha) {
        ColorMatrix matrix = new ColorMatrix();
        // Red, green and blue keep their values, and alpha is multiplied by alpha/255. So 255
        // keeps the tiles opaque, 128 makes them about half transparent (0.502) and 0 hides them.
        matrix.setScale(1f, 1f, 1f, alpha / 255f);
        setColorFilter(new ColorMatrixColorFilter(matrix));
    }
}
