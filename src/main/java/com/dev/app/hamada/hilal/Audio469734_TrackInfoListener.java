/*
 * Fills the activity's trackInfo fields from the bound item and the callback's TrackInfo, then
 * shows dialog 2. Dialog 3 is removed first, and clearTrackInfoItem runs only after every field is
 * set.
 */
package com.dev.app.hamada.hilal;

final class Audio469734_TrackInfoListener implements InfoCallback {
    final Audio469734 audio;
    final AudioItem item;

    Audio469734_TrackInfoListener(Audio469734 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio469734.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings, not null; title and
        // description always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio469734.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio469734.clearTrackInfoItem(audio);
        audio.showDialog(2);
    }
}
