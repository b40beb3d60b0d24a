/*
 * Combines, tints and reshapes Android drawables and state arrays, with separate paths per
 * platform level. overlay and overlaySized stack a top drawable centred on a base one, shrunk to
 * fit inside it, using layer sizing on API 23 and up and insets below that. The tint helpers
 * prepare a drawable for tinting or build a colour filter for its current state. withCheckedState
 * adds the checked state to a state array, and setOutlinePath sets an outline from a path as far
 * as the running level allows.
 */
package drawable;

import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Arrays;

public abstract class DrawableUtils {
    public static Drawable overlay(Drawable baseDrawable, Drawable overlayDrawable) {
        // Passing -1 for both sizes makes overlaySized take them from the drawables' intrinsic
        // sizes.
        return overlaySized(baseDrawable, overlayDrawable, -1, -1);
    }

    public static Drawable overlaySized(Drawable baseDrawable, Drawable topDrawable, int width, int height) {
        if (baseDrawable == null) {
            return topDrawable;
        }
        if (topDrawable == null) {
            return baseDrawable;
        }
        // -1 means the size comes from the drawables; resolveWidth and resolveHeight fall back to
        // the base when the top has no intrinsic size.
        if (width == -1) {
            width = resolveWidth(baseDrawable, topDrawable);
        }
        if (height == -1) {
            height = resolveHeight(baseDrawable, topDrawable);
        }
        // A size larger than the base in either dimension is shrunk to fit inside it, keeping its
        // aspect ratio. For a 24x24 base, a 48x32 top has ratio 1.5, which is at least 1, so it
        // becomes 24 wide and 16 high; a 32x48 top has ratio about 0.67, so it becomes 24 high and
        // 16 wide.
        if (width > baseDrawable.getIntrinsicWidth() || height > baseDrawable.getIntrinsicHeight()) {
            float ratio = (float) width / height;
            if (ratio >= (float) baseDrawable.getIntrinsicWidth() / baseDrawable.getIntrinsicHeight()) {
                width = baseDrawable.getIntrinsicWidth();
                height = (int) (width / ratio);
            } else {
                height = baseDrawable.getIntrinsicHeight();
                width = (int) (ratio * ((float) height));
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{baseDrawable, topDrawable});
            // Index 1 is the top layer; it gets the computed size and is centred over the base.
            layerDrawable.setLayerSize(1, width, height);
            layerDrawable.setLayerGravity(1, Gravity.CENTER);
            return layerDrawable;
        }
        Drawable sized = new FixedSizeDrawable(topDrawable, width, height).getWrappedDrawable();
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{baseDrawable, sized});
        // Without layer sizing, equal insets on opposite sides centre the top layer: a 16-wide
        // layer over a 24-wide base gets 4 on each side. Insets are clamped at 0 when the base is
        // the smaller one.
        int left = Math.max((baseDrawable.getIntrinsicWidth() - width) / 2, 0);
        int top = Math.max((baseDrawable.getIntrinsicHeight() - height) / 2, 0);
        layerDrawable.setLayerInset(1, left, top, left, top);
        return layerDrawable;
    }

    public static Drawable tint(Drawable drawable, ColorStateList colorStateList, PorterDuff.Mode mode) {
        // Below API 23 the drawable is mutated even when no colour list is given.
        return applyTint(drawable, colorStateList, mode, Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    }

    public static Drawable applyTint(Drawable drawable, ColorStateList colorStateList, PorterDuff.Mode mode, boolean always) {
        if (drawable == null) {
            return null;
        }
        if (colorStateList != null) {
            // Wrapping and mutating gives a drawable whose tint settings do not touch the state it
            // shares with other drawables from the same resource, so the caller must use the
            // returned object.
            drawable = DrawableCompat.wrap(drawable).mutate();
            if (mode != null) {
                DrawableCompat.setTintMode(drawable, mode);
            }
        } else if (always) {
            drawable.mutate();
        }
        return drawable;
    }

    public static int[] withCheckedState(int[] stateSet) {
        int index = 0;
        // The input array is never changed. A 0 slot found before any checked entry is reused in a
        // copy, so {a, 0, 0} becomes {a, checked, 0}; with no 0 slot the copy grows by one, and an
        // array already holding the checked state is returned as is.
        while (index < stateSet.length) {
            if (stateSet[index] == android.R.attr.state_checked) {
                return stateSet;
            }
            if (stateSet[index] == 0) {
                int[] modifiedSet = stateSet.clone();
                modifiedSet[index] = android.R.attr.state_checked;
                return modifiedSet;
            }
            index++;
        }
        int[] modifiedSet = Arrays.copyOf(stateSet, stateSet.length + 1);
        modifiedSet[stateSet.length] = android.R.attr.state_checked;
        return modifiedSet;
    }

    public static int resolveHeight(Drawable baseDrawable, Drawable topDrawable) {
        int intrinsicHeight = topDrawable.getIntrinsicHeight();
        return intrinsicHeight == -1 ? baseDrawable.getIntrinsicHeight() : intrinsicHeight;
    }

    public static int resolveWidth(Drawable baseDrawable, Drawable topDrawable) {
        int intrinsicWidth = topDrawable.getIntrinsicWidth();
        return intrinsicWidth == -1 ? baseDrawable.getIntrinsicWidth() : intrinsicWidth;
    }

    public static void setOutlinePath(Outline outline, Path path) {
        // API 30 and up accepts any path; API 29 uses the convex-only call and ignores the
        // exception a non-convex path raises; API 21 to 28 set it only for convex paths, and lower
        // levels leave the outline unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            outline.setPath(path);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                outline.setConvexPath(path);
            } catch (IllegalArgumentException e) {
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && path.isConvex()) {
            outline.setConvexPath(path);
        }
    }

    public static PorterDuffColorFilter createTintFilter(Drawable drawable, ColorStateList colorStateList, PorterDuff.Mode mode) {
        if (colorStateList == null || mode == null) {
            return null;
        }
        // The colour is picked for the drawable's current state, falling back to 0 when the list
        // has no match.
        return new PorterDuffColorFilter(colorStateList.getColorForState(drawable.getState(), 0), mode);
    }
}
