package com.dev.app.hamada.hilal;

import android.app.Activity;
import android.widget.Toast;

/**
 * Tells the user that the track info could not be obtained. One class for every screen that
 * posts it (Audio469730, Audio469741).
 */

final class TrackInfoErrorRunnable implements Runnable {
    final Activity owner;

    TrackInfoErrorRunnable(Activity owner) {
        this.owner = owner;
    }

    /**
     * Post this to the main thread, since Toast needs a looper thread. Dialog 3 is removed first.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
