/*
 * Runs playlist loading, track expansion and saving as queued jobs on a background worker thread,
 * taking one action per start intent and answering each through local broadcasts. Each job records
 * its progress as a PlaylistStatus in a field and in private shared preferences, so the static
 * query methods can report it to any component holding a context. The latest playlist lives in a
 * static field that LOAD and EXPAND replace and that EXPAND and SAVE read, so a playlist must be
 * loaded or set before it can be expanded or saved. CANCEL acts as soon as it arrives rather than
 * in queue order, marking the running loader or builder as cancelled.
 */
package com.dev.app.hamada.hilal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.hamada.hilal.Playlist.PlaylistBuilder;
import com.dev.app.hamada.hilal.Playlist.PlaylistLoader;
import com.dev.app.hamada.hilal.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469731_PlaylistManager extends IntentService {

    private static final String PLAYLIST_MANAGER_ID = "com.dev.app.hamada.hilal.Audio469731.PlaylistManager";
    /**
     * Every ACTION_ and BR_ string below starts with this prefix, while the EXTRA_ keys use a
     * shorter prefix without Audio469731.
     */
    private static final String ACTION_PREFIX = "com.dev.app.hamada.hilal.Audio469731.PlaylistManager.";

    private static final String ACTION_LOAD = "com.dev.app.hamada.hilal.Audio469731.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dev.app.hamada.hilal.Audio469731.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dev.app.hamada.hilal.Audio469731.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dev.app.hamada.hilal.Audio469731.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT and goes only through the local broadcast manager,
     * so it stays inside this app's process.
     */
    private static final String BR_PLAYLIST_SAVED = "com.dev.app.hamada.hilal.Audio469731.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BR_ERROR = "com.dev.app.hamada.hilal.Audio469731.PlaylistManager.broadcast.ERROR";
    private static final String BR_PLAYLIST_LOADED = "com.dev.app.hamada.hilal.Audio469731.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BR_PLAYLIST_NOT_LOADED = "com.dev.app.hamada.hilal.Audio469731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BR_PLAYLIST_EXPANDED = "com.dev.app.hamada.hilal.Audio469731.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.hamada.hilal.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four extras hold resource IDs of string arrays, not the strings themselves; EXPAND
     * reads them with a default of 0.
     */
    private static final String EXTRA_FILES_ARRAY = "com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_ARRAY = "com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ARRAY = "com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ARRAY = "com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Stores the enum constant's name(), which getStatus turns back into a constant with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    // one day
    private static final long DEFAULT_MAX_PL_FILE_AGE = 86400000L;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist lastPlaylist;

    /**
     * These fields are written by the worker thread running onHandleIntent and read by
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and cleared nowhere in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio469731_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio469731_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
     * The one-day default applies only to LOAD intents without EXTRA_MAX_AGE.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio469731_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

   // note: returns playlist object only if it was freshly loaded - otherwise returns null.
    private Playlist loadPlaylist(String filename, long maxAgeMs) {

        Playlist result = null;
        // Kept in the field so that a CANCEL or onDestroy on the main thread can mark this loader
        // cancelled while it is still reading.
        loader = new PlaylistLoader();
        if (loader != null) try {

            // Taken before open, so the time spent reading the file does not count toward its age.
            final long now = System.currentTimeMillis();

            loader.open(this, filename);

            // A cancelled read returns null without setting a status, so onHandleIntent reports
            // it; a failed read sets ERROR_LOADING.
            if (loader.isCancelled()) return result;

            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }

            // For example, with maxAgeMs 86400000 and a file stamped 90000000 ms before now, age
            // exceeds the limit and the result is STALE. A timestamp in the future gives a
            // negative age and is also STALE.
            final long age = now - loader.timestamp;
            if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {

                setStatus(PlaylistStatus.STALE);
                return null;
            }

            result = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService hears only about fresh loads; stale, missing and failed files never
            // reach it.
            AudioService.onPlaylistLoaded(result);

            return result;

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works without a reference to
     * the service and returns UNKNOWN before any status has been written.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            final String statString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statString);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE operate on without running a LOAD
     * first.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        lastPlaylist = newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING tail.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later CANCEL sees this writing loader, but it leaves the
            // loader alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(BR_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);

                // Returning here skips the error tail; an IOException falls through to it instead.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the static status queries see the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, s.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(BR_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses whatever status is current, so every caller sets the specific error status first
        // and receivers can read the cause from EXTRA_STATUS.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus stat = getStatus(ctx);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus stat = getStatus(ctx);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, which depends on it for every
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Interrupts an active read or write unless a save is in progress, and stops any pending
        // or running expansion.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so even an empty filename briefly shows LOADING
                // before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent always carry 0, so this one-day default applies
                // only to intents built elsewhere.
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_PL_FILE_AGE);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loaded = loadPlaylist(filename, maxage);
                    // Checked before the result, so a cancel replaces whatever status loadPlaylist
                    // set, even FRESH, with CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BR_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load; failures
                            // leave the previous one in place.
                            lastPlaylist = loaded;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BR_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a concurrent setCurrentPlaylist cannot change the
                // playlist while this job runs.
                final Playlist toExpand = lastPlaylist;
                if (toExpand != null) {

                	// Captured up front so error broadcasts report the ID of the playlist that was
                	// being expanded.
                	String oldPlaylistId = toExpand.id;
                    final int fileArray = intent.getIntExtra(EXTRA_FILES_ARRAY, 0);
                    final int titleArray = intent.getIntExtra(EXTRA_TITLES_ARRAY, 0);
                    final int descArray = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY, 0);
                    final int typeArray = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so saveAfterExpanding can be true;
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // A CANCEL that arrived before this job started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;

                    } else if (toExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder reuses the source playlist's ID and name, so the
                            // expanded playlist keeps the same ID as the one it replaces.
                            expander = new PlaylistBuilder(toExpand.id, toExpand.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(fileArray);
                                final String[] titles = res.getStringArray(titleArray);
                                final String[] descs = res.getStringArray(descArray);
                                final String[] types = res.getStringArray(typeArray);
                                expander.description = toExpand.description;
                                expander.imageUrl = toExpand.imageUrl;
                                expander.author = toExpand.author;

                                expander.category = toExpand.category;
                                // The four arrays are passed in file, title, description, type
                                // order; the builder itself pairs them into tracks.
                                expanded = expander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build wins over any result, so a cancelled
                    // expansion is never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, oldPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the shared playlist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BR_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs in the same job, so the final stored status becomes SAVED
                        // or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null playlist or missing filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as an intent arrives, while onHandleIntent works
        // through queued intents one at a time, so only here can CANCEL reach a job that is
        // already running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // A loader that is writing a save is not interrupted, matching the check in
                // onDestroy.
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super and so into the queue, where its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
