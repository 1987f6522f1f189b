/*
 * Fills owner's info fields from the bound item alone, with artist, album, year and shoutcast
 * blank, then sets showingTrackInfo and shows dialog 2.
 */
package com.dev.app.hamada.hilal;

final class Audio469731_ItemInfoRunnable
implements Runnable
{
@Override
public final void run() {
owner.removeDialog(3);
Audio469731.clearTrackInfoTask(owner);
// Both clear calls run before any field is set.
Audio469731.clearTrackInfoItem(owner);
owner.infoTitle = item.title;
owner.infoArtist = "";
owner.infoAlbum = "";
owner.infoYear = "";
owner.infoShoutcast = "";
owner.infoDescription = item.description;
Audio469731.resetTrackInfoScroll(owner);
owner.showingTrackInfo = true;
owner.showDialog(2);
}

Audio469731_ItemInfoRunnable(Audio469731 audio469731, AudioItem audioItem) {
super();
this.owner = audio469731;
this.item = audioItem;
}

final Audio469731 owner;
final AudioItem item;

}
