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
    public final void onError(String url, int responseCode) {
        // Only response codes -3 and -1 record the URL. All other codes are ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.audio.lastFetchedUrl = url;
        }
    }
}
