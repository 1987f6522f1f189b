/*
 * Fills outer's trackInfo fields from the bound item and the callback's TrackInfo, then shows
 * dialog 2. Dialog 3 is removed first, and clearTrackInfoItem runs only after every field is set.
 */
package com.dev.app.hamada.hilal;

final class Audio469727_TrackInfoListener implements InfoCallback {
	final Audio469727 outer;
	final AudioItem item;
	
    Audio469727_TrackInfoListener(final Audio469727 outer, final AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }
    
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
    	outer.removeDialog(3);
        Audio469727.clearTrackInfoTask(outer);

        outer.trackInfoTitle = this.item.title;
        // A null trackInfo sets artist, album and year to empty strings, not null; title and
        // description always come from the item.
        if (trackInfo != null) {
        	outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	outer.trackInfoYear = trackInfo.year;
        } else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;

        Audio469727.resetTrackInfoScroll(outer);

        outer.showingTrackInfo = true;
        Audio469727.clearTrackInfoItem(outer);
        outer.showDialog(2);
    }
}
