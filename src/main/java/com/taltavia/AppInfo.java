package com.taltavia;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's name and colour, for the screens' share text and controls.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The accent colour of the app's theme, or -1 when the theme sets none. */
    public static int getAccentColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /** The app's name, which a share text names when no track does. */
    public static String getAppName(Context context, int color) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
