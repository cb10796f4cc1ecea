/*
 * Offers static helpers for drawing code. They resolve theme attributes to colours and resource
 * ids, choose a readable white or black for a background, dim an icon colour, and work out grid
 * column sizing from screen width and density. getBackgroundColor falls back to getColor, and
 * getIconColor builds on getContrastColor.
 */
package com.mivorio.dev800077.app987176;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Reads colours and sizes from the current theme. */
public final class ThemeUtils
{
    /** Text and icon colours on a dark and on a light background (white or black at 0xDF alpha). */
    private static final int LIGHT_CONTRAST = 0xDFFFFFFF;
    /**
     * Black and white differ only in RGB. Both keep the same 0xDF alpha, about 87 %.
     */
    private static final int DARK_CONTRAST = 0xDF000000;

    /** Alpha of an inactive icon (54 %, as Material specifies). */
    private static final int INACTIVE_ALPHA = 0x8A;

    /** The smallest screen width, in dp, from which grids size their columns by width. */
    private static final int COLUMN_SCREEN_MIN_DP = 600;

    /** Width, in dp, that a grid's given number of columns together aim for. */
    private static final int COLUMN_WIDTH_DP = 600;

    private ThemeUtils()
    {
    }

    /** The resource (for example a style) that the theme attribute attr refers to; 0 if unset. */
    public static int getResourceId(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try
        {
            return a.getResourceId(0, 0);
        }
        finally
        {
            // recycle runs in finally, after the return value has already been read, so the
            // TypedArray goes back to the pool even if the read throws.
            a.recycle();
        }
    }

    /**
     * The android:colorBackground of the style themeResId, or of the context's theme when the style
     * does not set it.
     */
    public static int getBackgroundColor(Context context, int themeResId)
    {
        // Reads the attribute from the style themeResId, not from the context's own theme.
        TypedArray a = context.getTheme().obtainStyledAttributes(themeResId, new int[] { android.R.attr.colorBackground });
        try
        {
            // Checked so that a style without colorBackground falls through to the theme's value,
            // rather than returning the WHITE default.
            if (a.hasValue(0))
            {
                return a.getColor(0, Color.WHITE);
            }
        }
        finally
        {
            a.recycle();
        }
        return getColor(context, android.R.attr.colorBackground);
    }

    /** White or black, whichever reads better on the colour background. */
    public static int getContrastColor(int background)
    {
        // Forces full alpha because calculateContrast needs an opaque background. For example,
        // 0x00000000 becomes opaque black, white wins, and LIGHT_CONTRAST is returned.
        int opaque = background | 0xFF000000;
        // On a tie, white wins.
        return ColorUtils.calculateContrast(Color.WHITE, opaque) >= ColorUtils.calculateContrast(Color.BLACK, opaque)
                ? LIGHT_CONTRAST
                : DARK_CONTRAST;
    }

    /**
     * The colour of an inactive icon on background: accentColor dimmed, or the background's contrast
     * colour dimmed when accentColor does not read on it.
     */
    public static int getIconColor(int background, int accentColor)
    {
        int opaque = background | 0xFF000000;
        // 3:1 is the least contrast that keeps an icon recognisable (WCAG, non-text content).
        int base = ColorUtils.calculateContrast(accentColor, opaque) >= 3.0
                ? accentColor
                : getContrastColor(opaque);
        // The alpha set here replaces the 0xDF of a contrast colour. 0x8A is 138 of 255.
        return ColorUtils.setAlphaComponent(base, INACTIVE_ALPHA);
    }

    /** The colour the theme attribute attr holds; 0 (transparent) if it holds none. */
    public static int getColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed. A missing attribute gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
        {
            return value.data;
        }
        // A value that is not a colour literal, such as a colour resource or selector, is loaded
        // through its resource id. Anything without an id gives 0.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** Whether grids size their columns by width: only on screens at least 600 dp wide. */
    public static boolean useColumnWidth(Context context)
    {
        // Uses the smallest width, so the answer does not change when the device rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= COLUMN_SCREEN_MIN_DP;
    }

    /** The width in pixels that a grid's given number of columns together aim for. */
    public static int getColumnWidth(Context context)
    {
        // Converts dp to pixels. For example, at density 2.0, 600 dp becomes 1200 px, and at 1.5
        // it becomes 900 px.
        return Math.round(COLUMN_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
