/*
 * Receives the result of a track-info lookup for one AudioItem, fills the track-info fields on
 * Audio469741 from it, and shows dialog 2 after removing dialog 3.
 */
package com.dev.app.hamada.hilal;

final class AudioItemLoadListener implements InfoCallback {

    final Audio469741 audio;
    final AudioItem item;

    AudioItemLoadListener(final Audio469741 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left blank and the
        // title and description taken from the item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The fields must be set before dialog 2 is shown, which displays them from the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoItem = null;
        this.audio.showDialog(2);
    }
}
