package com.dev.app.hamada.hilal;

final class Audio469732_ItemInfoRunnable
	implements Runnable
{

	final Audio469732 owner;
	final AudioItem item;

	Audio469732_ItemInfoRunnable(Audio469732 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// This fallback fills only the title and description. The pending lookup is cleared before
		// the fields are filled.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
