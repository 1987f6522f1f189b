package com.dev.app.hamada.hilal;

/**
 * Fills the track info fields for the item and opens dialog 2 after closing dialog 3.
 */
final class Audio469740$17 implements InfoCallback {
	final Audio469740 this$0;
	private final AudioItem item;
	
	Audio469740$17(Audio469740 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.stopTitleBlink();
		this$0.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year, so no values
		// remain from an earlier track.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		// Views are updated after every field is set, so the dialog opens with current values.
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.startRefreshAnimation();
		this$0.showDialog(2);
	}
}
