package com.bramerio.terpopuler.offline.terbaru;

import android.widget.Toast;

// Shows an error when the track info could not be retrieved

 final class Audioplayer_1580908383_0cd824a9d6$19
    implements Runnable
{

     Audioplayer_1580908383_0cd824a9d6$19(Audioplayer_1580908383_0cd824a9d6 audioplayer_1580908383_0cd824a9d6)
    {
        owner = audioplayer_1580908383_0cd824a9d6;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1580908383_0cd824a9d6 owner;
}
