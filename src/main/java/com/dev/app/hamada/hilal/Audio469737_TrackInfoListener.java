package com.dev.app.hamada.hilal;

final class Audio469737_TrackInfoListener implements InfoCallback {
   final Audio469737 this$0;
   final AudioItem var$selectedItem;

   Audio469737_TrackInfoListener(Audio469737 audio, AudioItem item) {
      this.this$0 = audio;
      this.var$selectedItem = item;
   }

   /**
    * Replaces dialog 3 with dialog 2 and fills the track fields from info, using empty strings
    * when info is null.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Audio469737.clearTrackInfoTask(this.this$0);
      this.this$0.trackInfoTitle = this.var$selectedItem.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared for these items.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.var$selectedItem.description;
      Audio469737.resetTrackInfoScroll(this.this$0);
      // The flag is set before dialog 2 is shown.
      this.this$0.showingTrackInfo = true;
      Audio469737.clearTrackInfoItem(this.this$0);
      this.this$0.showDialog(2);
   }
}
