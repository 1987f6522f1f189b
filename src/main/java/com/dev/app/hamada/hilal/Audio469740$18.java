package com.dev.app.hamada.hilal;

final class Audio469740$18 implements Runnable {
	final Audio469740 this$0;
	private final AudioItem item;
	
	Audio469740$18(Audio469740 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopTitleBlink();
		this$0.startRefreshAnimation();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
