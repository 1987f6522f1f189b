/*
 * Background loader for one cache file. onHandleIntent checks that the file exists, read() turns
 * its UTF-8 JSON into an AudioCacheMap, and the map is registered with AudioCacheService under the
 * file name. The outcome goes out as a local broadcast whose action ends in the result word.
 * read() is static, so AudioCacheUpdater reuses it.
 */
package com.dev.app.hamada.hilal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers the map under that name
 * (AudioCacheService.getCache). Answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE as it was asked.
 */
public class AudioCacheLoader extends IntentService {
    private static final String TAG = "AudioCacheLoader";
    private static final String EXTRA = "com.dev.app.hamada.hilal.extra.";

    public AudioCacheLoader() {
        super(TAG);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        // The buffer is sized from the file length. readFully throws EOFException, an IOException,
        // if fewer bytes arrive.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // Malformed JSON throws JSONException, which onHandleIntent reports as ERROR.
        return AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        // A missing file is not an error: it answers FILE_NOT_FOUND and registers nothing.
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(fileName, read(this, fileName));
                result = "LOADED";
            } catch (IOException | JSONException e) {
                Log.w(TAG, "Unable to read " + fileName, e);
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.dev.app.hamada.hilal.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA + "FILENAME", fileName);
        // MERGE_AND_DELETE is echoed back, false when absent, so the receiver knows what the
        // request asked for.
        answer.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
