package com.dev.app.hamada.hilal;

/**
 * Passes the fetched stream info for the selected item on to the activity.
 */
final class Audio469737_StreamInfoListener implements HtmlFetchTask.ResultListener {
   final Audio469737 this$0;
   final AudioItem var$selectedItem;

   Audio469737_StreamInfoListener(Audio469737 audio, AudioItem item) {
      this.this$0 = audio;
      this.var$selectedItem = item;
   }

   @Override
   public final void onResult(StreamInfo info) {
      Audio469737.deliverStreamInfo(this.this$0, this.var$selectedItem, info);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 record the failed url in lastUrl. All other codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastUrl = url;
      }

   }
}
