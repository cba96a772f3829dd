package com.bramerio.terpopuler.offline.terbaru;

import android.widget.Toast;

final class Audioplayer_1581216227_6f2d8df3bb$19 implements Runnable {
	final Audioplayer_1581216227_6f2d8df3bb player;

	Audioplayer_1581216227_6f2d8df3bb$19(final Audioplayer_1581216227_6f2d8df3bb audioplayer) {
		player = audioplayer;
	}

	@Override
	public final void run() {
		// Removes dialog 3, then shows a long toast saying track info could not be fetched.
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
