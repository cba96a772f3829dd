package com.bramerio.terpopuler.offline.terbaru;

final class Audioplayer_1580907295_37f8e388cc$16 implements RemoteInfoLoader.ResultListener {

  final Audioplayer_1580907295_37f8e388cc this$0;
  final AudioItem val$item;

  Audioplayer_1580907295_37f8e388cc$16(Audioplayer_1580907295_37f8e388cc audioplayer_1580907295_37f8e388cc, AudioItem audioitem) {
    this$0 = audioplayer_1580907295_37f8e388cc;
    val$item = audioitem;
  }

  @Override
  public final void onResult(LoadResult loadresult) {
    this$0.showTrackInfo(val$item, loadresult);
  }

  @Override
  public final void onError(String s, int i) {
    // Codes -3 and -1 store the message in errorMessage. Code -2 and any other code return without
    // storing it.
    switch (i) {
      case -3: 
        break;

      case -2: 
      default:
        return;

      case -1: 
        break;
    }
    this$0.errorMessage = s;
  }
}
