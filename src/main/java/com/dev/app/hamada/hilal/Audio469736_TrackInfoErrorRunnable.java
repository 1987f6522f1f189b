/*
 * Dismisses dialog 3, then shows a long toast with unable_to_get_track_info when track info cannot
 * be got.
 */
package com.dev.app.hamada.hilal;

import android.widget.Toast;

final class Audio469736_TrackInfoErrorRunnable implements Runnable {
    final Audio469736 owner;

	Audio469736_TrackInfoErrorRunnable(Audio469736 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
