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
		// 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
