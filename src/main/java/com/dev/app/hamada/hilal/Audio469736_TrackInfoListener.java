/*
 * Fills owner's trackInfo fields from the bound item and the callback's TrackInfo, then shows
 * dialog 2. Dialog 3 is removed first, and clearTrackInfoItem runs only after every field is set.
 */
package com.dev.app.hamada.hilal;

final class Audio469736_TrackInfoListener implements InfoCallback {
    final Audio469736 owner;
    final AudioItem item;

	Audio469736_TrackInfoListener(Audio469736 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	owner.removeDialog(3);
    	Audio469736.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings, not null; title and
        // description always come from the item.
        if (trackInfo == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio469736.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio469736.clearTrackInfoItem(owner);
        owner.showDialog(2);
    }
}
