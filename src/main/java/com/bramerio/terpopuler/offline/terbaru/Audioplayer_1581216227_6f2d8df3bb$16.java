package com.bramerio.terpopuler.offline.terbaru;

/**
 * Passes remote info results on to showTrackInfo for the item captured at creation.
 */
final class Audioplayer_1581216227_6f2d8df3bb$16 implements RemoteInfoLoader.ResultListener {
	final Audioplayer_1581216227_6f2d8df3bb player;
	final AudioItem item;

	Audioplayer_1581216227_6f2d8df3bb$16(final Audioplayer_1581216227_6f2d8df3bb audioplayer, final AudioItem audioitem) {
		player = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(final LoadResult result) {
		Audioplayer_1581216227_6f2d8df3bb.showTrackInfo(player, item, result);
	}

	@Override
	public final void onResponse(final String html, final int resultCode) {
		// Only result codes -3 and -1 store the response HTML in lastBadHtml. Other codes leave
		// the previous value in place.
		if (resultCode == -3 || resultCode == -1) {
			this.player.lastBadHtml = html;
		}
	}
}
