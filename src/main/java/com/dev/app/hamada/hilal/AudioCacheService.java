/*
 * Runs an Android service that holds the audio download state for one named cache file at a time
 * and manages the downloads, loads and saves for that file. Callers reach it through
 * onStartCommand intents or through the binder returned by onBind. It hands the actual work to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, each of which reports
 * back by local broadcast to one of four inner receivers. Those receivers update the shared cache
 * map, the pendingDownloads set and the activeDownloads counter, then rebroadcast the outcome
 * under AudioCache action names. When activeDownloads falls to zero the service saves unsaved
 * changes and leaves the foreground.
 */
package com.dev.app.hamada.hilal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers, lifecycle callbacks and public methods all read and write the fields declared
 * below without locking. Receivers registered with LocalBroadcastManager are invoked on the main
 * thread, so their updates run on the same thread as the lifecycle calls.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Handles FileDownloader broadcasts. A broadcast changes the current map only if its download
     * was started under the current cache file, or if the current map already reports the source
     * as downloaded. Otherwise the update is passed on to the cache file it belongs to.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String downloadCacheFileName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.AUDIO_CACHE_FILENAME");
            // download() stamps each request with the currentFileName of that moment. If
            // selectFile switches files before the download ends, this comparison fails and the
            // broadcast is treated as belonging to another file.
            boolean isCurrent = downloadCacheFileName != null && downloadCacheFileName.equals(AudioCacheService.this.currentFileName);

            if ("com.dev.app.hamada.hilal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String source = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    // A null or empty source is ignored. Without the current-file match, the state
                    // is changed only for sources the current map already reports through
                    // isDownloaded.
                    if (isCurrent || cache.isDownloaded(source)) {
                        String fileName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.TO_PATH");
                        cache.setState(source, CacheItem.CacheState.DOWNLOADING);
                        // Also records sources that were not started through download(), so that a
                        // later DOWNLOADED, CANCELLED or ERROR broadcast decrements
                        // activeDownloads for them.
                        addPendingDownload(source);
                        broadcastDownloading(source, fileName); // source = file uri. fileName = file path.
                    }
                }
            }
            if ("com.dev.app.hamada.hilal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String source = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    if (isCurrent || cache.isDownloaded(source)) {
                        String fileName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.TO_PATH");
                        // The cached flag is set before the state so that any listener reacting to
                        // DOWNLOADED already sees the item as cached.
                        cache.setCached(source, true);
                        cache.setState(source, CacheItem.CacheState.DOWNLOADED);

                        // The PendingIntent travels inside the downloader's broadcast. It is fired
                        // only after the map has been updated, and a cancelled PendingIntent is
                        // ignored.
                        if (intent.getBooleanExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Captured before the source is removed from pendingDownloads, because
                        // isPending(source) would return false after the removal and the counter
                        // would never be decremented.
                        boolean isPendingDownload = isCurrent || isPending(source);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(source);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null, so that isPending and
                                // addPendingDownload can treat null as "nothing pending".
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(source, fileName); // source = file uri. fileName = file path.

                        // Only downloads this service counted are decremented. The clamp keeps the
                        // counter from going below zero when more completions arrive than starts
                        // were counted. Once the last one finishes, unsaved changes are saved and
                        // stopForeground(true) removes the progress notification.
                        if (isPendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for every broadcast not stamped with the current file name, even if the
                    // block above already updated the current map because isDownloaded was true.
                    // In that case both the current map and the originating cache file receive the
                    // update.
                    if (!isCurrent) {
                        String fileName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.TO_PATH");
                        // downloadCacheFileName names the cache file the download was started under.
                        if (downloadCacheFileName != null && downloadCacheFileName.length() > 0 && source != null && source.length() > 0 && fileName != null && fileName.length() > 0) {
                            // update the download state in the cache file it belongs to
                            Intent updaterIntent = new Intent("com.dev.app.hamada.hilal.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copying every extra from the downloader's broadcast carries AUTOPLAY
                            // and AUTOPLAY_INTENT into the updater request. The three explicit
                            // puts that follow then set the target file, key and path.
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dev.app.hamada.hilal.extra.AUDIO_CACHE_FILENAME", downloadCacheFileName);
                            updaterIntent.putExtra("com.dev.app.hamada.hilal.extra.KEY", source);
                            updaterIntent.putExtra("com.dev.app.hamada.hilal.extra.PATH", fileName);
                            // Started as a foreground service so that it can run while the app is
                            // in the background on Android 8 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress only refreshes the notification; the cache map is not modified.
            if ("com.dev.app.hamada.hilal.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String source = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    if (isCurrent || cache.isDownloaded(source)) {
                        // Missing extras default to 0, which gives an empty progress bar instead
                        // of a failure.
                        long bytes = intent.getLongExtra("com.dev.app.hamada.hilal.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dev.app.hamada.hilal.extra.TOTAL_BYTES", 0);
                        String fileName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.TO_PATH");
                        if (fileName == null) {
                            fileName = "";
                        } else {
                            // Shows just the file name. For example, "/data/files/audio/track.mp3"
                            // yields "track.mp3". A backslash is searched only when there is no
                            // forward slash, and a name with neither separator is shown unchanged.
                            int slashIndex = fileName.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = fileName.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                fileName = fileName.substring(slashIndex + 1);
                            }
                        }
                        // The builder is shared with download(), so this replaces the content text
                        // set there. total is passed as the bar maximum and bytes as the current
                        // position.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)bytes, false)
                                .build();
                        // Uses the same id that download() passes to startForeground, so the
                        // foreground notification is updated in place and no second notification
                        // appears.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancellation updates the item state and the bookkeeping but sends no AudioCache
            // broadcast of its own.
            if ("com.dev.app.hamada.hilal.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String source = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    if (isCurrent || cache.isDownloaded(source)) {
                        cache.setState(source, CacheItem.CacheState.CANCELLED);
                        // As in the DOWNLOADED branch, only downloads that were counted affect
                        // activeDownloads and foreground state.
                        if (isCurrent || isPending(source)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(source);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // An error is broadcast with the downloader's message when one is present, and with an
            // empty FILE extra otherwise.
            if ("com.dev.app.hamada.hilal.FileDownloader.broadcast.ERROR".equals(action)) {
                String source = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    if (isCurrent || cache.isDownloaded(source)) {
                        cache.setState(source, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.dev.app.hamada.hilal.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(source)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(source);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheSaver. Results for any name other than savingFileName are
     * dropped; this includes a save that was superseded because startSaving was called for a
     * different file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Success is the only branch that advances lastSaveTime, which clears
            // hasPendingChanges for changes made before the save started.
            if ("com.dev.app.hamada.hilal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // The save time is the moment the save started, so changes made while it ran
                // still count as pending.
                lastSaveTime = savingStartTime;
                broadcastSaved(fileName);
                // Clearing the name lets startSaving start another save of the same file.
                savingFileName = "";

                // load any pending cache
                if (nextFileName != null && nextFileName.length() > 0) {
                    startLoader(nextFileName);
                    nextFileName = "";
                }
            }

            // A cancelled save leaves lastSaveTime unchanged, so the changes stay pending and the
            // next saveCurrent tries again.
            if ("com.dev.app.hamada.hilal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                savingFileName = "";

                // load any pending cache
                if (nextFileName != null && nextFileName.length() > 0) {
                    startLoader(nextFileName);
                    nextFileName = "";
                }
            }

            // A failed save also keeps the changes pending, but only the generic error broadcast
            // is sent.
            if ("com.dev.app.hamada.hilal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                broadcastError();
                savingFileName = "";

                // load any pending cache
                if (nextFileName != null && nextFileName.length() > 0) {
                    startLoader(nextFileName);
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheLoader in two modes. A MERGE_AND_DELETE load, started by
     * mergeCache, folds another cache file into the current data and discards that file. A plain
     * load completes selecting the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.hamada.hilal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.dev.app.hamada.hilal.extra.MERGE_AND_DELETE", false)) {
                        // not a current file (transitional file).
                        // We preserve cache, and delete file data.
                        boolean shouldBroadcast = false;
                        // Acts only when the named file differs from the current one and getCache
                        // finds a map registered under its name. If either test fails, nothing is
                        // merged, deleted or broadcast.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap loadedCache = getCache(fileName);
                            if (loadedCache != null) {
                                // we have the audio data for both current and to-be-deleted files.
                                // if they are not the same (which they shouldn't), merge it.
                                shouldBroadcast = true;
                                if (loadedCache != null) {
                                    loadedCache.deleteCallback = cacheDeleteListener;
                                    loadedCache.statusListener = statusListener;
                                    // The current map's data is merged into the loaded map, not
                                    // the reverse. The loaded map object then becomes the current
                                    // cache, receives this service's callbacks and is registered
                                    // under currentFileName (registerCache ignores an empty name).
                                    if (loadedCache != cache && cache != null) {
                                        loadedCache.mergeFrom(cache);
                                    }
                                    cache = loadedCache;
                                    registerCache(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs as a background task, and its
                                // result is ignored.
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Records the merged file as not found, so that mergeCache never
                                // loads it again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        // Drops the registry entry for the merged file, so that
                                        // later getCache calls for that name return null.
                                        cacheMaps.remove(fileName);
                                    }
                                }
                            }
                        }

                        if (shouldBroadcast) {
                            // Marks the merged data as unsaved, so that the next saveCurrent
                            // writes it to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Picks up the map registered under fileName and merges the working data
                        // into it. loadingFileName is still fileName at this point, so if no map
                        // is registered, the startLoader call inside selectCache returns early
                        // rather than starting a second load.
                        selectCache(fileName, true);
                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }

            if ("com.dev.app.hamada.hilal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FILENAME");
                // For a merge load, a missing file is only remembered so that mergeCache skips it
                // later. For a plain load, an error is reported only if it matches the load in
                // progress.
                if (intent.getBooleanExtra("com.dev.app.hamada.hilal.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            // A cancelled load clears loadingFileName only if it matches, so that a later
            // startLoader for that name is no longer blocked.
            if ("com.dev.app.hamada.hilal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.dev.app.hamada.hilal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast. Only the plain load in
                // progress reports an error.
                if (!intent.getBooleanExtra("com.dev.app.hamada.hilal.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the replies to the SET_DOWNLOADED requests that FileDownloaderReceiver sends for
     * downloads belonging to a different cache file. KEY carries the source URI and PATH the local
     * file path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.hamada.hilal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // download has completed for a non-current file.
                String source = intent.getStringExtra("com.dev.app.hamada.hilal.extra.KEY");
                if (source != null && source.length() > 0) {
                    String fileName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.PATH");

                    // Autoplay fires here when the updater's reply carries the AUTOPLAY extras.
                    if (intent.getBooleanExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // There is no current-file test here; membership in pendingDownloads alone
                    // decides whether the download counts against activeDownloads. DOWNLOADED is
                    // broadcast in both cases.
                    boolean isPendingDownload = isPending(source);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(source);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(source, fileName); // source = file uri. fileName = file path.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(source, fileName); // source = file uri. fileName = file path.
                    }
                }
            }
            // A cancelled or failed update only releases the counted download. Neither case
            // broadcasts anything.
            if ("com.dev.app.hamada.hilal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String source = intent.getStringExtra("com.dev.app.hamada.hilal.extra.KEY");
                if (source != null && source.length() > 0) {
                    if (isPending(source)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(source);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.dev.app.hamada.hilal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String source = intent.getStringExtra("com.dev.app.hamada.hilal.extra.KEY");
                if (source != null && source.length() > 0) {
                    if (isPending(source)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(source);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every receiver registration and every outgoing broadcast goes through it.
     */
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file with a save or load in progress, or "" when there is none. It lets a
     * second request for the same name be skipped and lets results for other names be ignored.
     * Both are reset in onCreate.
     */
    private String savingFileName, loadingFileName;

    /**
     * Name of the cache file whose data is in cache. It stays "" until selectFile or selectCache
     * assigns one, and download() stamps it on every request.
     */
    private String currentFileName = "";
    /**
     * Name of a load deferred until the running save ends. The saver receiver starts it, and
     * startLoader or a matching LOADED broadcast clears it.
     */
    private String nextFileName = "";
    /**
     * Wall-clock milliseconds. lastChangeTime is bumped by every status change and merge, and
     * lastSaveTime is set from savingStartTime when a save succeeds.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Taken just before a save is started, so that changes made while the save runs stay newer
     * than lastSaveTime.
     */
    private long savingStartTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Sources whose completion should decrement activeDownloads. It is null whenever it would be
     * empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads counted while the service is in the foreground. download() increments
     * it, the receivers decrement it and clamp it at zero, and reaching zero triggers the save and
     * stopForeground.
     */
    private int activeDownloads;
    private PlaylistLoader.StatusListener listener;

    /**
     * The map for currentFileName. selectCache and merge loads replace it, and onDestroy sets it
     * to null.
     */
    AudioCacheMap cache;
    /**
     * Static so that registered maps outlive this service instance. AudioCacheSaver and later
     * instances can find them by file name. The map is created on first registration.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Field initializers run before the constructor body, so cacheDeleteListener is already set
     * here even though it is declared at the end of the class. The status listener is attached
     * later, in onCreate.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(cacheDeleteListener);
    }

    /**
     * Registers the map under the file name, or removes the entry when the map is null. An empty
     * or null name does nothing, because ConcurrentHashMap rejects null keys and values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }

        if (cache != null) {
            cacheMaps.put(filename, cache);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or when nothing has been registered
     * yet.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Stores the flag "notfound_" plus the file name in a preferences file named after this class.
     * For example, "list1" becomes the key "notfound_list1". mergeCache reads the same key.
     * apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_"+fileName, true);
        editor.apply();
    }

    private void saveCurrent() {
        // Nothing is started unless a status change or merge is newer than the last successful
        // save.
        if (!hasPendingChanges()) {
            // no changes to save
            return;
        }

        startSaving(currentFileName, cache);
    }

    /**
     * Starts AudioCacheSaver for one file. Only a repeat request for the name already being saved
     * is skipped. A request for another name replaces savingFileName, after which the saver
     * receiver ignores the earlier save's result.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            // nothing to save
            return;
        }
        if (cache == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            // already saving
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        // put it into the map so that it persists after the service is finished.
        registerCache(fileName, cache);

        saverIntent.putExtra("com.dev.app.hamada.hilal.extra.FILENAME", fileName);
        // The timestamp is taken before the saver starts, so any change made after this point
        // stays newer than lastSaveTime.
        savingStartTime = System.currentTimeMillis();
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Starts AudioCacheLoader for one file. Its results arrive at AudioCacheLoaderReceiver, which
     * compares them with loadingFileName.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            // nothing to load
            return;
        }
        if (filename.equals(loadingFileName)) {
            // already loading
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.dev.app.hamada.hilal.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(loaderIntent);
        // Starting the load consumes a deferred request for the same name.
        if (filename.equals(nextFileName)) {
            nextFileName = "";
        }
    }

    /**
     * Makes fileName current. If no map is registered for it, a fresh empty map is registered so
     * that the loader has a target, and a load is started. If one exists, it receives this
     * service's callbacks and, when mergeIfPossible is true, the data of the map being replaced.
     */
    private void selectCache(String fileName, boolean mergeIfPossible) {
        AudioCacheMap selectedCache = getCache(fileName);
        if (selectedCache == null) {
            // load data from file
            cache = new AudioCacheMap(cacheDeleteListener);
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            startLoader(fileName);
        } else {
            selectedCache.deleteCallback = cacheDeleteListener;
            selectedCache.statusListener = statusListener;

            if (mergeIfPossible && cache != null && selectedCache != cache) {
                selectedCache.mergeFrom(cache);
            }
            cache = selectedCache;
        }
        currentFileName = fileName;
    }

    /**
     * Example: a change at 1000 ms and a save that started at 900 ms and succeeded give
     * lastSaveTime 900, which is less than 1000, so changes are still pending. A save that started
     * at 1100 ms gives 1100, so nothing is pending.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for every download and progress update. It posts to the "audio_cache"
     * channel, which onCreate creates on Android 8 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * These setters forward to the current map and do nothing after onDestroy has set cache to
     * null.
     */
    public final void setCachedFlag(String key, boolean isCached) {
        if (cache != null) {
            cache.setCached(key, isCached);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * ArraySet keeps one entry per source, so adding a source twice does not raise the count of
     * pending entries.
     */
    private void addPendingDownload(String source) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(source);
    }

    /**
     * Downloads without overwrite or autoplay, so an existing cached file is reported as already
     * in cache.
     */
    public final boolean queueDownload(String source) {
        return download(source, false, false, null);
    }

    // Loads the given cache file to merge it into the current cache and delete it afterwards.
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                // Names previously marked not found are never loaded again.
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            // The loader is told to merge and delete. The result is handled in the
            // MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dev.app.hamada.hilal.extra.FILENAME", fileName);
                intent.putExtra("com.dev.app.hamada.hilal.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the service to another cache file. With no current name, the working data is merged
     * into the new file's map. Otherwise the old map is registered and saved under its own name,
     * and the new map is selected without merging.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        // When cache is null, which happens after onDestroy, the code goes straight to selectCache
        // without saving anything.
        if (cache != null) {
            if (fileName.equals(currentFileName)) {
                // no change
                return;
            }

            if (currentFileName == null || currentFileName.length() <= 0) {
                // don't currently have any file to contribute data to new cache.
                // so the current data is merged directly into the new cache.
                selectCache(fileName, true);
                return;
            }
            // make it a merge option
            registerCache(currentFileName, cache);
            // save it to its cache file
            saveCache(currentFileName);
        }
        // No merge here, because the old data has already been saved to its own file.
        selectCache(fileName, false);
    }

    /**
     * Returns true if the source is already pending, is served from an existing cached file, or a
     * download was started. Returns false if there is no map, the source is empty, or caching is
     * disabled.
     */
    public final boolean download(final String source, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // already queued or downloading
        boolean isPendingAlready = isPending(source);
        if (isPendingAlready) {
            return true;
        }

        if (cache == null) {
            return false;
        }

        if (source == null || source.length() <= 0) {
            return false;
        }

        if (!overwrite) {
            // When overwrite is false and the cached file still exists, the item is set READY and
            // ALREADY_IN_CACHE is broadcast without starting the downloader; autoplay starts now.
            if (cache.isCached(source)) {
                // If the map marks the source cached but its file no longer exists, the code falls
                // through and downloads it again.
                String pathName = cache.getPath(source);
                File file = new File(pathName);
                if (file != null && file.exists()) {
                    cache.setState(source, CacheItem.CacheState.READY);
                    Intent readyIntent = new Intent();
                    readyIntent.setAction("com.dev.app.hamada.hilal.AudioCache.broadcast.ALREADY_IN_CACHE");
                    readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    readyIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", source);
                    readyIntent.putExtra("com.dev.app.hamada.hilal.extra.TO_PATH", pathName);
                    broadcaster.sendBroadcast(readyIntent);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                    return true;
                }
            }
        }

        // This check comes after the cached-file check, so files already cached are still served
        // while caching is disabled.
        if (!CacheSettings.isEnabled()) {
            return false;
        }

        // QUEUED is set before the downloader starts. DOWNLOADING follows when
        // FileDownloaderReceiver receives the downloader's broadcast.
        cache.setState(source, CacheItem.CacheState.QUEUED);
        File dir = new File(cache.getDirectory());
        // Any failure to create the directory is ignored here.
        dir.mkdirs();

        // The new path is stored in the map first, and the intent reads it back from the map.
        String pathname = cache.createPath(source);
        cache.setPath(source, pathname);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", source);
        intent.putExtra("com.dev.app.hamada.hilal.extra.TO_PATH", cache.getPath(source));
        intent.putExtra("com.dev.app.hamada.hilal.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", autoplay);
        // The current file name is stamped on the request. FileDownloaderReceiver compares it
        // later to tell whether the result belongs to the current map.
        intent.putExtra("com.dev.app.hamada.hilal.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.dev.app.hamada.hilal.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.dev.app.hamada.hilal.extra.OVERWRITE", false);

        // reject HTML responses
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.dev.app.hamada.hilal.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The counter is raised before startForeground, and one decrement per counted outcome in
        // the receivers balances it.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        startService(intent);

        // Marked pending only after the downloader has been started, so isPending reports true
        // from this point until an outcome is received.
        addPendingDownload(source);

        return true;
    }

    /**
     * Cancellation is requested only for QUEUED or DOWNLOADING items. The downloader's CANCELLED
     * broadcast does the state change and bookkeeping.
     */
    public final void cancelDownload(String source) {
        if (cache == null) {
            return;
        }

        if (source == null || source.length() <= 0) {
            return;
        }

        CacheItem.CacheState state = cache.getState(source);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.dev.app.hamada.hilal.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", source);
            intent.putExtra("com.dev.app.hamada.hilal.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.dev.app.hamada.hilal.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false if nothing was cached or caching is disabled. Returns true if deletion was
     * started, or if the entry was reset because its path is empty or its file is missing. In the
     * missing-file case the flags are reset at once and no DELETED broadcast is sent.
     */
    public final boolean deleteCache(String source) {
        if (source == null || source.length() <= 0 || cache == null) {
            return false;
        }

        if (!CacheSettings.isEnabled()) {
            return false;
        }

        if (!cache.isCached(source)) {
            // file not cached
            return false;
        }

        final String pathName = cache.getPath(source);
        if (pathName == null || pathName.length() <= 0) {
            // should not happen
            return true;
        }

        // The callback runs later, so it updates the map that was current at call time even if
        // selectFile has replaced cache in the meantime.
        final AudioCacheMap targetCache = cache;
        File file = new File(pathName);
        if (file != null && file.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        targetCache.setCached(source, false);
                        targetCache.setState(source, CacheItem.CacheState.READY);
                        broadcastDeleted(source, pathName);
                    } else {
                        String errorMsg = getString(R.string.unable_to_delete_file, pathName);
                        broadcastErrorMessage(source, errorMsg);
                    }
                }
            });
            task.execute(pathName);
            return true;
        } else {
            cache.setCached(source, false);
            cache.setState(source, CacheItem.CacheState.READY);
            return true;
        }
    }

    /**
     * Returns CacheItem.empty() when there is no map, so that callers get a non-null item.
     */
    public final CacheItem getCacheItem(String fileName) {
        if (cache != null) {
            return cache.getItem(fileName);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isDownloaded(String source) {
        if (cache != null) {
            return cache.isDownloaded(source);
        }
        return false;
    }

    public final boolean isCached(String filename) {
        if (cache != null) {
            return cache.isCached(filename);
        }
        return false;
    }

    public final String getCachePath(String filename) {
        if (cache != null) {
            return cache.getPath(filename);
        }
        return "";
    }

    /**
     * Returns false for a null source or when nothing is pending.
     */
    final boolean isPending(String source) {
        boolean result = false;
        if (pendingDownloads != null && source != null && pendingDownloads.contains(source)) {
            result = true;
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android 8 and later require the channel to exist before startForeground posts to it. Low
        // importance, no lights, no vibration and secret lockscreen visibility keep the progress
        // notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map if onDestroy has nulled it or if it is the shared EMPTY sentinel, then
        // attaches the status listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheDeleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is created and registered only if it does not already exist, so
        // registration happens at most once per instance.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.dev.app.hamada.hilal.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.dev.app.hamada.hilal.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.dev.app.hamada.hilal.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.dev.app.hamada.hilal.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.dev.app.hamada.hilal.FileDownloader.broadcast.ERROR");

            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dev.app.hamada.hilal.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dev.app.hamada.hilal.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dev.app.hamada.hilal.AudioCacheSaver.broadcast.ERROR");

            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dev.app.hamada.hilal.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dev.app.hamada.hilal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dev.app.hamada.hilal.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dev.app.hamada.hilal.AudioCacheLoader.broadcast.ERROR");

            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dev.app.hamada.hilal.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dev.app.hamada.hilal.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dev.app.hamada.hilal.AudioCacheUpdater.broadcast.ERROR");

            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * The receivers are unregistered before the final save, so the result of that save is not
     * handled by this instance. The saved map stays reachable through the static registry that
     * startSaving fills.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        // Detaches this service's callbacks from the map, which may remain in the static registry
        // after the service is gone.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // The action must be non-null. Unknown actions fall through, and START_NOT_STICKY means
        // the system does not restart the service after killing it.
        String action = intent.getAction();

        if (action.equals("com.dev.app.hamada.hilal.AudioCache.action.START")) {
            ; // already handled in onCreate.
        }
        else if (action.equals("com.dev.app.hamada.hilal.AudioCache.action.SAVE_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FILENAME");
            // Without a FILENAME extra, the current file is used. If both are empty, startSaving
            // or startLoader ignores the request.
            if ((cacheFilename == null || cacheFilename.length() <= 0) && (currentFileName != null && currentFileName.length() > 0)) {
                cacheFilename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.dev.app.hamada.hilal.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when hasPendingChanges is false. Without that extra,
            // the file is always saved.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(cacheFilename);
            }
        }
        else if (action.equals("com.dev.app.hamada.hilal.AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() <= 0) && (currentFileName != null && currentFileName.length() > 0)) {
                cacheFilename = currentFileName;
            }
            startLoader(cacheFilename);
        }
        else if (action.equals("com.dev.app.hamada.hilal.AudioCache.action.SET_ITEM")) {
            ; // nothing to do
        }
        else if (action.equals("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD")) {
            // The extras mirror download()'s parameters. An absent FROM_URI makes download return
            // false.
            String source = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dev.app.hamada.hilal.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY_INTENT");
            download(source, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dev.app.hamada.hilal.AudioCache.action.DELETE")) {
            String source = intent.getStringExtra("com.dev.app.hamada.hilal.extra.FROM_URI");
            deleteCache(source);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sends the enum constant's name, such as "QUEUED", as a string so that receivers can parse it
     * back.
     */
    void broadcastChanged(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.hamada.hilal.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.hamada.hilal.extra.STATUS", status.name());
        intent.putExtra("com.dev.app.hamada.hilal.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String source, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.hamada.hilal.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", source);
        intent.putExtra("com.dev.app.hamada.hilal.extra.TO_PATH", fileName);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(String source, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.hamada.hilal.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", source);
        intent.putExtra("com.dev.app.hamada.hilal.extra.TO_PATH", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The message travels in the FILE extra, whereas broadcastErrorMessage carries it in
     * ERROR_MESSAGE and uses FILE for the key.
     */
    final void broadcastError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.hamada.hilal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.hamada.hilal.extra.FILE", errorMessage);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.hamada.hilal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.hamada.hilal.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.hamada.hilal.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.hamada.hilal.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.hamada.hilal.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.hamada.hilal.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.hamada.hilal.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.hamada.hilal.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", key);
        intent.putExtra("com.dev.app.hamada.hilal.extra.TO_PATH", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.hamada.hilal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.hamada.hilal.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dev.app.hamada.hilal.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Receives deletion results from the map and turns them into DELETED or error broadcasts, the
     * same way deleteCache's own task does.
     */
    private AudioCacheMap.FileDeleteCallback cacheDeleteListener = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onDeleteResult(final String cacheKey, final String fileName, boolean success) {
            if (success) {
                broadcastDeleted(cacheKey, fileName);
            } else {
                String errorMsg = getString(R.string.unable_to_delete_file, fileName);
                broadcastErrorMessage(cacheKey, errorMsg);
            }
        }
    };

    /**
     * Every state change in the current map passes through here. Bumping lastChangeTime makes
     * hasPendingChanges true, so the next saveCurrent writes the change. The change is then
     * broadcast and relayed to listener when it is set.
     */
    private PlaylistLoader.StatusListener statusListener = new PlaylistLoader.StatusListener() {
        @Override
        public void setStatus(final String key, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastChanged(key, status);
            if (listener != null) {
                listener.setStatus(key, status);
            }
        }
    };
}
