package com.bramerio.terpopuler.offline.terbaru;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final AudioplayerActivity player;

    TrackInfoErrorRunnable(AudioplayerActivity activity)
    {
        player = activity;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
