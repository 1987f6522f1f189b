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
    	// Dismisses dialog 3 first. Duration 1 equals Toast.LENGTH_LONG.
    	Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
