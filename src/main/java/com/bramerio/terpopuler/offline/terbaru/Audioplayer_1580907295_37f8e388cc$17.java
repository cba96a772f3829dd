package com.bramerio.terpopuler.offline.terbaru;

final class Audioplayer_1580907295_37f8e388cc$17 implements TrackInfoCallback {

  final Audioplayer_1580907295_37f8e388cc this$0;
  final AudioItem val$item;

  Audioplayer_1580907295_37f8e388cc$17(Audioplayer_1580907295_37f8e388cc audioplayer_1580907295_37f8e388cc, AudioItem audioitem) {
    this$0 = audioplayer_1580907295_37f8e388cc;
    val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
    // year; title and description always come from val$item.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.title = val$item.title;
    if (trackinfo != null) {
      this$0.artist = trackinfo.artist;
      this$0.album = trackinfo.album;
      this$0.year = trackinfo.year;
    } else
    {
      this$0.artist = "";
      this$0.album = "";
      this$0.year = "";
    }
    this$0.shoutcast = "";
    this$0.description = val$item.description;
    this$0.refreshTrackViews();
    this$0.showingInfo = true;
    this$0.resetViews();
    this$0.showDialog(2);
  }
}
