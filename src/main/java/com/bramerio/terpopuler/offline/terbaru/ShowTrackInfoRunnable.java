package com.bramerio.terpopuler.offline.terbaru;

final class ShowTrackInfoRunnable
    implements Runnable
{

    final AudioplayerActivity player;
    final AudioItem item;

    ShowTrackInfoRunnable(AudioplayerActivity activity, AudioItem audioitem)
    {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same steps as TrackInfoLoadedListener with a null result, but access$5500 runs before
        // the fields are filled rather than after.
        player.removeDialog(3);
        AudioplayerActivity.access$5300(player);
        AudioplayerActivity.access$5500(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        AudioplayerActivity.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
