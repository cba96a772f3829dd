package com.bramerio.terpopuler.offline.terbaru;

final class TrackInfoLoadedListener
    implements TrackInfoCallback
{

    final AudioplayerActivity player;
    final AudioItem item;

    TrackInfoLoadedListener(AudioplayerActivity activity, AudioItem audioitem)
    {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first. Dialog 2 is shown last, after all the track info fields are
        // filled.
        player.removeDialog(3);
        AudioplayerActivity.access$5300(player);
        player.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (trackinfo != null)
        {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        AudioplayerActivity.access$5100(player);
        player.showingTrackInfo = true;
        AudioplayerActivity.access$5500(player);
        player.showDialog(2);
    }
}
