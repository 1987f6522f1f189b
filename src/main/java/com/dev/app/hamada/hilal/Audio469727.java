/*
 * Shows one audio playlist on screen and controls its playback by binding to a playback service
 * and a cache service and sending them action intents. The playlist comes from one of two sources.
 * A list that is not expandable is built at once from resource arrays. Otherwise a playlist
 * manager service is asked to load or expand it, and replies by local broadcast; the receiver
 * swaps the result into the playlist field and hands it to the playback service. Broadcasts from
 * the playback service drive the seek bar, the time labels, the title and the play/pause buttons,
 * but only while the service holds this activity's list. A background task matches cache records
 * against the files on disk, and context menu actions for ringtones, sharing, downloads and track
 * info pass through permission dialogs or progress dialogs before they do their work.
 */
package com.dev.app.hamada.hilal;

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

//-------------------------------------------------------------------------------------------------
//	Name				:	Audio469727
//-------------------------------------------------------------------------------------------------

public class Audio469727 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

//region Fields
//-------------------------------------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Delivered on the main thread through the LocalBroadcastManager registered in onStart.
		 * Any action other than LOADED is ignored, and startCacheSync itself returns at once
		 * unless both the playlist and the bound cache service are present.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Once the cache file is read, its records are reconciled with the list
			if ("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();
		}
	}

	/**
	 * Receives the playlist manager's replies. It is registered in onStart and unregistered in
	 * onStop, so replies sent while the activity is stopped are not received here; onRestart asks
	 * again for a load or an expand instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because isSameAs must compare
				// the service's list with the old one. It is true when the service has no list yet
				// or is holding the list this activity showed.
				boolean start_playing = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
				// The modes come from preferences, not from the loaded object, so the user's last
				// shuffle and repeat choices win over whatever the new list carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio469727_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The new list is handed to the service first, which carries over the
					// service's current track, and then the adapter is pointed at the same object.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the list back through the manager so the JSON file keeps the modes
					// applied above.
					savePlaylist();

					// When the service was idle or on this same list, it is handed the new object
					// again and restarts from index zero.
					if (start_playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					// refreshPlayerUi does not start the blink, so a paused track on this list
					// gets it restarted here.
					if ((audioService != null) && isPlayingCurrent() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}

			else if ("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved list, the playlist is expanded from the resource arrays
				// instead; that call also starts the refresh progress, which the EXPANDED or
				// ERROR_EXPANDING branch hides later.
				requestPlaylistExpand();
			}

			else if ("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same snapshot and swap as the loaded branch. There is no save step here, because
				// the expand request asks the manager to save after expanding.
				boolean start_playing = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expanded = Audio469727_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (start_playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs whether or not an expanded list came back, so the refresh progress always
				// stops once the expand reply arrives.
				hideRefreshAction();
			}

			else if ("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing
			}

			else if ("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status travels as an enum name string. valueOf throws
				// IllegalArgumentException for a name that PlaylistStatus does not declare.
				String statusString = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{

						case ERROR_SAVING:
						{
							// Do nothing
							break;
						}

						case ERROR_LOADING:
						{
							// Do nothing
							break;
						}

						// Only a failed expand needs UI work: the refresh progress started by
						// requestPlaylistExpand is still showing.
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}

						default:
						{
							break;
						}

					}
				}
			}
		}
	}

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

	/**
	 * Listens for playback broadcasts. Each one is dropped unless the service is playing this
	 * activity's list, so playback of another list never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrent())
				return;

			if ("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED".equals(action))
			{
				String name = intent.getStringExtra("com.dev.app.hamada.hilal.extra.STATE");
				intent.getIntExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. If it is missing, name is
				// null and valueOf throws NullPointerException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);

				switch (state)
				{

					// A new track is loading, so the pause button shows, any blink stops, and the
					// slider and time start again from zero.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayButtons(true);
						stopBlinking();

						// Set current time text and slider position to zero
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;
					}

					// refreshPlayerUi reloads the duration, position and title and schedules the
					// per-second progress updates.
					case Playing:
					{
						refreshPlayerUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}

					case Paused:
					{
						// Show the Play button
						updatePlayButtons(false);

						// Have the current time text blink
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					}

					// seekBar is nulled in onStop, so it is looked up again before it is reset.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();

						// The label is cleared only when it shows something other than the
						// no-track text, so a no-track label stays as it is.
						if ((statusText == null) || statusText.equals(getString(R.string.no_track)))
						{
							// no change
						}
						else
						{
							// Stopped, so reset the label
							setTrackTitle("");
						}
						break;
					}

					default:
					{
						break;
					}

				}

				// Every state change redraws the list so the rows' play state matches the service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the seek bar maximum, which
					// refreshPlayerUi sets from the service's duration.
					int position = intent.getIntExtra("com.dev.app.hamada.hilal.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}

			else if ("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dev.app.hamada.hilal.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no-track string. A real text is blanked while the
				// service is stopped and the label already shows something else, which matches the
				// clearing done in the Stopped branch.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";

				setTrackTitle(nowPlayingText);
			}

			else if ("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.dev.app.hamada.hilal.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title alone; any other message replaces it and is also
				// stored in statusText.
				String errorMessage = intent.getStringExtra("com.dev.app.hamada.hilal.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * AsyncTask run with the playlist as its only parameter. It returns a Boolean telling whether
	 * any cache record was changed, and onPostExecute redraws the list only in that case.
	 * startCacheSync keeps at most one instance in metadataTask and cancels the previous one
	 * first, and each loop checks isCancelled between items.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute(). doInBackground and onPostExecute reach both services
		 * and the recycler through it; the playlist is passed to execute().
		 */
		Audio469727 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Runs on a worker thread and reads the activity's fields without taking any lock. The
			// playlist is the one captured on the main thread when the task was started.
			Playlist playlist = (Playlist)params[0];
			AudioService audioService = activity.audioService;

			boolean changed = false;
			if ((playlist != null) && (activity.cacheService != null))
			{
				// Both settings are read once per run. With file checking off, exists is false for
				// every item, so each cached flag is cleared and each DOWNLOADED record is set
				// back to NONE.
				boolean checkFiles = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();

				// Check download status and download queued items
				if (audioService != null)
				{
					// The service's current item only counts when the service is playing this same
					// list; otherwise currentItem is AudioItem.empty() and the isCurrentItem tests
					// below look at playingThisList too.
					boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = ((playingThisList ? audioService.getCurrentItem() : AudioItem.empty()));
					int count = playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String assetFile = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// Only items the cache service reports as downloaded have their cache
							// record examined; the current-item status update further down runs
							// for every item.
							if (activity.cacheService.isDownloaded(assetFile))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(assetFile);
								if (cacheItem.cached)
								{
									// A cached record stays cached only when file checking is on,
									// the record names a non-empty file, and that file exists
									// under the cache path.
									boolean exists = (checkFiles && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

									if (!exists)
									{
										activity.cacheService.setCachedFlag(assetFile, false);
										changed = true;
									}
								}

								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A record in the DOWNLOADED state that is not yet flagged
									// cached is promoted when its file exists and reset to NONE
									// otherwise; both outcomes count as a change.
									boolean exists = (checkFiles && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

									if (exists)
										activity.cacheService.setCachedFlag(assetFile, true);
									else
										activity.cacheService.setStatus(assetFile, CacheItem.CacheState.NONE);

									changed = true;
								}

								// The state comes from the record fetched at the start of this
								// item.
								CacheItem.CacheState status = cacheItem.state;

								// Queued items are sent to the download queue again when
								// auto-download is on, except items that are not cacheable or are
								// live streams.
								if (autoDownload && (status == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.cacheService.queueDownload(item.uri);
									}
								}

								else if ((status == CacheItem.CacheState.PLAYING) ||
									(status == CacheItem.CacheState.STREAMING))
								{
									if (isCurrentItem && playingThisList)
									{
										// Do nothing; the next step will set the status
									}

									else
									{
										activity.cacheService.setStatus(assetFile, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track of this list gets its state from the
							// service: STREAMING or PLAYING while it plays, PAUSED while paused.
							// In any other service state continue skips the change flag, so the
							// record is left untouched.
							if (isCurrentItem && playingThisList)
							{
								if (audioService.isPlaying())
									activity.cacheService.setStatus(assetFile, (audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));

								else if (audioService.isPaused())
									activity.cacheService.setStatus(assetFile, CacheItem.CacheState.PAUSED);

								else
									continue;

								changed = true;
							}
						}
					}
				}

				else
				{
					// Without the playback service only the file checks run: no re-queueing of
					// downloads and no play-state reset.
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String assetFile = item.uri;

							if (activity.cacheService.isDownloaded(assetFile))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(assetFile);
								if (cacheItem.cached)
								{
									boolean exists = (checkFiles && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

									if (!exists)
									{
										activity.cacheService.setCachedFlag(assetFile, false);
										changed = true;
									}
								}

								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = (checkFiles && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

									if (exists)
										activity.cacheService.setCachedFlag(assetFile, true);
									else
										activity.cacheService.setStatus(assetFile, CacheItem.CacheState.NONE);

									changed = true;
								}
							}
						}
					}
				}

			}

			return new Boolean(changed);
		}

		/**
		 * Runs on the main thread. Nothing is redrawn when the task was cancelled or no record
		 * changed.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			boolean changed = ((Boolean)result).booleanValue();

			if (!isCancelled())
			{
				if (changed && (activity.recycler != null))
				{
					// Update the list
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Managed dialog ids: the track info dialog and the progress dialog shown while the info is
	 * fetched.
	 */
	private static final int ALERT_TRACK_INFO = 2;
	private static final int ALERT_GETTING_TRACK_INFO = 3;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private boolean retainingConfig;

	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager localBroadcast;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The latest cache sync task. It is cancelled when a new sync starts and in onStop.
	 */
	private CacheSyncTask metadataTask;

	/**
	 * -1 until onCreate resolves the app name resource, which the share text falls back to.
	 */
	int appNameResId = -1;
	private int toolbarColor;

	/**
	 * Hold the requested sound type (1 ringtone, 2 notification, 3 alarm) and the track index
	 * across permission dialogs and results; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private View trackInfoView;
	/**
	 * Saved scroll offset of the track info description, restored when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * True from the moment the info dialog is requested until OK or cancel; it is saved across
	 * recreation.
	 */
	boolean showingTrackInfo;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Item whose info is being fetched. It is saved in onSaveInstanceState so the fetch runs again
	 * after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URL compared by hasNewHtml; volatile so a write from another thread is visible to the
	 * main-thread read.
	 */
	volatile String lastBadHtml;

	/**
	 * Mirror of the text last put on the title view. Several branches compare it with the no-track
	 * string to decide whether to overwrite the title.
	 */
	private String statusText;

	// Context menu options
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * serviceBound is set on connection; serviceBinding is set as soon as a bind is requested, so
	 * onStart does not bind twice before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;

	private Toast toast = null;

	/**
	 * Set when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
	 * starts the progress once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; it is true for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track resources describe a list the manager has to expand; only then do
	 * onRestart and onStop reload or save through the manager.
	 */
	private boolean playlistExpandable;

	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, either in
	 * refreshPlaylistView or in onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	private boolean pendingAutoPlay;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;

	/**
	 * Initial colors; applyThemeColors replaces both from the theme in onCreate.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * Visibility the next blink tick applies to the current time label.
	 */
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created on the main thread with the activity, so posted runnables touch views safely from
	 * the info callbacks.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * Bound cache service, set in cacheConnection; null until bound, and each caller falls back to
	 * an intent or skips when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

