/*
 * Reports the player type to use, which is STREAM whatever the context.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
