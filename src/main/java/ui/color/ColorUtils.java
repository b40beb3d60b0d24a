/*
 * Turns theme attributes into colors or ColorStateLists and blends colors by alpha. Attributes are
 * looked up through AttributeReader into a TypedValue. A non-zero resourceId means a referenced
 * resource loaded through DrawableLoader; otherwise the inline data is the color. The blend
 * helpers scale an alpha and then composite through ColorAlphaUtils.
 */
package ui.color;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import app.permission.DrawableLoader;

import graphics.ColorAlphaUtils;

import ui.resources.AttributeReader;

public abstract class ColorUtils
{
    /**
     * Scales the color's own alpha by alpha/255 with integer division. An alpha of 128 and a
     * factor of 128 give 128 × 128 / 255 = 64.
     */
    public static int withAlpha( int color, int alpha )
    {
        int base_alpha = Color.alpha( color );
        int alphaInt = base_alpha * alpha / 255;
        return ColorAlphaUtils.setAlpha( color, alphaInt );
    }

    /**
     * When the attribute does not resolve, fallbackResource is returned as the color value itself,
     * not loaded as a resource.
     */
    public static int resolveColor( Context context, int res_id, int fallbackResource )
    {
        TypedValue typedValue = AttributeReader.resolve( context, res_id );
        if ( typedValue != null )
        {
            return resolveTypedValue( context, typedValue );
        }
        else
            return fallbackResource;
    }

    public static int resolveColorAttr( Context context, int resId, String attr )
    {
        TypedValue color_value = AttributeReader.resolveRequired( context, resId, attr );
        return resolveTypedValue( context, color_value );
    }

    public static int resolveViewColor( View view, int res_id )
    {
        TypedValue color_value = AttributeReader.resolveForView( view, res_id );
        return resolveTypedValue( view.getContext(), color_value );
    }

    /**
     * Goes through the view's context with resolveColor, not through resolveForView.
     */
    public static int resolveViewColorOrDefault( View view, int res_id, int fallbackResource )
    {
        return resolveColor( view.getContext(), res_id, fallbackResource );
    }

    /**
     * fallback is used when the attribute is missing or the resolved state list is null.
     */
    public static ColorStateList resolveColorStateListOrDefault( Context context, int resId, ColorStateList fallback )
    {
        TypedValue color_value = AttributeReader.resolve( context, resId );
        ColorStateList color_state_list = ( color_value != null ) ? resolveTypedValueStateList( context, color_value ) : null;
        return ( color_state_list != null ) ? color_state_list : fallback;
    }

    /**
     * Unlike resolveTypedValueStateList, inline data of 0 gives null instead of a state list.
     */
    public static ColorStateList resolveColorStateList( Context context, int resId )
    {
        TypedValue color_value = AttributeReader.resolve( context, resId );
        if ( color_value == null )
        {
            return null;
        }
        if ( color_value.resourceId != 0 )
        {
            return DrawableLoader.loadColorStateList( context, color_value.resourceId );
        }
        return ( color_value.data != 0 ) ? ColorStateList.valueOf( color_value.data ) : null;
    }

    /**
     * Zero returns false without computing luminance. A luminance of exactly 0.5 counts as not
     * light.
     */
    public static boolean isLightColor( int color )
    {
        if ( color == 0 )
        {
            return false;
        }
        double d2 = ColorAlphaUtils.luminance( color );
        return d2 > 0.5;
    }

    /**
     * Passes the arguments to composite in reverse order, base_alpha first.
     */
    public static int compositeColor( int base_c, int base_alpha )
    {
        return ColorAlphaUtils.composite( base_alpha, base_c );
    }

    /**
     * Only base_alpha's alpha is scaled and rounded, so alpha 200 with multiplier 0.5 becomes 100.
     * The result is then composited with base_c.
     */
    public static int overlayColor( int base_c, int base_alpha, float alpha_multiplier )
    {
        return compositeColor( base_c, ColorAlphaUtils.setAlpha( base_alpha, Math.round( alpha_multiplier * Color.alpha( base_alpha ) ) ) );
    }

    /**
     * base_alpha is an attribute id here, resolved to a color through the view just like res_id.
     */
    public static int blendViewColors( View view, int res_id, int base_alpha, float alpha_multiplier )
    {
        return overlayColor( resolveViewColor( view, res_id ), resolveViewColor( view, base_alpha ), alpha_multiplier );
    }

    public static int resolveTypedValue( Context context, TypedValue typedValue )
    {
        if ( typedValue.resourceId != 0 )
        {
            return DrawableLoader.loadColor( context, typedValue.resourceId );
        }
        return typedValue.data;
    }

    public static ColorStateList resolveTypedValueStateList( Context context, TypedValue typedValue )
    {
        if ( typedValue.resourceId != 0 )
        {
            return DrawableLoader.loadColorStateList( context, typedValue.resourceId );
        }
        return ColorStateList.valueOf( typedValue.data );
    }
}
