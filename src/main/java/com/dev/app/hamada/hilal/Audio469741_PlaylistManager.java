package com.dev.app.hamada.hilal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio469741_PlaylistManager extends IntentService {

    /* Loader and playlist expander references (for cancel) */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field, like loader, so onStartCommand() and onDestroy() can cancel work running on
     * the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /* Current internal status of this manager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /* Broadcaster */
    private LocalBroadcastManager broadcaster;
    /* Playlist */
    private static Playlist loadedPlaylist;

    /* ------------------------------------------------------------------
     * Whether the user explicitly canceled all I/O operations on
     * this playlist manager.
     * ------------------------------------------------------------------
     */
    private volatile boolean cancelled;

    /* ------------------------------------------------------------------
     * PUBLIC API
     * ------------------------------------------------------------------
     */

    public Audio469741_PlaylistManager() {
        super("Audio469741_PlaylistManager");
    }

    /**
     * The max age is fixed at 0, so a playlist loaded through this intent is always read from its
     * file, never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio469741_PlaylistManager.class);

        // The desired playlist filename
        i.putExtra(EXTRA_FILENAME, playlistFilename);

        // The age limit to force the loading of the playlist
        // NOTE: 0 means to always load the playlist from its file
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

        /* ------------------------------------------------------------------
         * Internal implementation
         * ------------------------------------------------------------------
         */

    /**
     * Loads the playlist identified by the given file, using the given age
     * limit (in milliseconds).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The reference time is taken before loading, so the time spent reading the file
                // is not added to the cache age.
                long loadTime = System.currentTimeMillis();

                loader.open(this, filename);
                // A cancelled loader returns null without changing the status, so it stays at
                // whatever the caller set (LOADING for ACTION_LOAD). A failed one sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return (playlist);
                }

                long cacheAge = loadTime - loader.timestamp;
                // A max age of 0 or less disables the age check. A negative age means the file
                // timestamp lies in the future, and it counts as stale. Example: with the one-day
                // default of 86400000 ms, a cache written 90000000 ms ago is stale and no playlist
                // is returned.
                if (maxAgeMillisecs > 0 && (cacheAge < 0 || cacheAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return (null); // Expired
                }

                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preference file name and the "STATUS" key must match those in setStatus(), or the
        // status reads back as UNKNOWN.
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.dev.app.hamada.hilal.Audio469741.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf() throws if the stored name matches no PlaylistStatus constant. Renaming a
            // constant therefore breaks statuses persisted under the old name.
            status = PlaylistStatus.valueOf(statusName);
        }

        return (status);
    }

//
// Intent actions
//

    private static final String ACTION_PREFIX = "com.dev.app.hamada.hilal.Audio469741.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // ...I/O actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // ...broadcast events
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

//
// Intent extras
//

    private static final String EXTRA_PREFIX = "com.dev.app.hamada.hilal.PlaylistManager.";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // An empty or null filename is rejected before any I/O. The error broadcast then omits the
        // filename extra when it is null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for saving so that cancel requests can reach it.
            // onDestroy() leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast event

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Single, fire and forget method for updating status AND caching it
    // (in shared preferences) for later retrieval by client activities.

    private void setStatus(PlaylistStatus status) {

        // Every transition is written to shared preferences, so other components can query the
        // status through readStatus() without binding to the service.
        this.status = status;

        // Save in caller SharedPreferences
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.dev.app.hamada.hilal.Audio469741.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (sharedPrefs != null) {

            // Save status in shared preferences
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously on this worker thread, so the stored status is
                // already current when the broadcast that follows is sent.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String origPlaylistId) {

        // Broadcast to whom it may concern...
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the current status field, so setStatus() has to be called before this method
        // for the extra to carry the failure status.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (origPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, origPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

// --------------------------------------------
// Status queries and playlists shared singleton
// --------------------------------------------

    // Static accessor to singleton = shared memory POST-loading
    // (May be null, if loading was broken or canceled or wasn't started...)
    static Playlist getLoadedPlaylist() {
        return (loadedPlaylist);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving(), because an expand may end
        // with an automatic save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop any I/O still in progress, unless a save is under way
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only
     * one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            // ---------------------------------------------------------------------------------------------------

            if (ACTION_LOAD.equals(action)) {

                // LOADING is set before the filename is checked, so a later error status always
                // overwrites it.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day by default
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // In case the user cancelled I/O ops...
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        // Null covers stale, not found, I/O errors and a failed loader. The STATUS
                        // extra carries the last status set, so receivers can tell these cases
                        // apart.
                        if (playlist == null) {// problema nel loading !

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(broadcastIntent);

                        } else {

                            // Broadcast event with loaded playlist
                            if (playlist != null) {

                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is stored before the broadcast, so receivers
                                // calling getLoadedPlaylist() already see it.
                                setLoadedPlaylist(playlist);

                                // Store the original playlist filename
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                // Store id of loaded playlist
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }

                // ---------------------------------------------------------------------------------------------------

            } else if (ACTION_SAVE.equals(action)) {

                // This saves whatever loadedPlaylist holds at this moment. If nothing was loaded,
                // savePlaylist() reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                // ---------------------------------------------------------------------------------------------------

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = loadedPlaylist;
                String origPlaylistId = null;
                if (playlist != null) {

                    // Save original playlist id, in case we broadcast its error
                    origPlaylistId = playlist.id;

                    // Extract AGGREGATION parameters
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String resaveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables the re-save. If the extra is missing, the
                    // filename is null, and savePlaylist() then reports ERROR_SAVING.
                    final boolean autoresave = (!("".equals(resaveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist newPlaylist = null;
                    // This is checked before building, so a cancel that arrived earlier skips
                    // resource lookup entirely.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {

                        final Resources res = getResources();
                        if (res != null) {

                            // Build the expanded playlist
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {

                                // Resolve parallel arrays, to transform them into unified, aggregated list of streams
                                final String[] filesArray = res.getStringArray(filesResId);
                                final String[] titlesArray = res.getStringArray(titlesResId);
                                final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                final String[] trackTypesStr = res.getStringArray(trackTypesResId);

                                // EXPANDING: copy-in header onto expander
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;

                                newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesStr).build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);

                    } else if (newPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Broadcast event with expanded playlist
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting, so receivers read the expanded playlist
                            // and not the one it replaced.
                            setLoadedPlaylist(newPlaylist);

                            // Store id of expanded playlist
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist if requested
                        if (autoresave) {
                            // The save runs after the EXPANDED broadcast, on this same thread. Its
                            // own outcome is announced separately as SAVED or ERROR.
                            savePlaylist(newPlaylist, resaveFilename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }

                } else {

                    // With no loaded playlist there is no id to report, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                // ---------------------------------------------------------------------------------------------------

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand()

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // This flag is never reset in this class, so once set, every later LOAD and EXPAND
                // handled by this same instance reports cancellation.
                cancelled = true;

                // Cancel explicit loading threads
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Cancellation is handled here rather than in onHandleIntent because onStartCommand runs
        // on the main thread as soon as the intent arrives. A CANCEL queued behind a running load
        // or expand would only be seen after that job had already finished. The intent is still
        // passed on to the queue, where its branch does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }
}
