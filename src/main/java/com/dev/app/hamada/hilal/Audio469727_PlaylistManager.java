/*
 * Runs playlist jobs one at a time on a background thread: loading a saved playlist file,
 * expanding the current playlist from string-array resources, and saving it to a file. The job's
 * status is kept in a volatile field and also written to shared preferences, so other components
 * can query it through the static status helpers. The loaded or expanded playlist is kept in a
 * static field that outlives the service instance. Each result is sent as a local broadcast. A
 * cancel request is handled in onStartCommand on the main thread, which sets flags that the worker
 * thread checks after each step.
 */
package com.dev.app.hamada.hilal;

import static com.dev.app.hamada.hilal.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dev.app.hamada.hilal.Playlist.PlaylistBuilder;
import com.dev.app.hamada.hilal.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The playlist manager loads the saved state of a playlist
 * and restores its Playlist instance. 
 */
public class Audio469727_PlaylistManager extends IntentService {
  /**
   * Builds an intent to load a playlist. When the service
   * is started with the returned intent, it will load the playlist in the background then broadcast
   * when the playlist has been loaded.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    // The action is the prefix plus "action.LOAD", which must match the string onHandleIntent
    // compares against; the filename extra is read there with the same key.
    final Intent intent = new Intent(Audio469727_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio469727_PlaylistManager.class);
    intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
    // Zero turns off the age check, which only applies to limits above zero. Without this extra,
    // the limit defaults to one day.
    intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on cancellation, failure, a stale file, a missing file or a read error. A
   * cancelled read leaves the status as it was; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
	    Playlist playlist = null;
	    // The loader is kept in a field rather than a local so that onStartCommand or onDestroy,
	    // running on the main thread, can mark it CANCELLED while open is still reading.
	    playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
          try {
  		    // The time is taken before the file is opened, so time spent reading does not count
  		    // toward the file's age.
  		    final long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
              if (!playlistLoader.isCancelled()) {
                setStatus(ERROR_LOADING);
              }
              return null;
            }
            // Worked example: with a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms
            // before now gives an age over the limit, so the result is STALE. A timestamp later
            // than now gives a negative age, which is also treated as STALE.
            final long age = now - playlistLoader.timestamp;
            if (maxAgeMillis > 0) {
              if (age < 0 || age > maxAgeMillis) {
                setStatus(STALE);
                return null;
              }
            }
            // The status becomes FRESH and AudioService is notified here. This happens before
            // onHandleIntent checks for cancellation and sends its broadcast.
            playlist = playlistLoader.createPlaylist(this);
            setStatus(FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } catch (final FileNotFoundException e) {
            setStatus(NOT_FOUND);
          } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        return playlist;
  }

  
  /**
   * Reads the status that setStatus persisted, so any context can check the current job without
   * binding to the service. It returns UNKNOWN when no status has been stored yet. valueOf throws
   * if the stored name is not an enum constant.
   */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = UNKNOWN;
    // The preferences name is the action prefix without its trailing dot. It must stay identical
    // to the name used in setStatus.
    final SharedPreferences statePrefs = contextWrapper.getSharedPreferences(Audio469727_PlaylistManager.getActionPrefix().substring(0, Audio469727_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
    if (statePrefs != null) {
    	if (statePrefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(statePrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    }
    return status;
  }
  
  public static String getActionPrefix() {
    return "com.dev.app.hamada.hilal.Audio469727.PlaylistManager.";
  }
  /**
   * Static, so it survives after the service stops once its queue is empty. Callers read and
   * replace it through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * The playlist loader being used to load a playlist.
   */
  private volatile PlaylistLoader playlistLoader;
  /**
   * The playlist expander being used to expand a playlist.
   */
  private volatile PlaylistBuilder playlistExpander;
  
  /**
   * Written on the main thread by onStartCommand and read on the worker thread; volatile makes the
   * write visible there. The shown code only ever sets it to true.
   */
  private volatile boolean cancelled;
  
  /**
   * The LocalBroadcastManager with which we broadcast playlist status info.
   */
  private LocalBroadcastManager broadcastManager;
  
  /**
   * The current playlist status.
   */
  private volatile PlaylistStatus status = UNKNOWN;
  
  /**
   * Sets the playlist status and saves it in a preference.
   * @param status the status to save
   */
  private void setStatus(final PlaylistStatus status) {
    // The field is updated first because the broadcasts sent afterwards read status from it.
    // commit writes synchronously, so getStatus sees the new value once this returns.
    this.status = status;
    final SharedPreferences statePrefs = this.getSharedPreferences(Audio469727_PlaylistManager.getActionPrefix().substring(0, Audio469727_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
    if (statePrefs != null) {
      final SharedPreferences.Editor editor = statePrefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the field, so callers must call setStatus before this. The
   * filename and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(Audio469727_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
    	broadcastIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
    	broadcastIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
}
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == LOADING || status == EXPANDING;
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == SAVING || status == EXPANDING;
  }
  
  public Audio469727_PlaylistManager() {
    super("Audio469727_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained in onCreate, which runs before any intent is handled, so every broadcast in
    // onHandleIntent has a manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

  }
  
  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader is not marked cancelled; a read or write during any
    // other status is marked CANCELLED.
    if (status != SAVING) {
      if (playlistLoader != null) {
        if (playlistLoader.isReading() || playlistLoader.isWriting()) {
          playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }
  
  /**
   * Called by intents passed to startService().
   * @param intent the requested playlist action
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    // A null intent carries no action, so nothing is done.
    if (intent == null) return;
    String filename;
    final String action = intent.getAction();
    if ((Audio469727_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
      setStatus(LOADING);
      filename = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME");
      // Defaults to one day when the extra is absent; createLoadIntent always passes 0, which
      // disables the age check.
      final long maxAgeMillis = intent.getLongExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      Playlist playlist = null;
      // A missing or empty filename fails before any file access, with a null filename in the
      // error broadcast.
      if (filename == null || "".equals(filename)) {
        setStatus(ERROR_LOADING);
        broadcastError(filename, null);
        return;
      } else {
        playlist = loadPlaylist(filename, maxAgeMillis);
      }
      // A cancel that arrived during loading overrides the result: even if a playlist was built,
      // CANCELLED_LOADING is broadcast and the current playlist is not replaced.
      if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
        setStatus(CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // The status sent here tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
      if (playlist == null) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio469727_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);

        return;
      }
      if (playlist != null) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio469727_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before broadcasting, so a receiver that calls
        // getCurrentPlaylist gets the new one.
        currentPlaylist = playlist;
        broadcastIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if ((Audio469727_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
      setStatus(EXPANDING);
      // Copied to a local variable, so a concurrent setCurrentPlaylist cannot swap the source
      // partway through expanding.
      final Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null) {
        setStatus(ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String playlistId = sourcePlaylist.id;
      String[] files = null;
      String[] titles = null;
      String[] descriptions = null;
      String[] trackTypes = null;
      Playlist playlist = null;
      // The four resource ids default to 0 when absent. Their arrays are passed to addTracks
      // together as parallel lists of file, title, description and track type.
      final int filesResId = intent.getIntExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID", 0);
      final int titlesResId = intent.getIntExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int descriptionsResId = intent.getIntExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int trackTypesResId = intent.getIntExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      filename = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME");
      // An empty filename turns off saving whatever the flag says. A null filename does not, and
      // savePlaylist then reports ERROR_SAVING.
      final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      if (cancelled) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      } else {
    	if (sourcePlaylist != null) {
    	  final Resources resources = this.getResources();
    	  if (resources != null) {
    		playlistExpander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
    	    if (playlistExpander != null) {
    	      files = resources.getStringArray(filesResId);
    	      titles = resources.getStringArray(titlesResId);
    	      descriptions = resources.getStringArray(descriptionsResId);
    	      trackTypes = resources.getStringArray(trackTypesResId);
    	      playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
    	    }
    	  }
    	} else {
    	  playlist = null;
    	}
      }
      // The builder's own cancel flag is checked after build returns, so an expansion cancelled
      // from onStartCommand is reported as CANCELLED_EXPANDING even if a playlist was produced.
      if ((playlistExpander != null && playlistExpander.isCancelled())) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (playlist != null) {
        setStatus(EXPANDED);
        // AudioService gets the expanded playlist before the broadcast goes out and before it
        // becomes the current playlist.
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(Audio469727_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcastIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        // Saving runs on the same worker thread right after expanding, so the status moves from
        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
        }
      } else {
        setStatus(ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if ((Audio469727_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
      // Saves whatever the current playlist is at this moment; a null playlist or a missing
      // filename ends as ERROR_SAVING inside savePlaylist.
      setStatus(SAVING);
      filename = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME");
      savePlaylist(currentPlaylist, filename);
    } else if ((Audio469727_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
    }
  }
  
  private void savePlaylist(final Playlist playlist, final String filename) {
    // Every failure path sets the status before broadcastError, because the broadcast reads the
    // status field.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(SAVING);
    // The status is already SAVING when the loader is stored, so onStartCommand and onDestroy
    // leave this loader's state untouched.
    playlistLoader = new PlaylistLoader(playlist);
    if (playlistLoader == null) return;
    try {
      playlistLoader.save(this, filename);
      setStatus(SAVED);
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio469727_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(broadcastIntent);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Cancels any running load or expansion when a cancel action arrives.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread for every startService call, before the intent is queued. This lets
    // a cancel reach the job already running instead of waiting behind it. The cancel intent is
    // still passed to super and queued, where onHandleIntent does nothing with it.
    if (intent != null) {
      final String action = intent.getAction();
      if ((Audio469727_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (playlistLoader != null && status != SAVING) {
          playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Stops the service; onDestroy then repeats the cancellation of the loader and expander.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
