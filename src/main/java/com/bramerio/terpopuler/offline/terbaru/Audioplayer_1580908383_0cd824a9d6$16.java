package com.bramerio.terpopuler.offline.terbaru;

// Listener for the result of loading an audio item

final class Audioplayer_1580908383_0cd824a9d6$16
    implements TrackLoader.ResultListener
{

     Audioplayer_1580908383_0cd824a9d6$16(Audioplayer_1580908383_0cd824a9d6 audioplayer_1580908383_0cd824a9d6, AudioItem audioitem)
    {
        owner = audioplayer_1580908383_0cd824a9d6;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        // The result is passed back to the owner together with the item it was requested for.
        com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.access$3300(owner, item, loadresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only message codes -3 and -1 store their text in lastErrorHtml. Other codes leave it
        // unchanged.
        if (i == -3 || i == -1)
            owner.lastErrorHtml = s;
    }

    final Audioplayer_1580908383_0cd824a9d6 owner;
    final AudioItem item;
}
