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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Listens to the control buttons through onClick and to the adapter's row clicks and row
 * context-menu creation; the menu choices come back through onContextItemSelected.
 */
public class Audio469734 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Set in onCreate and then used without null checks by the receivers, playTrack and the click
	 * handlers, so those paths rely on onCreate having found R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set by showRefreshAction when the refresh menu item does not exist yet; onCreateOptionsMenu
	 * then starts the spinner, and the flag survives rotation through the saved bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable reports that the resource tracks need expanding by the
	 * manager; it gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * When set and no autoPlayTrack is waiting, the first track is played once both the service
	 * and the list are present; it is cleared after that attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * The list on screen. onServiceConnected may replace it with the service's own instance when
	 * both describe the same list, after which the activity and the service work on one object.
	 */
	private Playlist playlist;
    /**
     * Index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1 means no
     * request. Whichever of onServiceConnected or refreshPlaylistView first finds both the list
     * and the service consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Resolved once in onCreate; used to put the app name into share text when a track gives
     * nothing to share.
     */
    int appNameResId = -1;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and set back to null when that item
     * is removed.
     */
    private MenuItem refreshMenuItem;

	/**
	 * Taken from the binder in onServiceConnected; the code below checks it for null because it
	 * stays null until binding completes and is cleared in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * serviceBound and serviceBinding together keep onStart from binding twice; onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    private static boolean enabledFlag = true;

    /**
     * Same binding pattern as the player service, for the download cache.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
	/**
	 * ARGB colours, white with alpha 0xDF. applyToolbarColor, called at the end of onCreate,
	 * replaces them with theme or toolbar text colours; the controls use controlColor, and the
	 * shuffle and repeat indicators use indicatorColor while their mode is off.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;

	/**
	 * Feature switches for the context menu entries; each one is checked again when its entry is
	 * chosen. The ringtone entry also needs hasTelephony.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmEnabled = true;

	/**
	 * shareEnabled controls the row menu entry, shareMenuEnabled the toolbar share action.
	 */
	private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Last text given to setTrackTitle, recorded even when the title view is not found. It is
     * saved across rotation and compared with the no_track string to decide whether a new title
     * may overwrite it.
     */
    private String statusText;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a started activity holds one registration of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * At most one pass runs at a time: startCacheSync cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast object reused by showToast, which puts the new text on it and shows it again.
     */
    private Toast toast = null;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Flips on each blink tick; the value is applied to the current-time view before it flips.
	 */
	private boolean timeBlinkVisible = false;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it plays. It reschedules itself only while isPlaying
	 * is true and seekBar is set, so a pause, a stop or onStop (which nulls seekBar) ends the
	 * loop; refreshPlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) { return; }

			if (seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service has no position; the bar is given -1 and the time label
				// shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

    /**
     * Background pass over the playlist that brings each track's cache record in line with the
     * files on disk and the player's current track, returning TRUE when any record changed so
     * onPostExecute can redraw the rows. The activity field must be set before execute, as
     * startCacheSync does, and the pass reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio469734 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // The playlist and player references are copied once, so a change on the UI thread
            // during the pass does not switch lists halfway; audioCacheService is read from the
            // activity on each use.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean itemUpdated = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Settings are read once per pass. With caching disabled no file counts as
                // present, so each cached record loses its flag and each DOWNLOADED record that is
                // not flagged cached falls back to NONE.
                boolean isCachingAllowed = CacheSettings.isEnabled();
                boolean isCacheAheadAllowed = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    // When the service holds a different list, currentItem becomes
                    // AudioItem.empty(); the branches that touch the current track are guarded by
                    // playlistIsOnService as well.
                    boolean playlistIsOnService = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playlistIsOnService) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from startCacheSync
                    // or onStop stops the pass between tracks.
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            // Only tracks the cache service reports as downloaded are reconciled
                            // here; the current-track block further down does not depend on this
                            // check.
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A cached record stays cached only if caching is allowed, the
                                // record has a non-empty file name and that file exists under the
                                // cache path; otherwise the cached flag is cleared and the pass
                                // counts a change.
                                if (cacheItem.cached) {
                                    // If item no longer exists on cache, remove it from cache list
                                    boolean found = false;
                                    if (isCachingAllowed) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String pathName = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(pathName);
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        activity.audioCacheService.setCachedFlag(fromUri, false);
                                        itemUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If a downloaded item is no longer available, change its state
                                    boolean downloaded = false;
                                    // A record in the DOWNLOADED state whose file exists is
                                    // promoted to cached; one whose file is gone is reset to NONE.
                                    // Both outcomes count as a change.
                                    if (isCachingAllowed) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String pathName = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(pathName);
                                            if (file.exists()) {
                                                downloaded = true;
                                            }
                                        }
                                    }
                                    if (downloaded) {
                                        activity.audioCacheService.setCachedFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    itemUpdated = true;
                                }

                                // Queued tracks are queued again when cache-ahead is allowed, as
                                // long as they are cacheable and not live streams.
                                CacheItem.CacheState progress = cacheItem.state;
                                if (isCacheAheadAllowed && (progress == CacheItem.CacheState.QUEUED)) { // Queued for download
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                }
                                else if ((progress == CacheItem.CacheState.PLAYING) || (progress == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING state on any track other than the
                                    // service's current track on this list is stale and becomes
                                    // STOPPED, so only the real current track shows as active.
                                    if ((!playlistIsOnService) || (!isCurrentTrack)) { // Not the player's current track
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        itemUpdated = true;
                                    }
                                }
                            }
                            // Set cache state of the current track
                            if (playlistIsOnService && isCurrentTrack) {
                                // The current track's state follows the live player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. When the player is
                                // neither playing nor paused, no state is written here.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemUpdated = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                }
                else { // Service is not available.
                    // Without a bound player only the file checks run, because nothing is known
                    // about which track is current.
                    int itemCount = playlist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // Same cached-file and DOWNLOADED checks as in the branch with a
                                // bound player above.
                                if (cacheItem.cached) {
                                    // If item no longer exists on cache, remove it from cache list
                                    boolean found = false;
                                    if (isCachingAllowed) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String pathName = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(pathName);
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        activity.audioCacheService.setCachedFlag(fromUri, false);
                                        itemUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If a downloaded item is no longer available, change its state
                                    boolean downloaded = false;
                                    if (isCachingAllowed) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String pathName = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(pathName);
                                            if (file.exists()) {
                                                downloaded = true;
                                            }
                                        }
                                    }
                                    if (downloaded) {
                                        activity.audioCacheService.setCachedFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                // Playlist is present, but no cache service.
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so the raw AsyncTask can return it; onPostExecute unboxes it.
            return new Boolean(itemUpdated);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (isCancelled()) { return; }
            Boolean itemUpdated = (Boolean) o;
            // The pass does not record which rows changed, so the whole adapter is redrawn once.
            if (itemUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Registered in onStart for the cache service's LOADED broadcast; each broadcast starts a
     * fresh reconciliation pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

	/**
	 * Handles the player binding. The order matters: the controls are refreshed first, then the
	 * service's list is adopted or replaced, then any waiting autoplay starts, and the indicators
	 * and the cache pass are updated last against the final list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service whose get() can give null, which the
			// checks below handle.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;

			refreshPlayerUi();
			if (audioService != null) {
				// A service already paused on this list gets the blinking time back, since onStop
				// stopped the blinker.
				if (isServiceOnCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					// A non-empty service list that is the same list is adopted as this screen's
					// list and set on the adapter; a non-empty different list is left alone until
					// something is played.
					if ((serviceList != null) && (serviceList.size() != 0)) {
						if (playlist.isSameAs(serviceList)) {
							// startIndex is reset and autoplay turned off whenever a list is
							// adopted or handed over, as everywhere else in this class before a
							// command is sent.
							playlist = serviceList;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					}
					else { // Service has no playlist
						// A service with no list, or an empty one, receives this screen's list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// An explicit track from the launch intent wins over autoPlayPending; both are
					// cleared after one use, so a later rebind does not play again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the last instance.
			serviceBound = false;
		}

	};

    /**
     * Handles the cache binding: selectFile is called with the shared cache data file and then
     * mergeCache with this screen's own file, in that order, before a reconciliation pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio469734_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and playlistLoader are reset; audioCacheService keeps its last value.
            cacheBound = false;
            playlistLoader = null;
        }

    };

	/**
	 * Each tick of the BlinkTimer toggles the current-time view, which makes the time blink while
	 * playback is paused; resetTimeBlink stops it and leaves the view visible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

    /**
     * Track-info state: the text fields are filled by onTrackInfoReady and shown by
     * onPrepareDialog(2), and all of them, with the scroll offset, are saved in
     * onSaveInstanceState and read back in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup for dialog 3 is in flight; onCreate treats a restored value as a
     * dialog still in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by hasNewHtml; a live stream whose URL equals it skips the fetch and gets an
     * empty result.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is up; its button and cancel listeners set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and used by onPrepareDialog and onSaveInstanceState to reach
     * the dialog's children.
     */
    private View trackInfoView;

	/**
	 * A set-sound request waiting for a permission dialog or the system settings screen; -1 means
	 * none. The type is 1, 2 or 3 (ringtone, notification, alarm), the same values as the context
	 * menu groups and the permission request codes.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound, the storage permission. Without it, the request is sent with
     * soundType as the request code, after a rationale dialog when the platform asks for one, and
     * onRequestPermissionsResult finishes the job; with it, the sound is set at once and the
     * pending values are cleared.
     */
    private void requestSetSound(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int what) {
                        switch (what) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType is read at click time, so it still equals
                                // soundType unless another request replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Audio469734.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
                                break;
                            // showPermissionDialog wires this one listener to both buttons, so the
                            // button id is what tells them apart.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
            }
            else {
                // No rationale is needed, so the system prompt appears straight away.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        }
        else {
            // Maps the menu group codes to RingtoneManager types: 1 ringtone, 2 notification, 3
            // alarm; any other code does nothing.
            switch (soundType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel; backing out of the dialog goes to the cancel
     * listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * First step of setting a sound: asks the user to grant write-settings access. OK opens the
     * system screen for this package with request code 50; onActivityResult then retries through
     * requestSetSound if access was granted and clears the pending values otherwise.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int what) {
                switch (what) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.hamada.hilal"));
                        // Request code 50 is the one onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Both callers pass the list they have just stored in the playlist field, so newPlaylist
        // and playlist are the same object there.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // When the service's list does not match the one on screen but is the same list as
                // the new one, the service's current track is carried over into the new list; a
                // service on an unrelated list keeps its own list and is handed nothing.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays item X at index 4, and the new list has gained a
                    // track before X, so index 4 holds another item; areSame fails, indexOf finds
                    // X at 5 and the new list's current index becomes 5. If X is found neither as
                    // an item nor by URI, trackToSelect stays -1 and is applied only when
                    // isValidIndex accepts it.
                    int trackToSelect = serviceList.getCurrentIndex();
                    // The service's own index is trusted only while it points, in the new list, at
                    // the item the service is playing. Otherwise the item is looked up in the new
                    // list, first as an item and then by URL.
                    if ((trackToSelect == -1) || !newPlaylist.isValidIndex(trackToSelect) || !AudioItem.areSame(newPlaylist.getItem(trackToSelect), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackToSelect = newPlaylist.indexOf(currentItem);
                            if (trackToSelect == -1) {
                                // Still not found? Try by URI
                                trackToSelect = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackToSelect = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackToSelect)) {
                        newPlaylist.setCurrentIndex(trackToSelect);
                    }
                }
                // The new list takes over the service's player state, so rows keep showing it once
                // the list is swapped.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list yet.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * list, keep the saved shuffle and repeat modes, merge it into the service and redraw; LOADED
     * also saves it and refreshes the controls, while EXPANDED stops the refresh spinner.
     * NOT_LOADED asks for an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.hamada.hilal.Audio469734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                // Worked out before the playlist field is replaced, so it tells whether the
                // service was on the old list. A missing service gives false; a service with no
                // list gives true.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                // The modes come from preferences, so the incoming list takes the user's current
                // shuffle and repeat choice rather than whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist modifiedList = Audio469734_PlaylistManager.getCurrentPlaylist();
                if (modifiedList != null) {
                    playlist = modifiedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service was on the old list, the new list is handed to it here
                    // again, also after an early return from mergeServicePlaylist.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isServiceOnCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.dev.app.hamada.hilal.Audio469734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no list to give, so one is expanded from the resource arrays,
                // which also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.dev.app.hamada.hilal.Audio469734.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist modifiedList = Audio469734_PlaylistManager.getCurrentPlaylist();
                if (modifiedList != null) {
                    playlist = modifiedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a list arrived.
                hideRefreshAction();
            }
            else if ("com.dev.app.hamada.hilal.Audio469734.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.dev.app.hamada.hilal.Audio469734.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name this enum does not
                    // have.
                    PlaylistStatus status_enum = PlaylistStatus.valueOf(status);
                    switch (status_enum) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error has a visible effect here, stopping the
                            // spinner; loading and saving errors change nothing.
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts; neither branch
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.dev.app.hamada.hilal.SetRingtoneService.ERROR".equals(action)) {

            }

        }
    }

	/*
		Called when the audio service responds to a command or changes state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // Every broadcast is dropped while the service plays a different list, so playback
            // started elsewhere does not move this screen's controls.
            if (!isServiceOnCurrentPlaylist()) { return; }
            if ("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.dev.app.hamada.hilal.extra.STATE");
                intent.getIntExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name this enum does not have.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    // Preparing: shows the pause button and the new title at once and resets the
                    // bar to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again here because onStop sets the field to null.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi reads the duration and position again and restarts the
                        // once-a-second progress polling.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        // Paused: the play button comes back and the time starts blinking.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so the playing marker follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the bar's max, which refreshPlayerUi
                    // sets from the service's duration.
                    int position = intent.getIntExtra("com.dev.app.hamada.hilal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.hamada.hilal.extra.NOW_PLAYING_TEXT");
                // Example: with the player stopped and the title showing a track name, a new
                // non-empty text is replaced by "", so a stopped player shows a blank title; a
                // null or empty text shows no_track.
                if ((text == null) || (text.length() == 0)) {
                    // Empty string. Display none.
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.dev.app.hamada.hilal.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; an intent without a message
                // leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.dev.app.hamada.hilal.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id is an action code and its item id is the row position;
	 * onContextItemSelected reads both back. Codes 1 to 4 and 6 are added here, PlaylistAdapter
	 * adds the player and cache entries, and onContextItemSelected handles codes 11 to 19.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The flag tells the adapter whether this row is the service's current track on this
			// list.
			PlaylistAdapter.addPlayerAndCacheEntries(menu, position, isServiceOnCurrentPlaylist() && playlist.isCurrentIndex(position),
					audioService, audioCacheService, item);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio469734_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Gives "audio_event": "Audio" lower-cased with "_event" appended.
     */
    private static String analyticsEventName() {
        String name = "Audio";
        name = name.toLowerCase();
        name += "_event";
        return name;
    }

	/**
	 * One checker shared by all instances.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// "material" is the name passed to ParentChecker.isReachable.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen opened by requestWriteSettings. With
        // access now granted and a request still waiting, requestSetSound runs next and may ask
        // for the storage permission; without access the waiting request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                        // They responded to the permission request. Try again.
                        requestSetSound(pendingSoundType, pendingTrackIndex);
                    }
                }
                else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Called when the hardware Back key is pressed
		super.onBackPressed();
	}

    /**
     * Builds the share text for an item, wrapped in the listening_to string. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a shareable URL is
     * appended after a space. With no title the URL alone is used. A null item, or one with no
     * title and no URL, gives an empty result.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlaying = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if ((title != null) && (title.length() > 0)) {
                nowPlaying = title;
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Artist, album and year that are present are joined with ", " inside the
                // parentheses. For example artist "A" and album "B" give "Song (A, B)", album "B"
                // and year "1999" give "Song (B, 1999)", and none of the three leaves "Song".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The URL is added only when the item reports it as shareable.
                if (currentItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            }
            else { // Title is empty
                // Without a title the URI is used as it stands, whether shareable or not.
                String url = currentItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = currentItem.uri;
                }
            }
        }

        if (nowPlaying.length() == 0) {
            return "";
        }
        // listening_to is a format string taking the built text as its one argument.
        String playing = Audio469734.this.getString(R.string.listening_to, nowPlaying);
        return playing;
    }

    /**
     * Handles the control bar. Prev and next act on the service only when it plays this list;
     * otherwise they call the list's own previous() or advance() and redraw the rows.
     */
    @Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    // Play hands the whole list to the service and asks it to play the list's
                    // current index, or index 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", trackIndex);

                    // Player type 0 is sent here, as it is in the bind intent built by onStart.
                    intent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
			else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
			}
			else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
			}
			else if (id == R.id.prev) {
				if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
				}
				else {
					 // Nothing is sent to the service on this path; only the list on screen and
					 // its rows change.
					 if (playlist != null) {
						 playlist.previous();
                         RecyclerView.Adapter adapter = recyclerView.getAdapter();
                         if (adapter != null) {
                             adapter.notifyDataSetChanged();
                         }
                    } else {
                         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
				}
			}
			else if (id == R.id.next) {
				if (isServiceOnCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					String text = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
				}
				else {
					String text = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Dispatches a context-menu choice by group code, with the item id as the row position.
	 * Handled groups return true even when their feature is switched off; unknown groups go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Setting a sound needs two grants in order: write-settings access first, through
				// the system screen, then the storage permission inside requestSetSound.
				case 1: { // Ringtone
					if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(1, itemId);
                        }
                        else {
                            requestWriteSettings(1, itemId);
                        }
					}
				} break;
				case 2: { // Notification
					if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, itemId);
                        }
                        else {
                            requestWriteSettings(2, itemId);
                        }
					}
				} break;
				case 3: { // Alarm
					if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, itemId);
                        }
                        else {
                            requestWriteSettings(3, itemId);
                        }
					}
				} break;
				case 4: { // Share...
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(itemId);
							if (currentItem != null) {
								String playing = buildNowPlayingText(currentItem);
                                // An item with neither title nor URL gives empty text, so the app
                                // name is shared instead.
                                if (playing.length() == 0) {
                                    playing = Audio469734.this.getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playing);
							}
							else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
                            startActivity(intent);
						}
					}
				} break;
                // Stores the item and shows progress dialog 3; onPrepareDialog(3) starts the
                // lookup, and its result later opens dialog 2.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            trackInfoItem = currentItem;
                            showDialog(3);
                        }
                    }
                } break;
                // Download and play: the cache service is given a PendingIntent holding a PLAY
                // command for AudioService along with the download request. The command carries
                // the track index, playlist id, the manager's action prefix, the title and a
                // second PendingIntent that reloads the saved playlist file.
                case 11: { // Download and play
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Live streams and items that are not cacheable are skipped without a
                        // message.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own IdGenerator request code;
                            // PendingIntents that differ only in extras and share a request code
                            // resolve to the same one.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent startIntent = new Intent("com.dev.app.hamada.hilal.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", itemId);
                            startIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                startIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            startIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_MANAGER_PREFIX", Audio469734_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                startIntent.putExtra("com.dev.app.hamada.hilal.extra.TITLE", title);
                            }
                            Intent reloadIntent = Audio469734_PlaylistManager.createLoadIntent(this, "Audio469734_playlist.json");
                            startIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
                            PendingIntent startPendingIntent = PendingIntent.getService(this, requestId, startIntent, 0);
                            if (startPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, startPendingIntent);
                                }
                                else {
                                    // With no bound cache service the same request goes out as a
                                    // DOWNLOAD intent, with autoplay on and the start
                                    // PendingIntent attached.
                                    Intent downloadIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY_INTENT", startPendingIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } break;
                // Download only: queued on the bound cache service, or sent as a DOWNLOAD intent
                // with autoplay off.
                case 12: { // Download
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                } break;
                // Cancels a download; this needs the cache service bound and does nothing
                // otherwise.
                case 13: { // Clear
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null)) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                } break;
				// Both play entries behave the same.
				case 14:
				case 15: { // Play this track
					playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
				} break;
				// Pause and stop act only when this row is the service's current track on this
				// list; other rows are ignored.
				case 16: { // Pause
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
				} break;
				case 17: { // Stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
				} break;
				// Resetting progress on the playing track also seeks the player to 0; on any other
				// row only the stored progress is reset, which needs the cache service.
				case 18: { // Reset cache progress
                    boolean dataSetChanged = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            }
                            dataSetChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            dataSetChanged = true;
                        }
                        if (dataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
				} break;
                // Deletes the cached file directly when the cache service is bound, or through a
                // DELETE intent to it otherwise.
                case 19: { // Delete cached file
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null)) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                } break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen: inflates the control bar and hooks up its buttons, sets up the list,
	 * restores dialog and status state, reads the autoplay extra, then gets the playlist either
	 * synchronously from resource arrays or by asking the playlist manager to load it. The player
	 * itself is bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio469734_activity_title);

            // NO_ID as the inflated id leaves the inflated layout with the ids it declares.
            ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
            if (controlsStub != null) {
                controlsStub.setLayoutResource(R.layout.music_controls);
                controlsStub.setInflatedId(View.NO_ID);
                View controls = controlsStub.inflate();
                if (controls == null) {
                    controlsStub.setVisibility(View.GONE);
                }
            }

			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setOnClickListener(this);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
			}
			ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
			if (prevButton != null) {
				prevButton.setOnClickListener(this);
			}
			ImageButton nextButton = (ImageButton) findViewById(R.id.next);
			if (nextButton != null) {
				nextButton.setOnClickListener(this);
			}
			ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (shuffleModeButton != null) {
				shuffleModeButton.setOnClickListener(this);
			}
			ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
			if (repeatModeButton != null) {
				repeatModeButton.setOnClickListener(this);
			}


		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

		// Read dialog status
		boolean isShowingTrackInfo = false;
		// Restores the track-info fields, title and menu flags written by onSaveInstanceState.
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was still running counts as a track-info dialog being restored.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent launchIntent = getIntent();
        // Read only on a fresh start, so a rotation does not trigger autoplay again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

		// A new load or build happens only while the manager is not already loading; otherwise
		// only the refresh flags are set here.
		if (!Audio469734_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio469734_track_types, R.array.Audio469734_track_files);

			// Expandable lists are loaded from the saved file with a maximum age of one day
			// (86,400,000 ms); PlaylistManagerReceiver handles the manager's answer.
			if (playlistExpandable) {
				needRefreshAction = true;
				// While the track info dialog is being restored, 0 is passed instead.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (isShowingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else {
				// All tracks are local, so there's no need to refresh the list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				// Same path and modes as the builder in expandPlaylist.
				builder.path = "Audio469734/playlist_898468_532887_469734";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio469734_track_files, R.array.Audio469734_track_titles, R.array.Audio469734_track_descriptions, R.array.Audio469734_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();

				resourceBuilder.ownerClassName = getClass().getName();

				// Built on the spot, so the list is shown without waiting for the manager.
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}
        else {
            // On recreation the saved flags are kept; on a first start they are worked out here.
            if (savedInstanceState == null) { // First time, not rotation etc.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio469734_track_types, R.array.Audio469734_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows the spinner, or remembers to start it once the menu
            // exists.
            if (Audio469734_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
	}

	/**
	 * Activity-managed dialogs: 2 shows track details and 3 is the spinner shown while details are
	 * fetched. Each is created once by showDialog and refilled by onPrepareDialog each time it is
	 * shown; removeDialog discards it so the next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
            case 2: {

                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                            showingTrackInfo = false;

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                            showingTrackInfo = false;

                    }
                };

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setOnCancelListener(cancelListener)
                        .create();
            }
            // Cancelling the spinner cancels the running lookup, clears the in-flight item and
            // discards the dialog; without a running task nothing happens.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                break;
        }
		return super.onCreateDialog(id);
	}

	/**
	 * The share action is shown in the toolbar when enabled; the refresh item is kept only for
	 * expandable lists, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The lookup task is cancelled and dropped, and the in-flight item cleared, before the
	 * activity goes.
	 */
	@Override
	protected void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the toolbar: share, shuffle and repeat choices, stop and refresh. Shuffle items
	 * return handled=false, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
        final int id = item.getItemId();
        if (id == R.id.share) {
            String nowPlaying = "";
            // With a track loaded in the service, the share text is the service's now-playing text
            // plus a shareable URL; otherwise it is built from the list's current item. Example:
            // now-playing text "Song" and a shareable URI give listening_to("Song"), a space and
            // the URI.
            if ((audioService != null) && (audioService.hasTrack())) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.hasShareableUri())) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            // Nothing to share falls back to the app name.
            if (nowPlaying.length() == 0) {
                nowPlaying = Audio469734.this.getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
        }
        else if ((id == R.id.goto_current_track)) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if ((id == R.id.shuffle_mode_off)) {

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if ((id == R.id.shuffle_mode_on)) {

            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
        } else if ((id == R.id.refresh)) {
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // scroll back to it.
            savePlaybackState();

            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        else {
			handled = false;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
		}

		return true;
	}

	/**
	 * Saves the first fully visible row, and the list's player state and current index, to the
	 * activity's own preferences.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Fills the managed dialogs just before they appear. For dialog 2 each detail block (heading,
	 * line and text) is hidden when its field is empty; for dialog 3 the lookup matching the
	 * item's kind is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = null;
                    // A null or empty title shows track_has_no_title.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length()==0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    else {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length()==0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length()==0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length()==0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length()==0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length()==0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text set above has been laid
                            // out; trackInfoScrollY is 0 for a new result.
                            Runnable r = new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(r);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch their status page unless the URL failed last time, in which
                // case an empty result opens the dialog at once.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) { // Live stream
                        trackInfoItem = item;
                        HtmlFetchTask task = new HtmlFetchTask(new Audio469734_StreamInfoListener(this, item));
                        trackInfoTask = task;
                        String url = item.uri;
                        task.execute(new String[] { url });
                    }
                    else { // Live stream that failed before
                        onTrackInfoReady(item, StreamInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    InfoCallback onMetadataReady = new Audio469734_TrackInfoListener(this, item);
                    // Assets are opened through the AssetManager under the playlist folder; for
                    // example folder "music" and uri "a.mp3" open "music/a.mp3". Other items go to
                    // StreamInfoTask with their URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(onMetadataReady);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetName = item.uri;
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            assetInfoTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the lookup state, so no result
                            // is waited for.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Posted instead of removed at once, because this runs while dialog 3
                            // is being prepared for display; the error runnable also tells of the failure.
                            if (handler != null) {
                                handler.post(new Audio469734_TrackInfoErrorRunnable(this));
                            }
                        }
                    } else { // Assume online file
                        StreamInfoTask remoteInfoTask = new StreamInfoTask(onMetadataReady);
                        trackInfoTask = remoteInfoTask;
                        String url = item.uri;
                        remoteInfoTask.execute(new String[] { url });
                    }
                }
            }
            else {
                // With no item, the spinner is removed on a later turn of the main loop rather
                // than during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
	}

	/**
	 * Checks the submenu entries matching the saved shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int menuId = -1;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleMenuItem = shuffleMenu.findItem(menuId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int menuId = -1;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // Any mode not listed checks the OFF entry.
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMenuItem = repeatMenu.findItem(menuId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types from requestSetSound, and the pending track index
	 * names the track. The pending values are cleared after any result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
	}

	/**
	 * Coming back from the background, an expandable list is brought up to date from the manager's
	 * saved status: EXPANDED triggers a new expansion and SAVED a load with a one-day maximum age.
	 * Other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
            AdManager.resume();
			PlaylistStatus status = Audio469734_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {

        super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back: the in-flight lookup item, the last failed stream URL, the
	 * dialog fields, the menu flags and the title text. The scroll offset is taken from the live
	 * dialog only while it is showing; otherwise it is left out and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Save dialog status
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		bundle.putBoolean("NeedRefreshAction", needRefreshAction);

		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status text
        bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four local receivers, each only when not already bound
	 * or registered, then refreshes the controls.
	 */
	@Override
	protected void onStart() {

		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed; the bound service then arrives through
		// playerConnection.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dev.app.hamada.hilal.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent("com.dev.app.hamada.hilal.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED");
            {
                audioServiceFilter.addAction("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED");
                audioServiceFilter.addAction("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED");
                audioServiceFilter.addAction("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED");
                audioServiceFilter.addAction("com.dev.app.hamada.hilal.broadcast.ERROR");
                audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            }
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET");
            {
                setRingtoneFilter.addAction("com.dev.app.hamada.hilal.SetRingtoneService.ERROR");
                setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            }
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dev.app.hamada.hilal.Audio469734.PlaylistManager.broadcast.PLAYLIST_LOADED");
            {
                playlistManagerFilter.addAction("com.dev.app.hamada.hilal.Audio469734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistManagerFilter.addAction("com.dev.app.hamada.hilal.Audio469734.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistManagerFilter.addAction("com.dev.app.hamada.hilal.Audio469734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                playlistManagerFilter.addAction("com.dev.app.hamada.hilal.Audio469734.PlaylistManager.broadcast.ERROR");
                playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            }
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // The cache receiver listens only for the cache service's LOADED broadcast.
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
        }

        // Refreshes the controls against whatever service reference is still held;
        // onServiceConnected refreshes them again once binding completes.
        refreshPlayerUi();
	}

	/**
	 * Tears down what onStart set up: saves an expandable list, cancels the cache pass, unbinds
	 * both services (also when a bind is still pending), unregisters the receivers and stops the
	 * blinker.
	 */
	@Override
	protected void onStop() {

		super.onStop();

        // A save already running in the manager is not requested a second time.
        if (playlistExpandable && !Audio469734_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

		// The blink restarts from onServiceConnected when the service is bound again while paused.
		timeBlinker.stop();
		// Leaves the time visible while the screen is stopped.
		resetTimeBlink();

		// Dropping the views makes setTrackTitle and refreshPlayerUi look them up again, and a
		// null seekBar keeps progressUpdater from rescheduling.
		trackTitleView = null;
		seekBar = null;

		// The spinner is stopped and no start is kept waiting.
		hideRefreshAction();
	}

	/**
	 * A swatch colour of -1 means none: the toolbar colour is kept and only the control colours
	 * are applied again.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
		if (toolbarSwatchColor != -1) {
			toolbarColor = toolbarSwatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
		}

		applyToolbarColor(textColor);
	}

	private int toolbarColor;

	private int lastDisplayRotation = -1;

    @Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Works out controlColor and indicatorColor and paints the controls and indicators with them.
	 * A textColor of -1 means take the primary text colour of the toolbar theme; if that theme
	 * attribute does not resolve, the previous controlColor stays.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
				controlColor = textColor;
			}
		}
		else {
			controlColor = textColor;
		}
		// indicatorColor starts as controlColor and is replaced by
		// ThemeUtils.getSecondaryTextColor when the toolbar theme resolves.
		indicatorColor = controlColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), controlColor);
        }

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(controlColor);
		}
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(controlColor);
		}
		
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleModeImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleModeImage != null) {
			shuffleModeImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatModeImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeImage != null) {
			repeatModeImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(controlColor);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save it
	 * afterwards. The manager is first given, through its static setter, a list built from path,
	 * modes and owner class only; PlaylistManagerReceiver picks up the result.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469734.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469734_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio469734/playlist_898468_532887_469734";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

        builder.ownerClassName = getClass().getName();

		Audio469734_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469734_track_files);
		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469734_track_titles);
		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469734_track_descriptions);
		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469734_track_types);
		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469734_playlist.json");
		// The manager saves to the same file name that loadPlaylist reads.
		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until an EXPANDED broadcast, an expansion error or onStop hides it.
		showRefreshAction();
	}

    /**
     * cacheDuration is the maximum age in milliseconds of a saved list the manager may load;
     * onCreate passes 0 while restoring track info, otherwise one day.
     */
    private void loadPlaylist(long cacheDuration) {
        Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469734.PlaylistManager.action.LOAD", null, this, Audio469734_PlaylistManager.class);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469734_playlist.json");
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheDuration);
        startService(intent);
    }

    private PlaylistLoader playlistLoader;

    /**
     * Starts the cache pass once the list and the cache service are there; a pass still running is
     * replaced.
     */
    private void startCacheSync() {
        if ((playlist == null) || (audioCacheService == null)) {
            return;
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // An AsyncTask can run only once, so each pass needs a new instance.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

	/**
	 * Shows the current list, creating the adapter on first use and swapping its list afterwards.
	 * It then starts a cache pass, scrolls to the saved row and, if the service is bound, plays a
	 * waiting autoplay track unless that would interrupt playback on this list.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469734));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Autoplay starts only when the service is stopped, or paused on another list.
					// Example: a service paused on this list with autoPlayTrack 2 plays nothing,
					// and the request is still dropped.
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				}
				else {
					// With no autoplay waiting, the method ends here.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

    /**
     * Makes a row current and asks the service to play it. The item is read from the adapter; a
     * null item or a missing service does nothing beyond updating the index.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this screen's whole list, replacing any other list it was
                // playing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", position);

                startService(intent);

                // Nulling the title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // If the service is not bound, the play intent is also used to bind it, so
                // onServiceConnected refreshes the controls; otherwise refreshPlayerUi runs now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

	/**
	 * Preferences are the source of truth; the list and then the service are asked only when
	 * preferences are unavailable. A stored name that is not a RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatMode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same lookup as getRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with
	 * SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(shuffleMode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

    /**
     * Applies the mode to the service and the list, updates the indicator and writes it with
     * commit, so the next getRepeatMode already reads it. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

	/**
	 * Switching to SHUFFLE reshuffles the activity's list; switching to SEQUENTIAL only sets the
	 * mode, with no reordering here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled again only when hasSameOrder reports a different
				// order from the activity's list.
				boolean samePlaylist = false;
				if (playlist != null) {
					samePlaylist = serviceList.hasSameOrder(playlist);
				}
				if (!samePlaylist) {
					serviceList.shuffle();
				}
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When the service plays this
     * list, the bar's max is the track duration and polling starts if it is playing; otherwise the
     * bar is disabled and everything shows 0:00 and no_track.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServiceOnCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A title is written only when the title view has not been looked up, no text
					// is recorded or no_track is shown, so an error or a newer broadcast text
					// stays.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTime(totalTime);

                    // Starts progressUpdater, which then reschedules itself every second while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
								// Dragging while the service plays another list moves only the
								// time label, not the player.
								if (isServiceOnCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Without this list on the service the bar is disabled and reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                // The displayed list doesn't necessarily show the service's playlist.
                // If not, make sure no item is shown as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when both the service and the list exist and the list is the same as the
     * service's; most controls and every service broadcast go through it.
     */
    private boolean isServiceOnCurrentPlaylist() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stops the blinker and forces the time visible; without a current-time view nothing is done.
     */
    private void resetTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows pause only while playing this list and play otherwise, so one of the two is visible at
     * a time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying) {
            if (isServiceOnCurrentPlaylist()) {
                showPause = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * NO_POSITION, meaning no row is fully visible, is stored as 0; refreshPlaylistView scrolls
	 * back to the stored listIndex.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {

		Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469734.PlaylistManager.action.SAVE", null, this, Audio469734_PlaylistManager.class);
		intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469734_playlist.json");
		// The list reaches the manager through its static setter before the SAVE intent starts it.
		Audio469734_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The view is looked up once and kept until the field is set back to null.
	 */
	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

    /**
     * SEQUENTIAL shows the shuffle icon in indicatorColor; SHUFFLE keeps the current icon and uses
     * controlColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = indicatorColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * OFF shows the repeat icon in indicatorColor; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the repeat icon, both ending in controlColor from the filter set after the
     * switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = indicatorColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = controlColor;
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, read and written by the mode
     * getters and setters.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * statusText is updated even when the view is not found, so onSaveInstanceState still saves
     * the text.
     */
    private void setTrackTitle(String text) {
		statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

	/**
	 * False for a null URL or the URL that last failed; true otherwise.
	 */
	private boolean hasNewHtml(String url) {
		if ((url != null) && (!url.equals(lastBadHtml))) {
			return true;
		}
		return false;
	}

    /**
     * Turns a lookup result into dialog 2. The task and item are cleared first, then the work is
     * posted to the main-thread handler: the spinner is removed, the fields are filled and dialog
     * 2 is shown.
     */
    private void onTrackInfoReady(AudioItem item, final StreamInfo streamInfo) {

        trackInfoTask = null;
        trackInfoItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            final AudioItem finalItem = item;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio469734.this.removeDialog(3);
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String separator = System.getProperty("line.separator");
                        // Example: title "Radio" with stream description "Jazz" gives "Radio", two
                        // line separators and "Jazz"; an empty description leaves "Radio".
                        Audio469734.this.trackInfoTitle = (streamInfo.getDescription().length() > 0) ? (finalItem.title + separator + separator + streamInfo.getDescription()) : finalItem.title;
                        String shoutcast = "";
                        // A non-zero status reads as online, zero as offline. The block lists
                        // status, current and unique listeners, peak, maximum and bitrate on
                        // separate lines.
                        String connectionStatusText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += connectionStatusText;
                        shoutcast += separator;

                        String currentListeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        shoutcast += currentListeners;
                        shoutcast += separator;

                        String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        shoutcast += peakListeners;
                        shoutcast += separator;

                        String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        shoutcast += maxListeners;
                        shoutcast += separator;

                        String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        shoutcast += bitrate;

                        Audio469734.this.trackInfoShoutcast = shoutcast;
                    }
                    else {
                        Audio469734.this.trackInfoTitle = finalItem.title;
                        Audio469734.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for every result here, so dialog 2 hides
                    // those blocks; the description comes from the playlist item.
                    Audio469734.this.trackInfoArtist = "";
                    Audio469734.this.trackInfoAlbum = "";
                    Audio469734.this.trackInfoYear = "";
                    Audio469734.this.trackInfoDescription = finalItem.description;
                    Audio469734.this.trackInfoScrollY = 0;
                    Audio469734.this.showingTrackInfo = true;
                    Audio469734.this.showDialog(2);
                    Audio469734.this.hasNewHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info listeners take on this screen when a track-info result arrives.
     */
    static void deliverStreamInfo(Audio469734 activity, AudioItem item, StreamInfo streamInfo) {
        activity.onTrackInfoReady(item, streamInfo);
    }

    /**
     * Gives other classes in this package a way to clear the private lookup fields.
     */
    static void clearTrackInfoTask(Audio469734 activity) {
        activity.trackInfoTask = null;
    }

    static void clearTrackInfoItem(Audio469734 activity) {
        activity.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio469734 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Final step of setting a sound: checks that external storage is mounted, the index is valid,
     * the item is not a live stream and, for ringtones, that the device has telephony, then passes
     * the item, the playlist folder and the RingtoneManager type to SetRingtoneService. Each
     * failed check shows a toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Unable to set live stream as ringtone/notification/alarm
                        String type = getSoundTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a telephony device
                    if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String type = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. setAsSound's callers pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int stringId = -1;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        String name = getString(stringId);
        return name;
    }

    /**
     * Reports telephony unless the manager says PHONE_TYPE_NONE; a null TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	// Starts or restarts the refresh indicator.
	// If the menu option isn't available yet, this remembers to start it when ready.
	private void showRefreshAction() {
		// Expanding the action view shows the spinner; startProgressWhenReady puts that off until
		// onCreateOptionsMenu finds the item.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

	// Stops the refresh indicator.
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

    /**
     * Before API 23 write-settings access needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

}
