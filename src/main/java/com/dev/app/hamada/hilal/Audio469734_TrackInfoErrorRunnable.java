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
        // Duration 1 is Toast.LENGTH_LONG, and this replaces the track info dialog.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
