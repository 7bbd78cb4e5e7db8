package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles from the app's themes. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style an attribute of the context's theme points at, or 0. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style (an overlay) laid over it. */
    static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getPrimaryTextColor(Resources.Theme theme) {
        return getTextColor(theme, android.R.attr.textColorPrimary, -1);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
        return getTextColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getTextColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }

    /** A colour attribute of the context's theme, or 0 when it has none. */
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
