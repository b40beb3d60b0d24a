package ui.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import f.a_2;

import ui.resources.d_2;

import styles.TypedAttributes;

/**
 * Utility to read symbolic references to resources from input.
 */
public abstract class ResourceAttributes {
    /**
     * Returns the value as color state list, or null if the value cannot be converted to a color state list.
     * @param context the current context.
     * @param array the style attribute set.
     * @param index the index of the attribute to retrieve.
     * @return the value as color state list, or null.
     */
    public static ColorStateList getColorStateList(Context context, android.content.res.TypedArray array,
                                                   int index) {
        // A resource id of 0 means the value is not a reference, such as a literal color. Such
        // values go straight to the array's own conversion.
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                // When a_2.a yields null for a real resource id, the array's own conversion is
                // still tried.
                ColorStateList colorList = a_2.a(context, resourceId);
                if (null != colorList) {
                    return colorList;
                }
            }
        }

        // Covers literal values, absent attributes and unresolved references. This can return
        // null.
        return array.getColorStateList(index);
    }

    /**
     * Returns the value as color state list.
     * @param context the current context.
     * @param attrs the style attribute set.
     * @param index the index of the attribute to retrieve.
     * @return the value as color state list, or null.
     */
    public static ColorStateList getColorStateListFromAttrs(Context context, TypedAttributes attrs,
                                                            int index) {
        // Same lookup order as getColorStateList, applied to a TypedAttributes set.
        if (attrs.hasValue(index)) {
            int resourceId = attrs.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList colorList = a_2.a(context, resourceId);
                if (null != colorList) {
                    return colorList;
                }
            }
        }

        return attrs.getColorStateList(index);
    }

    /**
     * Retrieve the dimension value for a particular index in the set of attributes,
     * resolving theme attribute references.
     * @param context the current context.
     * @param array the style attribute set.
     * @param index the index of the attribute to retrieve.
     * @param defaultSize the default value to return if there's no value at the given index.
     * @return the value as pixel size.
     */
    public static int getDimensionPixelSize(Context context, android.content.res.TypedArray array, int index,
                                            int defaultSize) {
        final android.util.TypedValue tv = new android.util.TypedValue();
        if (array.getValue(index, tv)) {
            // A theme reference such as ?attr/x arrives with its attribute id in tv.data. It is
            // resolved against the current theme, not read as a dimension.
            if (tv.type == android.util.TypedValue.TYPE_ATTRIBUTE) {
                int attr = tv.data;
                final android.content.res.TypedArray attrArray = context.getTheme().obtainStyledAttributes(new int[]{attr});
                // defaultSize also applies when the theme does not define the referenced
                // attribute.
                int size = attrArray.getDimensionPixelSize(0, defaultSize);
                // The temporary array goes back to the pool here and must not be read afterwards.
                attrArray.recycle();
                return size;
            }
        }
        // Reached for direct dimension values and when the index has no value at all.
        return array.getDimensionPixelSize(index, defaultSize);
    }

    /**
     * Returns the value as drawable.
     * @param context the current context.
     * @param array the style attribute set.
     * @param index the index of the attribute to retrieve.
     * @return the value as drawable.
     */
    public static Drawable getDrawable(Context context, android.content.res.TypedArray array, int index) {
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);

            if (resourceId != 0) {
                // Same fallback pattern as the color lookup: a null result from a_2.b falls
                // through to array.getDrawable.
                Drawable drawable = a_2.b(context, resourceId);
                if (null != drawable) {
                    return drawable;
                }
            }
        }
        return array.getDrawable(index);
    }

    /**
     * Determines if the specified index in input is present.
     * @param array the style attribute set.
     * @param idx the index to check.
     * @param dflt a default index to return if not found.
     * @return the index if present or the default index.
     */
    public static int getIndexIfPresent(android.content.res.TypedArray array, int idx, int dflt) {
        // Returns an index, not a value. Example: idx 5 absent and dflt 2 gives 2.
        int index = dflt;
        if (array.hasValue(idx)) {
            index = idx;
        }
        return index;
    }

    /**
     * Returns a {@link d_2} for the resource referenced at the given index.
     * @param context the current context.
     * @param array the style attribute set.
     * @param index the index of the attribute to retrieve.
     * @return the referenced resource, or null.
     */
    public static d_2 getTextAppearance(Context context, android.content.res.TypedArray array,
                                        int index) {
        final android.content.res.TypedArray attrs = array;
        if (attrs.hasValue(index)) {
            int resourceId = attrs.getResourceId(index, 0);
            if (resourceId != 0) {
                // A new d_2 is built on every call. The method returns null when the attribute is
                // absent or is not a reference.
                return new d_2(context, resourceId);
            }
        }

        return null;
    }

    /**
     * Returns whether the current font scale is at least 1.3.
     * @param context the current context.
     * @return true if the current font scale is equal or above 1.3.
     */
    public static boolean isLargeFontScale(final Context context) {
        // The threshold is inclusive: a font scale of exactly 1.3 counts as large.
        return context.getResources().getConfiguration().fontScale >= 1.3F;
    }

    /**
     * Returns whether the current font scale is at least 2.0.
     * @param context the current context.
     * @return true if the current font scale is equal or above 2.0.
     */
    public static boolean isExtraLargeFontScale(final Context context) {
        // The threshold is inclusive: a font scale of exactly 2.0 counts as extra large.
        return context.getResources().getConfiguration().fontScale >= 2.0F;
    }
}
