/*
 * Handles a track lookup result for one item by removing dialog 3, filling owner's info fields
 * from the item and the result, setting showingTrackInfo and showing dialog 2.
 */
package com.dev.app.hamada.hilal;

final class Audio469731_TrackInfoListener
implements InfoCallback
{
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
owner.removeDialog(3);
Audio469731.clearTrackInfoTask(owner);
owner.infoTitle = item.title;

// A null result blanks artist, album and year.
if (trackInfo != null) {
owner.infoArtist = trackInfo.artist;
owner.infoAlbum = trackInfo.album;
owner.infoYear = trackInfo.year;
} else {
owner.infoArtist = "";
owner.infoAlbum = "";
owner.infoYear = "";
}

owner.infoShoutcast = "";
owner.infoDescription = item.description;
Audio469731.resetTrackInfoScroll(owner);
owner.showingTrackInfo = true;
Audio469731.clearTrackInfoItem(owner);
owner.showDialog(2);
}

Audio469731_TrackInfoListener(Audio469731 audio469731, AudioItem audioItem) {
super();
this.owner = audio469731;
this.item = audioItem;
}

final Audio469731 owner;
final AudioItem item;

}
