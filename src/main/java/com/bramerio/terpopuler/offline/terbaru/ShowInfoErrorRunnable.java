package com.bramerio.terpopuler.offline.terbaru;

import android.widget.Toast;

final class ShowInfoErrorRunnable implements Runnable {
	
	final AudioplayerActivity owner;
	
	ShowInfoErrorRunnable(AudioplayerActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is dismissed first, so it does not stay open behind the error toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
