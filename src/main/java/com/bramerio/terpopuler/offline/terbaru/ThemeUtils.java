package com.bramerio.terpopuler.offline.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme values shared by the screens.
 */
final class ThemeUtils {

    // Three columns of 360 dp.
    private static final int TARGET_WIDTH_DP = 3 * 360;

    private ThemeUtils() {
    }

    static boolean isColumnAdjustmentEnabled(Context context) {
        return true;
    }

    /** The total target width in px, which ColumnGridLayoutManager divides by its default span count. */
    static int getTargetWidth(Context context) {
        return Math.round(TARGET_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    /** The resource an attribute of the context's theme points at, or 0. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The color of an attribute of the context's theme, or 0; a color list gives its default. */
    static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The color at half its alpha. */
    static int getDimmedColor(Context context, int color) {
        return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
    }
}
