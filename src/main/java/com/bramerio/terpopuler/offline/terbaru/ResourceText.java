package com.bramerio.terpopuler.offline.terbaru;

import android.content.Context;

final class ResourceText {

    private ResourceText() {
    }

    /** The string id of the app's label. */
    static int getDefaultTextId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string, or the app's label for 0. */
    static String getText(Context context, int resId) {
        if (resId == 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(resId);
    }
}
