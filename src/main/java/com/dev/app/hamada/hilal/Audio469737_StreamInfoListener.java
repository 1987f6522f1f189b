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
      // Only codes ERROR_NO_INFO and ERROR_NO_PAGE record the failed url in lastBadHtml. All other
      // codes are ignored.
      if(code == HtmlFetchTask.ERROR_NO_INFO || code == HtmlFetchTask.ERROR_NO_PAGE) {
         this.activity.lastBadHtml = url;
      }

   }
}
