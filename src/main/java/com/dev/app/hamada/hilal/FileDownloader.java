/*
 * Downloads one source URI to a local file for each request, one request at a time, on the
 * IntentService's worker thread. Each stage goes out as a local broadcast whose action is the
 * BROADCAST prefix plus the stage name, and whose extras copy the request's. Cancels take another
 * path: onStartCommand records them in the static cancelTimes map as they arrive. The worker
 * checks that map before connecting and before writing each chunk, so a cancel stops a download
 * already running. A request counts as cancelled when its source has a cancel stamped at or after
 * the request's TIMESTAMP.
 */
package com.dev.app.hamada.hilal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and reports through local broadcasts
 * that echo the request's extras (AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT among them):
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
    private static final String TAG = "FileDownloader";
    private static final String ACTION_CANCEL = "com.dev.app.hamada.hilal.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dev.app.hamada.hilal.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dev.app.hamada.hilal.extra.";
    /**
     * The minimum time in ms between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /** Source -> time of its last cancel; it stops the downloads of that source requested before it. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super(TAG);
    }

    /** A cancel is noted here, as it arrives, not queued behind the download it stops. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String source = intent.getStringExtra(EXTRA + "FROM_URI");
            if (source != null) {
                // A cancel without TIMESTAMP is stamped with the current time, so it stops every
                // request for that source stamped up to now.
                cancelTimes.put(source, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel is still queued; onHandleIntent drops it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String source = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A request without TIMESTAMP gets 0, so any cancel ever recorded for its source stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(source, timestamp)) {
            send("CANCELLED", intent);
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Any 2xx status goes on, for example 200 or 206; 301 or 404 is reported as ERROR.
            if (status / 100 != 2) {
                sendError(intent, getString(R.string.download_failed_status, status));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ";", trimmed and lowercased, is compared. "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so the refused list must hold lowercase types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, getString(R.string.download_refused_type, type));
                return;
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();

            send("DOWNLOADING", intent);
            long bytes = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before the chunk is written, so a cancel leaves that chunk out of
                    // the file.
                    if (isCancelled(source, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = result("PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partial file is removed before CANCELLED is sent.
                file.delete();
                send("CANCELLED", intent);
            } else {
                send("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Any IOException removes the file, whether it came from connecting, reading or
            // writing.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(String source, long timestamp) {
        // For example, with a cancel at 5000, a request stamped 4000 is cancelled and one stamped
        // 6000 goes on. Entries are never removed, so the cancel keeps applying to later requests
        // with older stamps.
        Long cancelTime = cancelTimes.get(source);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver match the broadcast to its own request, for
        // example by AUDIO_CACHE_FILENAME.
        intent.putExtras(request);
        return intent;
    }

    private void send(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(name, request));
    }

    private void sendError(Intent request, String message) {
        Intent intent = result("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
