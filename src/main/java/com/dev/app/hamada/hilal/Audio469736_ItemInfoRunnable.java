/*
 * Shows dialog 2 for one item using only its title and description. run() closes dialog 3, clears
 * the pending lookup task and item, and blanks the other track fields. It then resets the scroll
 * before opening the dialog.
 */
package com.dev.app.hamada.hilal;

final class Audio469736_ItemInfoRunnable implements Runnable {
    final Audio469736 owner;
    final AudioItem item;

	Audio469736_ItemInfoRunnable(Audio469736 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
    	owner.removeDialog(3);
    	Audio469736.clearTrackInfoTask(owner);
    	Audio469736.clearTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        // Blanked so that values from an earlier track never show.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio469736.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
