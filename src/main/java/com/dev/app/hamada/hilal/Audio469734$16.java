package com.dev.app.hamada.hilal;

/**
 * Download listener bound to one item, which is passed along with every result.
 */
final class Audio469734$16 implements Downloader.ProgressListener {
    final Audio469734 audio;
    final AudioItem item;

    Audio469734$16(Audio469734 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Audio469734.access$3300(audio, item, downloadResult);
    }

    @Override
    public final void onResponse(String html, int networkCode) {
        // Keeps the response body only for codes -3 and -1. Other codes leave lastBadHtml
        // unchanged.
        if (networkCode == -3 || networkCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
