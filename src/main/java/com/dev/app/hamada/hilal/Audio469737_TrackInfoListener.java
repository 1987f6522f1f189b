/*
 * Fills the activity's trackInfo fields from selectedItem and the callback's TrackInfo, then shows
 * dialog 2. Dialog 3 is removed first, and clearTrackInfoItem runs only after every field is set.
 */
package com.dev.app.hamada.hilal;

final class Audio469737_TrackInfoListener implements InfoCallback {
   final Audio469737 activity;
   final AudioItem selectedItem;

   Audio469737_TrackInfoListener(Audio469737 audio, AudioItem item) {
      this.activity = audio;
      this.selectedItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio469737.clearTrackInfoTask(this.activity);
      this.activity.trackInfoTitle = this.selectedItem.title;
      // A null info sets artist, album and year to empty strings, not null.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.selectedItem.description;
      Audio469737.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      // Clearing the item here, after the fields, leaves only showDialog(2) to run.
      Audio469737.clearTrackInfoItem(this.activity);
      this.activity.showDialog(2);
   }
}
