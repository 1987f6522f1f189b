/*
 * Drives an audio playlist screen: it builds or requests a playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, seek and track changes to a bound AudioService through intents and
 * direct calls. Two service connections made in onStart and released in onStop fill the playback
 * and cache service references. Four local broadcast receivers registered in the same window push
 * state, position, title, playlist and cache events back into the views. The playlist field is
 * shared by the UI, the service and a background CacheSyncTask, which reconciles each item's cache
 * state after a connect, load or cache event. Shuffle and repeat modes persist in app preferences
 * and are applied to both the local and the service list, while track info, sound setting and
 * sharing run from a per-row context menu whose permission steps carry the chosen action in
 * pending fields.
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
 * Acts as its own click, row-click and row-context-menu listener, so PlaylistAdapter reports row
 * taps and long presses straight to onItemClick and onCreateItemContextMenu, and the control
 * buttons wired in onCreate all land in onClick.
 */
public class Audio469741 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Context menu groups
    private static final int SET_RINGTONE_GROUP = 1;
    private static final int SET_NOTIFICATION_SOUND_GROUP = 2;
    private static final int SET_ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    /**
     * onContextItemSelected switches on the group id to pick the action, while the item id of each
     * entry carries the row index, so these group values must stay distinct from one another (1 to
     * 4, 6, and 11 to 19).
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_FROM_CACHE_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_GROUP = 18;
    private static final int DELETE_CACHE_GROUP = 19;
    /**
     * Every entry this class adds uses the same order value, so entries keep the order in which
     * they are added.
     */
    private static final int MENUITEM_ORDER = 0;

    // Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the two managed dialogs; showing GETTING_TRACK_INFO_DIALOG starts the info fetch in
     * onPrepareDialog, and the fetch result later shows TRACK_INFO_DIALOG through showTrackInfo.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Sound types passed to the ringtone service
    private static final int RINGTONE_TYPE = 1;
    /**
     * Passed as the type extra to SetRingtoneService and mapped to a label by getTypeLabel, which
     * throws for any value other than these three.
     */
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 4;

    // Request codes
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    /**
     * The three storage request codes come back through onRequestPermissionsResult and choose
     * which sound type is set; REQUEST_WRITE_SETTINGS is the activity result code for the system
     * write-settings screen and differs from all three.
     */
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean ready = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and both
     * share paths pass it to AppNameHelper when no track text is available.
     */
    int appNameResId = -1;
    private int lastRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists and carried
     * across recreation in the saved state, since onCreateOptionsMenu reads it after onCreate.
     */
    private boolean needRefreshAction;

    /**
     * True when the track type and file arrays describe a list the playlist manager must expand;
     * it picks the load path in onCreate, the save in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayIndex comes from the launching intent and is -1 when absent; it and
     * playFirstOnConnect are each consumed once, either in onServiceConnected or in
     * refreshPlaylistView, whichever runs with both a list and a service.
     */
    private boolean playFirstOnConnect;
    private int autoPlayIndex = -1;

    private boolean retainingInstance;
    /**
     * Carry the sound-setting request code and row index across the asynchronous permission and
     * settings steps; -1 in either means nothing is pending, and every exit path of those steps
     * sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * refreshItem is null before the options menu exists or when its refresh entry was removed;
     * progressWhenReady remembers a refresh animation asked for in that window so
     * onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;

    /**
     * Track info dialog state: the strings fill the dialog sections, and they are saved in
     * onSaveInstanceState and read back in onCreate so a recreated activity can rebuild the dialog
     * with the same text.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; it is saved as a Parcelable so a recreated activity
     * knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * isDifferentHtml compares stream uris against this value and equal ones skip the HTML fetch;
     * volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen; after onServiceConnected adopts the service's list it can be the
     * very same object, so index and mode changes made here then also reach the service.
     */
    private Playlist playlist;

    private PlaylistLoader playlistLoader;

    /**
     * Last text given to setTrackTitle, even when no view was found; compared with the no_track
     * string to decide whether a stop should blank the title, and saved across recreation.
     */
    private String statusText;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * At most one sync task is tracked; startCacheSync cancels the previous one before starting
     * another, and onStop cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created on first use by showToast and then reused for each later message.
     */
    private Toast toast = null;

    /**
     * Both start at the same preset color and are replaced by applyToolbarTheme; secondaryColor
     * tints the shuffle and repeat icons when their mode is off, primaryColor the active icons and
     * the other controls.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private int toolbarColor;

    private View trackInfoView;

    /**
     * serviceBinding is true from bindService until unbind, so onStart does not bind twice while a
     * connection is still pending; serviceBound is set by the connection callback once the service
     * is connected.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Takes bindService's return value in onStart and is set again by the connection callback.
     */
    private boolean cacheBound;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Each receiver is registered with the local broadcast manager in onStart and unregistered and
     * set to null in onStop; a null field is how onStart knows it must register again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Gate the context-menu entries and the share action; onContextItemSelected checks the flags
     * again before acting on an entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each blinker tick shows the time view when this was true, hides it otherwise, then flips it,
     * so successive ticks alternate visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Built while the activity is created on the main thread, so runnables posted to it from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Runs on each bind to AudioService: it takes the service reference, redraws the controls,
     * reconciles this screen's list with the service's list, then starts any pending auto play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Get pointer to audio service
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A session of this same list that is paused resumes the blinking time display, which
            // onStop had stopped.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist trackList = audioService.getPlaylist();

                // A non-empty service list that isSameAs the local one replaces it, so screen and
                // service then share one object and one current index; a non-empty list of another
                // kind is left alone and the local list stays separate from it.
                if (trackList != null && trackList.size() != 0) {
                    if (playlist.isSameAs(trackList)) {
                        playlist = trackList;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(trackList);
                        }
                    }
                } else {
                    // With no service list or an empty one, the service receives this screen's
                    // list without auto play.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch index wins over playFirstOnConnect, and both are cleared after use so a
                // later rebind does not restart playback; for example AutoPlayTrack 2 plays row 2
                // once and sets autoPlayIndex back to -1.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }

            // Icons reflect the stored modes, and the cache sync can now compare cache states
            // against the service's current track.
            updateModeIcons();
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // disconnect from service
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart; on connect it selects the shared cache file, merges this screen's own
     * cache file into it, and reruns the cache sync now that the service is there.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Get pointer to cache service
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // The selection comes before the merge, so the merge targets the selected file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio469741_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // disconnect from service
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the current-time view, giving the paused blink; startBlinking and
     * stopBlinking drive it, and onStop stops it as well.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after use, so the view state lags the flag by one tick.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself on the seek bar every second while playing;
     * once the service stops playing it is not reposted, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                String positionText;

                // -1 stands for no known position, in which case the time text falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    positionText = "0:00";
                }

                setCurrentTimeText(positionText);

                // reschedule this Runnable while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reacts to the cache service's LOADED broadcast by rerunning the cache sync, so rows pick up
     * the cache states that were just loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Handles results from the playlist manager service: a loaded or expanded list replaces the
     * local one, a missing saved list triggers an expansion, and among the error statuses only a
     * failed expansion changes the UI, by stopping the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying;
            Playlist.RepeatMode currentRepeatMode;
            Playlist.ShuffleMode currentShuffleMode;
            Playlist loadedPlaylist;

            if ("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: the service counts as playing this screen's list when
                // it has no list or its list isSameAs the old local one, and only then is it
                // handed the new list below.
                isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences and written onto the loaded list so it
                // follows the user's current shuffle and repeat settings.
                currentRepeatMode = getRepeatMode();
                currentShuffleMode = getShuffleMode();
                loadedPlaylist = Audio469741_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The service's list is synced before the view is rebuilt, so the loaded
                    // list's current index and player state are set when the adapter draws it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saving right after the swap stores the loaded list with the current modes
                    // applied.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved list could be loaded, so the list is built again from the resource arrays.
            if ("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same swap as PLAYLIST_LOADED but without a save, since the expand request already
            // carries SAVE_AFTER_EXPANDING; it also ends the refresh animation that expandPlaylist
            // started.
            if ("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                currentRepeatMode = getRepeatMode();
                currentShuffleMode = getShuffleMode();
                loadedPlaylist = Audio469741_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // A completed save needs no change on screen.
            if ("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }

                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                return;
            }
            if ("com.dev.app.hamada.hilal.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }

    /**
     * Turns service broadcasts into control updates; each event is dropped unless the service is
     * working on this screen's list, so playback started from another list does not change these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            AudioService.PlaybackState playbackState;
            String text = null;

            // The check runs before the action is read, so even error broadcasts are dropped when
            // this list is not active.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.dev.app.hamada.hilal.extra.STATE");

                intent.getIntExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);

                // A null state extra or a name the enum does not define makes valueOf throw.
                playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                // Preparing shows the new title, a zeroed bar and time, and the pause button
                // before playback actually starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    break;
                // Playing redraws everything, which also sets the bar's range and restarts
                // position polling.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused keeps the position but blinks the time to mark the pause.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                // onStop cleared the seek bar reference, so it is looked up again before zeroing.
                case Stopped:

                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // Any title other than the no_track text is blanked on stop, while no_track
                    // itself is left in place.
                    if (Audio469741.this.statusText != null && !Audio469741.this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;
                default:
                    break;
                }

                // Rows show each track's play state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            // The position extra defaults to 0 when absent, which shows 0:00.
            if ("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.hamada.hilal.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            }
            if ("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                text = intent.getStringExtra("com.dev.app.hamada.hilal.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; a real title that arrives while stopped is
                // blanked when the title does not show no_track, which keeps a stopped screen from
                // showing an old title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Audio469741.this.statusText != null &&
                            !Audio469741.this.statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
                return;
            }
            if ("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED".equals(intentAction)) {
                return;
            }
            // An error message replaces the title only when the broadcast carries one.
            if ("com.dev.app.hamada.hilal.broadcast.ERROR".equals(intentAction)) {
                text = intent.getStringExtra("com.dev.app.hamada.hilal.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row; each entry's item id is the row index, which
     * onContextItemSelected reads back as the track position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(itemIndex);

        // A null item still gets the sound and share entries, under a generic header and without
        // the track info entry.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_GROUP, itemIndex, MENUITEM_ORDER, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only when hasCellularService reports a phone, which it also does
        // when no telephony service is returned.
        if (ringtoneEnabled && hasCellularService()) {
            menu.add(SET_RINGTONE_GROUP, itemIndex, MENUITEM_ORDER, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(SET_NOTIFICATION_SOUND_GROUP, itemIndex, MENUITEM_ORDER, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(SET_ALARM_SOUND_GROUP, itemIndex, MENUITEM_ORDER, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_GROUP, itemIndex, MENUITEM_ORDER, R.string.audio_context_menu_share);
        }

        // The player and cache entries depend on whether this row is the current track of the list
        // the service is working on.
        PlaylistAdapter.addPlayerAndCacheEntries(menu, itemIndex, isPlaylistActive() && playlist.isCurrentIndex(itemIndex),
                audioService, cacheService, audioItem);
    }

    /**
     * Tints the player controls from a text color: -1 means derive it from the toolbar theme, and
     * a theme that cannot be resolved keeps the previous primary color. The secondary color then
     * comes from the theme with the primary color as its fallback.
     */
    private void applyToolbarTheme(int color) {
        // If no color is given, take the primary color from the toolbar theme
        if (color == -1) {
            int idToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (idToolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, idToolbarTheme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // Use primary color as default for the secondary color
        this.secondaryColor = this.primaryColor;

        int idToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (idToolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, idToolbarTheme), this.primaryColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat take the secondary color here; updateShuffleIcon and updateRepeatIcon
        // switch them to the primary color when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Overrides the base hook that supplies toolbar colors; a -1 background leaves the controls'
     * background as it is, and a -1 text color makes applyToolbarTheme use the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores saved state, then picks where the playlist comes
     * from: a manager job already running, a load of the saved expanded list, or a list built here
     * from the resource arrays. Binding to the services waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469741_activity_title);

        // setInflatedId(View.NO_ID) keeps the inflated layout's own root id instead of giving it a
        // new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // RecyclerView code
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets adapter changes skip a relayout of the RecyclerView itself.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // End setup list code

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean trackInfoPending;

        // A saved track-info item means a fetch was running; trackInfoPending then becomes true,
        // which changes the age argument given to loadPlaylist below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // lastBadHtml is stored under the "LastBad7Html" key, and onSaveInstanceState uses
            // the same key.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restoring the title through setTrackTitle also sets statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();

        // The launch extra is read only on a fresh start, so recreation does not replay the auto
        // play.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is already loading, no new request is sent and its broadcast will
        // deliver the list; only a fresh start then recomputes expandability, since a restored
        // state already has it.
        if (!Audio469741_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469741_track_types, R.array.Audio469741_track_files);

            if (playlistExpandable) {
                // Set flag here since onCreateOptionsMenu not called if loading in progress
                needRefreshAction = true;
                // Keep the saved playlist while track info is shown or being fetched
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that needs no expansion is built here from the resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio469741/playlist_898468_532887_469741";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this,
                        R.array.Audio469741_track_files,
                        R.array.Audio469741_track_titles,
                        R.array.Audio469741_track_descriptions,
                        R.array.Audio469741_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio469741_track_types, R.array.Audio469741_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio469741_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme for the theme's own colors until onToolbarSwatchReady supplies
        // others.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdLayout);
    }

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
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Lower-cases the type name and appends _event, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469741_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Saves all track info and refresh state; each key here must match its read in onCreate, or
     * that value comes back as null, false or 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services and registers the four receivers, each step guarded so a repeated
     * onStart does not bind or register twice; onStop reverses every step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before the callback does
        // not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startServiceIntent = new Intent("com.dev.app.hamada.hilal.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns whether binding began; the callback sets the flag again once
            // connected.
            cacheBound = bindService(new Intent("com.dev.app.hamada.hilal.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.hamada.hilal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.hamada.hilal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from whatever service reference is held now; onServiceConnected
        // redraws them once the bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position, player state and current track each time the screen leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is loading, cancels the cache
     * sync, unbinds both services, unregisters all receivers and stops the animations.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while a manager load is running, when the local list has not yet been replaced
        // by the loaded one.
        if (playlistExpandable && !Audio469741_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is also unbound, which is why serviceBinding is tested as well as
        // serviceBound.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These references are looked up again on demand, since the setters fetch their views with
        // findViewById when the field is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // Blinking starts again from onServiceConnected when the service rebinds in onStart.
        stopBlinking();
        blinker.stop();
    }

    /**
     * Dispatches a context entry by its group id, with the item id as the row index; -1 and
     * unknown groups go to the base class. Handled groups return true even when their checks fail
     * and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {

        case TRACK_INFO_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    // Showing the progress dialog runs onPrepareDialog, which starts the fetch for
                    // trackInfoItem.
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        case SHARE_GROUP:
            if (shareEnabled) {
                Intent sendIntent = null;
                String shareMessage = "";

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        shareMessage = buildNowPlayingText(audioItem);
                        // buildNowPlayingText returns an empty string for an item with neither
                        // title nor uri, so the share text names the app instead.
                        if (shareMessage.length() == 0) {
                            shareMessage = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                        }

                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                    return true;
                }
            }
            return true;
        case SET_RINGTONE_GROUP:
            if (ringtoneEnabled) {
                // Without the system write-settings permission the user is first sent to the
                // settings screen; the storage permission is checked after returning, in
                // onActivityResult.
                if (canWriteSettings()) {
                    setAudioWithPermission(REQUEST_STORAGE_FOR_RINGTONE, position);
                    return true;
                } else {
                    setWriteSettingsWithPermission(REQUEST_STORAGE_FOR_RINGTONE, position);
                    return true;
                }
            }
            return true;
        case SET_NOTIFICATION_SOUND_GROUP:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setAudioWithPermission(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    return true;
                } else {
                    setWriteSettingsWithPermission(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    return true;
                }
            }
            return true;
        case SET_ALARM_SOUND_GROUP:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setAudioWithPermission(REQUEST_STORAGE_FOR_ALARM_SOUND, position);
                    return true;
                } else {
                    setWriteSettingsWithPermission(REQUEST_STORAGE_FOR_ALARM_SOUND, position);
                    return true;
                }
            }
            return true;

        case DOWNLOAD_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Only cacheable, non-live items are downloaded; with no bound cache service the
                // request goes out as a service intent instead of a direct call.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.queueDownload(audioItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    return true;
                }
            }
            return true;

        case DOWNLOAD_AND_PLAY_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Downloads the item and then plays it: the play intent and a playlist load intent
                // are wrapped as PendingIntents so the cache service can fire them later, either
                // through a direct call or through a download intent.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // PendingIntents with equal intents and equal request codes resolve to the
                    // same one, so each wrapper takes its request code from IdGenerator.next().
                    int requestCode = IdGenerator.next();

                    Playlist thisPlaylist = playlist;
                    String itemTitle = audioItem.title;

                    Intent playIntent = new Intent("com.dev.app.hamada.hilal.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);

                    if (thisPlaylist != null) {
                        playIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_ID", thisPlaylist.id);
                    }

                    playIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_MANAGER_PREFIX", Audio469741_PlaylistManager.getActionPrefix());

                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.dev.app.hamada.hilal.extra.TITLE", itemTitle);
                    }

                    // The load intent names the same JSON file that savePlaylist and
                    // expandPlaylist write, and travels in the play intent as a PendingIntent.
                    Intent playlistLoadIntent = Audio469741_PlaylistManager.createLoadIntent(this,
                            "Audio469741_playlist.json");
                    PendingIntent restorePlaylistIntent;
                    restorePlaylistIntent = PendingIntent.getService(this,
                            IdGenerator.next(), playlistLoadIntent, 0);
                    playIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_LOAD_INTENT", restorePlaylistIntent);

                    PendingIntent playIntentWrapper;
                    playIntentWrapper = PendingIntent.getService(this, requestCode,
                            playIntent, 0);

                    if (playIntentWrapper != null) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playIntentWrapper);
                        } else {
                            Intent downloadIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY_INTENT", playIntentWrapper);
                            startService(downloadIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Leaves the switch to the shared return true at the end of the method.
                    break;
                }
            }
            return true;

        // Playing from cache and plain play both go through playTrackAt.
        case PLAY_FROM_CACHE_GROUP:

        case PLAY_GROUP:
            playTrackAt(position);
            break;

        case CANCEL_DOWNLOAD_GROUP:
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                	cacheService.cancelDownload(audioItem.uri);
                	return true;
                }
            }
            return true;
        case PAUSE_GROUP:
            // Pause and stop act only on the row the service is currently on, from this same list.
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
            }
            return true;
        case STOP_GROUP:
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return true;
            }
            return true;
        // Rewinds a track's saved progress: the current row of the active list is also seeked to
        // 0, while any other row only has its cache progress reset, which needs the cache service.
        case RESET_GROUP:
            if (audioService != null && playlist != null) {
            	boolean success = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                    }

                    success = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUrl(position), 0);
                    success = true;
                }

                if (success) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }

            return true;
        case DELETE_CACHE_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                    return true;
                }
            }

            return true;
        default:
            return super.onContextItemSelected(item);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Handles the control buttons: play, pause and stop go to the service, prev and next move the
     * service's list when active or only the local index otherwise, and the mode buttons cycle
     * shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        Intent playIntent;

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's list to the service and sends the list's current
                // index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // With no active session, prev and next only move the local current index and redraw
            // rows; nothing plays until play is pressed.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
            case OFF:
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * A row tap plays that row; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True when url is non-null and differs from lastBadHtml; while lastBadHtml is null, every
     * non-null url counts as different.
     */
    private boolean isDifferentHtml(String url) {
        if (url == null) {
            return false;
        }

        return !url.equals(lastBadHtml);
    }

    /**
     * Creates each managed dialog once; removeDialog drops the progress dialog so the next fetch
     * creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        View view = null;

        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            view = inflater.inflate(R.layout.audio_track_info, null);
            // Kept so onPrepareDialog fills this layout and onSaveInstanceState reads its scroll
            // view.
            trackInfoView = view;

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

            break;
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progdialog = new ProgressDialog(this);
            progdialog.setMessage(getString(R.string.getting_track_info));
            progdialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels a running fetch, clears the pending item and
            // drops the dialog; with no task held, cancelling does none of this.
            progdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });

            dialog = progdialog;
            break;
        default:
            return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown: for the info dialog it fills each section or hides
     * it by whether its string is empty, and for the progress dialog it starts the fetch that fits
     * the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section shows its heading, divider and text together or hides all
                // three, so no empty heading remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        {
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is restored in a post, after layout, so the saved
                                // offset lies within the content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case GETTING_TRACK_INFO_DIALOG:
            AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                // Live streams use an HTML fetch of the stream uri; other items read their info
                // from an asset file descriptor or from the uri as a stream.
                if (audioItem.type.isLiveStream()) {
                    String url = audioItem.uri;

                    // A fetch starts only when the stream uri differs from lastBadHtml. A null
                    // uri, or the same one as before, shows the dialog with empty stream info and
                    // no fetch.
                    if (isDifferentHtml(url)) {
                        trackInfoItem = audioItem;
                        AudioItemListener listener = new AudioItemListener(this, audioItem);
                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{url});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    AudioItemLoadListener listener = new AudioItemLoadListener(this, audioItem);

                    // Asset paths are relative to the playlist's folder when it has one; for
                    // example folder audio and uri a.mp3 open audio/a.mp3.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String filePath = audioItem.uri;
                            String audioFolder = playlist.folder;

                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filePath = audioFolder + "/" + filePath;
                            }

                            // On success the return leaves the fetch running; an IOException from
                            // openFd falls through to clear the fetch state and post
                            // AudioItemRunnable.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});

                            return;
                        } catch (final IOException iex) {
                            iex.printStackTrace();
                        }

                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new AudioItemRunnable(this, audioItem));
                            return;
                        }

                        return;
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});

                        return;
                    }
                }
            } else {
                // With no item to fetch for, TrackInfoErrorRunnable is posted on the handler.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;
        default:
            break;
        }

        return;
    }

    /**
     * Fetch result entry: clears the pending fetch at once, then on the UI thread removes the
     * progress dialog, fills the info fields from the item and any stream info, and shows the info
     * dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoItem = null;
        infoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // The test against StreamInfo.empty() is by reference, so only that returned
                    // instance counts as no stream info.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (streamInfo.getDescription().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getDescription();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        StringBuilder stringBuilder = new StringBuilder();
                        // A non-zero status reads as online; the five lines are status, current
                        // and unique listeners, peak, maximum and bitrate, joined by the platform
                        // line separator.
                        stringBuilder.append(getString((streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))).append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));

                        trackInfoShoutcast = stringBuilder.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set empty because this path does not fill them,
                    // so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Inflates the list menu, keeps or removes the share and refresh entries, and starts a refresh
     * animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so later start and stop calls can expand or collapse its
        // action view.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the stored modes each time the menu
     * is prepared; OFF and unknown repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkedItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleModeSubMenu.findItem(checkedItemId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();

            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;

                switch (mode) {
                case ONE_TRACK:
                    checkedItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem checkedItem = repeatModeSubMenu.findItem(checkedItemId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions; success false hands the item on to the base class, and only a false
     * result there makes this method return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        boolean success = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(mode, null);
                // Shuffle entries are applied here and then still passed to the base class.
                success = false;
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(mode, null);
                success = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    success = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }

                break;

            case R.id.share:
                String shareMessage = "";

                // Share text prefers the service's track, adding its uri when shareable; with no
                // track it describes the list's current item, and with neither it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }

                        shareMessage = shareMessage + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                break;

            // Refresh saves the scroll position and player state, then asks the manager to expand
            // the list again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                success = false;
                break;
        }

        if (!success) {
            boolean result = super.onOptionsItemSelected(item);

            if (!result) {
              return false;
            }
        }

        return true;
    }

    /**
     * Cancels any info fetch and drops the item and the service reference before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On returning from stopped, an expandable list follows the manager's last status: EXPANDED
     * starts a new expansion, SAVED requests a load with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio469741_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Back from the write-settings screen: with the permission granted and a request pending, it
     * goes on to the storage check; without it, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage permission request by setting the pending row as the sound chosen by the
     * request code; the pending fields are reset for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
        case REQUEST_STORAGE_FOR_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingTrackIndex, RINGTONE_TYPE);
            }
            break;
        case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingTrackIndex, NOTIFICATION_SOUND_TYPE);
            }
            break;
        case REQUEST_STORAGE_FOR_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingTrackIndex, ALARM_SOUND_TYPE);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list with the given maximum age; the
     * receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED results.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent loadPlaylistRequestIntent = new Intent("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.action.LOAD",
                null, this, Audio469741_PlaylistManager.class);
        loadPlaylistRequestIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469741_playlist.json");
        loadPlaylistRequestIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loadPlaylistRequestIntent);
    }

    /**
     * The list travels to the manager by setting its loaded playlist, not inside the intent, and
     * is set before the save request starts.
     */
    private void savePlaylist() {
        Intent savePlaylistRequestIntent = new Intent("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.action.SAVE",
                null, this, Audio469741_PlaylistManager.class);
        savePlaylistRequestIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME",  "Audio469741_playlist.json");
        Audio469741_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistRequestIntent);
    }

    /**
     * Starts a manager expansion: a list built from the path and current modes, without the
     * resource arrays, goes into the manager's slot, the intent names the arrays to expand from,
     * and the result is saved to the JSON file. The refresh animation runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent fetchRequestIntent = new Intent("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio469741_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio469741/playlist_898468_532887_469741";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio469741_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        fetchRequestIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469741_track_files);
        fetchRequestIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469741_track_titles);
        fetchRequestIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469741_track_descriptions);
        fetchRequestIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469741_track_types);
        fetchRequestIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469741_playlist.json");
        fetchRequestIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(fetchRequestIntent);

        startRefreshAnimation();
    }

    /**
     * Looks the view up when the field is null, so it keeps working before the controls are first
     * found.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when the view cannot be found; the view is looked up again after
     * onStop or playTrackAt cleared it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Redraws the controls from the service: with an active session it sets the bar range, title,
     * times and button state and restarts position polling; otherwise it resets everything to the
     * idle no_track state and redraws the rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    int position;
                    String positionText;

                    seekBar.setMax(duration);

                    // The service title is applied only when the title view was dropped, no title
                    // is known, or it still shows no_track, so an error text in the title survives
                    // a redraw.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    duration = audioService.getDuration();

                    // A -1 duration means unknown and shows 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // keep the seek bar updated while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when this list is active, but the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                String progressText;

                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }

                                progressText = TimeFormatter.format(progress);
                                setCurrentTimeText(progressText);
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The service is working on this screen's list when a reference is held and its list isSameAs
     * the local one; most UI updates depend on this test.
     */
    private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

    /**
     * Exactly one of play and pause is shown: pause only while playing this screen's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs the time view, which it forces visible after stopping the blinker so the blink never
     * ends hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view; before the menu exists progressWhenReady defers the
     * start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action when the menu has it, and always clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Binds the list to a new or existing adapter, restores the saved scroll position, reruns the
     * cache sync, then consumes any pending auto play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        int firstCompletelyVisibleIndex = 0;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio469741));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState; it reads 0 when never saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            firstCompletelyVisibleIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisibleIndex);
            }
        }
        startCacheSync();

        if (playlist != null && audioService != null) {
            boolean playlistIsActive;

            if (autoPlayIndex >= 0) {
                playlistIsActive = playlist.isSameAs(audioService.getPlaylist());

                // Auto play starts only when the service is stopped or paused on another list; a
                // session playing anything, or paused on this list, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (!playFirstOnConnect) {
                return;
            } else {
                playlistIsActive = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrackAt(0);
                }
            }

            playFirstOnConnect = false;
        }
    }

    /**
     * Plays a row: marks it current, gives the service this list without auto play and sends a
     * play intent with the index, binding too when not yet bound. Nothing is sent when the adapter
     * has no item at that index or no service reference is held.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            Intent playIntent;

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service's list does not match the local one but isSameAs the loaded one, the
        // loaded copy takes over the service's current item; a service list of another kind ends
        // the sync before setPlaylist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if the loaded list's item there is the
                    // playing one. Otherwise the item is searched for in the loaded list,
                    // first by equality and then by uri. For example, a service index of 3 whose
                    // item no longer matches becomes whatever position the playing uri has in the
                    // new list.
                    if (index == -1 || !loadedPlaylist.isValidIndex(index) ||
                            !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded list takes the service's player state so its rows show the same
                // playback state.
                loadedPlaylist.playerState = audioService.getState();
            }

            // Reached with no service list, with a matching one, or after the index sync; the
            // service then holds the loaded list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles the cache states with the list once the list and the cache service are there; a
     * run still going is replaced.
     */
    private void startCacheSync() {
        if (playlist == null || cacheService == null) {
            return;
        }
        // cancel(true) asks for interruption, and doInBackground checks isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * A cache file counts only when the name is non-empty and the file exists under the service's
     * cache path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Walks the list off the UI thread, correcting each item's cache flags against the files
     * present and the current playback, and redraws the rows only if something changed. It reads
     * the activity's fields through the activity reference set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio469741 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist cachedPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean updatedStatus = false;

            if (cachedPlaylist == null || activity.cacheService == null) {
                return new Boolean(updatedStatus);
            }

            // Both cache settings are read once per run.
            boolean isCachingAllowed = CacheSettings.isEnabled();
            boolean autoDownload = CacheSettings.isAutoDownload();

            if (audioService != null) {
                boolean playlistIsActive = cachedPlaylist.isSameAs(audioService.getPlaylist());
                // When another list is active, currentItem is AudioItem.empty(), which the loop
                // compares each row against.
                AudioItem currentItem = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();
                int max = cachedPlaylist.size();

                for (int index = 0; index < max && !isCancelled(); ++index) {
                    AudioItem audioItem = cachedPlaylist.getItem(index);

                    if (audioItem != null) {
                        String url = audioItem.uri;
                        boolean areSameTrack = audioItem.isSameAs(currentItem);

                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // A cached item whose file is gone, or with caching off, loses its
                            // cached flag; a downloaded but unflagged item gains the flag when its
                            // file is there, otherwise it returns to NONE.
                            if (cacheItem.cached) {
                                if (!(isCachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setCachedFlag(url, false);
                                    updatedStatus = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setCachedFlag(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                updatedStatus = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued item is queued again when auto download is on; a row marked
                            // PLAYING or STREAMING that is not the current track of the active
                            // list becomes STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playlistIsActive || !areSameTrack)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                updatedStatus = true;
                            }
                        }

                        // Only the row the service is on, from this list, gets a live state:
                        // STREAMING or PLAYING while playing, PAUSED when paused; any other player
                        // state leaves it as it was.
                        if (!(playlistIsActive && areSameTrack)) {
                            continue;
                        }

                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                        } else if (audioService.isPaused()) {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }

                        updatedStatus = true;
                    }
                }
            } else {
                // With no service reference, only the cached-flag checks run and play states keep
                // their stored values.
                int max = cachedPlaylist.size();

                for (int index = 0; index < max && !isCancelled(); ++index) {
                    AudioItem audioItem = cachedPlaylist.getItem(index);

                    if (audioItem != null) {
                        String url = audioItem.uri;

                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.cached) {
                                if (isCachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setCachedFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (isCachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setCachedFlag(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            updatedStatus = true;
                        }
                    }
                }
            }

            return new Boolean(updatedStatus);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedStatus = (Boolean) result;

            // Redraws only after a change and only when the task was not cancelled.
            if (!isCancelled() && updatedStatus && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds a share line: the title with artist, album and year in brackets, then the uri when
     * shareable; an item without a title gives just its uri. For example title T, artist A and
     * year 1999 give T (A, 1999), wrapped by the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String title = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }

        // An empty item part gives "", so the caller falls back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Checks the storage permission before setting a sound: when granted it sets the sound at once
     * and clears the pending fields; otherwise it asks, first showing a rationale dialog when the
     * platform says one is due, and onRequestPermissionsResult completes the request.
     */
    private void setAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is sent so the permission result maps
                                    // back to the sound type that was chosen.
                                    ActivityCompat.requestPermissions(Audio469741.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                } // switch
                            } // onClick()
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE:
                setAudioAs(trackIndex, RINGTONE_TYPE);
                break;
            case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
                setAudioAs(trackIndex, NOTIFICATION_SOUND_TYPE);
                break;
            case REQUEST_STORAGE_FOR_ALARM_SOUND:
                setAudioAs(trackIndex, ALARM_SOUND_TYPE);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in turn for mounted storage, a list, a valid index, a non-live item and, for
     * ringtones, a phone, toasting the reason at the first failure; then passes the item, folder
     * and type to SetRingtoneService.
     */
    private void setAudioAs(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasCellularService() && type == RINGTONE_TYPE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * Maps a sound type to its label string; any other type throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelId = 0;

        switch (type) {
        case RINGTONE_TYPE:
            labelId = R.string.ringtone;
            break;
        case NOTIFICATION_SOUND_TYPE:
            labelId = R.string.notification_sound;
            break;
        case ALARM_SOUND_TYPE:
            labelId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * Stores the pending request and asks whether to open the system write-settings screen for
     * this package; onActivityResult resumes from REQUEST_WRITE_SETTINGS.
     */
    private void setWriteSettingsWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dev.app.hamada.hilal"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        } // switch
                    } // onClick()
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio469741.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Counts the device as having a phone unless telephony reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having one.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasCellular = telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasCellular;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Shuffle off and unknown modes set the icon with the secondary tint; shuffle on keeps the
     * current image with the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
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
    }

    /**
     * Applies the mode to the local and the service list, shuffling each on SHUFFLE, updates the
     * icon, then stores the mode under PLAYLIST_MODE and shows any message.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // A service list with the same order as the freshly shuffled local one, as
                    // when both are one object, is not shuffled again.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The enum name is stored so getShuffleMode can parse it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain icon in the secondary tint, ALL_TRACKS the plain icon
     * in the primary tint, ONE_TRACK the repeat-one icon in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (mode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on the service and the local list, updates the icon, stores it under
     * REPEAT_MODE and shows any message.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // Reuse a single toast so messages replace each other
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Reads the stored mode, OFF when absent; valueOf throws on a stored name the enum does not
     * define. The list and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * This named file holds the shuffle and repeat modes; scroll position and player state go to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when none is, for refreshPlaylistView to scroll back
     * to, plus the list's player state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstCompletelyVisibleIndex == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
}
