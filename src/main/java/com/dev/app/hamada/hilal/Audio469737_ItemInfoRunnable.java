/*
 * Fills the activity's trackInfo fields from selectedItem only and opens dialog 2, with no lookup
 * result: artist, album, year and shoutcast are set to empty strings and the description is the
 * item's own.
 */
package com.dev.app.hamada.hilal;

final class Audio469737_ItemInfoRunnable implements Runnable {
   final Audio469737 activity;
   final AudioItem selectedItem;

   Audio469737_ItemInfoRunnable(Audio469737 audio, AudioItem item) {
      this.activity = audio;
      this.selectedItem = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio469737.clearTrackInfoTask(this.activity);
      // Here clearTrackInfoItem runs before the fields are filled.
      Audio469737.clearTrackInfoItem(this.activity);
      this.activity.trackInfoTitle = this.selectedItem.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.selectedItem.description;
      // The scroll reset and the showingTrackInfo flag come after all fields, with showDialog(2)
      // last.
      Audio469737.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