//-------------------------------------------------------------------------------------------------

//endregion
//region Helpers
//-------------------------------------------------------------------------------------------------

	private String getSoundTypeName(int sound)
	{
		// Maps a RingtoneManager type to its display label for the error toasts; any other value
		// throws IllegalArgumentException.
		int resId;

		switch (sound)
		{

			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + sound);
			}

		}

		return getString(resId);
	}

	private boolean isPhoneDevice()
	{
		// Counts as a phone unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager
		// is treated as a phone.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no separate write-settings grant, so true is returned; from M
		// on Settings.System.canWrite decides.
		boolean can_write = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			can_write = Settings.System.canWrite(this);
		}

		return can_write;
	}

	private boolean hasNewHtml(String url)
	{
		// False for a null URL or the URL recorded in lastBadHtml, so a page that already gave no
		// info is not fetched again.
		return ((url != null) && !url.equals(lastBadHtml));
	}

	private void applyRingtone(int track_index, int sound)
	{
		// The storage state is compared with the literal mounted value, the same string as
		// Environment.MEDIA_MOUNTED.
		if (!"mounted".equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = (playlist.isValidIndex(track_index) ? playlist.getItem(track_index) : null);
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneDevice() && (sound == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The ringtone service receives the item, the playlist folder and the sound type; its
		// result comes back as a broadcast to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_TYPE", sound);
		startService(intent);
	}

	// request: 1 = ringtone, 2 = notification sound, 3 = alarm sound (also the permission request code)
	private void ensureWritePermission(int request, int track_index)
	{
		// The pair is stored before the check because the dialog callbacks and
		// onRequestPermissionsResult only get the request code, and read the track from these
		// fields.
		pendingRingtoneType = request;
		pendingTrackIndex = track_index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android wants a rationale, the confirm dialog asks first. OK requests the
			// permission with the pending type as its request code; Cancel, a dismissal or any
			// other button clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{

							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio469727.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}

						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}

			else
			{
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
			}

			return;
		}

		// The permission is already granted, so the sound is applied at once and the pending pair
		// is cleared below. A request outside 1 to 3 does nothing.
		switch (request)
		{

			case 1:
			{
				applyRingtone(track_index, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2:
			{
				applyRingtone(track_index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				applyRingtone(track_index, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
			{
				break;
			}

		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffle_mode)
	{
		// SEQUENTIAL shows the plain shuffle icon in the tint color, SHUFFLE keeps the current
		// drawable and uses the accent color, and any other value resets to the tinted icon and
		// returns before the shared color filter.
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			int color;

			switch (shuffle_mode)
			{

				case SEQUENTIAL:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				}

				case SHUFFLE:
				{
					color = accentColor;
					break;
				}

				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}

			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeat_mode)
	{
		// OFF uses the plain repeat icon in the tint color, ONE_TRACK the repeat-one icon in the
		// accent color, and ALL_TRACKS the plain icon in the accent color; any other value resets
		// to the tinted plain icon.
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;

			switch (repeat_mode)
			{

				case OFF:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				}

				case ONE_TRACK:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}

				case ALL_TRACKS:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}

				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}

			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored name wins and defaults to SEQUENTIAL. Because valueOf never returns null, the
		// playlist and service fallbacks run only when getPrefs returns null; an unknown stored
		// name throws.
		Playlist.ShuffleMode value = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (value == null)
		{
			if (playlist != null)
				value = playlist.shuffleMode;
			else if (audioService != null)
				value = audioService.getShuffleMode();
			else
				value = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return value;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String message)
	{
		// The activity's list gets the mode and is shuffled when the mode is SHUFFLE. The
		// service's list is shuffled only when there is no activity list or its order differs from
		// it, so a list already in the activity list's order keeps that order.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle_mode;

			if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist temp_playlist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (temp_playlist != null)
		{
			temp_playlist.shuffleMode = shuffle_mode;

			if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || !temp_playlist.hasSameOrder(playlist))
					temp_playlist.shuffle();
			}
		}

		updateShuffleIcon(shuffle_mode);

		// commit writes synchronously, so getShuffleMode reads the new value right after this
		// call.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle_mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode value = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (value == null)
		{
			if (playlist != null)
				value = playlist.repeatMode;
			else if (audioService != null)
				value = audioService.getRepeatMode();
			else
				value = Playlist.RepeatMode.OFF;
		}

		return value;
	}

	private void setRepeatMode(Playlist.RepeatMode repeat_mode, String message)
	{
		// The service is told directly, and the mode is also set on the activity's list, so both
		// stay in step before the value is saved.
		if (audioService != null)
			audioService.setRepeatMode(repeat_mode);

		if (playlist != null)
			playlist.repeatMode = repeat_mode;

		updateRepeatIcon(repeat_mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat_mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener)
	{
		// The same listener serves both buttons, so the callers tell OK from Cancel by the which
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancel_listener)
				.create()
				.show();
	}

	private void showToast(String message)
	{
		// One Toast is reused, so quick successive messages replace each other instead of queueing
		// up.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist new_playlist)
	{
		// Nothing happens without a bound service or a new list. When the service has no list, it
		// simply gets the new one. When the service's list does not match the activity's list and
		// is a different list from the new one, the method returns and the service keeps its own
		// list.
		if ((audioService != null) && (new_playlist != null))
		{
			Playlist storedPlaylist = audioService.getPlaylist();
			if (storedPlaylist != null)
			{
				Playlist.validate();

				if (!storedPlaylist.matches(playlist))
				{
					if (!storedPlaylist.isSameAs(new_playlist))
						return;

					// Carry over the service's current track
					int index = storedPlaylist.getCurrentIndex();
					// The stored index is kept only while it points at the item the service is
					// playing in the new list. Otherwise the item is searched for in the new list,
					// first as an item and then by URI.
					if ((index == -1) || !new_playlist.isValidIndex(index) || !AudioItem.areSame(new_playlist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current_item = audioService.getCurrentItem();
						if (current_item != null)
						{
							index = new_playlist.indexOf(current_item);

							if (index == -1)
								index = new_playlist.indexOfUri(current_item.uri);
						}
						else
						{
							index = -1;
						}
					}

					if (new_playlist.isValidIndex(index))
						new_playlist.setCurrentIndex(index);
				}

				// The new list records the service's current state, which savePlaylistState later
				// stores as playerState.
				new_playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(new_playlist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private String getTrackTitleString(AudioItem item)
	{
		// Builds the share text. For a title Song with artist A and album B the result is Song (A,
		// B), followed by a space and the URI when the item has a shareable URI. An item without a
		// title gives just its URI, and a null item or one with no title and no URI gives an empty
		// string.
		String text = "";

		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean have_artist = ((artist != null) && (artist.length() > 0));
				boolean have_album = ((album != null) && (album.length() > 0));
				boolean have_year = ((year != null) && (year.length() > 0));

				String meta_text = item.title;

				if (have_artist || have_album || have_year)
				{
					meta_text += " (";

					if (have_artist)
					{
						meta_text += artist;

						if (have_album)
							meta_text += ", " + album;

						if (have_year)
							meta_text += ", " + year;
					}

					else if (have_album)
					{
						meta_text += album;

						if (have_year)
							meta_text += ", " + year;
					}

					else if (have_year)
					{
						meta_text += year;
					}

					meta_text += ")";
				}

				text += meta_text;

				if (item.hasShareableUri())
				{
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}

			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				text = item.uri;
			}
		}

		// A non-empty text is wrapped in the listening_to string; an empty one is returned as is.
		return ((text.length() > 0) ? getString(R.string.listening_to, text) : "");
	}

	private void updatePlayButtons(boolean is_playing)
	{
		// The playing look is shown only when the service is playing this activity's list; in
		// every other case the play button shows.
		is_playing = (is_playing && isPlayingCurrent());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (is_playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (is_playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isPlayingCurrent()
	{
		// The gate used throughout: the service is bound, this activity has a list, and the
		// service holds that same list.
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void stopBlinking()
	{
		// The label is made visible again because a blink tick may have left it invisible. Nothing
		// happens until the label has been looked up.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void requestWriteSettings(int request, int track_index)
	{
		// Stores the pending request, then asks the user before opening the system write-settings
		// screen for this package with request code 50. onActivityResult checks again and
		// continues with ensureWritePermission; Cancel or dismiss clears the pending pair.
		pendingRingtoneType = request;
		pendingTrackIndex = track_index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent permission_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permission_intent.setData(Uri.parse("package:com.dev.app.hamada.hilal"));
						startActivityForResult(permission_intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}

				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showTrackInfo(AudioItem item, StreamInfo stream_info)
	{
		// The pending fields are cleared at once so a later cancel of the progress dialog finds no
		// task. The UI work is posted to the main-thread handler, where it removes the progress
		// dialog, fills the trackInfo fields that onPrepareDialog reads, and shows the info
		// dialog.
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			final AudioItem item_copy = item;
			final StreamInfo info_copy = stream_info;

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(ALERT_GETTING_TRACK_INFO);

					String description;

					// Without stream info only the item title is shown. With stream info the
					// stream description follows the title after a blank line, and the metadata
					// block becomes the status, listener counts and bitrate, one per line.
					if ((info_copy == null) || (info_copy == StreamInfo.empty()))
					{
						trackInfoTitle = item_copy.title;
						description = "";
					}

					else
					{
						String separator = System.getProperty("line.separator");

						// Title followed by the stream description
						if (info_copy.getDescription().length() > 0)
							trackInfoTitle = item_copy.title + separator + separator + info_copy.getDescription();
						else
							trackInfoTitle = item_copy.title;

						// Metadata
						description = getString(info_copy.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, info_copy.currentListeners, info_copy.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, info_copy.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, info_copy.maxListeners) + separator +
								getString(R.string.metadata_bitrate, info_copy.bitrate);
					}

					trackInfoShoutcast = description;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections for this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item_copy.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(ALERT_TRACK_INFO);

					hasNewHtml(item_copy.uri);
				}
			});
		}
	}

	// The steps the track-info listeners take on this activity when a track-info result arrives
	static void deliverStreamInfo(Audio469727 activity, AudioItem item, StreamInfo stream_info)
	{
		// Package-level static entry points let the listener and runnable classes reach this
		// activity's private method and fields.
		activity.showTrackInfo(item, stream_info);
	}

	static void clearTrackInfoTask(Audio469727 activity)
	{
		activity.pendingTask = null;
	}

	static void clearTrackInfoItem(Audio469727 activity)
	{
		activity.pendingItem = null;
	}

	static void resetTrackInfoScroll(Audio469727 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	private void requestPlaylistExpand()
	{
		// The manager gets its starting playlist through the static setCurrentPlaylist before the
		// service starts, because the intent carries only resource ids and a file name. The list
		// keeps the user's current shuffle and repeat modes.
		Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469727_PlaylistManager.class);

		// Build the playlist data
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio469727/playlist_898468_532887_469727";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio469727_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469727_track_files);
		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469727_track_titles);
		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469727_track_descriptions);
		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469727_track_types);
		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469727_playlist.json");
		// Saving after the expand is why the EXPANDED branch of the receiver does not call
		// savePlaylist itself.
		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	private void loadPlaylist(long max_age)
	{
		// Asks the manager to load the saved JSON no older than max_age; onCreate passes one day
		// or 0, and onRestart passes one day.
		String filename = "Audio469727_playlist.json";
		Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.action.LOAD", null, this, Audio469727_PlaylistManager.class);

		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
		// max_age is in milliseconds.
		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.action.SAVE", null, this, Audio469727_PlaylistManager.class);

		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469727_playlist.json");
		// The manager reads the list from this static slot, so it must be set before the SAVE
		// intent starts it.
		Audio469727_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startCacheSync()
	{
		// Reconciles the cache records with the files once the list and the cache service are
		// both there
		if ((playlist == null) || (cacheService == null))
			return;

		// cancel(true) makes isCancelled true, which ends the worker loop early and means
		// onPostExecute is not called for that task.
		if (metadataTask != null)
			metadataTask.cancel(true);

		metadataTask = new CacheSyncTask();
		metadataTask.activity = this;
		metadataTask.execute(playlist);
	}

	private void refreshPlaylistView()
	{
		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only swap the list. The scroll position comes from listIndex,
		// written by savePlaylistState.
		if (recycler == null)
			return;

		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469727));
		}

		else
		{
			// Update the current list
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the list position from the last time the user viewed this activity
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// The sync starts on every refresh; startCacheSync returns at once if the cache service is
		// not yet bound, and the cache connection starts it later.
		startCacheSync();

		// Auto-play here needs the bound service; otherwise onServiceConnected does it. A track
		// plays only when the service is stopped, or paused on another list. For example,
		// AutoPlayTrack 2 with a stopped service plays track 2, and resetting autoPlayTrack to -1
		// stops later refreshes from playing it again.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}

			else if (pendingAutoPlay)
			{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(0);

				pendingAutoPlay = false;
			}
		}
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, or 0 when none is fully visible;
			// refreshPlaylistView scrolls back to it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Ticks the shuffle and repeat submenu entries that match the stored modes; a repeat mode
		// other than the two listed ticks the off entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub_menu = item.getSubMenu();
			if (sub_menu != null)
			{
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				int id = (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem sub_item = sub_menu.findItem(id);
				if (sub_item != null)
					sub_item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub_menu = item.getSubMenu();
			if (sub_menu != null)
			{
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeat_mode)
				{

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;

				}

				MenuItem sub_item = sub_menu.findItem(id);
				if (sub_item != null)
					sub_item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

//-------------------------------------------------------------------------------------------------

//endregion
//region Menu
//-------------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item becomes an always-visible toolbar icon when shareMenuVisible is set, and
		// is removed otherwise.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set the share button to show as a toolbar icon, if applicable
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists. A progress requested before the menu
		// existed is started now that the item is there.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shuffle and repeat cases only record the chosen mode, which is applied after the
		// switch. The shuffle cases leave handled false, so the superclass also sees those items;
		// the repeat cases do nothing without a playlist.
		Playlist.ShuffleMode shuffle_mode = null;
		Playlist.RepeatMode repeat_mode = null;
		boolean handled = false;

		switch (item.getItemId())
		{

			case R.id.refresh:
			{
				// The scroll position is saved before the expand so it can be restored when the
				// expanded list arrives.
				savePlaylistState();
				requestPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeat_mode = Playlist.RepeatMode.OFF;
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeat_mode = Playlist.RepeatMode.ONE_TRACK;
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
					handled = true;
				}

				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(Audio469727.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			case R.id.share:
			{
				String share_text = "";

				// The share text prefers the service's now-playing text (unless it is the no-track
				// string) plus a shareable URI. Otherwise it uses the activity list's current
				// item, and as a last resort the app name.
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						share_text = getString(R.string.listening_to, title);

					AudioItem current_item = audioService.getCurrentItem();
					if ((current_item != null) && current_item.hasShareableUri())
						share_text += ((share_text.length() > 0) ? " " : "") + current_item.uri;
				}

				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					share_text = getTrackTitleString(playlist.getCurrentItem());
				}

				if (share_text.length() == 0)
					share_text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, share_text);
				startActivity(intent);

				handled = true;
				break;
			}

		}

		if (shuffle_mode != null)
			setShuffleMode(shuffle_mode, null);

		else if (repeat_mode != null)
			setRepeatMode(repeat_mode, null);

		return (handled ? handled : super.onOptionsItemSelected(item));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry carries the track position as its item id and the action as its group id;
		// onContextItemSelected reads both back.
		if ((playlist == null) || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}

		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on phones, matching the check in applyRingtone.
		if (ringtoneMenuEnabled && isPhoneDevice())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationMenuEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareMenuEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);

		PlaylistAdapter.addPlayerAndCacheEntries(menu, position, isPlayingCurrent() && playlist.isCurrentIndex(position),
				audioService, cacheService, item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no track position, so the superclass handles it.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();

		// Track info
		if (group == 6)
		{
			// Only the item is stored and the progress dialog shown; onPrepareDialog starts the
			// fetch for pendingItem.
			if (playlist != null)
			{
				AudioItem audio_item = playlist.getItem(position);
				if (audio_item != null)
				{
					audio_item.type.isLiveStream();
					pendingItem = audio_item;
					showDialog(ALERT_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (group)
		{

			// Ringtone
			case 1:
			{
				if (ringtoneMenuEnabled)
				{
					// The write-settings grant is checked first. If it is missing, the system
					// settings screen opens and onActivityResult resumes with the same request.
					if (canWriteSettings())
						ensureWritePermission(1, position);
					else
						requestWriteSettings(1, position);

					return true;
				}

				break;
			}

			// Notification sound
			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						ensureWritePermission(2, position);
					else
						requestWriteSettings(2, position);

					return true;
				}

				break;
			}

			// Alarm sound
			case 3:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						ensureWritePermission(3, position);
					else
						requestWriteSettings(3, position);

					return true;
				}

				break;
			}

			// Share
			case 4:
			{
				if (shareMenuEnabled)
				{
					Intent share_intent = null;

					if (playlist != null)
					{
						AudioItem audio_item = playlist.getItem(position);

						if (audio_item != null)
						{
							String share_text = getTrackTitleString(audio_item);
							if (share_text.length() == 0)
								share_text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));

							share_intent = new Intent(Intent.ACTION_SEND);
							share_intent.setType("text/plain");
							share_intent.putExtra(Intent.EXTRA_TEXT, share_text);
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

					if (share_intent != null)
					{
						startActivity(share_intent);
						return true;
					}
				}

				break;
			}

			// Play while downloading
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audio_item = playlist.getItem(position);

					if ((audio_item != null) && audio_item.isCacheable() && !audio_item.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator, because
						// PendingIntents that differ only in extras would otherwise be reused with
						// the first track's data.
						int startRequestID = IdGenerator.next();

						String name = audio_item.title;

						Intent startIntent = new Intent("com.dev.app.hamada.hilal.audio.action.PLAY", null, this, AudioService.class);
						startIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", position);
						startIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
						if (playlist != null) startIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_ID", playlist.id);
						startIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_MANAGER_PREFIX", Audio469727_PlaylistManager.getActionPrefix());

						if ((name != null) && !name.isEmpty())
							startIntent.putExtra("com.dev.app.hamada.hilal.extra.TITLE", name);

						// Intent that reloads the current playlist, passed along to the service
						Intent loadIntent = Audio469727_PlaylistManager.createLoadIntent(this, "Audio469727_playlist.json");
						// The service receives a PendingIntent that reloads this activity's saved
						// playlist.
						startIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// Started by the cache service once the download allows playback
						PendingIntent startPendingIntent = PendingIntent.getService(this, startRequestID, startIntent, 0);

						if (startPendingIntent != null)
						{
							// A bound cache service is called directly with auto-play on.
							// Otherwise the same URI, flag and play intent go to the cache service
							// as a DOWNLOAD intent.
							if (cacheService != null)
							{
								cacheService.download(audio_item.uri, false, true, startPendingIntent);
							}

							else
							{
								Intent intent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audio_item.uri);
								intent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", true);
								intent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY_INTENT", startPendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}

				break;
			}

			// Download
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audio_item = playlist.getItem(position);

					if ((audio_item != null) && audio_item.isCacheable() && !audio_item.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.queueDownload(audio_item.uri);
						}

						else
						{
							Intent intent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audio_item.uri);
							intent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", false);
							startService(intent);
						}

						return true;
					}
				}

				break;
			}

			// Cancel download
			case 13:
			{
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audio_item = playlist.getItem(position);

					if (audio_item != null)
					{
						cacheService.cancelDownload(audio_item.uri);
						return true;
					}
				}

				break;
			}

			// Play
			case 14:
			case 15:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Pause
			case 16:
			{
				// Pause and stop act only on the row that is the current track of the list the
				// service is playing.
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}

				break;
			}

			// Stop
			case 17:
			{
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}

				break;
			}

			// Back to the start of the track
			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;

					// The current track of this list is sought to zero, and its stored progress is
					// reset too. For other rows only the stored progress is reset, which needs the
					// cache service; the list is redrawn in either case.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setProgress(playlist.getUrl(position), 0);

						changed = true;
					}

					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUrl(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;
			}

			// Delete
			case 19:
			{
				// A bound cache service deletes directly; otherwise a DELETE intent carries the
				// URI.
				if (playlist != null)
				{
					AudioItem audio_item = playlist.getItem(position);

					if (audio_item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCache(audio_item.uri);
						}

						else
						{
							Intent intent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audio_item.uri);
							startService(intent);
						}

						return true;
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}

		}

		return true;
	}

