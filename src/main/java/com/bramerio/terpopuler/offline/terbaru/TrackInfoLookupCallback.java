package com.bramerio.terpopuler.offline.terbaru;

final class TrackInfoLookupCallback implements TrackInfoLookup.PlaylistCallback {
	
	final AudioplayerActivity owner;
	final AudioItem item;
	
	TrackInfoLookupCallback(AudioplayerActivity owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLookupResult(LookupResult trackInfo) {
		
		AudioplayerActivity.access$3300(owner, item, trackInfo);
	}

	@Override
	public final void onLookupError(final String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the owner; all other errors are
		// ignored.
		if (errorCode == -3 ||
				errorCode == -1) {
			
			owner.lastBadHtml = html;
		}
	}
}
