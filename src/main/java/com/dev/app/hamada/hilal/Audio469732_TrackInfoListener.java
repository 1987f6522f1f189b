/*
 * Turns a track lookup result into owner's trackInfo fields for the bound item, sets
 * trackInfoScrollY to 0 and showingTrackInfo to true, then opens dialog 2.
 */
package com.dev.app.hamada.hilal;

final class Audio469732_TrackInfoListener
	implements InfoCallback
{

	final Audio469732 owner;
	final AudioItem item;

	Audio469732_TrackInfoListener(Audio469732 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// The pending lookup is cleared and all fields are filled before showDialog(2), which reads
		// them.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// Without a result, artist, album and year become empty strings, never null.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// trackInfoItem is nulled only after the fields and flag are set, just before the dialog.
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
