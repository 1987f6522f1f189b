package com.dev.app.hamada.hilal;

/**
 * Fills the track info fields for the item and opens dialog 2 after closing dialog 3.
 */
final class Audio469740_TrackInfoListener implements InfoCallback {
	final Audio469740 this$0;
	private final AudioItem item;
	
	Audio469740_TrackInfoListener(Audio469740 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year, so no values
		// remain from an earlier track.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		// The scroll is reset after every field is set, so the dialog opens at the top.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
