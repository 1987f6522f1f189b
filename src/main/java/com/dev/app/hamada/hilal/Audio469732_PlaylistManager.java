/*
 * An IntentService that loads a playlist from a file, expands it with tracks taken from
 * string-array resources, and saves it back, one queued intent at a time on its worker thread.
 * Each step writes a status to the in-memory field and to SharedPreferences, so the static query
 * helpers can read progress from other components. Results go out as local broadcasts whose STATUS
 * extra is read from that field, so the status is always set before an error broadcast. The static
 * current playlist links the actions: LOAD and EXPAND replace it, and EXPAND and SAVE work on
 * whatever it holds, so a LOAD or a setCurrentPlaylist call must come first. CANCEL is handled at
 * once on the main thread in onStartCommand, using the volatile fields below to reach work already
 * running.
 */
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

public class Audio469732_PlaylistManager extends IntentService {
    /**
     * Loader for the load or save in progress, replaced on each one; volatile so the main thread
     * in onStartCommand and onDestroy sees the latest instance when it marks it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builder for the expand in progress, kept so that CANCEL or onDestroy can cancel it from the
     * main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL; nothing in this class clears it, so later LOAD or EXPAND intents handled by
     * this same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is shared by LOAD, EXPAND, SAVE and the
     * static accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    public Audio469732_PlaylistManager() {
        super("Audio469732_PlaylistManager");
    }

    /**
     * Builds an intent that, passed to startService, runs the LOAD branch of onHandleIntent for
     * the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.action.LOAD", null, context, Audio469732_PlaylistManager.class);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets one day instead.
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data or an exception. A cancelled open returns
     * without changing the status, so the caller's status stays; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Storing the new loader in the field before opening is what lets a CANCEL arriving during
        // open reach it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            try {
                // Taken before open, so time spent reading the file does not add to the age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    // Example: with a timestamp 25 hours old and a max age of one day (86,400,000
                    // ms), age exceeds the limit and the result is STALE; a timestamp in the
                    // future gives a negative age and is STALE too.
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                        return null;
                    } else {
                        Playlist playlist = playlistStore.createPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                        setStatus(newStatus);
                        // AudioService is told before returning; the caller then sets the current
                        // playlist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return null;
    }

    /**
     * Reads the persisted status instead of the field, so any component with a context can query
     * it; a missing key gives UNKNOWN, and a stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        boolean hasKey = false;

        // This preferences name and the STATUS key must match those written in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.dev.app.example.player.Audio469732.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
           hasKey = prefs.contains("STATUS");
            if (hasKey) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Both the action and the broadcast strings start with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.dev.app.hamada.hilal.Audio469732.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty name fails at once with ERROR_SAVING; the error
        // broadcast then carries no FILENAME when the name is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING must be set before the loader is stored: onStartCommand and onDestroy skip
        // cancelling the loader while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        IOException error = null;
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
        } catch (IOException e) {
            e.printStackTrace();
            error = e;
        }

        // Success sends PLAYLIST_SAVED with the file name; failure sets ERROR_SAVING first so the
        // error broadcast reports that status.
        if (error == null) {
            Intent intent = new Intent();
            intent.setAction("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then persisted with commit, which writes synchronously, so
     * getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.dev.app.example.player.Audio469732.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /*
     * Broadcasts that loading, expanding or saving the playlist failed or was cancelled.
     *
     * The filename parameter (which can be null) is the name of the file that resulted in the error.
     */
    private void broadcastError(String filename, String playlistId) {
        // The STATUS extra comes from the field, so every caller sets the status before calling
        // this.
        Intent intent = new Intent();
        intent.setAction("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers reflect only the last persisted status; for example isLoadingOrExpanding is
     * true for LOADING or EXPANDING and false for every other value.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so only receivers in the same process get
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop work still in progress, unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The builder is cancelled only if it has not finished, whether or not a save is under
        // way.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect even
        // while onHandleIntent is busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the file name is checked, so queries see the load as
            // started.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME");
            // One day is used only when the extra is absent; createLoadIntent always sends 0.
            long maxAgeMillis = intent.getLongExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation wins even if a playlist was returned: the current playlist is then left
            // unchanged and CANCELLED_LOADING is broadcast; a cancelled builder from an earlier
            // expand also counts.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent message = new Intent();
                    message.setAction("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so receivers that call getCurrentPlaylist get the new
                    // playlist.
                    currentPlaylist = playlist;
                    message.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
                    message.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(message);
                }
            } else {
                Intent message = new Intent();
                message.setAction("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                message.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                message.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS", status.name());
                message.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(message);
            }
        } else if ("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            // With no playlist loaded there is nothing to expand, so this fails with
            // ERROR_EXPANDING and no file or id.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // Each resource id defaults to 0, which is not a valid resource, so getStringArray
            // throws Resources.NotFoundException when one of the extras is missing.
            int filenamesId = intent.getIntExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesId = intent.getIntExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsId = intent.getIntExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesId = intent.getIntExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME");
            // An empty name turns the save off here; a null name still passes and is then rejected
            // by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expanded playlist keeps the current id and name and copies its category
                    // and image URL; its tracks come from the four arrays, read in the same order.
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filenamesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] types = resources.getStringArray(typesId);
                        playlistExpander.category = playlist.category;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // A builder cancelled during the build wins over any result it returned.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else if (expandedPlaylist != null) {
                // On success AudioService is told, the current playlist is replaced and
                // PLAYLIST_EXPANDED sent; an optional save then moves the status on to SAVING and
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent message = new Intent();
                    message.setAction("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    message.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(message);
                }
                if (saveAfterExpand) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // A null result without cancellation is reported as ERROR_EXPANDING with the
                // original playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again after its checks; setting it here makes it visible
            // even before those run.
            setStatus(PlaylistStatus.SAVING);

            // we always save the current playlist
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
 }
