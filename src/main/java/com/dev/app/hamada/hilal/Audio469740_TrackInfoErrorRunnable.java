package com.dev.app.hamada.hilal;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio469740_TrackInfoErrorRunnable implements Runnable {
	final Audio469740 this$0;
	
	Audio469740_TrackInfoErrorRunnable(Audio469740 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
