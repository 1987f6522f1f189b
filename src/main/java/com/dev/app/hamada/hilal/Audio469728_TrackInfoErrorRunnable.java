/*
 * Removes dialog 3 from the outer activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.dev.app.hamada.hilal;

import android.widget.Toast;

final class Audio469728_TrackInfoErrorRunnable implements Runnable {
	final Audio469728 outer;
	
    Audio469728_TrackInfoErrorRunnable(final Audio469728 outer) {
    	this.outer = outer;
    }
    
	@Override
	public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
