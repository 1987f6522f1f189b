package com.dev.app.hamada.hilal;

/**
 * Passes the fetched stream info for an item on to the activity.
 */

final class AudioItemCallback implements HtmlFetchTask.ResultListener {
    final Audio469730 owner;
    final AudioItem item;

    AudioItemCallback(Audio469730 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Hands the stream info to the activity for display.
     */
    @Override
    public final void onResult(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    /**
     * Only ERROR_NO_INFO and ERROR_NO_PAGE keep the stream's URL. All other codes are ignored.
     */
    @Override
    public final void onStatus(String url, int errorCode) {
        if ((errorCode == HtmlFetchTask.ERROR_NO_INFO) || (errorCode == HtmlFetchTask.ERROR_NO_PAGE)) {
            owner.lastBadHtml = url;
        }
    }
}
