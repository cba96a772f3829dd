package com.bramerio.terpopuler.offline.terbaru;

final class TrackInfoResultListener implements InfoListener {
	
	final AudioplayerActivity owner;
	final AudioItem item;
	
	TrackInfoResultListener(AudioplayerActivity owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(ResultInfo trackInfo) {

		// Every track-info field is assigned before dialog 2 opens, so it never shows values left
		// from an earlier item.
		owner.removeDialog(3);
		
		AudioplayerActivity.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year rather than
		// nulls.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// No info found
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		AudioplayerActivity.access$5100(owner);
		owner.showingTrackInfo = true;

		AudioplayerActivity.access$5500(owner);

		owner.showDialog(2);
	}
}
