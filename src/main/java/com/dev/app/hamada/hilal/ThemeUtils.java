package com.dev.app.hamada.hilal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public class ThemeUtils {
    /** The colour the theme gives attr, 0 if none. */
    public static int resolveColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    /** The resource (such as a style) the theme gives attr, 0 if none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** context with the style themeResId laid over its theme. */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return readColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or primaryColor when the theme has none. */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        return readColor(context, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int readColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
