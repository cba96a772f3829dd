package com.bramerio.terpopuler.offline.terbaru;

import android.widget.Toast;

final class Audioplayer_1580907295_37f8e388cc$19 implements Runnable {

  final Audioplayer_1580907295_37f8e388cc this$0;

  Audioplayer_1580907295_37f8e388cc$19(Audioplayer_1580907295_37f8e388cc audioplayer_1580907295_37f8e388cc) {
    this$0 = audioplayer_1580907295_37f8e388cc;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
