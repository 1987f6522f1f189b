package com.dev.app.hamada.hilal;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio469741 audio;

    TrackInfoErrorRunnable(final Audio469741 audio) {
        this.audio = audio;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        // Dialog 3 is removed, as in the success paths, before the long toast appears.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
