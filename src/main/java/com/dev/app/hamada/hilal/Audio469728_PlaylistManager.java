/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves it back, handling one request at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus in a volatile field and in private shared preferences, so the
 * static helpers can report progress to other components. Results go out as local broadcasts whose
 * actions carry the getActionPrefix() prefix. The static currentPlaylist links the steps: a
 * successful load or expand replaces it, and expand and save read it. A cancel request is acted on
 * in onStartCommand, ahead of queued work, by setting a flag and cancelling the active loader or
 * builder.
 */
package com.dev.app.hamada.hilal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469728_PlaylistManager extends IntentService {

    // constants

    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    /**
     * 86,400,000 ms. It is used only as the max age for a LOAD intent that lacks the extra.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    /**
     * These extra keys are shared by request intents and result broadcasts, so a receiver reads
     * the filename, playlist id and status with the same keys.
     */
    private static final String EXTRA_FILENAME = "com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.hamada.hilal.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS";
    /**
     * Serves both as the shared-preferences file name and, through getActionPrefix, as the prefix
     * of every action and broadcast.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.dev.app.hamada.hilal.Audio469728.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // fields

    private volatile boolean cancelled;
    /**
     * broadcastError reads this field, so each failure path sets the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
     * while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    // methods

    public Audio469728_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio469728_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept a file of any age, so the one-day default applies
     * only to LOAD intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio469728_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or flagged as an error.
     * When cancelled the status is left as the caller set it; a flagged error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timeNow = System.currentTimeMillis();
                // A missing file raises FileNotFoundException and ends as NOT_FOUND; other read
                // errors end as ERROR_LOADING.
                loader.open(this, filename);
                // If the loader was cancelled during open, no status is set here; onHandleIntent
                // then sees loader.isCancelled() and reports CANCELLED_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Example: with maxAgeMillis 86,400,000, a file stamped 25 hours ago gives
                        // an age of 90,000,000, which is over the limit, so the status becomes
                        // STALE and null is returned.
                        long age = timeNow - loader.timestamp;
                        // a positive max age rejects playlists older than that or dated in the future
                        if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                            playlist = loader.createPlaylist(this);
                            // FRESH is persisted and AudioService is told before returning;
                            // currentPlaylist is not set here, because onHandleIntent sets it only
                            // after its cancellation check.
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file that setStatus writes. Any component can poll the worker's
     * progress without a service instance, and it gets UNKNOWN if nothing has been stored yet.
     * Enum valueOf throws IllegalArgumentException for text that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREF_STATUS)) {
                String statusText = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusText);
            }
        }
        return status;
    }

    /**
     * Every action is this prefix plus a short suffix, e.g. PLAYLIST_MANAGER_PREFS + "." +
     * "action.LOAD"; receivers must match the full string.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFS + ".";
    }

    /**
     * Lets callers seed the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty filename fails at once with ERROR_SAVING and an error
        // broadcast that carries no playlist id.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before writing; onDestroy and onStartCommand check for it and leave
            // the loader alone so a write in progress is not interrupted.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader with one wrapping this playlist, so cancel checks now
            // look at the save, not at an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                // SAVED is reached only if save returns without IOException; the success broadcast
                // then carries the filename.
                setStatus(PlaylistStatus.SAVED);

                Intent bcIntent = new Intent();
                bcIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(bcIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the field first, then persists the enum name. commit writes synchronously on the
     * calling thread, so a readStatus made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, not a parameter; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcIntent);
    }

    // services

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the live field, so they can be called from
     * outside the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this local broadcaster, so the handlers depend on onCreate
        // having run, which the service lifecycle ensures.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a load that is still reading or writing, but not while SAVING; a running or
        // pending expansion is cancelled too.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // filename and playlistId start as null, so early error broadcasts omit them.
        String filename = null;
        long maxAgeMillis;
        Playlist playlist = null;
        String playlistId = null;

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result: a loaded playlist is then not made
                    // current, and the error broadcast reports CANCELLED_LOADING.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);
                    } else {
                        if (playlist == null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why loading stopped: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            bcIntent.putExtra(EXTRA_STATUS, status.name());
                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(bcIntent);
                        } else {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before broadcasting, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(bcIntent);
                        }
                    }
                }
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currPlaylist = currentPlaylist;
                // Expansion needs an existing playlist from a load or from setCurrentPlaylist;
                // without one it fails with ERROR_EXPANDING.
                if (currPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, playlistId);
                } else {
                    boolean saveAfterExpanding = false;
                    playlistId = currPlaylist.id;
                    // Each id must name a string-array resource. 0 is not a valid resource id, so
                    // callers must supply all four arrays, which addTracks takes together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a non-empty filename. A null filename
                    // lets the flag through, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is read once, so the check before building and the outcome check
                    // below agree even if a cancel arrives in between.
                    final boolean cancelledEarly = cancelled;
                    if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                    } else if (currPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the current id and name, and the metadata is
                            // copied below, so the expanded playlist keeps the same identity and
                            // only gains the resource tracks.
                            expander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.author = currPlaylist.author;
                                expander.imageUrl = currPlaylist.imageUrl;
                                expander.description = currPlaylist.description;
                                expander.category = currPlaylist.category;
                                playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Outcome order: early cancel, then a builder cancelled during the build, then
                    // a null result as ERROR_EXPANDING, else success.
                    if (cancelledEarly) {
                        // the cancelled status was already set and broadcast above
                    } else if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            // EXPANDED is persisted and AudioService notified before the
                            // broadcast; currentPlaylist is replaced just before that broadcast
                            // goes out.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent bcIntent = new Intent();
                                bcIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(bcIntent);
                            }
                            // The save runs on the same worker thread right after the expanded
                            // broadcast, so the status moves on from EXPANDED to SAVING and then
                            // to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                }
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                // Saves whatever playlist is current; if none is, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests are acted on at once instead of waiting in the work queue
        if ((intent != null) && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
            // Later LOAD or EXPAND work in this instance will see the flag and report a
            // cancellation.
            cancelled = true;
            // A save in progress is not interrupted; any other loader is marked cancelled so the
            // worker can detect it.
            if ((status != PlaylistStatus.SAVING) && (loader != null)) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy cancels once more whatever loader or
            // builder is still active.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
