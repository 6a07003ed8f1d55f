/*
 * Has only static helpers that resolve theme attributes through Context.getTheme. The Context
 * passed in decides which theme is read: getThemeWrapper wraps a context in another theme, so the
 * colour helpers read that theme instead of the app's.
 */
package com.ralsavia;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the app theme and from the theme that an attribute such as toolbar_theme
 * names.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed to the final value. If the attribute does not resolve,
        // value.data is still 0 from the new TypedValue, so 0 is returned.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource id the attribute points at, or 0 when it does not resolve.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false leaves the reference unresolved, so data holds the id of the referenced
        // resource rather than its contents.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemeWrapper(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context themed) {
        // Returns -1 when the theme has no primary text colour.
        return getColor(themed, android.R.attr.textColorPrimary, -1);
    }

    /**
     * The theme's secondary text colour, or fallback when the theme has none.
     */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // A resource id means the attribute names a colour resource, possibly a state list, so its
        // default colour is used. Otherwise data already holds the colour value itself.
        return value.resourceId != 0 ? themed.getResources().getColorStateList(value.resourceId, themed.getTheme()).getDefaultColor() : value.data;
    }
}
