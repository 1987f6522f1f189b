/*
 * On the thread that runs it, this drops dialog 3 and any pending replayRunnable, then resets the
 * owner's track info. It copies the item's title and description, blanks the other track fields,
 * enables the track buttons and shows dialog 2.
 */
package com.dev.app.hamada.hilal;

/**
 * Shows the track info dialog with only the item's title and description.
 */

final class AudioItemLoadRunnable implements Runnable {
    final Audio469730 owner;
    final AudioItem item;

    AudioItemLoadRunnable(Audio469730 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.mainHandler.removeCallbacks(owner.replayRunnable);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.enableTrackButtons();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
