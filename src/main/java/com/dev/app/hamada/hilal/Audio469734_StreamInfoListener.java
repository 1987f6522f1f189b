package com.dev.app.hamada.hilal;

/**
 * Stream-status listener bound to one item, which is passed along with every result.
 */
final class Audio469734_StreamInfoListener implements HtmlFetchTask.ResultListener {
    final Audio469734 audio;
    final AudioItem item;

    Audio469734_StreamInfoListener(Audio469734 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Audio469734.deliverStreamInfo(audio, item, streamInfo);
    }

    @Override
    public final void onError(String url, int networkCode) {
        // Keeps the failing stream's url only for codes ERROR_NO_INFO and ERROR_NO_PAGE. Other
        // codes leave lastBadHtml unchanged.
        if (networkCode == HtmlFetchTask.ERROR_NO_INFO || networkCode == HtmlFetchTask.ERROR_NO_PAGE) {
            audio.lastBadHtml = url;
        }
    }
}
