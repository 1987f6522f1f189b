package com.dev.app.hamada.hilal;

final class AudioItemListener implements HtmlFetchTask.ResultListener {

    final Audio469741 audio;
    final AudioItem item;

    AudioItemListener(final Audio469741 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onResult(StreamInfo result) {
        this.audio.showTrackInfo(this.item, result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onError(String url, int errorCode) {
        // Only codes ERROR_NO_INFO and ERROR_NO_PAGE record the URL. All other codes are ignored.
        if (errorCode == HtmlFetchTask.ERROR_NO_INFO || errorCode == HtmlFetchTask.ERROR_NO_PAGE) {
            this.audio.lastBadHtml = url;
        }
    }
}
