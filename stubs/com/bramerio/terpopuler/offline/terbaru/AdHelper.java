/*
 * Stand-in: the app carries no ad network, so this shows no ad. It hides the ad slot and does
 * nothing else.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