//-------------------------------------------------------------------------------------------------

//endregion
//region Dialog
//-------------------------------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are built once per id; onPrepareDialog runs before every show and fills
		// them in.
		switch (id)
		{

			case ALERT_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return (new android.support.v7.app.AlertDialog.Builder(this)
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
						.create());
			}

			case ALERT_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling drops the fetch and removes the dialog, so the next show
						// builds and prepares it again.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(ALERT_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}

		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{

			case ALERT_TRACK_INFO:
			{
				// Each section (artist, album, year, metadata, description) shows its heading,
				// divider and text only when its string is non-empty, and hides all three
				// otherwise.
				if (showingTrackInfo && (trackInfoView != null))
				{
					View heading;
					View line;
					TextView text;

					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
						text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								// The scroll is posted so it runs after layout, when the content
								// height is known.
								scroll.post(new Runnable()
								{
									@Override
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}

				break;
			}

			case ALERT_GETTING_TRACK_INFO:
			{
				// The fetch starts whenever this dialog is prepared, including after recreation
				// with a restored pendingItem. Live streams fetch the page unless the URL equals
				// lastBadHtml, in which case empty info is shown at once.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (hasNewHtml(item.uri))
						{
							pendingItem = item;
							HtmlFetchTask task = new HtmlFetchTask(new Audio469727_StreamInfoListener(this, item));
							pendingTask = task;
							task.execute(new String[] { item.uri });
						}

						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}

						break;
					}

					pendingItem = item;

					// Asset paths are joined with the playlist folder: folder music with uri a.mp3
					// opens music/a.mp3, and a null or empty folder opens a.mp3.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(new Audio469727_TrackInfoListener(this, item));
						pendingTask = task;

						try
						{
							String assetFile = item.uri;
							String folder = playlist.folder;
							String assetFilePath = (((folder != null) && !"".equals(folder)) ? (folder + "/" + assetFile) : assetFile);

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilePath) });

						} catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared and a
							// runnable is posted with the item instead of a fetch.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Audio469727_ItemInfoRunnable(this, item));
							}
						}
					}

					else
					{
						// Any other item has its info read from its URI by a stream info task.
						StreamInfoTask task = new StreamInfoTask(new Audio469727_TrackInfoListener(this, item));
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}

				else if (handler != null)
				{
					// With no item to fetch the progress dialog is removed, with a toast that the
					// info is unavailable. The removal is posted so it happens after the current
					// show completes.
					handler.post(new Audio469727_TrackInfoErrorRunnable(this));
				}

				break;
			}

		}
	}

