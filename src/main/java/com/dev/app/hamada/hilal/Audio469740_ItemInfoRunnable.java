/*
 * Opens dialog 2 for one item with no looked-up metadata. Title and description come from the
 * item, while artist, album, year and shoutcast are emptied and the scroll goes back to 0.
 */
package com.dev.app.hamada.hilal;

final class Audio469740_ItemInfoRunnable implements Runnable {
	final Audio469740 activity;
	private final AudioItem item;
	
	Audio469740_ItemInfoRunnable(Audio469740 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Both are cleared before the fields are set.
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
