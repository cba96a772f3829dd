package com.bramerio.terpopuler.offline.terbaru;

final class Audioplayer_1581216227_6f2d8df3bb$17 implements TrackInfoCallback {
	final Audioplayer_1581216227_6f2d8df3bb player;
	final AudioItem item;

	Audioplayer_1581216227_6f2d8df3bb$17(final Audioplayer_1581216227_6f2d8df3bb audioplayer, final AudioItem audioitem) {
		this.player = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new track fields.
		player.removeDialog(3);
		Audioplayer_1581216227_6f2d8df3bb.clearTrackInfo(player);
		player.trackInfoTitle = item.title;
		// A null info gives empty strings rather than nulls for artist, album and year.
		if (info != null) {
			player.trackInfoArtist = info.artist;
			player.trackInfoAlbum = info.album;
			player.trackInfoYear = info.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		Audioplayer_1581216227_6f2d8df3bb.refreshTrackInfoViews(player);
		// Set before dialog 2 is shown.
		player.showingTrackInfo = true;
		Audioplayer_1581216227_6f2d8df3bb.dismissTrackInfoDialog(player);
		player.showDialog(2);
	}
}
