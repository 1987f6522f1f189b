/*
 * Closes dialog 3 on the owning activity and shows a long toast saying the track info could not be
 * got.
 */
package com.dev.app.hamada.hilal;

import android.widget.Toast;

final class Audio469732_TrackInfoErrorRunnable
	implements Runnable
{

	final Audio469732 owner;

	Audio469732_TrackInfoErrorRunnable(Audio469732 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
