/*
 * Handles playlist requests one at a time on the IntentService worker thread: a load reads a saved
 * playlist file and checks its age, an expand fills the loaded playlist with tracks built from
 * string-array resources, and a save writes the current playlist to a file. The static
 * loadedPlaylist carries a playlist from a load to a later expand or save, so those two depend on
 * an earlier successful load or on setLoadedPlaylist. Each step records its status in a volatile
 * field and in shared preferences, where getStatus and the isXxx helpers read it, and results go
 * out as local broadcasts. Cancel requests act in onStartCommand on the main thread, so they can
 * reach a load or expand that is already running.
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
 * This IntentService loads, expands and saves Playlists in the background.
 * Callers send PlaylistManager requests using Intents defined below. Loaded
 * and expanded Playlists are passed to AudioService, and listeners can
 * register for local broadcasts that indicate when the Playlist is loaded,
 * saved or expanded, or when an error occurred.
 */
public class Audio469730_PlaylistManager
		extends IntentService
{
	/** Intent actions */
	/** @formatter:off */
	private static final String ACTION_PREFIX = "com.dev.app.hamada.hilal.Audio469730.PlaylistManager.";
	/**
	 * The action strings are private; createLoadIntent builds load requests, and the prefix
	 * without its trailing dot also names the shared-preferences file used for the status.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/** Intent Extras */
	public static final String EXTRA_PREFIX = "com.dev.app.hamada.hilal.PlaylistManager.extra.";
	/**
	 * Expand reads each of these four as an int with default 0, so callers must supply all four as
	 * valid string-array resource ids.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() of the status at the moment the broadcast is sent.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * A long; when absent a load uses one day, and a value of 0 or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/** Intent Broadcasts */
	public static final String BROADCAST_PREFIX = "com.dev.app.hamada.hilal.Audio469730.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/** @formatter:on */

	/** Preferences */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Set in onCreate and used by every broadcast this service sends.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so a loaded or expanded playlist outlives the service instance that produced it and
	 * is shared with getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Published to the field before the build starts so that a cancel arriving on the main thread
	 * can reach it mid-build.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Once set it stays true for this service instance, so every later load or expand handled by
	 * the same instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	public Audio469730_PlaylistManager() {
		super("Audio469730_PlaylistManager");
	}

	/**
	 * Dispatches on the action; a null Intent, an unknown action and ACTION_CANCEL all do nothing
	 * here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so the preference never keeps
				// an older status while a load is being handled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				// A max age of 0 or less skips the age check. createLoadIntent passes 0, so the
				// one-day default applies only when the extra is absent.
				final Playlist result = loadPlaylist(filename, maxAgeMilliSecs);

				// If the user cancelled while we were loading the Playlist,
				// report the cancellation instead
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				// Only a successful load replaces loadedPlaylist; receivers get the id in the
				// broadcast and can fetch the playlist through getLoadedPlaylist.
				if (result != null) {
					if (result != null) {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = result;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					// The status extra is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist kept by an earlier load, not on anything in the
				// Intent.
				Playlist unexpandedPlaylist = loadedPlaylist;

				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}

				// Kept apart so that the error broadcasts below can still name the playlist being
				// expanded.
				final String unexpandedPlaylistId = unexpandedPlaylist.id;

				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist is still
				// called and then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;

				// A cancel that arrived before this request started skips all resource work.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					final Resources resources = getResources();

					if (resources != null) {
						expander =
								new Playlist.PlaylistBuilder(
										unexpandedPlaylist.id,
										unexpandedPlaylist.name);

						if (expander != null) {
							// The four arrays are passed together to addTracks, which builds the
							// tracks from them.
							final String[] files =
									resources.getStringArray(filesResId);
							final String[] titles =
									resources.getStringArray(titlesResId);
							final String[] descriptions =
									resources.getStringArray(descriptionsResId);
							final String[] trackTypes =
									resources.getStringArray(trackTypesResId);
							// Copies the metadata so the expanded playlist keeps the description,
							// author, image and category of the loaded one.
							expander.description =
									unexpandedPlaylist.description;
							expander.author =
									unexpandedPlaylist.author;
							expander.imageUrl =
									unexpandedPlaylist.imageUrl;
							expander.category =
									unexpandedPlaylist.category;
							expandedPlaylist =
									expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If the user cancelled while we were expanding the Playlist,
				// report the cancellation instead
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, unexpandedPlaylistId);
					return;
				}

				// AudioService receives the expanded playlist before listeners hear about it.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Pass the Playlist to AudioService
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						final Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing loadedPlaylist means a later ACTION_SAVE writes the expanded
						// version.
						loadedPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					// Saving moves the status from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, unexpandedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no playlist loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread when the Intent arrives, ahead of the queued Intents; the cancel
	 * Intent is still passed to super and later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel right away instead of waiting for the queued Intents
			// to be handled.
			cancelled = true;

			// While the status is SAVING the loader holds a write in progress, so it is not marked
			// cancelled.
			if ((status != PlaylistStatus.SAVING) && (loader != null)) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Same rule as in onStartCommand: a loader used for saving is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Load the specified Playlist.
	 * 
	 * @param filename
	 *            The filename of the Playlist.
	 * @param maxAgeMilliSecs
	 *            If positive, will force Playlist to return null if it's older
	 *            than this number of milliseconds.
	 * @return The Playlist, or null if there was a problem.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before open so the age is measured from when the load began.
				final long loadStartTime = System.currentTimeMillis();
				loader.open(this, filename);

				// A cancelled load returns null with the status still LOADING; a failed one sets
				// ERROR_LOADING first.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: loadStartTime 1,000,000 and timestamp 900,000 give an age of 100,000
				// ms, well under the one-day default of 86,400,000, so the playlist is fresh.
				final long age =
						loadStartTime - loader.timestamp;

				// A negative age, meaning a timestamp later than the load start, is also treated
				// as stale.
				if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// AudioService is told about the playlist here, before onHandleIntent sends
				// BROADCAST_PLAYLIST_LOADED.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file returns null with NOT_FOUND, which onHandleIntent reports as
				// BROADCAST_PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save the given Playlist.
	 * 
	 * @param unsavedPlaylist
	 *            The Playlist to save.
	 * @param filename
	 *            The filename to save the Playlist to.
	 */
	private void savePlaylist(Playlist unsavedPlaylist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING with no write
		// attempted.
		if ((unsavedPlaylist == null) || (filename == null)
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, which is why the cancel paths check for SAVING before
		// touching it.
		loader = new Playlist.PlaylistLoader(unsavedPlaylist);

		if (loader == null) {
			return;
		} else {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Tell everyone that we finished saving.
				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only after save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Writes the status both to the field and, with a synchronous commit, to preferences so other
	 * components can read it through getStatus.
	 */
	private void setStatus(PlaylistStatus statusUpdate) {
		this.status = statusUpdate;
		final SharedPreferences prefs =
				getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
						Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, statusUpdate.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always present; the filename and playlist id are added only when
	 * non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Passes a max age of 0, so loads started from this Intent skip the age check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent =
				new Intent(ACTION_LOAD, null, context, Audio469730_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Reads the stored status from preferences, so it works without a running service; with no
	 * stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
						Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			status =
					PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
}
