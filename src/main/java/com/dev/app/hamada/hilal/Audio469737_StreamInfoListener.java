package com.dev.app.hamada.hilal;

/**
 * Passes the fetched stream info for the selected item on to the activity.
 */
final class Audio469737_StreamInfoListener implements HtmlFetchTask.ResultListener {
   final Audio469737 activity;
   final AudioItem selectedItem;

   Audio469737_StreamInfoListener(Audio469737 audio, AudioItem item) {
      this.activity = audio;
      this.selectedItem = item;
   }

   @Override
   public final void onResult(StreamInfo info) {
      Audio469737.deliverStreamInfo(this.activity, this.selectedItem, info);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 record the failed url in lastUrl. All other codes are ignored.
      if(code == -3 || code == -1) {
         this.activity.lastUrl = url;
      }

   }
}
