/*
 * Wraps a drawable and reports the width and height given at construction as its intrinsic size,
 * whatever the wrapped drawable's own size; everything else is left to the DrawableWrapper base.
 */
package drawable;

import android.graphics.drawable.Drawable;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

public class FixedSizeDrawable extends DrawableWrapper {
    public final int height;
    public final int width;

    public FixedSizeDrawable(Drawable drawable, int width, int height) {
        super(drawable);
        this.width = width;
        this.height = height;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.width;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.height;
    }
}
