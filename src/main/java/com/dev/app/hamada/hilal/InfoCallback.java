package com.dev.app.hamada.hilal;

/**
 * Receives, on the main thread, the tags that AssetInfoTask or StreamInfoTask read from a track;
 * null when they could not be read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
