package com.dev.app.hamada.hilal;

final class Audio469737_ItemInfoRunnable implements Runnable {
   final Audio469737 this$0;
   final AudioItem var$selectedItem;

   Audio469737_ItemInfoRunnable(Audio469737 audio, AudioItem item) {
      this.this$0 = audio;
      this.var$selectedItem = item;
   }

   /**
    * Same as the info callback but with no metadata: title and description come from the item, and
    * every other field is empty.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio469737.clearTrackInfoTask(this.this$0);
      // Here clearTrackInfoItem runs before the fields are filled.
      Audio469737.clearTrackInfoItem(this.this$0);
      this.this$0.trackInfoTitle = this.var$selectedItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.var$selectedItem.description;
      Audio469737.resetTrackInfoScroll(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
