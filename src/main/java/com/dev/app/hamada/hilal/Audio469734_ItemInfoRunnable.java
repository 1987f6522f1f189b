/*
 * Shows dialog 2 for the bound item with no lookup result: after removing dialog 3 and calling
 * both clear helpers, it copies title and description from the item and blanks artist, album, year
 * and shoutcast.
 */
package com.dev.app.hamada.hilal;

final class Audio469734_ItemInfoRunnable implements Runnable {
    final Audio469734 audio;
    final AudioItem item;

    Audio469734_ItemInfoRunnable(Audio469734 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio469734.clearTrackInfoTask(audio);
        Audio469734.clearTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio469734.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
