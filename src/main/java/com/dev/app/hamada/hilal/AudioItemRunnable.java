/*
 * Shows dialog 2 for an AudioItem with only the item's title and description, after removing
 * dialog 3, clearing infoTask and blanking artist, album, year and shoutcast.
 */
package com.dev.app.hamada.hilal;

final class AudioItemRunnable implements Runnable {

    final Audio469741 audio;
    final AudioItem item;

    AudioItemRunnable(final Audio469741 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        // Unlike AudioItemLoadListener, it consults no lookup result, so the fields always come
        // from the item alone.
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
