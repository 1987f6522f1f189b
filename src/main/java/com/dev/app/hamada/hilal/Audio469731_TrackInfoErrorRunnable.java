/*
 * Posted by Audio469731 when no track was chosen: it closes waiting dialog 3 and shows a long
 * error toast.
 */
package com.dev.app.hamada.hilal;

import android.widget.Toast;

final class Audio469731_TrackInfoErrorRunnable
implements Runnable
{
@Override
public final void run() {
owner.removeDialog(3);
Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

Audio469731_TrackInfoErrorRunnable(Audio469731 audio469731) {
super();
this.owner = audio469731;
}

final Audio469731 owner;

}
