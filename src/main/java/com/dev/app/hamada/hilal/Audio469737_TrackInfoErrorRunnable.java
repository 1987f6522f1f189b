/*
 * Ends a failed track info lookup: run() removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.dev.app.hamada.hilal;

import android.widget.Toast;

final class Audio469737_TrackInfoErrorRunnable implements Runnable {
   final Audio469737 activity;

   Audio469737_TrackInfoErrorRunnable(Audio469737 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
