/*
 * An Android activity that lists an audio playlist in a RecyclerView, drives a bound AudioService
 * through play, pause, stop, previous and next intents, and mirrors that service's state in its
 * controls. The playlist either comes from Audio469740_PlaylistManager, which reports back through
 * local broadcasts once it has loaded, expanded or failed, or is built straight from resource
 * arrays when it is not expandable. Each playlist that arrives goes through syncServicePlaylist
 * and refreshAdapter, and refreshAdapter starts a CacheSyncTask that reconciles the bound
 * AudioCacheService's records with the files on disk. onStart binds both services and registers
 * four receivers, and onStop saves the playlist, cancels the sync task, unbinds and unregisters
 * them. Shuffle and repeat modes live in a named preferences file and are put back onto every
 * newly loaded or expanded playlist.
 */
package com.dev.app.hamada.hilal;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * View.OnClickListener serves the transport and mode buttons wired in onCreate. The two
 * PlaylistAdapter listener interfaces receive row taps and row context-menu requests, because
 * refreshAdapter passes this activity to the adapter.
 */
public class Audio469740 extends AndromoActivity implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultFlag = true;
	/**
	 * One checker is shared by every instance of this activity. isParentReachable asks it with the
	 * key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set only from onToolbarSwatchReady when the swatch is not -1, and then used as the
	 * background of the music controls row.
	 */
	private int toolbarColor;

	// Persistent state
	private boolean playlistExpandable;				// True if we should have a refresh item on the toolbar

	// Display state
	private boolean needRefreshAction;				// Should be set to false if/when we are no longer expandable
	private boolean startProgressWhenReady;			// True if we have received a request to start the progress indicator on the action item before it was active

	/**
	 * Stays null until onCreateOptionsMenu finds the refresh item. startRefreshAnimation and
	 * stopRefreshAnimation test it, so a spinner asked for before the menu exists is deferred
	 * through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * When true, track 0 is played once a playlist and the service are both present.
	 * onServiceConnected or refreshAdapter clears it, whichever acts first.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
	 * instance state, so recreating the activity does not start it again. -1 means none. When both
	 * this and autoPlayPending are set, this one wins, and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	// Other state
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType, this carries a ringtone request across the permission
	 * dialog and the system settings screen. -1 in either field means nothing is pending, and
	 * onActivityResult goes on only when both fields are set.
	 */
	private int pendingItemIndex = -1;

	/**
	 * URL compared by isNewHtml. A live stream whose URL equals it skips the HTML fetch in
	 * onPrepareDialog. It is saved and restored with the instance state under the key used below.
	 */
	volatile String lastBadHtml;

	/**
	 * Item whose details are being fetched while the progress dialog shows. onSaveInstanceState
	 * stores it, so a recreated activity restores it, and preparing the progress dialog starts the
	 * fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. Cancelling the progress dialog and onDestroy both cancel it with
	 * interruption and clear it.
	 */
	TrackInfoTask infoTask;
	
	private PlaylistLoader playlistLoader;

	private int displayRotation = -1;

	/**
	 * serviceConnected is set by the connection callback, while serviceBinding is set before each
	 * bindService call so that onStart does not bind a second time before the callback arrives.
	 * onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;

	/**
	 * These four flags decide which context-menu entries onCreateItemContextMenu adds.
	 * onContextItemSelected tests them again before acting on groups 1 to 4.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action instead of showing it as an icon.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Holds the return value of bindService from onStart and is set again by the connection
	 * callback. onStop unbinds only while it is true.
	 */
	private boolean cacheBound;

	// Our service connections
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs on connect and on each rebind from onStart or playTrack. The UI is refreshed first,
		// then the blinker is restarted if the service is paused on this list. Then the service
		// and the activity are made to agree on one playlist, and finally any pending auto-play is
		// started. serviceRef.get() can give null, so every later step tests audioService again.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceConnected = true;

			refreshPlaybackUi();

			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			// Make sure whatever audioService is playing = the active playlist
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// With nothing queued in the service, this activity's list is handed over with
				// autoPlay off and startIndex set to 0, so nothing plays until the user or a
				// pending auto-play asks.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Playing nothing (or empty list) - assign our playlist to audioService
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When the lists match, the activity adopts the service's instance and gives
					// it to the adapter, so both share one object for current index and modes.
					// When the service holds a different non-empty list, it keeps that list and
					// nothing here changes it.
					if (playlist.isSameAs(servicePlaylist))
					{
						// Our playlist matches the service playlist
						playlist = servicePlaylist;		// In case the playlists are not physically the same
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A specific track from the launch intent takes precedence over the plain pending
				// auto-play of track 0. Both markers are cleared so the track plays only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared. audioService keeps its last reference, so code that tests
			// audioService for null still sees a service.
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The shared record file "audio_cache.dat" is selected before this activity's own
			// "Audio469740_cache.dat" is merged into it. startCacheSync then returns early if no
			// playlist is loaded yet, in which case refreshAdapter or the LOADED broadcast starts
			// the sync later.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio469740_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The loader is dropped together with the binding.
			playlistLoader = null;
		}
	};

	/**
	 * Turns a RingtoneManager type into the label used in the failure toasts of startSetRingtone.
	 * Any value other than the three types throws IllegalArgumentException, so callers pass only
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	// ==========================
	// Custom listener classes
	// ==========================
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's results. For LOADED and EXPANDED, playlistActive is
		 * computed before this.playlist is replaced, because afterwards the comparison would be
		 * made against the new list. A service holding no playlist also counts as active, so it
		 * receives the new list.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dev.app.hamada.hilal.Audio469740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{				
				boolean playlistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio469740.this.playlist)));
				// The modes are read before the swap and put back on the incoming list, so the
				// user's shuffle and repeat choices survive whatever the loaded file contains.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio469740_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Audio469740.this.playlist = loadedPlaylist;
					Audio469740.this.playlist.repeatMode = repeatMode;            // Re-applying previous repeat mode
					Audio469740.this.playlist.shuffleMode = playlistMode;          // Re-applying previous playlist mode
					
					// The order matters. syncServicePlaylist carries the service's current index
					// and state over, refreshAdapter rebinds rows, restores the scroll position,
					// starts the cache sync and handles auto-play, and savePlaylist writes the
					// loaded list back through the manager.
					syncServicePlaylist(Audio469740.this.playlist);
					
					refreshAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					// If the service was playing the previous list, or nothing, it is pointed at
					// the new instance with startIndex set to 0.
					if (playlistActive)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update our cue indicators
					refreshPlaybackUi();
					
					// Re-start our blinking indicator
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.dev.app.hamada.hilal.Audio469740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so it is rebuilt from the resource arrays.
				// expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.dev.app.hamada.hilal.Audio469740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED, except that nothing is saved here, because expandPlaylist
				// asked the manager to save after expanding. The spinner is stopped even when the
				// manager returned no playlist.
				boolean playlistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio469740.this.playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist expandedPlaylist = Audio469740_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					Audio469740.this.playlist = expandedPlaylist;
					Audio469740.this.playlist.repeatMode = repeatMode;            // Re-applying previous repeat mode
					Audio469740.this.playlist.shuffleMode = playlistMode;          // Re-applying previous playlist mode
					
					syncServicePlaylist(Audio469740.this.playlist);
					
					refreshAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistActive)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.dev.app.hamada.hilal.Audio469740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dev.app.hamada.hilal.Audio469740.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra holds a PlaylistStatus constant name. valueOf throws
				// IllegalArgumentException for any other non-null text. Only an expansion failure
				// needs handling here, to stop the spinner that expandPlaylist started.
				String statusName = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS");
				PlaylistStatus status = (statusName != null ? PlaylistStatus.valueOf(statusName) : null);
				if (status != null)
				{
					switch (status)
					{
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's two results. Neither result changes this
	 * activity's state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dev.app.hamada.hilal.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Once the cache file is read, its records are reconciled with the list
			if ("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();
		}
	}

	/**
	 * Every service broadcast is ignored while the service plays a list other than this
	 * activity's, so another activity's playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistActive())
				return;
			if ("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED".equals(action))
			{
				// Update UI indicators
				String playbackStateText = intent.getStringExtra("com.dev.app.hamada.hilal.extra.STATE");
				intent.getIntExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState constant, otherwise
				// valueOf throws.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);

				switch (playbackState)
				{
				// While a track prepares, the title comes from the service and the pause button
				// shows early, so the user can cancel. The seek bar and time restart at zero.
				case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						// Stop blinking the current time
						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
					break;

				case Playing:
					{
						// Update the UI
						refreshPlaybackUi();
						updatePlayPauseButtons(true);

						// Stop blinking the current time
						stopBlink();
					}
					break;

				// When paused, the current time blinks until the next Preparing, Playing or
				// Stopped state calls stopBlink.
				case Paused:
					{
						updatePlayPauseButtons(false);

						// Start blinking the current time
						if (blinker != null)
							blinker.start();
					}
					break;

				case Stopped:
					{
						// seekBar is nulled in onStop, so it may need finding again when a
						// broadcast arrives before refreshPlaybackUi has run.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						stopBlink();

						// Only clear the track title if it is not showing the "no track" message
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
				}
				// Rows show per-track playback indicators, so every state change rebinds the whole
				// list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED".equals(action))
			{
				// With no seek bar found yet, both the bar and the time label are left alone.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.dev.app.hamada.hilal.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty title is replaced by the no-track message. While the service is
				// stopped, a real title is blanked unless the view already shows that message,
				// which matches the Stopped case above.
				String newTitle = intent.getStringExtra("com.dev.app.hamada.hilal.extra.NOW_PLAYING_TEXT");
				if (newTitle == null || newTitle.length() == 0)
					newTitle = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						newTitle = "";
					}
				}
				setTrackTitle(newTitle);
			}
			else if ("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dev.app.hamada.hilal.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dev.app.hamada.hilal.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Reconciles cache records with the playlist on a worker thread and returns a Boolean telling
	 * whether any record changed. When the service is present it also corrects the per-item
	 * playback states. Without it, only the cached flag and the DOWNLOADED state are checked. The
	 * activity's fields are read from the worker thread through audio, which startCacheSync sets
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio469740 audio;
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			// The fields are copied into locals once, so the loop works on one playlist and one
			// service even if the activity replaces them meanwhile.
			Playlist playlist = audio.playlist;
			AudioService audioService = audio.audioService;
			boolean tracksChanged = false;
			if (playlist != null && audio.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();

				if (audioService != null)
				{
					boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, a placeholder item stands in for the
					// current item, so active is computed against an object instead of null.
					AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();

					int numTracks = playlist.size();
					for (int i = 0; i < numTracks; ++i)
					{
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							// See if we need to update the cache record for this item
							String itemKey = item.uri;
							boolean active = item.isSameAs(currentItem);
							boolean fileExists = false;

							// Only keys the cache reports as downloaded are checked against the
							// disk. Items without a record can still get a playing state in the
							// block further down.
							if (audio.cacheService.isDownloaded(itemKey))
							{
								CacheItem cacheItem = audio.cacheService.getCacheItem(itemKey);
								// A record flagged cached whose file is gone is downgraded. With
								// caching disabled fileExists stays false, so every cached flag is
								// cleared as well.
								if (cacheItem.cached)
								{
									// Make sure the cached file exists (treat as not cached if it does not)
									if (cacheEnabled && audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String pathName = audio.cacheService.getCachePath(cacheItem.fileName);
										fileExists = new File(pathName).exists();
									}
									if (!fileExists)
									{
										audio.cacheService.setCachedFlag(itemKey, false);
										tracksChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Make sure the cached file exists (treat as not cached if it does not)
									if (cacheEnabled && audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String pathName = audio.cacheService.getCachePath(cacheItem.fileName);
										fileExists = new File(pathName).exists();
									}
									if (fileExists)
									{
										audio.cacheService.setCachedFlag(itemKey, true);
									}
									else
									{
										audio.cacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
									}
									tracksChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a record left QUEUED is handed to the
								// download queue again, but only for cacheable items that are not
								// live streams.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Already queued in the cache, so start downloading it
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										audio.cacheService.queueDownload(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!playlistActive || !active)
									{
										// Marked as playing or streaming but it is not the current item
										audio.cacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
										tracksChanged = true;
									}
								}
							}

							// The item the service is playing gets STREAMING or PLAYING depending
							// on how it plays, or PAUSED. A stopped service leaves its record as
							// it was.
							if (playlistActive && active)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audio.cacheService.setStatus(itemKey, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audio.cacheService.setStatus(itemKey, CacheItem.CacheState.PLAYING);
									}
									tracksChanged = true;
								}
								else if (audioService.isPaused())
								{
									audio.cacheService.setStatus(itemKey, CacheItem.CacheState.PAUSED);
									tracksChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Just sync the cache state across all the playlist item records
					int numTracks = playlist.size();
					for (int i = 0; i < numTracks; ++i)
					{
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String itemKey = item.uri;
							boolean fileExists = false;
							if (audio.cacheService.isDownloaded(itemKey))
							{
								CacheItem cacheItem = audio.cacheService.getCacheItem(itemKey);
								if (cacheItem.cached)
								{
									// Make sure the cached file exists (treat as not cached if it does not)
									if (cacheEnabled && audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String pathName = audio.cacheService.getCachePath(cacheItem.fileName);
										fileExists = new File(pathName).exists();
									}
									if (!fileExists)
									{
										audio.cacheService.setCachedFlag(itemKey, false);
										tracksChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Make sure the cached file exists (treat as not cached if it does not)
									if (cacheEnabled && audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String pathName = audio.cacheService.getCachePath(cacheItem.fileName);
										fileExists = new File(pathName).exists();
									}
									if (fileExists)
									{
										audio.cacheService.setCachedFlag(itemKey, true);
									}
									else
									{
										// We have no cache file
										audio.cacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
									}
									tracksChanged = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audio.cacheService;
			}
			return new Boolean(tracksChanged);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean tracksChanged = (Boolean)result;
			// A cancelled task never refreshes the adapter. Because startCacheSync cancels the
			// previous task before starting a new one, only the newest run updates the rows.
			if (!this.isCancelled() && tracksChanged)
			{
				if (audio.recyclerView != null)
				{
					RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Constants
	private final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the write-settings screen. It is kept apart from codes 1 to 3, which
	 * onRequestPermissionsResult reads as ringtone types.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	// Preferences data
	private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;

	// Managed resource data
	private AudioService audioService;
	/**
	 * Set by cacheConnection. CacheSyncTask and the cache menu actions use it directly when it is
	 * present, and otherwise send intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Services and other
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// Media data
	private PlayerType playerType = PlayerType.STREAM;

	// UI data
	private Playlist playlist;
	private CacheSyncTask cacheTask;					// So we can make sure we don't end up with two of them at once
	/**
	 * True while the track-info dialog is open. Its OK and cancel handlers clear it,
	 * onPrepareDialog fills the dialog only when it is set, and onCreate passes a maximum age of 0
	 * to loadPlaylist while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing. Several handlers
	 * compare it with the no-track string, and it is restored on recreate.
	 */
	private String statusText;

	// Timers
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the current-time view. blinkVisible starts false, so the first tick hides
	 * the time and the next one shows it. stopBlink makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = (!blinkVisible);
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * A single Toast is reused by showToast, so quick repeated mode changes replace the text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	// Components
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;

	// Temporary track information storage
	int trackInfoScrollY;
	/**
	 * Contents of the track-info dialog. showTrackInfo or the info listeners fill them,
	 * onPrepareDialog shows them, and they survive recreation through the instance state.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	/**
	 * Resolved once in onCreate and used as the app-name fallback text when sharing.
	 */
	int defaultNameId = -1;

	// Broadcast manager and receivers
	private LocalBroadcastManager broadcastManager;

	// ===============================
	// Control View Helper Functions
	// ===============================

	private void setCurrentTime(String text)
	{
		// The view is looked up lazily and cached. If the controls stub was not inflated the
		// lookup gives null and the call does nothing.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void stopBlink()
	{
		// Does nothing until currentTimeView has been looked up. Forcing VISIBLE matters because
		// the blinker may have stopped on a hidden tick.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated before the view lookup, so the saved state and the no-track
		// comparisons stay right even without a view.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing and the service plays this list, so exactly one of the two
		// buttons is visible.
		boolean showPause = (playing && isPlaylistActive());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The adapter supplies the item, so the RecyclerView must have an adapter for anything to
	 * play. Without an item or a service, only the list's current index moves. Otherwise the whole
	 * list goes to the service without auto-play and a PLAY intent carries the index. When not
	 * connected, the same intent is used to bind, and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int index)
	{
		// Play the selected track within the selected playlist
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Force a re-get next time
			trackTitleView = null;
			if (!serviceConnected)
			{
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The builder's list is placed in the manager's static slot before the service starts, because
	 * the EXPAND intent carries only resource ids and a file name. The four arrays are read in
	 * parallel by the manager. The result arrives as PLAYLIST_EXPANDED or ERROR, and either one
	 * stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		// Expand the playlist from the resource arrays
		Intent expandIntent = new Intent("com.dev.app.hamada.hilal.Audio469740.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469740_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio469740/playlist_898468_532887_469740";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;   // Set this playlist to always be auto-loaded by the playlist manager
		builder.shuffleMode = getPlaylistMode();    // Set initial/default playlist mode 
		builder.repeatMode = getRepeatMode();    // Set initial/default repeat mode 
		builder.ownerClassName = getClass().getName();
		Audio469740_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469740_track_files);
		expandIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469740_track_titles);
		expandIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469740_track_descriptions);
		expandIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469740_track_types);
		expandIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469740_playlist.json");
		expandIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	// ================================
	// Activity Customization Interface
	// ================================

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio469740_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// AndromoActivity

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds "title (album, artist, year)" listing only the parts present, then appends the
	 * URI when it may be shared. For example, title "T" with album "A" and year "Y" gives "T
	 * (A, Y)".
	 */
	private String describeTrack(AudioItem item)
	{
		String mediaDesc = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasAlbum || hasArtist || hasYear)
			{
				mediaDesc = title + " (";
				if (hasAlbum)
				{
					mediaDesc += album;
					if (hasArtist)
						mediaDesc += ", " + artist;
					if (hasYear)
						mediaDesc += ", " + year;
				}
				else if (hasArtist)
				{
					mediaDesc += artist;
					if (hasYear)
						mediaDesc += ", " + year;
				}
				else if (hasYear)
				{
					mediaDesc += year;
				}
				mediaDesc += ")";
			}
			else
			{
				mediaDesc = title;
			}
			if (item.hasShareableUri())
			{
				if (mediaDesc.length() > 0)
					mediaDesc += " ";
				mediaDesc += item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			// With no title, the bare URI is described. For example, an item with only the URI u
			// gives listening_to applied to u. An item with neither gives "", which callers
			// replace with the app name.
			mediaDesc = item.uri;
		}
		return (mediaDesc.length() > 0 ? getString(R.string.listening_to, mediaDesc) : "");
	}

	/**
	 * ringtoneType is a context-menu group, 1 to 3, and doubles as the permission request code, so
	 * onRequestPermissionsResult knows which type to set. The pending fields keep the request
	 * while a dialog or permission prompt is open, and every path clears them once the request is
	 * finished or declined.
	 */
	private void saveWithPermission(int ringtoneType, int itemIndex)
	{
		// Request/check permission if necessary and if we have permission, go ahead and save the item
		pendingPermissionType = ringtoneType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// showConfirmDialog attaches this one listener to both buttons, so which
						// tells OK from Cancel.
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio469740.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;

						default:
							pendingPermissionType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					ringtoneType);
			}
		}
		else
		{
			switch (ringtoneType)
			{
			// Menu groups 1 to 3 map to the three RingtoneManager types.
			case 1:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}
	/**
	 * Opens the system screen that grants permission to write settings. onActivityResult receives
	 * REQUEST_WRITE_SETTINGS and continues through saveWithPermission, which may then also ask for
	 * storage permission.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
	{
		// Request write_settings permission, then set the item
		pendingPermissionType = ringtoneType;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					{
						Intent writePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writePermissionIntent.setData(Uri.parse("package:com.dev.app.hamada.hilal"));
						startActivityForResult(writePermissionIntent, REQUEST_WRITE_SETTINGS);
					}
					break;

				default:
					pendingPermissionType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private void startCacheSync()
	{
		// Reconciles the cache records with the files once the list and the cache service are both there
		if (playlist == null || cacheService == null)
			return;
		// cancel(true) stops the old task at its next isCancelled check and makes its
		// onPostExecute skip the refresh, so two syncs never both rebind the list.
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.audio = this;
		cacheTask.execute();
	}

	/**
	 * Creates the adapter on the first call, with this activity in the three context and listener
	 * slots and the row layout, and afterwards only swaps its playlist. It then restores the saved
	 * scroll position, starts a cache sync, and settles any pending auto-play.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio469740
				)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the saved list index
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// The index comes from the activity-private preferences written by savePlaybackState,
			// with 0 when nothing is stored.
			int savedIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(savedIndex);
		}
		startCacheSync();

		if (playlist != null && audioService != null)
		{
			// Auto-play starts if the service is stopped, or paused on a different list. A service
			// that is playing, or paused on this list, is left alone, and the request is dropped
			// anyway. For example, autoPlayTrack 3 with the service paused on this list plays
			// nothing and resets to -1.
			if (autoPlayTrack >= 0)
			{
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped())
					playTrack(autoPlayTrack);
				else if (audioService.isPaused())
				{
					if (!playlistActive)
						playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped())
					playTrack(0);
				else if (audioService.isPaused())
				{
					if (!playlistActive)
						playTrack(0);
				}
			}
			else
			{
				// With nothing pending, autoPlayPending keeps its current value.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Carry the service's current track and state over to the new playlist and hand it to the service
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// The callers set this.playlist to newPlaylist first, so both names refer to the
				// same list here. When the service list does not match it and is not the same as
				// the new list either, the method returns and the service keeps what it is
				// playing.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's own index is trusted only while it points at the item being
					// played in the new list too. Otherwise the item is looked up in the new list,
					// first as an item and then by URI.
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !newPlaylist.isValidIndex(newIndex) ||
							!AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						// Find a substitute for the current item in the new playlist, by item first and then by URI
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							newIndex = newPlaylist.indexOf(playingItem);
							if (newIndex == -1)
								newIndex = newPlaylist.indexOfUri(playingItem.uri);
						}
						else
						{
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}
				// The new list inherits the service's playback state, which savePlaybackState
				// later stores by name.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean reachable = parentChecker.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	// =====================
	// Activity Overrides
	// =====================

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class sets the content view, so the views looked up below exist only after this
		// call.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio469740_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with the id from its own layout instead of the stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The guard lets a value already set survive.
		if (defaultNameId == -1)
			defaultNameId = AppNameHelper.getAppNameResId(this);

		// Restore what we were showing before the activity was recreated
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// Track info counts as being restored when the dialog was open or a fetch was in
			// progress, because pendingItem was saved.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so rotating the screen does not
		// start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, nothing new is started, because its
		// broadcast will deliver the playlist.
		if (!Audio469740_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio469740_track_types, R.array.Audio469740_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A saved playlist is accepted with a one-day maximum age. The age is 0 while track info
				// is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A playlist that is not expandable is built directly from the four resource
				// arrays, without the manager, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio469740/playlist_898468_532887_469740";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
						R.array.Audio469740_track_files,
						R.array.Audio469740_track_titles,
						R.array.Audio469740_track_descriptions,
						R.array.Audio469740_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh launch the expandable state is worked out again. After recreation the
				// restored values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio469740_track_types, R.array.Audio469740_track_files);
			}
			if (Audio469740_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys act on the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

		// -1 makes applyThemeColors take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies a title colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialogs are managed with showDialog. They are created once here and prepared each time
		// they show, and removeDialog forces them to be created again.
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			{
				// Create the dialog box
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
		case DIALOG_GETTING_TRACK_INFO:
			{
				// Cancelling stops the running fetch and removes the dialog, so the next request
				// creates a fresh one. When no task exists the cancel changes nothing here.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancel the task to stop getting this info
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			{
				// Each of the five sections below shows its heading, rule and text only when the
				// text is non-empty. The title always shows, falling back to a placeholder string.
				if (!showingTrackInfo || trackInfoView == null)
					return;
				TextView textView;

				// Title
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText((trackTitle != null && trackTitle.length() > 0 ?
									  trackTitle :
									  getString(R.string.track_has_no_title)
									 )
					);
				}

				// Artist
				{
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View dashes = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (dashes != null)
							dashes.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (dashes != null)
							dashes.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				
				// Album
				{
					View heading = trackInfoView.findViewById(R.id.album_heading);
					View dashes = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (dashes != null)
							dashes.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (dashes != null)
							dashes.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				// Year
				{
					View heading = trackInfoView.findViewById(R.id.year_heading);
					View dashes = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (dashes != null)
							dashes.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (dashes != null)
							dashes.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast Metadata
				{
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View dashes = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (dashes != null)
							dashes.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (dashes != null)
							dashes.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				// Description
				{
					View heading = trackInfoView.findViewById(R.id.description_heading);
					View dashes = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (dashes != null)
							dashes.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the restored text has been
								// laid out, otherwise the stored offset would be clamped against
								// an empty view.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (dashes != null)
							dashes.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			{
				// Preparing this dialog is what starts the fetch, so a null item means nothing is
				// left to fetch. removeDialog is posted to run after the preparation returns.
				if (pendingItem == null)
				{
					// Something else must have cancelled the task
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}

				final AudioItem progressItem = pendingItem;
				// For live streams the stream's HTML page is fetched unless its URL is the one
				// recorded in lastBadHtml, in which case Audio469740_ItemInfoRunnable is posted
				// instead.
				if (progressItem.type.isLiveStream())
				{
					if (isNewHtml(progressItem.uri))
					{
						pendingItem = progressItem;
						// The listener remembers a stream page that gave no usable info
						HtmlFetchTask task = new HtmlFetchTask(new Audio469740_StreamInfoListener(this, progressItem));
						infoTask = task;
						task.execute(new String[] { progressItem.uri });
					}
					else
					{
						handler.post(new Audio469740_ItemInfoRunnable(this, progressItem));
					}
				}
				else
				{
					pendingItem = progressItem;
					// The listener shows the track's own tags (artist, album, year)
					InfoCallback delegate = new Audio469740_TrackInfoListener(this, progressItem);
					if (progressItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(delegate);
						infoTask = task;
						try
						{
							// Open the asset file of the track
							String assetPath = progressItem.uri;
							// The playlist folder prefixes asset paths. For example, folder
							// "music" and URI "a.mp3" open "music/a.mp3". playlist must be loaded
							// here.
							String subPath = playlist.folder;
							if (subPath != null && !"".equals(subPath))
								assetPath = subPath + "/" + assetPath;
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor. The catch then tells that the info could not be had.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Audio469740_TrackInfoErrorRunnable(this));
							}
						}
					}
					else
					{
						// Other non-live tracks have their tags read from the URI by
						// StreamInfoTask.
						StreamInfoTask task = new StreamInfoTask(delegate);
						infoTask = task;
						task.execute(new String[] { progressItem.uri });
					}
				}
			}
			break;
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no runtime grant exists for writing settings, so it is always allowed.
		return (Build.VERSION.SDK_INT < 23 || android.provider.Settings.System.canWrite(this));
	}

	private boolean isNewHtml(String url)
	{
		// A null URL is never new.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Called with a fetch result. The task fields are cleared at once, so onSaveInstanceState no
	 * longer saves a fetch in progress. The dialog work is posted to handler, which belongs to the
	 * thread that created the activity. Artist, album and year are blanked because stream results
	 * carry none of them.
	 */
	void showTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			final AudioItem progressItem = item;
			final StreamInfo result = streamInfo;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo = "";
					// StreamInfo.empty() is compared by identity. A non-empty result adds its
					// description under the title and builds a five-line status text. For example,
					// status 0 gives the offline line and any other status gives the online line.
					if (result != null && result != StreamInfo.empty())
					{
						String newline = System.getProperty("line.separator");
						if (result.getDescription().length() > 0)
							trackTitle = progressItem.title + newline + newline + result.getDescription();
						else
							trackTitle = progressItem.title;
						shoutcastInfo = getString(result.status == 0 ?
												  R.string.metadata_status_offline :
												  R.string.metadata_status_online
												 ) +
										newline +
										getString(R.string.metadata_current_listeners,
												  result.currentListeners,
												  result.uniqueListeners
												 ) +
										newline +
										getString(R.string.metadata_peak_listeners,
												  result.peakListeners
												 ) +
										newline +
										getString(R.string.metadata_max_listeners,
												  result.maxListeners
												 ) +
										newline +
										getString(R.string.metadata_bitrate,
												  result.bitrate
												 );
					}
					else
					{
						trackTitle = progressItem.title;
					}
					trackShoutcast = shoutcastInfo;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = progressItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(progressItem.uri);
				}
			});
		}
	}

	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The stored name defaults to OFF, so the playlist and service fallbacks are reached only when
	 * the preferences object is null. A stored name that is not a RepeatMode constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Current (possibly transient) repeat mode
		Playlist.RepeatMode repeatMode = null;

		// Read a saved user preference
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// If there was no preferred value, fall back to using our playlist value...
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;

			// ...or finally falling back on our audioService's value
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();

			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default. setPlaylistMode
	 * writes the value.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Current mode (sequential or shuffle)
		Playlist.ShuffleMode playlistMode = null;

		// Read a saved user preference
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		// If there was no preferred value, fall back to using our playlist value...
		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.shuffleMode;

			// ...or finally falling back on our audioService's value
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();

			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;
		// NO_POSITION means no row is fully visible, so 0 is stored and refreshAdapter scrolls back to the
		// top.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					// playerState must be non-null here because its name() is taken.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private SharedPreferences getActivityPreferences()
	{
		// Mode choices live in this named file, apart from the activity-private getPreferences
		// file that holds listIndex.
		return getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean isPlaylistActive()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist())
			   );
	}

	/**
	 * The seek bar is always looked up again because onStop nulls it. When the service plays this
	 * list, it copies duration, position, title and button state, with -1 shown as 0:00. The title
	 * is taken from the service only when none is shown yet or the no-track message is showing.
	 * Otherwise every control is reset to the idle, no-track state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isPlaylistActive())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int currentPosition = audioService.getPosition();
				String currentText;
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					currentText = TimeFormatter.format(currentPosition);
				}
				else
				{
					seekBar.setProgress(0);
					currentText = "0:00";
				}
				setCurrentTime(currentText);

				int totalDuration = audioService.getDuration();
				String totalText;
				if (totalDuration != -1)
					totalText = TimeFormatter.format(totalDuration);
				else
					totalText = "0:00";
				setTotalTime(totalText);
				if (audioService.isPlaying())
				{
					// progressUpdater then reposts itself every second for as long as the service
					// keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// Assign seek bar listener
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only on this list, while the label follows the
					// thumb in both cases.
					if (fromUser && audioService != null)
					{
						// Only seek the service if it is playing our playlist
						if (isPlaylistActive())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("com.dev.app.hamada.hilal.Audio469740.PlaylistManager.action.SAVE", null, this, Audio469740_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469740_playlist.json");

		// Don't write the file here - do it in the background via the service
		Audio469740_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void startRefreshAnimation()
	{
		// Before the menu exists the request is remembered in startProgressWhenReady. For example,
		// onCreate calls this with no menu and sets the flag, then onCreateOptionsMenu finds the
		// item, calls this again, expands it and clears the flag.
		boolean refreshPending = (refreshMenuItem == null);
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = refreshPending;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// ============================
	// View.OnClickListener Method
	// ============================

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the PLAY intent asks for index 0.
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays another list, previous and next only move this list's cursor
			// and rebind rows, without playing anything.
			if (isPlaylistActive())
			{
				Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistActive())
			{
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode playlistMode = getPlaylistMode();
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				// ...start shuffling
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each tap.
			switch (repeatMode)
			{
			case OFF:
				// ...start repeating
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The mode goes to the service, the playlist and the icon, and is committed to preferences at
	 * once so getRepeatMode reads it straight back. A null or empty message means no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);

		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One listener serves both buttons, and cancelCancel covers back presses and taps outside the
	 * dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The service list is shuffled only when its order differs from this list's after this list's
	 * own shuffle, or when no playlist exists, so a service list already in this order is not
	 * shuffled again.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	// =====================================
	// PlaylistAdapter.ItemClickListener Methods
	// =====================================

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0)
			return;

		// Play the selected track within the selected playlist
		playTrack(position);

		// Analytics
		String eventName = getEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	// ==========================================
	// PlaylistAdapter.ContextMenuListener Methods
	// ==========================================

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Group ids choose the action and item ids carry the row position, which
		// onContextItemSelected reads back. Groups 11 to 19 for player and cache actions are
		// handled there too.
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (item != null)
		{
			menu.add(6 /*CONTEXT_MENU_INFO*/, position, 0, R.string.audio_context_menu_track_info);
		}
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(1 /*CONTEXT_MENU_RINGTONE*/, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(2 /*CONTEXT_MENU_NOTIFICATION*/, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(3 /*CONTEXT_MENU_ALARM*/, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(4 /*CONTEXT_MENU_SHARE*/, position, 0, R.string.audio_context_menu_share);
		}
		PlaylistAdapter.addPlayerAndCacheEntries(menu, position, isPlaylistActive() && playlist.isCurrentIndex(position),
				audioService, cacheService, item);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A null manager counts as having telephony, so the ringtone entry stays.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// ==========================
	// AndromoActivity Methods
	// ==========================

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item id -1 means no row position, so the base class handles it. For groups 1 to 3 the
		// write-settings grant is checked first and then saveWithPermission handles storage
		// permission.
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
		case 1:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
				{
					saveWithPermission(1, id);
				}
				else
				{
					requestWriteSettingsPermission(1, id);
				}
			}
			return true;

		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					saveWithPermission(2, id);
				}
				else
				{
					requestWriteSettingsPermission(2, id);
				}
			}
			return true;

		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					saveWithPermission(3, id);
				}
				else
				{
					requestWriteSettingsPermission(3, id);
				}
			}
			return true;

		case 4:
			if (shareAllowed)
			{
				// Share a description of the selected track
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem itemToShare = playlist.getItem(id);
					if (itemToShare != null)
					{
						// An empty description falls back to "listening to" plus the app name.
						String mediaDesc = describeTrack(itemToShare);
						String chooserDesc;
						if (mediaDesc.length() == 0)
						{
							chooserDesc = getString(
								R.string.listening_to,
								AppNameHelper.getAppName(this, defaultNameId)
							);
						}
						else
						{
							chooserDesc = mediaDesc;
						}
	
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, chooserDesc);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
				}
			}
			return true;

		case 6:
			if (playlist != null)
			{
				AudioItem infoItem = playlist.getItem(id);
				if (infoItem != null)
				{
					infoItem.type.isLiveStream();
					// Show a spinner while the track info is fetched
					pendingItem = infoItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;

		case 11:
			if (playlist == null)
				return true;
			final AudioItem audioItem = playlist.getItem(id);
			if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
				return true;
			{
				// Group 11 downloads and then plays. Distinct request codes from IdGenerator keep
				// the play and playlist-load PendingIntents from replacing each other, because the
				// platform reuses a PendingIntent whose request code and intent are equal. The
				// playlist load intent lets the service load the list itself.
				final int requestCode = IdGenerator.next();
				String cacheMediaTitle = audioItem.title;
				Intent serviceIntent = new Intent("com.dev.app.hamada.hilal.audio.action.PLAY", null, this, AudioService.class);
				serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", id);
				serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
				if (playlist != null)
				{
					serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_ID", playlist.id);
				}
				serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_MANAGER_PREFIX", Audio469740_PlaylistManager.actionPrefix());
				if (cacheMediaTitle != null && !cacheMediaTitle.isEmpty())
				{
					serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.TITLE", cacheMediaTitle);
				}

				// Also attach the playlist load intent so the service can get the playlist loaded
				Intent playlistLoadIntent = Audio469740_PlaylistManager.loadIntent(this, "Audio469740_playlist.json");
				serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(
						this,
						IdGenerator.next(),
						playlistLoadIntent,
						0));

				// Create a PendingIntent for autoplaying via the AudioService
				PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
				if (autoPlayIntent != null)
				{
					// A bound cache service takes the download call directly. Otherwise a DOWNLOAD
					// intent carries the URI, the auto-play flag and the PendingIntent.
					if (cacheService != null)
					{
						cacheService.download(audioItem.uri, false, true, autoPlayIntent);
					}
					else
					{
						Intent downloadIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(downloadIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();
			}
			return true;

		case 12:
			if (playlist == null)
				return true;
			AudioItem downloadItem = playlist.getItem(id);
			if (downloadItem == null || !downloadItem.isCacheable() || downloadItem.type.isLiveStream())
				return true;
			if (cacheService != null)
			{
				cacheService.queueDownload(downloadItem.uri);
			}
			else
			{
				Intent downloadIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", downloadItem.uri);
				downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;

		case 13:
			if (playlist == null || cacheService == null)
				return true;
			AudioItem cancelItem = playlist.getItem(id);
			if (cancelItem == null)
				return true;
			cacheService.cancelDownload(cancelItem.uri);
			return true;

		case 14:
		case 15:
			playTrack(id);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// Pause and stop act only when the row is the current item of the list the service is
			// playing. Otherwise the menu choice does nothing.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			return true;

		case 17:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			return true;

		case 18:
			if (audioService != null && playlist != null)
			{
				// Restart resets the stored progress to 0. For the item now playing it also seeks
				// the service to 0.
				boolean listChanged = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUrl(id), 0);
					}
					listChanged = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUrl(id), 0);
					listChanged = true;
				}
				if (listChanged)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;

		case 19:
			if (playlist == null)
				return true;
			AudioItem deleteItem = playlist.getItem(id);
			if (deleteItem == null)
				return true;
			// Without a bound cache service the delete goes through an intent to
			// AudioCacheService.
			if (cacheService != null)
			{
				cacheService.deleteCache(deleteItem.uri);
			}
			else
			{
				Intent intent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", deleteItem.uri);
				startService(intent);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Do the refresh icon
		if (needRefreshAction)
		{
			// The refresh action exists only for expandable playlists. A spinner requested earlier
			// starts once the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start refresh animation on action item
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled and the service reference dropped, so late callbacks find no
		// service to act on.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.refresh:
			// Before re-expanding, the scroll position is saved so refreshAdapter can restore it
			// when the expanded list arrives.
			savePlaybackState();
			expandPlaylist();
			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.share:
			{
				// Get the currently playing or most recently selected track and describe it in the share intent
				String mediaDesc = "";
				// When the service holds a track, the share text uses its now-playing text plus a
				// shareable URI. Otherwise it describes this list's current item, and when that is
				// empty it falls back to the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						mediaDesc = getString(
								R.string.listening_to,
								nowPlaying
							);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (mediaDesc.length() > 0)
							mediaDesc += " ";
						mediaDesc += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						mediaDesc = describeTrack(playlist.getCurrentItem());
					}
				}

				// If we have nothing to describe, use the application name
				String chooserDesc = (mediaDesc.length() == 0 ?
					getString(
						R.string.listening_to,
						AppNameHelper.getAppName(this, defaultNameId)
					) :
					mediaDesc
				);

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, chooserDesc);
				startActivity(intent);
			}
			handled = true;
			break;

		case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and playback state while leaving, so refreshAdapter and later
		// launches can restore them.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The submenus are checked from the stored modes each time the menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				MenuItem modeItem = submenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// ====================
	// Lifecycle Methods
	// ====================

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// An expandable list is brought up to date after restart according to the manager's last
		// status. EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other
		// status does nothing.
		if (playlistExpandable)
		{
			// Expand or reload the playlist depending on what the playlist manager last did
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio469740_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance. onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);

		// Save information about what we have and where we are for the next time the activity is recreated
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is read from the live dialog view, so a recreated dialog opens
				// where the user left it.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private void loadPlaylist(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
		// expandPlaylist.
		Intent loadIntent = new Intent("com.dev.app.hamada.hilal.Audio469740.PlaylistManager.action.LOAD", null, this, Audio469740_PlaylistManager.class);
		loadIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469740_playlist.json");
		loadIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Get the player type from the app-wide default preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Fully create and bind to the service so it doesn't get destroyed when the activity is not visible
		if (!serviceConnected && !serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.dev.app.hamada.hilal.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind the cache service beside it
		if (!cacheBound)
			cacheBound = bindService(new Intent("com.dev.app.hamada.hilal.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Stay in touch while the activity is running
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dev.app.hamada.hilal.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dev.app.hamada.hilal.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dev.app.hamada.hilal.Audio469740.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dev.app.hamada.hilal.Audio469740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dev.app.hamada.hilal.Audio469740.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dev.app.hamada.hilal.Audio469740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dev.app.hamada.hilal.Audio469740.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// This runs before the service has connected, so the controls show the idle state until
		// onServiceConnected refreshes them.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio469740_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// If we have a running background sync task, cancel it
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from the service
		if (serviceConnected || serviceBinding)
		{
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}

		// Unregister when stopped
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Views are dropped so they are looked up again after restart, and progressUpdater stops
		// once it finds seekBar null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();

		// Blinking starts again from onServiceConnected when onStart binds again while paused
		stopBlink();
		blinker.stop();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		// -1 means no swatch, which leaves the controls background as it was.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(titleTextColor);
	}

	private void applyThemeColors(int titleTextColor)
	{
		// -1 takes the primary colour from the toolbar theme's text colour. The secondary colour
		// falls back to primary unless the theme gives one. Play, pause, previous, next and the
		// time and title texts use primary, while shuffle and repeat start with secondary.
		if (titleTextColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = titleTextColor;
		}

		// Use the primary color unless the toolbar theme provides a secondary one
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Repeats every second while the service plays, and stops once it is not playing or the seek
	 * bar has been dropped.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS:
			// If we are now allowed to write system settings, save the file with that permission. If not, do nothing.
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingItemIndex != -1)
				{
					saveWithPermission(pendingPermissionType, pendingItemIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the ringtone types passed to requestPermissions by
		// saveWithPermission. Whatever the outcome, the pending request is cleared afterwards.
		switch (requestCode)
		{
		case 1:
			// If permission is granted save the file, otherwise do nothing
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			// If permission is granted save the file, otherwise do nothing
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			// If permission is granted save the file, otherwise do nothing
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Regardless of what happened, assume we're no longer expecting anything
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Needs mounted external storage, a valid index, an item that is not a live stream, and
	 * telephony for a ringtone. Each failed check shows a toast. Otherwise the item and playlist
	 * folder go to SetRingtoneService, whose result reaches SetRingtoneReceiver.
	 */
	private void startSetRingtone(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				final AudioItem item = (playlist.isValidIndex(index) ?
										playlist.getItem(index) :
										null
									   );
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(
										   R.string.unable_to_set_live_stream,
										   getRingtoneTypeName(type)
									   ),
									   Toast.LENGTH_LONG
									  ).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Self-contained invocation
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
						   this.getString(
							   R.string.unable_to_set_no_external_storage,
							   getRingtoneTypeName(type)
						   ),
						   Toast.LENGTH_LONG
						  ).show();
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null)
			return;
		// SHUFFLE keeps the current drawable and only switches its tint to primary, which marks
		// the mode as on.
		switch (shuffle)
		{
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;

		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeat)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton == null)
			return;
		// ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS end tinted primary and
		// OFF tinted secondary.
		switch (repeat)
		{
		case OFF:
			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;

		case ONE_TRACK:
			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;

		case ALL_TRACKS:
			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;

		default:
			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
}
