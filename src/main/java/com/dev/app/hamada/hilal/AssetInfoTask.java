/*
 * Reads a bundled track's tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the asset's bytes and builds a TrackInfo from it, and onPostExecute hands that result to the
 * callback, or null when reading failed.
 */
package com.dev.app.hamada.hilal;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets, from its asset file descriptor, which the
 * task closes when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private static final String TAG = "AssetInfoTask";

    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further ones are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's range within the file that the
            // descriptor opens.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Can't read the tags of the asset: " + e);
            // Null tells the callback that no tags could be read.
            return null;
        } finally {
            try {
                // The retriever is released and the descriptor closed on success and failure
                // alike.
                retriever.release();
                file.close();
            } catch (IOException e) {
                Log.w(TAG, "Can't close the asset: " + e);
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
