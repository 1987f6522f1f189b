/*
 * Loads, expands and saves playlists as queued requests on one background worker. Each request is
 * an intent whose action picks the branch in onHandleIntent. Progress is kept both in the volatile
 * status field and in private shared preferences under the key STATUS, so the static helpers can
 * report it to other components without a service instance. Results go out as local broadcasts
 * that carry the filename, the playlist id or the status name. A loaded or expanded playlist is
 * held in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist
 * must come first. A CANCEL intent is handled on the main thread by marking the running loader and
 * expander, and the worker checks them when its step returns.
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

/**
 * IntentService handles one intent at a time on its worker thread, so LOAD, EXPAND and SAVE never
 * overlap within an instance; only onStartCommand and onDestroy run alongside them on the main
 * thread.
 */
public class Audio469740_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file that holds the persisted status; setStatus writes it and
     * readStatus reads it.
     */
    private static final String SETTINGS_NAME = "com.dev.app.hamada.hilal.Audio469740.PlaylistManager";
    private static final String ACTION_PREFIX = "com.dev.app.hamada.hilal.Audio469740.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dev.app.hamada.hilal.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Static rather than per instance, so it outlives the service stopping and is the playlist
     * that EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL intent on the main thread and read by the worker, hence volatile;
     * nothing resets it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; broadcastError and the NOT_LOADED broadcast read this field
     * rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept as fields so that onStartCommand and onDestroy can reach the worker's current loader or
     * builder and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Audio469740_PlaylistManager() {
        super("Audio469740_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of zero, which turns off the staleness check, so any
     * saved file is accepted whatever its timestamp.
     */
    static Intent loadIntent(Context context, String filename) {
        final Intent intent = new Intent(Audio469740_PlaylistManager.ACTION_LOAD, null, context, Audio469740_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, with the status saying which. It
     * also returns null when the loader was cancelled (the status then stays LOADING) or failed
     * (ERROR_LOADING).
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The start time is taken before opening, so the age measures the file's timestamp
                // against the moment this load began.
                final long start = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long ageMillis = start - this.loader.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms and a timestamp two days
                    // before start, the age is 172,800,000, which exceeds the limit and gives
                    // STALE; a timestamp after start gives a negative age and is also STALE.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        this.setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Returns the last status committed by any instance, or UNKNOWN when nothing has been written
     * yet; it needs only a context, not a running service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings =  context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                final String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String actionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio469740_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Each of these predicates reads the preferences again, so it reflects the most recent commit.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Writes the playlist through a loader built from it. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast; only a
     * successful write returns early with SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it, but while the status is SAVING neither
            // onDestroy nor a cancel marks it cancelled, so the write runs to its end.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try
            {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent eventIntent = new Intent();
                eventIntent.setAction(Audio469740_PlaylistManager.ACTION_PLAYLIST_SAVED);
                eventIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                eventIntent.putExtra(Audio469740_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(eventIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates memory and preferences together; commit writes synchronously, so a readStatus call
     * made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =  this.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failure status before calling this;
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not cut short, while a read or write
        // that is not a save is marked cancelled for the worker to notice.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && (this.loader.isReading() || this.loader.isWriting())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        int result;
        boolean cancelling = false;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelling = true;
            }
        }
        if (cancelling) {
            // Runs on the main thread while the worker may still be inside onHandleIntent, which
            // is why these fields are volatile.
            this.cancelled = true;
            if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still handed on and queued; onHandleIntent does nothing with it.
        result = super.onStartCommand(intent, flags, startId);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so that isLoadingOrExpanding reports true while the
                // file is read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio469740_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. Zero or less skips the age check.
                final long maxAgeMillis = intent.getLongExtra(Audio469740_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent eventIntent = new Intent();
                                eventIntent.setAction(Audio469740_PlaylistManager.ACTION_PLAYLIST_LOADED);
                                eventIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // Stored as current before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                Audio469740_PlaylistManager.currentPlaylist = playlist;
                                eventIntent.putExtra(EXTRA_FILENAME, filename);
                                eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(eventIntent);
                            }
                        }
                        else {
                            final Intent eventIntent = new Intent();
                            eventIntent.setAction(Audio469740_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                            eventIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                            // was cancelled.
                            eventIntent.putExtra(EXTRA_STATUS, this.status.name());
                            eventIntent.putExtra(Audio469740_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(eventIntent);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename reports ERROR_LOADING without opening any file.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio469740_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expanded = null;
                    final int filesResId = intent.getIntExtra(Audio469740_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio469740_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio469740_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio469740_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio469740_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes the empty check; if the flag is set, savePlaylist
                    // then rejects it with ERROR_SAVING.
                    final boolean shouldSave = ((!"".equals(filename)) && intent.getBooleanExtra(Audio469740_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder takes the id and name now and the other metadata below,
                            // so the expanded playlist keeps the original's identity while its
                            // tracks come from the four resource string arrays.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.imageUrl = playlist.imageUrl;
                                expanded = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancelled builder takes priority over whatever build returned, giving
                    // CANCELLED_EXPANDING.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            final Intent eventIntent = new Intent();
                            eventIntent.setAction(Audio469740_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            eventIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist, so a later SAVE writes the expanded
                            // version.
                            Audio469740_PlaylistManager.currentPlaylist = expanded;
                            eventIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(eventIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get that event
                        // even if the save then fails.
                        if (shouldSave) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; with no current playlist or no
                // filename the result is ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio469740_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio469740_PlaylistManager.EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
