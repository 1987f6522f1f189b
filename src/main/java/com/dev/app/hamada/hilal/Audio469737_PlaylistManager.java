/*
 * An IntentService that, on its single worker thread, loads a Playlist from a file, expands it
 * with tracks from string-array resources, or saves it, then reports each outcome as a local
 * broadcast. Every step records a PlaylistStatus both in a volatile field and in a private
 * SharedPreferences file, so the static getStatus, isLoading, isSaving and isExpanding helpers can
 * read progress from any ContextWrapper, even after the service has stopped. A loaded or expanded
 * playlist goes into the static currentPlaylist, which EXPAND uses as its source and SAVE writes
 * out. CANCEL is handled in onStartCommand on the main thread, which sets the cancelled flag,
 * cancels the active loader or builder and stops the service.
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

public class Audio469737_PlaylistManager extends IntentService {
	/**
	 * Used only to build outgoing broadcast actions; the incoming action strings are written out
	 * in full and begin with this same prefix.
	 */
	private static final String ACTION_PREFIX = "com.dev.app.hamada.hilal.Audio469737.PlaylistManager.";
	private static final String PREFS_NAME = "com.dev.app.hamada.hilal.Audio469737.PlaylistManager";
	private static final String KEY_PLAYLIST_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds the loader from the latest load or save, so cancellation from the main thread can
	 * reach it while a read or write runs.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by CANCEL and never cleared in this class, so once it is true every later LOAD and
	 * EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives service instances and stays null until a load, an expansion or
	 * setCurrentPlaylist sets it.
	 */
	private static Playlist currentPlaylist;

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(	"com.dev.app.hamada.hilal.Audio469737.PlaylistManager.action.LOAD",
								null,
								context,
								Audio469737_PlaylistManager.class);
		result.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// the limit is above 0, so a load started by this intent accepts a file of any age.
		result.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return result;
	}
    
    public Audio469737_PlaylistManager() {
        super("Audio469737_PlaylistManager");
        // Sets only the field; the persisted status keeps its old value until the first setStatus
        // call.
        status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy() {
		// While saving, the loader is left running so the write to the file can finish; an active
		// expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
        	String action = intent.getAction();
        	if ("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the limit is one day.
				long maxAgeMillisecs = intent.getLongExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancel check runs before the null check, so a playlist that finished
					// reading is still discarded if a cancel arrived in the meantime.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so a
							// receiver that calls getCurrentPlaylist gets the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
			    			loadedIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    				broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
		    			broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
        	}
        	else if ("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.action.EXPAND".equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		Playlist playlist = null;
        		// The static field is read once, so the whole expansion works on one object even
        		// if setCurrentPlaylist replaces it meanwhile.
        		Playlist originalPlaylist = currentPlaylist;
        		String originalPlaylistId = null;
        		if (originalPlaylist != null) {
        			originalPlaylistId = originalPlaylist.id;
	        		// All four ids must name string-array resources; the default 0 names none.
	        		int filesResId = intent.getIntExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int titlesResId = intent.getIntExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		int descriptionsResId = intent.getIntExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int trackTypesResId = intent.getIntExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		String filename = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME");
	        		// An empty filename turns saving off. A null filename does not, and if the
	        		// flag is set savePlaylist then rejects it with ERROR_SAVING.
	        		boolean savedAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        		
	    			if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
	    			else if (originalPlaylist != null) {
	    				Resources resources = getResources();
	    				if (resources != null) {
	    					// The builder takes the id and name from the original, and the
	    					// remaining metadata is copied below, so the expanded playlist keeps
	    					// the same id.
	    					playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if (playlistExpander != null) {
	    						String[] allFiles = resources.getStringArray(filesResId);
	    		    			String[] allTitles = resources.getStringArray(titlesResId);
	    		    			String[] allDescriptions = resources.getStringArray(descriptionsResId);
	    		    			String[] allTrackTypes = resources.getStringArray(trackTypesResId);
	    		    			playlistExpander.description = originalPlaylist.description;
	    		    			playlistExpander.author = originalPlaylist.author;
	    		    			playlistExpander.category = originalPlaylist.category;
	    		    			playlistExpander.imageUrl = originalPlaylist.imageUrl;
	    		    			playlist = playlistExpander.addTracks(allFiles, allTitles, allDescriptions, allTrackTypes).build();
	    	    			}
	    	    		}
	    			}
	    			
	    			// A cancel that onStartCommand delivers during addTracks or build is caught
	    			// here, and the built result is discarded.
	    			if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
    					// AudioService gets the expanded playlist before the broadcast and before
    					// any save.
    					AudioService.onPlaylistExpanded(playlist);
	    				if (playlist != null) {
							Intent expandedIntent = new Intent();
	    					expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
	    					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					currentPlaylist = playlist;
	    			    	expandedIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    					broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving changes the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, and sends its own broadcast.
						if (savedAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
	    			else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
    			}
    			else {
    				// Reached when nothing has been loaded or set, so the error broadcast carries
    				// neither a filename nor a playlist id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
        	}
        	else if ("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.action.SAVE".equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME");
    			// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
    			// ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
        	}
        	else if ("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.action.CANCEL".equals(action)) {
        		// cancellation is handled in onStartCommand
        	}
        }
	}
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
    	// a job that is already running instead of waiting behind it. The intent is still passed
    	// to super, and onHandleIntent ignores it.
    	if (intent != null && "com.dev.app.hamada.hilal.Audio469737.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelled = true;
    		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
	    	if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns null when the read is cancelled, fails, is stale, is missing or cannot be read. A
     * cancel leaves the status unchanged; a failure without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Stored in the field before the read so that onStartCommand and onDestroy can cancel it
		// while open runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// A cancel returns with status still LOADING; onHandleIntent then sets
					// CANCELLED_LOADING.
					return playlist;
				}
				
				// Age is measured from before the read started. Example: loadTime = 90000000 and
				// timestamp = 1000000 give 89000000 ms, which exceeds 86400000, so the playlist is
				// STALE. A negative age, from a timestamp later than now, is also treated as
				// stale.
				long age = loadTime - playlistLoader.timestamp;
		    	if (maxAgeMilliseconds > 0l && (age < 0 || age > maxAgeMilliseconds)) {
		    		setStatus(PlaylistStatus.STALE);
		    		return null;
		    	}
	    		
	    		playlist = playlistLoader.createPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		
	    		// AudioService is told about the new playlist before onHandleIntent sends the
	    		// loaded broadcast.
	    		AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file gives NOT_FOUND and
				// is not logged.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, a null or empty filename, or an IOException from save all fall through
    	// to ERROR_SAVING and an error broadcast carrying the filename, if there is one.
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, and the SAVING status set just above is what stops a
			// cancel from marking this writer cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			savedIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Reads the persisted value, so it returns UNKNOWN until the first setStatus call and keeps
     * the last status after the service is destroyed.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_PLAYLIST_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = getStatus(contextWrapper);
		return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = getStatus(contextWrapper);
		// EXPANDING counts here and in isLoading, so during an expansion both helpers return true.
		return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
	}
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = getStatus(contextWrapper);
		return savedStatus == PlaylistStatus.EXPANDING;
	}
    
    /**
     * Uses commit, which writes synchronously, so the new status is stored before any broadcast
     * that follows and before static readers check it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Sends the current status name, so callers must call setStatus first; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
}
