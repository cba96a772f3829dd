package com.bramerio.terpopuler.offline.terbaru;

final class ShowTrackInfoListener implements IcyFilter.Listener

{
    final AudioplayerActivity player;
    final AudioItem item;

    ShowTrackInfoListener(AudioplayerActivity activity, AudioItem audioitem)
    {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        AudioplayerActivity.access$3300(player, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 store the text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
        {
            player.lastBadHtml = s;
        }
    }
}
