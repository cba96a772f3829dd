package com.bramerio.terpopuler.offline.terbaru;

final class ApplyEmptyInfoRunnable implements Runnable {
	
	final AudioplayerActivity owner;
	final AudioItem item;
	
	ApplyEmptyInfoRunnable(AudioplayerActivity owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Matches the listener's empty-result path: all details except title and description are
		// blanked, never left from an earlier item.
		owner.removeDialog(3);
		AudioplayerActivity.access$5300(owner);
		AudioplayerActivity.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		AudioplayerActivity.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
