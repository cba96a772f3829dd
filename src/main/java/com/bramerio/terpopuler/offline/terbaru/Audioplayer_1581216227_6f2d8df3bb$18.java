package com.bramerio.terpopuler.offline.terbaru;

/**
 * Shows track info from the item alone: title and description, with the other fields empty.
 */
final class Audioplayer_1581216227_6f2d8df3bb$18 implements Runnable {
	final Audioplayer_1581216227_6f2d8df3bb player;
	final AudioItem item;

	Audioplayer_1581216227_6f2d8df3bb$18(final Audioplayer_1581216227_6f2d8df3bb audioplayer, final AudioItem audioitem) {
		this.player = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1581216227_6f2d8df3bb.clearTrackInfo(player);
		// The dialog is dismissed here before the fields are filled.
		Audioplayer_1581216227_6f2d8df3bb.dismissTrackInfoDialog(player);
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		Audioplayer_1581216227_6f2d8df3bb.refreshTrackInfoViews(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
