/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time. onHandleIntent dispatches on the intent action. Load reads a file through a PlaylistLoader
 * and checks its age. Expand rebuilds the current playlist from string-array resources and can
 * then save it. Save writes the current playlist. Each phase is recorded as a PlaylistStatus, both
 * in a volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the is* helpers. Results go out as local broadcasts carrying the status, filename
 * and playlist id. The static current playlist links loads, expands and saves, and cancel intents
 * are acted on in onStartCommand.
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

public class Audio469736_PlaylistManager extends IntentService {
	/**
	 * Actions dispatched by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.dev.app.hamada.hilal.Audio469736.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.dev.app.hamada.hilal.Audio469736.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.dev.app.hamada.hilal.Audio469736.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.dev.app.hamada.hilal.Audio469736.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions; receivers read EXTRA_FILENAME, EXTRA_PLAYLIST_ID or EXTRA_STATUS
	 * from them.
	 */
	static final String BROADCAST_LOADED = "com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = "com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_SAVED = "com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_EXPANDED = "com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the shared-preferences file where setStatus stores the status under the key
	 * "STATUS"; getKeyPrefix returns it with a trailing dot.
	 */
	private static final String PREFIX = "com.dev.app.hamada.hilal.Audio469736.PlaylistManager";
	
	private static final String EXTRA_FILENAME = "com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.dev.app.hamada.hilal.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS";
	/**
	 * Zero or negative disables the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used only by expand, and saving also requires a non-empty filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives each service instance within the process; set after a successful load
	 * or expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread and replaces these objects.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set only by a cancel intent in onStartCommand; checked after a load and before an expand
	 * build.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio469736_PlaylistManager() {
		super("Audio469736_PlaylistManager");
	}
	
	/**
     * Builds an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio469736_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        
        return intent;
    }
    
	
	
    /**
     * Returns a playlist only when open succeeds, the loader is neither cancelled nor failed, and
     * the age is accepted; otherwise it returns null with the status set. Example: maxAge
     * 86,400,000 and a file stamped two days earlier give loadAge 172,800,000, so the result is
     * STALE and null. A future timestamp makes loadAge negative and is also STALE. The loader is
     * kept in a field so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	
		if (loader != null) {
			try {
				// Captured before open, so the time spent reading does not count toward the file's
				// age.
				long loadTime = System.currentTimeMillis();
	    		loader.open(this, filename);
	    		// If the header read was cancelled, no status is set here and it stays
	    		// LOADING. A failed header read sets ERROR_LOADING.
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    			long loadAge = loadTime - loader.timestamp;
	    			
	    			if (maxAgeInMilliSecs <= 0 || ((loadAge >= 0) && (loadAge <= maxAgeInMilliSecs))) { // Load it, and do NOT try to expand.
	    				playlist = loader.createPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// Only notifies AudioService; onHandleIntent sets the current playlist and
	    				// broadcasts afterwards.
	    				AudioService.onPlaylistLoaded(playlist);

	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			} 
	    		} else if (!loader.isCancelled()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}

			} catch (FileNotFoundException e) {
				// This catch must come before IOException because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }
    
    
    /**
     * Works from any ContextWrapper, such as an activity, because the status lives in shared
     * preferences and not in the service instance. With no stored key it returns UNKNOWN. A stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	String name;
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = wrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains("STATUS")) {
    		name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(name);
    	}
    	
    	return status;
    }
    
    
    
    public static String getKeyPrefix() {
    	return PREFIX + ".";
    }
    
    
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio469736_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	
	/**
	 * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast.
	 * Otherwise the status becomes SAVING, and onDestroy and onStartCommand check it so they leave
	 * the loader running. Success yields SAVED and BROADCAST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {	
			setStatus(PlaylistStatus.SAVING);
		
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
	    	
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}	// savePlaylist
	
	
	
	/**
     * Keeps the specified service status and stores it
     * in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
    	// The field is updated first, then commit writes synchronously, so a readStatus call
    	// elsewhere sees the new value once this returns.
    	this.status = status;
    	
		SharedPreferences preferences = getSharedPreferences(Audio469736_PlaylistManager.PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
		    	editor.putString("STATUS", status.name());
		    	editor.commit();
			}
		}
    }
	
    
    
    /**
     * Broadcasts an error with the current service status
     * to the application.
     */
    private void broadcastError(String filename, String playlistId) {
    	// EXTRA_STATUS takes the current status field, so every caller sets the failure status
    	// before calling this.
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(intent);
    }
    
    
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}	
    
	
    
	/**
	 * EXPANDING counts as loading as well as saving, since an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
	
	@Override
	public void onCreate() {
		super.onCreate();
	    // Every broadcast uses this manager, so nothing can be sent before onCreate.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	
	@Override
	public void onDestroy() {
		// Do NOT interrupt saving playlist!
		if ((status != PlaylistStatus.SAVING) && (loader != null && (loader.isReading() || loader.isWriting()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // Stop loading
		}
		
		// Only a pending or running build is cancelled.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();  // Stop expanding
		}
		
		super.onDestroy();
	}
	
	
	
	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Written before the filename check so pollers see LOADING at once.
            	setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                Playlist playlist = null;
                
                if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                	
                } else {
                	playlist = loadPlaylist(fileName, maxAge);
		            // Cancellation is checked first, so a cancel during the load overrides any
		            // loaded playlist. The expander field can still hold the builder from an
		            // earlier expand in this instance.
		            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(fileName, null);

		            } 
		            else if (playlist == null) {
	                	// Covers STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS tells receivers
	                	// which case applied.
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(BROADCAST_NOT_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	                	broadcastManager.sendBroadcast(broadcastIntent);
		            	
	                } else if (playlist != null) {
	                	Intent loadedIntent = new Intent();
	                	loadedIntent.setAction(BROADCAST_LOADED);
	                	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	
	                	// Set before the broadcast, so receivers calling getCurrentPlaylist get
	                	// the new playlist.
	                	setCurrentPlaylist(playlist);
	                	loadedIntent.putExtra(EXTRA_FILENAME, fileName);
	                	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                	broadcastManager.sendBroadcast(loadedIntent);
	                }
                }

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				} else {
					String playlistId = current.id;
					
					// Missing ids default to 0. The four arrays are fetched separately and handed
					// to addTracks together.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test, because "".equals(null) is false;
	            	// savePlaylist then rejects it with ERROR_SAVING.
	            	boolean saveAfterExpanding = !("".equals(fileName))
	            			&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	
					Playlist playlist = null;
	    			// A cancel that arrived before this point skips the build and returns at once.
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, current.id);
	    				return;
	    				
	    			} else {
	    				Resources resources = getResources();
	    				if (resources != null) {
	    					expander = new Playlist.PlaylistBuilder(current.id, current.name);
	    					if (expander != null) {
	    						String[] files = resources.getStringArray(filesResId);
	    						String[] titles = resources.getStringArray(titlesResId);
	    						String[] descriptions = resources.getStringArray(descriptionsResId);
	    						String[] trackTypes = resources.getStringArray(trackTypesResId);
	    						
	    						// Carry the settings of the current playlist over to the expanded one
	    						expander.description = current.description;
	    						expander.author = current.author;
	    						expander.category = current.category;
	    						expander.imageUrl = current.imageUrl;
	    						
	    						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    					}
	    				}
	    			}

	    			// A cancel during the build is checked before a null result, so it is reported
	    			// as CANCELLED_EXPANDING and not as ERROR_EXPANDING.
	    			if ((expander != null) && (expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    				
	    			} else if (playlist == null) {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    				
	    			} else {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(playlist);
	            		
	                	if (playlist != null) {
	                    	Intent expandedIntent = new Intent();
	                    	expandedIntent.setAction(BROADCAST_EXPANDED);
	                    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                    	setCurrentPlaylist(playlist);
	                    	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	        	            broadcastManager.sendBroadcast(expandedIntent);
	                	}
	                	
	                	// On save the status moves from EXPANDED to SAVING, then to SAVED or
	                	// ERROR_SAVING.
	                	if (saveAfterExpanding) { //Save the expanded build
	                		savePlaylist(playlist, fileName);
	                	}                	
	    			}
				}

            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again; if there is no current playlist it changes the
            	// status to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(getCurrentPlaylist(), fileName);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so it reaches an operation already
    	// running on the worker thread. The loader is left alone while saving. super still queues
    	// the cancel intent, and onHandleIntent ignores it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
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
    
    
    
    
}
