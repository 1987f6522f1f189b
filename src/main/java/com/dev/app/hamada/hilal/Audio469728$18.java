package com.dev.app.hamada.hilal;

final class Audio469728$18 implements Runnable {
	final Audio469728 outer;
	final AudioItem item;
	
    Audio469728$18(final Audio469728 outer, final AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }
    
	@Override
	public void run() {
        // Same steps as the info callback, except that artist, album and year are always blank and
        // access$5500 runs before the fields are set.
        outer.removeDialog(3);
        Audio469728.access$5300(outer);
        Audio469728.access$5500(outer);

        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        
        Audio469728.access$5100(outer);

        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
