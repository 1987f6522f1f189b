/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.dev.app.hamada.hilal;

import android.widget.Toast;

final class Audio469740_TrackInfoErrorRunnable implements Runnable {
	final Audio469740 activity;
	
	Audio469740_TrackInfoErrorRunnable(Audio469740 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
