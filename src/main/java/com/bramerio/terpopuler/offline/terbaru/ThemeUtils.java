package com.bramerio.terpopuler.offline.terbaru;

import android.content.Context;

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
}
