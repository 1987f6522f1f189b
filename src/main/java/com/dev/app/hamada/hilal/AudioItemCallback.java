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
     * Only statuses -3 and -1 keep the HTML. All other statuses are ignored.
     */
    @Override
    public final void onStatus(String html, int status) {
        if ((status == -3) || (status == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