//-------------------------------------------------------------------------------------------------

//endregion
//region Click events
//-------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{

				case R.id.play:
				{
					if (audioService != null)
					{
						// The service is given this list and plays its current index, or index 0
						// when there is no list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.prev:
				{
					// With the service on this list it steps to the previous track. Otherwise only
					// the activity's list index moves and the list redraws, without playing
					// anything.
					if (isPlayingCurrent())
					{
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					}

					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}

					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}

				case R.id.next:
				{
					if (isPlayingCurrent())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}

					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}

					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}

				case R.id.indicator_shuffle:
				{
					// The button toggles between the two shuffle modes and shows a toast for the
					// new one.
					Playlist.ShuffleMode shuffle_mode = getShuffleMode();
					if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}

				case R.id.indicator_repeat:
				{
					// Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
					Playlist.RepeatMode repeat_mode = getRepeatMode();

					switch (repeat_mode)
					{

						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}

						default:
						{
							break;
						}

					}

					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative adapter positions are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

//-------------------------------------------------------------------------------------------------

//endregion
//region Recycler
//-------------------------------------------------------------------------------------------------

	private void setTrackTitle(String track_title)
	{
		// statusText is updated even while the view is missing, so later comparisons still see the
		// latest text.
		statusText = track_title;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(track_title);
	}

	private void setCurrentTime(String current_time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(current_time);
	}

	private void setTotalTime(String total_time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(total_time);
	}

	/**
	 * Each tick flips the current time label between visible and invisible. It is started when the
	 * track pauses, stopped through stopBlinking, and stopped again in onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Turn the view off or on
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void playTrack(int index)
	{
		// The index is set on the list before the service receives it. Nothing plays unless the
		// adapter returns an item for the index and the service is bound.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = ((adapter != null) ? adapter.getItem(index) : null);

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start the service playing the track
			Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play_intent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", index);

			startService(play_intent);

			// The title view is looked up again on its next use.
			titleView = null;

			// Bind the service so that play events can be sent to the service instead of starting it each time
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(play_intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	private void refreshPlayerUi()
	{
		// seekBar is looked up on every call, because onStop nulls it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrent())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the label only when the label has never been
					// set or shows the no-track string, so an error message stays visible.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// The position and the duration use the seek bar's units, and -1 from the
					// service shows as 0:00. For example, with position 65000 and duration 180000
					// the slider sits at 65000 out of a maximum of 180000.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					position = audioService.getDuration();
					if (position != -1)
						setTotalTime(TimeFormatter.format(position));
					else
						setTotalTime("0:00");

					// Only update the current time every second while the audio is playing
					// (no need to update it otherwise)
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}

				else
				{
					seekBar.setProgress(0);
				}

				// Only user drags seek the service; setProgress calls from code arrive with
				// fromUser false and do not seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrent())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}

			else
			{
				// With no service, or the service on another list, the controls go back to an
				// empty state and the list is redrawn so no row shows as current.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				// Refresh the list so that no track is shown as the current one
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// audioService can still be null if the binder's reference returns null, which is why
			// the code below checks it again.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			if ((audioService != null) && isPlayingCurrent() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist temp_playlist = audioService.getPlaylist();
				// A service with no list, or an empty one, gets this activity's list. If the
				// service holds the same list, the activity takes the service's object instead, so
				// both share one current index and state.
				if ((temp_playlist == null) || (temp_playlist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				else if (playlist.isSameAs(temp_playlist))
				{
					playlist = temp_playlist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// Update the view
					PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(temp_playlist);
				}

				// Unlike refreshPlaylistView, a pending auto-play here plays the track whatever
				// state the service is in.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}

				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The shared cache file is selected and this activity's own cache file merged into it
			// before the first sync.
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio469727_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every second while the service plays and stops once it no longer
			// does.
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int pos = audioService.getPosition();

				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}

				else
				{
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

//-------------------------------------------------------------------------------------------------

//endregion
//region Overrides
//-------------------------------------------------------------------------------------------------

	@Override
	protected void onToolbarSwatchReady(int windowColor, int primaryColor)
	{
		// -1 means no window color was given, so the controls keep their background.
		if (windowColor != -1)
		{
			toolbarColor = windowColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(primaryColor);
	}

	private void applyThemeColors(int primaryColor)
	{
		// With -1 the accent comes from the toolbar theme's primary text color; if the theme
		// attribute is not set, accentColor keeps its current value.
		if (primaryColor == -1)
		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
				accentColor = primaryColor;
			}
		}
		else
		{
			accentColor = primaryColor;
		}

		// Accent color of the text and icons
		tintColor = accentColor;

		// The tint for the shuffle and repeat icons is the theme's secondary text color derived
		// from the accent, or the accent itself when no toolbar theme resolves.
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), accentColor);

		ImageView view;

		view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView text;

		text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(accentColor);

		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(accentColor);

		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(accentColor);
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

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the playback service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.dev.app.hamada.hilal.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		// Bind the cache service beside the playback service
		if (!cacheBound)
			cacheBound = bindService(new Intent("com.dev.app.hamada.hilal.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Receivers are nulled in onStop, so each start registers fresh ones; localBroadcast must
		// already be set in onCreate.
		if (cacheReceiver == null)
		{
			IntentFilter cache_intent_filter = new IntentFilter("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED");
			cache_intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(cacheReceiver, cache_intent_filter);
		}

		// Create the receiver so that we can listen for service updates
		if (audioReceiver == null)
		{
			// Create a filter to say which intents it should handle
			IntentFilter audio_intent_filter = new IntentFilter("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED");

			audio_intent_filter.addAction("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audio_intent_filter.addAction("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED");
			audio_intent_filter.addAction("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED");
			audio_intent_filter.addAction("com.dev.app.hamada.hilal.broadcast.ERROR");

			audio_intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, audio_intent_filter);
		}

		if (ringtoneReceiver == null)
		{
			// Create a filter to say which intents it should handle
			IntentFilter audio_intent_filter = new IntentFilter("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET");

			audio_intent_filter.addAction("com.dev.app.hamada.hilal.SetRingtoneService.ERROR");

			audio_intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, audio_intent_filter);
		}

		if (playlistReceiver == null)
		{
			// Create a filter to say which intents it should handle
			IntentFilter audio_intent_filter = new IntentFilter("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.broadcast.PLAYLIST_LOADED");

			audio_intent_filter.addAction("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			audio_intent_filter.addAction("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.broadcast.PLAYLIST_SAVED");
			audio_intent_filter.addAction("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			audio_intent_filter.addAction("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.broadcast.ERROR");

			audio_intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, audio_intent_filter);
		}

		// Before the service connects this shows the empty state; onServiceConnected refreshes it
		// again.
		refreshPlayerUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);

		// The pending item is saved so the fetch runs again after recreation, and the scroll
		// offset is read from the live view first.
		if (pendingItem != null)
			out.putParcelable("GettingTrackInfo", pendingItem);

		out.putString("LastBad7Html", lastBadHtml);

		out.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View temp_view = trackInfoView.findViewById(R.id.scrollview);
			if (temp_view != null)
			{
				trackInfoScrollY = temp_view.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);

		out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		out.putBoolean("NeedRefreshAction", needRefreshAction);

		out.putBoolean("PlaylistIsExpandable", playlistExpandable);

		out.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed here: an expanded list is expanded again, and a
		// saved one is reloaded if it is younger than a day.
		if (playlistExpandable)
		{
			AdManager.resume();

			// Reload or refresh the list automatically
			PlaylistStatus status = Audio469727_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				requestPlaylistExpand();
			}

			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause so the next refreshPlaylistView scrolls back
		// to it.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved only when the manager has no save or expand running.
		if (playlistExpandable && !Audio469727_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Nothing is unbound when neither bound nor binding, since unbindService throws for an
		// unregistered connection.
		if (!serviceBound && !serviceBinding)
		{

		}
		else
		{
			// A binding that is established or still connecting is unbound. Both flags are reset,
			// so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Each receiver is unregistered and nulled so onStart registers it again.
		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// The blink starts again from onServiceConnected when onStart binds while paused.
		stopBlinking();
		blinkTimer.stop();

		// These view references are looked up again on the next use.
		titleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady.
		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// A running info fetch is cancelled and the service reference dropped before the
		// superclass finishes destroying the activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio469727_activity_title);
	}

	private void hideRefreshAction()
	{
		// Collapses the refresh item's action view and clears any deferred progress request.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		startProgressWhenReady = false;
	}

	private void showRefreshAction()
	{
		// Expands the refresh item's action view, or, if the menu does not exist yet, records the
		// request for onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named file, separate from getPreferences, which
		// holds the list position and player state.
		return getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity", MODE_PRIVATE);
	}

//-------------------------------------------------------------------------------------------------

//endregion
//region Overrides (activity for result)
//-------------------------------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data)
	{
		// Request 50 comes from requestWriteSettings. The result code is ignored and the grant is
		// checked again; a grant continues with the pending request, and a refusal clears it.
		switch (request_code)
		{

			case 50:
			{
				// WRITE_SETTINGS permission may or may not have been granted
				if (canWriteSettings())
				{
					if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
						ensureWritePermission(pendingRingtoneType, pendingTrackIndex);
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}

				break;
			}

			default:
			{
				break;
			}

		}

		super.onActivityResult(request_code, result_code, data);
	}

	@Override
	public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grant_results)
	{
		// Codes 1 to 3 are the pending sound types from ensureWritePermission. A granted result
		// applies that sound to the pending track, and the pending pair is cleared for every code.
		switch (request_code)
		{

			case 1:
			{
				if ((grant_results.length > 0) && (grant_results[0] == PackageManager.PERMISSION_GRANTED))
					applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2:
			{
				if ((grant_results.length > 0) && (grant_results[0] == PackageManager.PERMISSION_GRANTED))
					applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				if ((grant_results.length > 0) && (grant_results[0] == PackageManager.PERMISSION_GRANTED))
					applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(request_code, permissions, grant_results);
				break;
			}

		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

//-------------------------------------------------------------------------------------------------

//endregion
//region Overrides (Activity)
//-------------------------------------------------------------------------------------------------

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// localBroadcast must be set here, before onStart registers the receivers.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio469727_activity_title);

		// The controls stub is inflated in place; a null result hides the stub.
		ViewStub view = (ViewStub)findViewById(R.id.music_controls);
		if (view != null)
		{
			view.setLayoutResource(R.layout.music_controls);
			view.setInflatedId(View.NO_ID);
			if (view.inflate() == null)
				view.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The recycler must exist in the layout, since it is used without a null check here and in
		// several handlers.
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppNameHelper.getAppNameResId(this);

		// Set when track info was being shown or fetched before the restart
		boolean restoringTrackInfo = false;

		// On recreation the track info and refresh flags come back. restoringTrackInfo is true
		// when the dialog was showing or a fetch was pending.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so a recreation does not replay the
		// track.
		if ((intent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is idle, an expandable list is loaded through it and arrives by
		// broadcast. Otherwise the list is built here from the four resource arrays and shown at
		// once.
		if (!Audio469727_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio469727_track_types, R.array.Audio469727_track_files);

			if (playlistExpandable)
			{
				// The data is not yet loaded, so make the refresh button visible
				// until after the playlist loads
				needRefreshAction = true;

				// A restart that was showing or fetching track info loads with max age 0;
				// otherwise the age is one day.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Build the playlist directly from the track resource arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.path = "Audio469727/playlist_898468_532887_469727";
				Playlist.PlaylistBuilder resources = builder.withResources(this, R.array.Audio469727_track_files, R.array.Audio469727_track_titles, R.array.Audio469727_track_descriptions, R.array.Audio469727_track_types);
				resources.loadMode = Playlist.LoadMode.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();

				refreshPlaylistView();
			}
		}

		else
		{
			// The playlist is already being loaded or expanded
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio469727_track_types, R.array.Audio469727_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio469727_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Tell the Android system to control the media volume instead of the ringtone
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			// The display rotation at creation is stored.
			rotation = display.getRotation();
		}

		// -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
		// color.
		applyThemeColors(-1);
	}

//-------------------------------------------------------------------------------------------------

//endregion
}
