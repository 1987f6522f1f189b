/*
 * Saves an AudioCacheMap to a private app file. onHandleIntent looks up the map registered under
 * FILENAME, write() serializes it as UTF-8 JSON, and the outcome is sent as a local broadcast.
 * write() is static, so AudioCacheUpdater uses it too.
 */
package com.dev.app.hamada.hilal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCache) to that file in the
 * app's files. Answers SAVED, CANCELLED (no map registered) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String TAG = "AudioCacheSaver";
    private static final String EXTRA = "com.dev.app.hamada.hilal.extra.";

    public AudioCacheSaver() {
        super(TAG);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The JSON text is built before the file is opened, so a JSONException leaves the existing
        // file untouched.
        byte[] data = map.toJson().toString().getBytes("UTF-8");
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Started with startForegroundService, so from Android O on it must enter the foreground. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
        // The parent queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // CANCELLED is the default: with no map registered under the name, nothing is written.
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                Log.w(TAG, "Unable to write " + fileName, e);
                result = "ERROR";
            }
        }
        // Receivers tell the results apart by the action suffix: SAVED, CANCELLED or ERROR.
        Intent answer = new Intent("com.dev.app.hamada.hilal.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
