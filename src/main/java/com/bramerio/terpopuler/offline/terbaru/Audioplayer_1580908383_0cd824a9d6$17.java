package com.bramerio.terpopuler.offline.terbaru;

// Callback called when track info for an audio item is available

final class Audioplayer_1580908383_0cd824a9d6$17
    implements TrackInfoCallback
{

     Audioplayer_1580908383_0cd824a9d6$17(Audioplayer_1580908383_0cd824a9d6 audioplayer_1580908383_0cd824a9d6, AudioItem audioitem)
    {
        owner = audioplayer_1580908383_0cd824a9d6;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(3);
        com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.access$5300(owner);
        owner.infoTitle = item.title;
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            // Without track info, artist, album and year are cleared so values from an earlier
            // item are not shown.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // Shoutcast text is always cleared here.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.access$5100(owner);
        owner.showingTrackInfo = true;
        com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.access$5500(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1580908383_0cd824a9d6 owner;
    final AudioItem item;
}
