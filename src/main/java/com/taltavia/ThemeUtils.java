package com.taltavia;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours that the toolbar theme gives the playback controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that a theme attribute such as R.attr.toolbar_theme names, 0 when none. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context. */
    public static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's colour for control icons, or the given colour when it sets none. */
    public static int getAccentColor(Context context, int color) {
        return getColor(context, R.attr.colorControlNormal, color);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
