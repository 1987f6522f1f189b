/*
 * Reads a web track's tags off the UI thread: doInBackground points a MediaMetadataRetriever at
 * the url and builds a TrackInfo from it, and onPostExecute hands that result to the callback on
 * the UI thread.
 */
package com.dev.app.hamada.hilal;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on the web, from its url.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private static final String TAG = "StreamInfoTask";

    private final InfoCallback callback;

    public StreamInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read; any further urls are ignored.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Can't read the tags of " + urls[0] + ": " + e);
            // A failed read yields null, which onPostExecute passes straight on to the callback.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "Can't release the retriever: " + e);
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
