/*
 * Takes a track lookup result for the bound item and shows it: removes dialog 3, nulls infoTask,
 * copies the item's title and description and the result's artist, album and year into the
 * activity, then nulls pendingItem and shows dialog 2.
 */
package com.dev.app.hamada.hilal;

final class Audio469740_TrackInfoListener implements InfoCallback {
	final Audio469740 activity;
	private final AudioItem item;
	
	Audio469740_TrackInfoListener(Audio469740 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackTitle = item.title;
		// A null result gives empty strings for those three fields.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// The scroll is reset after every field is set, so the dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
