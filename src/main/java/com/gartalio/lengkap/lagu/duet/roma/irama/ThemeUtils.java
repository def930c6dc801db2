/*
 * Static helpers that read values from a Context's theme. An attribute lookup resolves to a
 * resource id. Every colour read goes through one private helper, which returns the caller's
 * fallback when the theme lacks the attribute.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final resource; an
        // attribute holding a literal value yields resourceId 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    public static int getSecondaryTextColor(Context themed, int fallbackColor) {
        return getColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    public static int getThemeColor(Context context, int attr) {
        // The fallback 0 is a fully transparent colour.
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // The TypedArray is recycled in the finally block so it goes back to the framework's pool
        // even if getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
