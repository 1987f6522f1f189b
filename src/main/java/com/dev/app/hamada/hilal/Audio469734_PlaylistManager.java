/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome to listeners in the same process through local broadcasts. Each step
 * writes a PlaylistStatus both to a volatile field and to a private SharedPreferences file, so
 * other components can poll it through readStatus and the isLoading, isSaving and isExpanding
 * helpers. A loaded or expanded playlist becomes the static current playlist, which later expand
 * and save requests work on; without a prior load or a call to setCurrentPlaylist they end with an
 * error status. Cancel requests are handled in onStartCommand on the main thread, outside the
 * queue, by setting a flag and flagging the loader and builder that the worker checks after its
 * steps.
 */
package com.dev.app.hamada.hilal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469734_PlaylistManager extends IntentService {
	private static final String extern_action_prefix = "com.dev.app.hamada.hilal.Audio469734.PlaylistManager.";
	private static final String extern_extra_prefix = "com.dev.app.hamada.hilal.PlaylistManager.extra.";
	private static final String intentAction_load = extern_action_prefix + "action.LOAD";
	private static final String intentAction_expand = extern_action_prefix + "action.EXPAND";
	private static final String intentAction_save = extern_action_prefix + "action.SAVE";
	private static final String intentAction_cancel = extern_action_prefix + "action.CANCEL";
	/**
	 * Every outgoing status broadcast action starts with this prefix, which itself extends the
	 * request action prefix.
	 */
	private static final String status_broadcastReceiverActionPrefix =  extern_action_prefix + "broadcast.";
	/**
	 * Name of the private preferences file that holds only the persisted status under
	 * pref_status_key.
	 */
	private static final String pref_bgServiceStatus_name = "com.dev.app.hamada.hilal.Audio469734.PlaylistManager";
	private static final String pref_status_key = "STATUS";

	/**
	 * The filename of the playlist to load from, or to save from.
	 */
	public static final String pmExtra_filename = extern_extra_prefix + "FILENAME";

	/**
	 * The id of the playlist concerned.
	 */
	public static final String pmExtra_playlistId = extern_extra_prefix + "PLAYLIST_ID";

	/**
	 * Resource id of the string array of track files.
	 */
	public static final String pmExtra_filesResId = extern_extra_prefix + "FILES_RES_ID";

	/**
	 * Resource id of the string array of track titles.
	 */
	public static final String pmExtra_titlesResId = extern_extra_prefix + "TITLES_RES_ID";

	/**
	 * Resource id of the string array of track descriptions.
	 */
	public static final String pmExtra_descrResId = extern_extra_prefix + "DESCRIPTIONS_RES_ID";

	/**
	 * Resource id of the string array of track types.
	 */
	public static final String pmExtra_trackTypesResId = extern_extra_prefix + "TRACK_TYPES_RES_ID";

	/**
	 * Boolean flag for the expansion operation to automatically save the expanded playlist when complete.
	 */
	public static final String pmExtra_saveAfterExpanding = extern_extra_prefix + "SAVE_AFTER_EXPANDING";

	/**
	 * Name of the PlaylistStatus constant, sent with error and not-loaded broadcasts so listeners
	 * can tell which operation failed and how.
	 */
	public static final String pmExtra_status = extern_extra_prefix + "STATUS";

	/**
	 * The number of milliseconds past which to consider a cached playlist stale.
	 */
	public static final String pmExtra_maxAgeOfCacheMillis =  extern_extra_prefix + "MAX_AGE_MILLISECS";


	// BROADCAST RECEIVE INTENT ACTION

	public static final String action_playlistSaved = status_broadcastReceiverActionPrefix + "PLAYLIST_SAVED";

	/**
	 * Sent when a load ends without a playlist, carrying the status and the filename.
	 */
	public static final String action_playlistNotLoaded = status_broadcastReceiverActionPrefix + "PLAYLIST_NOT_LOADED";

	/**
	 * Sent after a successful load, carrying the filename and the loaded playlist's id.
	 */
	public static final String action_playlistLoaded = status_broadcastReceiverActionPrefix + "PLAYLIST_LOADED";

	/**
	 * Sent after a successful expansion, carrying the new playlist's id.
	 */
	public static final String action_playlistExpanded = status_broadcastReceiverActionPrefix + "PLAYLIST_EXPANDED";

	/**
	 * Sent for failures and cancellations of any operation, built by broadcastError.
	 */
	public static final String action_error = status_broadcastReceiverActionPrefix + "ERROR";

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives a single service instance; other classes read and replace it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * This {@link IntentService}'s current status of executing a request.
	 * This field is volatile to allow it to be modified by different threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread mark it cancelled while the
	 * worker thread may be reading or writing with it.
	 */
	private volatile com.dev.app.hamada.hilal.Playlist.PlaylistLoader playlistStore;

	private volatile com.dev.app.hamada.hilal.Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Only ever set to true, in onStartCommand; once set, every later load or expand handled by
	 * the same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;

	public Audio469734_PlaylistManager() {
		super("Audio469734_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist stored in the given filename.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(intentAction_load, null, context, Audio469734_PlaylistManager.class);
		loadIntent.putExtra(pmExtra_filename, filename);
		loadIntent.putExtra(pmExtra_maxAgeOfCacheMillis, 0L); // no max-age required for loading from cache
		return loadIntent;
	}

	/**
	 * Loads from the file of the specified filename into a {@link Playlist}.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		// Stays null unless the file opened cleanly and passed the age check, so null means stale,
		// missing, failed or cancelled.
		Playlist playlist = null;
		playlistStore = new com.dev.app.hamada.hilal.Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before opening, so a slow read does not count toward the cache
				// age.
				final long timeNow = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// A cancelled open returns null and leaves the status as the caller set it,
				// normally LOADING. A failed open sets ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long timeDiff = timeNow - playlistStore.timestamp;
					// Example: with a one-day limit of 86,400,000 ms and a timestamp two hours
					// back, timeDiff is 7,200,000, so the playlist is FRESH; a timestamp in the
					// future gives a negative diff and STALE.
					if (maxAgeInMillis <= 0L || (timeDiff >= 0L && timeDiff <= maxAgeInMillis)) {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Reads the current status from preferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Falls back to UNKNOWN when the file or key is absent; a stored string that names no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(pref_bgServiceStatus_name, MODE_PRIVATE);
		if (pref != null && pref.contains(pref_status_key)) {
			status = PlaylistStatus.valueOf(pref.getString(pref_status_key, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Request actions begin with this prefix, and so do the status broadcast actions.
	 */
	public static String getActionPrefix() {
		return extern_action_prefix;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio469734_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Stores the {@code playlist} into the file of the specified filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename, or no current playlist, skips the write and reports
		// ERROR_SAVING.
		final boolean validParams = playlist != null && filename != null && !"".equals(filename);
		if (validParams) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new com.dev.app.hamada.hilal.Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent playlistSaved = new Intent();
					playlistSaved.setAction(action_playlistSaved);
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra(pmExtra_filename, filename);
					// Sent only after save returns without an IOException, so listeners see SAVED
					// only for a completed write.
					localBroadcastManager.sendBroadcast(playlistSaved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Saves the current status of this IntentService into a {@link SharedPreferences}
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so the status is on disk before the next step runs and
		// readStatus in another component sees it.
		final SharedPreferences pref = getSharedPreferences(pref_bgServiceStatus_name, MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString(pref_status_key, newStatus.name());
				prefEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		// Notify listeners that an error has occurred.
		final Intent error = new Intent();
		error.setAction(action_error);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status already set by the caller, so setStatus must be called before this
		// method.
		error.putExtra(pmExtra_status, status.name());
		if (filename != null) {
			error.putExtra(pmExtra_filename, filename);
		}
		if (playlistId != null) {
			error.putExtra(pmExtra_playlistId, playlistId);
		}
		localBroadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, and isSaving also counts it as saving, since an expansion
		// may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here, before any request is handled, because every result is sent through
		// it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so the file is not left half written; reads and other
		// writes are flagged cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isReading() || playlistStore.isWriting()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (intentAction_load.equals(action)) {
				// Set before reading extras, so pollers see LOADING for the whole request,
				// including a rejected filename.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(pmExtra_filename);
				// With the extra absent, the default is one day. createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeInMillis = intent.getLongExtra(pmExtra_maxAgeOfCacheMillis, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked after the load returns, because a cancel from
					// onStartCommand can arrive at any point during it.
					final boolean loaderCancelled = playlistStore != null && playlistStore.isCancelled();
					final boolean builderCancelled = playlistBuilder != null && playlistBuilder.isCancelled();
					if (cancelled || loaderCancelled || builderCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Notify listeners that the playlist has been loaded.
							if (playlist != null) {
								final Intent playlistLoaded = new Intent();
								playlistLoaded.setAction(action_playlistLoaded);
								playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only on success, so a failed or stale load keeps the
								// previous current playlist.
								currentPlaylist = playlist;
								playlistLoaded.putExtra(pmExtra_filename, filename);
								playlistLoaded.putExtra(pmExtra_playlistId, playlist.id);
								localBroadcastManager.sendBroadcast(playlistLoaded);
							}
						} else {
							final Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(action_playlistNotLoaded);
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							playlistNotLoaded.putExtra(pmExtra_status, status.name());
							playlistNotLoaded.putExtra(pmExtra_filename, filename);
							localBroadcastManager.sendBroadcast(playlistNotLoaded);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (intentAction_expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the rest of the expansion works on one playlist even if the
				// static field is replaced meanwhile.
				final Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					final String playlistId = srcPlaylist.id;
					// A missing resource id extra reads as 0, which names no resource, so
					// getStringArray below throws Resources.NotFoundException; callers must supply
					// all four ids.
					final int filesResId = intent.getIntExtra(pmExtra_filesResId, 0);
					final int titlesResId = intent.getIntExtra(pmExtra_titlesResId, 0);
					final int descrResId = intent.getIntExtra(pmExtra_descrResId, 0);
					final int trackTypesResId = intent.getIntExtra(pmExtra_trackTypesResId, 0);
					final String filename = intent.getStringExtra(pmExtra_filename);
					// A null filename passes this test; with the flag set, savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(pmExtra_saveAfterExpanding, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
					} else {
						final Resources res = getResources();
						if (res != null) {
							playlistBuilder = new com.dev.app.hamada.hilal.Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
							if (playlistBuilder != null) { // source playlist's metadata
								final String[] filesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descArray = res.getStringArray(descrResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesResId);

								// The built playlist keeps the source's id, name and metadata;
								// only its tracks come from the resource arrays.
								playlistBuilder.description = srcPlaylist.description;
								playlistBuilder.author = srcPlaylist.author;
								playlistBuilder.category = srcPlaylist.category;
								playlistBuilder.imageUrl = srcPlaylist.imageUrl;

								playlist = playlistBuilder.addTracks(filesArray, titlesArray, descArray, trackTypesArray).build();
							}
						}
					}
					// Skips the case already reported above, so a cancelled expansion sends only
					// one error broadcast.
					final boolean builderCancelled = status != PlaylistStatus.CANCELLED_EXPANDING && playlistBuilder != null && playlistBuilder.isCancelled();
					if (builderCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service is told before listeners are broadcast to, and the
							// saving step runs after both.
							AudioService.onPlaylistExpanded(playlist);
							// Notify listeners that the playlist has been expanded.
							if (playlist != null) {
								final Intent playlistExpanded = new Intent();
								playlistExpanded.setAction(action_playlistExpanded);
								playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								playlistExpanded.putExtra(pmExtra_playlistId, playlist.id);
								localBroadcastManager.sendBroadcast(playlistExpanded);
							}

							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (intentAction_save.equals(action)) {
				// savePlaylist sets SAVING again and handles a null current playlist or filename
				// itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(pmExtra_filename));
			} else if (intentAction_cancel.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (intentAction_cancel.equals(action)) {
				// Runs on the main thread while the worker may be mid-request; the worker sees
				// this flag and the flagged loader and builder when it checks after its step.
				cancelled = true;
				// A running save is not interrupted, matching onDestroy, so a started write is
				// allowed to finish.
				if (status != PlaylistStatus.SAVING && playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it when it
		// reaches the worker.
		return super.onStartCommand(intent, flags, startId);
	}

}
