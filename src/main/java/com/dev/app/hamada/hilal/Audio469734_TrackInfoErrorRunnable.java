/*
 * Failure path of a track info lookup: run() dismisses dialog 3 and shows a long toast saying
 * track info could not be got.
 */
package com.dev.app.hamada.hilal;

import android.widget.Toast;

final class Audio469734_TrackInfoErrorRunnable implements Runnable {
    final Audio469734 audio;

    Audio469734_TrackInfoErrorRunnable(Audio469734 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
