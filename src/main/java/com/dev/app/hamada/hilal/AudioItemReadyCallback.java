/*
 * When track info arrives, this callback drops dialog 3 and resets the owner's fields. It fills
 * them from the item and the TrackInfo, enables the buttons, cancels any pending replayRunnable
 * and shows dialog 2.
 */
package com.dev.app.hamada.hilal;

/**
 * Shows the track info dialog once the track info is ready.
 */

final class AudioItemReadyCallback implements InfoCallback {
    final Audio469730 owner;
    final AudioItem item;

    AudioItemReadyCallback(Audio469730 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year left empty, so the
        // item's title and description appear either way.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.enableTrackButtons();
        owner.showingTrackInfo = true;
        owner.mainHandler.removeCallbacks(owner.replayRunnable);
        owner.showDialog(2);
    }
}
