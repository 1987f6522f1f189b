package com.dev.app.hamada.hilal;

import android.widget.Toast;

final class Audio469737_TrackInfoErrorRunnable implements Runnable {
   final Audio469737 this$0;

   Audio469737_TrackInfoErrorRunnable(Audio469737 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
