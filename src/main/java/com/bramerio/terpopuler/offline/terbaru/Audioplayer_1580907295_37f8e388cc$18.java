package com.bramerio.terpopuler.offline.terbaru;

final class Audioplayer_1580907295_37f8e388cc$18 implements Runnable {

  final Audioplayer_1580907295_37f8e388cc this$0;
  final AudioItem val$item;

  Audioplayer_1580907295_37f8e388cc$18(Audioplayer_1580907295_37f8e388cc audioplayer_1580907295_37f8e388cc, AudioItem audioitem) {
    this$0 = audioplayer_1580907295_37f8e388cc;
    val$item = audioitem;
  }

  @Override
  public final void run() {
    // Gives the same result as a null TrackInfo in $17, except that resetViews runs before the
    // fields are assigned instead of after refreshTrackViews.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.resetViews();
    this$0.title = val$item.title;
    this$0.artist = "";
    this$0.album = "";
    this$0.year = "";
    this$0.shoutcast = "";
    this$0.description = val$item.description;
    this$0.refreshTrackViews();
    this$0.showingInfo = true;
    this$0.showDialog(2);
  }
}
