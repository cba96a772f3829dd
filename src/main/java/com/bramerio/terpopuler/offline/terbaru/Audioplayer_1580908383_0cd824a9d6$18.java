package com.bramerio.terpopuler.offline.terbaru;

// Shows the track info dialog for an audio item without extra track info

final class Audioplayer_1580908383_0cd824a9d6$18
    implements Runnable
{

     Audioplayer_1580908383_0cd824a9d6$18(Audioplayer_1580908383_0cd824a9d6 audioplayer_1580908383_0cd824a9d6, AudioItem audioitem)
    {
        owner = audioplayer_1580908383_0cd824a9d6;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This fills the same fields as the track info callback does with null track info, but
        // access$5500 runs before the fields are assigned here.
        owner.removeDialog(3);
        com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.access$5300(owner);
        com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audioplayer_1580908383_0cd824a9d6 owner;
    final AudioItem item;
}
