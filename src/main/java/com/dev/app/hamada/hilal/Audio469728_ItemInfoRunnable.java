package com.dev.app.hamada.hilal;

final class Audio469728_ItemInfoRunnable implements Runnable {
	final Audio469728 outer;
	final AudioItem item;
	
    Audio469728_ItemInfoRunnable(final Audio469728 outer, final AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }
    
	@Override
	public void run() {
        // Same steps as the info callback, except that artist, album and year are always blank and
        // clearTrackInfoItem runs before the fields are set.
        outer.removeDialog(3);
        Audio469728.clearTrackInfoTask(outer);
        Audio469728.clearTrackInfoItem(outer);

        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        
        Audio469728.resetTrackInfoScroll(outer);

        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
