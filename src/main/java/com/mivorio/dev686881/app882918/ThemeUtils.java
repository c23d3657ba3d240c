package com.mivorio.dev686881.app882918;

import android.content.Context;
import android.content.res.TypedArray;

/** Colours and themes that the screens read from their theme's attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that attr gives in the context's theme, 0 when it gives none. */
    public static int getColorFromAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource, such as a theme, that attr names in the context's theme; 0 when none. */
    public static int getResourceIdFromAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The text colours of a theme, for getPrimaryColor or getSecondaryColor, which each recycle it. */
    public static TypedArray obtainThemeAttributes(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    /** The theme's primary text colour: what is on, or active. */
    public static int getPrimaryColor(TypedArray theme) {
        try {
            return theme.getColor(0, 0);
        } finally {
            theme.recycle();
        }
    }

    /** The theme's secondary text colour, for what is off; fallback when the theme has none. */
    public static int getSecondaryColor(TypedArray theme, int fallback) {
        try {
            return theme.getColor(1, fallback);
        } finally {
            theme.recycle();
        }
    }
}
