/*
 * Shows one audio playlist as a list with a control bar, and drives playback through the bound
 * AudioService by sending it play, pause, stop, previous and next actions as service intents, then
 * redrawing the bar from its state and its local broadcasts. The playlist is either built straight
 * from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio469728_PlaylistManager, which hands the result back through its static current playlist and
 * a broadcast. onStart binds AudioService and AudioCacheService and registers four local
 * receivers, and onStop undoes all of it; the activity keeps its own playlist, and the service's
 * playlist replaces it when the two match. A CacheSyncTask reconciles download and play states in
 * the cache service with the list once the list and both services are present. Shuffle and repeat
 * modes live in shared preferences and are pushed to both playlists, and per-track context actions
 * cover track info, sound settings, sharing and caching.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

import com.dev.app.hamada.hilal.CacheItem.CacheState;
import com.dev.app.hamada.hilal.Playlist.RepeatMode;
import com.dev.app.hamada.hilal.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one playlist screen. It is its own click listener for the control buttons, and the
 * adapter's row-click and context-menu listener. Context menu items carry the track index as their
 * item id and the action as their group id: 6 info, 1 ringtone, 2 notification, 3 alarm and 4
 * share, with 11 to 19 for the play, pause, stop and cache actions that onContextItemSelected
 * dispatches.
 */
@SuppressWarnings("unused")
public class Audio469728 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Toolbar swatch colour, copied here only when the swatch gives a value other than -1, and
     * used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * String resource id of the app name, -1 until onCreate resolves it through AppNameHelper;
     * share actions fall back to this name when a track gives no text.
     */
    int appNameResId = -1;
    /**
     * Playlist shown in the list. It stays null until built or loaded. onServiceConnected replaces
     * it with the service's instance when the two match, and the load and expand broadcasts
     * replace it with the manager's playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of placing it in the action
     * bar.
     */
    private boolean shareMenuVisible = true;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu; it
     * is saved and restored with the instance state.
     */
    private boolean needRefresh;
    /**
     * Refresh menu item whose action view is expanded to show progress; null before the menu
     * exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is asked for before refreshItem exists, so onCreateOptionsMenu
     * can start it once the menu is built; cleared as soon as the animation starts or stops.
     */
    private boolean progressPending;
    /**
     * When true, track 0 is played once both the service and the playlist are present; onCreate
     * resets it to false and each consumer clears it after one use.
     */
    private boolean pendingAutoPlay;
    /**
     * Whether the track arrays describe a playlist that the playlist manager must expand, rather
     * than one built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation read in onCreate, or -1 when no default display was returned.
     */
    private int rotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;
    /**
     * Shared by every instance of this screen, and asked by isParentReachable whether the parent
     * screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabled = true;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1 when
     * none. It outlives the system permission and settings screens, so the result callbacks know
     * what to set.
     */
    private int pendingType = -1;
    /**
     * Track index paired with pendingType, -1 when none; both are cleared together once the
     * request is granted, refused or cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Running track-info lookup started for dialog 3. It is cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared when a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Track whose info is being looked up. It is saved in the instance state, and finding it on
     * restore counts as a restored lookup in onCreate.
     */
    AudioItem pendingTrack;
    /**
     * Declared volatile so a write made on one thread is seen by reads on another. isNewHtml
     * compares a live stream's URI against it; an equal URI skips the HTML fetch and shows empty
     * stream info.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open. Its OK button and cancelling both clear it, and it
     * is saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and filled again in each
     * onPrepareDialog.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState reads it from the open
     * dialog, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for a new
     * track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. A null or empty text hides its section, except the title,
     * which falls back to a no-title string; all six are saved and restored.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when no title view is found. It is saved and
     * restored, and compared with the no_track placeholder to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * One toast reused by showToast, so a new message replaces the shown text rather than queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, skip, title and time views, and for enabled shuffle and repeat
     * indicators; applyThemeColors replaces this starting value.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for disabled shuffle and repeat indicators, derived from activeColor in
     * applyThemeColors.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * True once playerConnection has connected; cleared in onStop and on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so onStart does not bind twice and onStop
     * unbinds even a bind that has not connected yet.
     */
    private boolean serviceStarting = false;
    /**
     * Switches for the context menu entries; each one is checked both when the menu is built and
     * when its item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the next blink tick gives the current-time label; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * looper; used to move dialog work out of callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none; it is played at most once,
     * then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, and most methods check it before use.
     */
    private AudioService audioService;
    /**
     * Cache service taken from its binder. When it is present it is used directly; otherwise cache
     * actions are sent to the service as intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Result of binding the cache service, true while bound; onStop unbinds only when it is set.
     */
    private boolean cacheServiceBound;
    private PlaylistLoader playlistLoader;
    /**
     * Local broadcast manager obtained in onCreate; all four receivers are registered with it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The single running cache sync, if any; startCacheSync cancels it before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask syncTask;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469728_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);

    }

    @Override
    protected boolean isParentReachable() {
        return Audio469728.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, so on a device reporting PHONE_TYPE_NONE it is
            // left out, matching the check in startSetRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // The flag passed here is true only when the service holds this playlist and the row
            // is its current track; onContextItemSelected dispatches groups 11 to 19 for the
            // player and cache entries.
            PlaylistAdapter.addPlayerAndCacheEntries(menu, trackIndex, isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex),
                    audioService, audioCacheService, item);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Kick off playback
            if (audioService != null) {
                // The service gets this playlist before the play action, so the TRACK_INDEX extra
                // (the current index, or 0 with no playlist) refers to it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                i.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            // Stop
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // Prev
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle On/Off
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat Off/All/One
            RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing the mode and
            // showing its name in a toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469728_activity_title);

        // Inflates the control bar into the stub. With NO_ID, the inflated view keeps its own
        // layout id instead of taking an id from the stub.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(ViewStub.NO_ID);

            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons toggles them often; the
        // other buttons only need a listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes do not change the view's own size, so
        // it can skip a relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the fields saved in onSaveInstanceState. A saved pending track means an info
        // lookup was running, which also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The view exists by now, so the saved title is shown right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start; after recreation autoPlayTrack stays -1,
        // so the track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new load is started here; its
        // broadcast delivers the playlist to the receiver that onStart registers.
        boolean loadingOrExpanding = Audio469728_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469728_track_types,
                    R.array.Audio469728_track_files);
            // A maximum age of 0 is passed instead of one day
            // while the track info dialog or an info lookup is being restored.
            if (playlistExpandable) {
                needRefresh = true;
                // Saved playlist expires after one day
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expansion is built directly from the four track arrays
                // with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio469728" + "/" + "playlist" + "_"+"898468_532887_469728";
                builder = builder.withResources(this, R.array.Audio469728_track_files,
                        R.array.Audio469728_track_titles,
                        R.array.Audio469728_track_descriptions,
                        R.array.Audio469728_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start works out expandability here; after recreation the saved
            // PlaylistIsExpandable flag is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio469728_track_types,
                        R.array.Audio469728_track_files);
                if (playlistExpandable) {
                    needRefresh = true;
                }
            }
            // Shows progress while an expansion runs; if the menu is not built yet,
            // progressPending defers the animation.
            if (Audio469728_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));



        // The rotation stays -1 if no default display is returned.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme until the swatch gives
        // a real colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the analytics event name; for the type "Audio" it gives "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Tints the control bar. With color -1, activeColor becomes the theme's primary text colour
     * when the toolbar theme resolves, and otherwise keeps its current value. inactiveColor is the
     * theme's secondary text colour, falling back to activeColor. Shuffle and repeat get the
     * inactive tint here; updateShuffleIcon and updateRepeatIcon later switch an enabled mode to
     * activeColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }




    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2: {
                // Inflated without a parent because the dialog hosts it. The field lets
                // onPrepareDialog fill it and onSaveInstanceState read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so saved state does not
                                // reopen the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface building) {
                        // Cancelling the progress dialog stops the lookup and forgets the track.
                        // removeDialog discards this managed instance, so a later showDialog(3)
                        // creates a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the no-title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description all follow the same rule. A
                // non-empty text shows its heading, divider line and text, while a null or empty
                // text hides all three. Views missing from the layout are skipped.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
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
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // Chooses the lookup by track kind. Live streams fetch HTML unless their URI matches
            // lastBadHtml, asset tracks read the file from the APK assets, and other tracks go to
            // StreamInfoTask with their URI. Each result reaches the activity through a listener
            // created with this activity and track.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        HtmlFetchTask task = new HtmlFetchTask(new Audio469728_StreamInfoListener(this, track));
                        infoTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }
                    // A live stream whose URI equals lastBadHtml skips the fetch and shows empty
                    // stream info at once.
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }
                pendingTrack = track;
                InfoCallback listener = new Audio469728_TrackInfoListener(this, track);
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String uri = track.uri;
                        String folder = playlist.folder;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Audio469728_ItemInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{track.uri});
                return;
            }
            // With no pending track there is nothing to fetch, so the progress dialog is removed
            // on the handler's next turn, after this call returns, and the failure is told.
            if (handler != null) {
                handler.post(new Audio469728_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is open; otherwise the
        // last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the
        // check is only made from M on.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = android.provider.Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * First step when the app may not write system settings. It remembers the sound type and track
     * and asks the user; on OK it opens the system screen for this package with request code 50,
     * and onActivityResult carries on from there. Any other button, or cancelling, clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.hamada.hilal"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, yesNoListener, cancelListener);
    }

    /**
     * Second step, which needs WRITE_EXTERNAL_STORAGE before setting a sound. If it is already
     * granted, the sound is set now and the pending request cleared. Otherwise the type (1, 2 or
     * 3) is used as the permission request code, so onRequestPermissionsResult knows which sound
     * to set, and a rationale dialog comes first when the system says one should be shown.
     */
    private void requestSoundPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio469728.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, yesNoListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu type to the RingtoneManager type; any other type sets nothing.
            switch (type) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks every precondition before handing the work to SetRingtoneService: mounted external
     * storage, a playlist, a valid index with an item, no live stream, and telephony for a
     * ringtone. Each failure shows a toast naming the problem. The service gets the item, the
     * playlist folder it lives under and the ringtone type.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
            } else {
                // This branch covers only a missing playlist. With a playlist but an invalid
                // index, item stays null and the could-not-get-item toast below appears.
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String error = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() &&
                        type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                String error = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only a phone type of PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Readable name for a RingtoneManager type, used in error toasts. Types other than ringtone,
     * notification and alarm throw IllegalArgumentException; every call in this class passes one
     * of those three.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
        }
        return getString(nameId);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * for OK. The cancel listener covers back presses and outside taps, which call no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Expands the refresh item's action view to show progress. Without the item, progressPending
     * stays true, so onCreateOptionsMenu starts the animation once the menu exists.
     */
    private void startRefreshAnimation() {
        progressPending = true;
        if (refreshItem != null) {
            MenuItem item = refreshItem;
            MenuItemCompat.expandActionView(item);
            progressPending = false;
        }
    }

    /**
     * Collapses the progress view if the item exists, and always drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu shuffleSubMenu = subMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu repeatSubMenu = subMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            default:
                break;
            case R.id.share: {
                // The share text comes from the service's current track when it has one, and
                // otherwise from the playlist's current track. Example: now-playing text "Song"
                // and a shareable URI give the listening_to text for "Song", followed by a space
                // and the URI.
                String shareText = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null &&
                            currentTrack.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                } else if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, so nothing is described.
                    if (track != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        shareText = describeTrack(currentTrack);
                    }
                }
                // Empty text falls back to "listening to" with the title for appNameResId.
                if (shareText.length() == 0) {
                    String podcastTitle = AppNameHelper.getAppName(this, appNameResId);
                    shareText = getString(R.string.listening_to, podcastTitle);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh stores the list position and player state first, then rebuilds the
                // playlist from the resource arrays through the manager.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // This item only tells the user that there is no current track.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Repeat items take effect only when there is a playlist; setRepeatMode gets null, so
            // no toast appears.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            // Stop is sent only to a connected service, but it is reported as handled either way.
            case R.id.stop:
                // Stop
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio469728_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting is set before the connection arrives, so a second onStart or playTrack
        // does not bind again.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The bind intent carries the START action and player type 0, the same extra that the
            // play actions send.
            Intent intent = new Intent("com.dev.app.hamada.hilal.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the binding cannot be made, and then onStop does not
            // unbind it.
            cacheServiceBound = bindService(new Intent("com.dev.app.hamada.hilal.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // State, text, position, track and error broadcasts from the audio service;
            // AudioServiceReceiver ignores them all unless the service is playing this playlist.
            IntentFilter audioFilter = new IntentFilter("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dev.app.hamada.hilal.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dev.app.hamada.hilal.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (playlistReceiver == null) {
            // Results of the load, save and expand actions that this screen sends to
            // Audio469728_PlaylistManager.
            IntentFilter playlistFilter = new IntentFilter("com.dev.app.hamada.hilal.Audio469728.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dev.app.hamada.hilal.Audio469728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dev.app.hamada.hilal.Audio469728.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dev.app.hamada.hilal.Audio469728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dev.app.hamada.hilal.Audio469728.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        playlistFilter);
            }
        }

        // Redraws now from whatever service reference exists. Without one the bar shows the idle
        // state, and onServiceConnected redraws it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio469728_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Also unbinds when the bind was requested but has not connected yet, since bindService
        // already registered the connection.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the cached title view and seek bar makes the next refreshPlaybackUi look them
        // up again and take the title fresh from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

        // The blink starts again from onServiceConnected when onStart binds while paused.
        stopBlinking();
        blinkTimer.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int itemGroupId = item.getGroupId();
        switch (itemGroupId) {
            // Info: storing the track and showing dialog 3 starts the lookup in onPrepareDialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Each sound type first needs permission to write system settings and then storage
            // permission; both steps carry the type and index along.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) requestSoundPermission(
                            1, trackIndex);
                    else requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) requestSoundPermission(
                            2, trackIndex);
                    else requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) requestSoundPermission(
                            3, trackIndex);
                    else requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            // Both play groups start the track through playTrack.
            case 14:
            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the service's current track of this playlist, and reset
            // the service's startIndex and autoplay before the action is sent.
            case 16:
                if (audioService != null) {
                     if (playlist != null &&
                            playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, Audio469728.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    if (playlist != null &&
                            playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, Audio469728.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;

            // Share uses describeTrack and falls back to the app name when the track gives no
            // text; a missing item or playlist shows an error toast instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                String podcastTitle = AppNameHelper.getAppName(this, appNameResId);
                                shareText = getString(R.string.listening_to, podcastTitle);
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            String error = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String error = getString(R.string.error_no_playlist);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Queue download, for cacheable, non-live tracks only. The bound cache service queues
            // the track directly; otherwise a DOWNLOAD intent starts the service with autoplay
            // off.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (audioItem.type.isLiveStream()) {
                                break;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD",
                                        null, Audio469728.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            // Download then play. A PLAY intent for this track carries the playlist id, the
            // manager's action prefix, the title and a PendingIntent that loads the saved playlist
            // file; it is wrapped in a PendingIntent and handed to the cache service to fire after
            // the download. Fresh request codes from IdGenerator keep each PendingIntent distinct,
            // since the system treats PendingIntents with equal intents and equal request codes as
            // one, whatever their extras.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (audioItem.type.isLiveStream()) {
                                break;
                            }
                            int requestCode = IdGenerator.next();
                            Intent playIntent = new Intent("com.dev.app.hamada.hilal.audio.action.PLAY",
                                    null, Audio469728.this, AudioService.class);
                            playIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            String prefix = Audio469728_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            String title = audioItem.title;
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dev.app.hamada.hilal.extra.TITLE", title);
                            }
                            String filename = "Audio469728" + "_" + "playlist" + ".json";
                            Intent playlistLoadIntent = Audio469728_PlaylistManager.createLoadIntent(
                                    Audio469728.this, filename);
                            int loadRequestCode = IdGenerator.next();
                            PendingIntent loadIntent = PendingIntent.getService(Audio469728.this,
                                    loadRequestCode, playlistLoadIntent, 0);
                            playIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            // Without a pending play intent no download starts, and the user gets
                            // an error toast.
                            if (playPendingIntent != null) {
                                String cacheFilename = audioItem.uri;
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheFilename, false, true,
                                            playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD",
                                            null, Audio469728.this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", cacheFilename);
                                    downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                String error = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(Audio469728.this, error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Reset position. For the service's current track of this playlist, the service seeks
            // to 0 and the stored progress is zeroed; for any other track, only the cache
            // service's stored progress is zeroed. The rows redraw only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, either directly through the bound cache service or with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DELETE",
                                    null, Audio469728.this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Looks the view up on first use and tolerates a layout without it; setTotalTime below does
     * the same for the total time.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even without a view, so saved state and later comparisons see the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * icon and the stored preference that getRepeatMode reads. A null or empty message skips the
     * toast, as on the menu path.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle and repeat modes share this named preferences file, while the list position and
     * player state go to the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. The playlist, service or OFF fallback
     * is used only if getPrefs returns null. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * OFF and unknown modes use the plain repeat drawable in the inactive tint. ALL_TRACKS uses
     * the same drawable in the active tint, and ONE_TRACK switches to the repeat-one drawable in
     * the active tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies shuffle to the local playlist and to the service's playlist, then updates the icon
     * and stores the mode. Switching to SEQUENTIAL only changes the mode field on each list.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder reports an order different
                // from the local list; with no local playlist it is always shuffled.
                boolean mutable = true;
                if (playlist != null) {
                    mutable = !servicePlaylist.hasSameOrder(playlist);
                }
                if (mutable) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored; the fallbacks below apply
     * only if getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE only recolours the indicator and keeps its drawable, while other modes reset the
     * shuffle drawable in the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Connection to the audio service. On connect it redraws the bar, starts the pause blink if
     * needed, makes the service and this screen share one playlist, runs any pending autoplay,
     * updates the mode icons and starts a cache sync.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused track of this playlist makes the time label blink, as the Paused broadcast
            // does.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches replaces the local one, so both refer to
                // the same object and its current index. An empty or missing service list gets the
                // local playlist instead, and a non-empty list that does not match is left
                // playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter podcastAdapter = (PlaylistAdapter) adapter;
                            podcastAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track from the intent's autoplay extra takes precedence over pendingAutoPlay;
                // either one is used only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                    pendingAutoPlay = false;
                }
            }

            ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. The cache file is selected and merged before startCacheSync
     * runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio469728_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Publishes the playlist as the manager's static current playlist, then asks the manager to
     * write it to Audio469728_playlist.json; the outcome arrives as a PLAYLIST_SAVED or ERROR
     * broadcast.
     */
    private void savePlaylist() {
        String filename = "Audio469728" + "_" + "playlist" + ".json";
        Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469728.PlaylistManager.action.SAVE",
                null, this, Audio469728_PlaylistManager.class);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME",
                filename);
        Audio469728_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum age in milliseconds.
     * PlaylistManagerReceiver then gets either PLAYLIST_LOADED, and takes the manager's current
     * playlist, or PLAYLIST_NOT_LOADED, and expands from resources.
     */
    private void loadPlaylist(long autoExpireAgeMillis) {
        String filename = "Audio469728" + "_" + "playlist" + ".json";
        Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469728.PlaylistManager.action.LOAD",
                null, this, Audio469728_PlaylistManager.class);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                autoExpireAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track arrays. An empty playlist with the stored modes and
     * this class as owner is published as the manager's current playlist, and the four array ids
     * and the file name go into the intent with SAVE_AFTER_EXPANDING set. A PLAYLIST_EXPANDED or
     * expansion ERROR broadcast ends the progress animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dev.app.hamada.hilal.Audio469728.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio469728_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio469728" + "/" + "playlist" + "_"+"898468_532887_469728";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist expandingPlaylist = builder.build();
        Audio469728_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio469728_track_files);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio469728_track_titles);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio469728_track_descriptions);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio469728_track_types);
        String filename = "Audio469728" + "_" + "playlist" + ".json";
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Plays one track of this playlist. The local current index moves first, then the item is
     * looked up through the adapter, and a missing item stops here. Playback needs a connected
     * service, which gets this playlist and a play action for the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem currentTrack = null;
        if (adapter != null) {
            PlaylistAdapter podcastAdapter = (PlaylistAdapter) adapter;
            currentTrack = podcastAdapter.getItem(trackIndex);
        }
        if (currentTrack == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            i.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", trackIndex);

            startService(i);

            // Clearing the view makes refreshPlaybackUi replace the title with the service's
            // now-playing text.
            trackTitleView = null;

            // When not bound, the play intent doubles as the bind intent; when bound, the bar
            // redraws at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Redraws the control bar from the service. When the service plays this playlist, the seek bar
     * is enabled with the duration as its maximum, the title, times and buttons follow the
     * service, and a one-second progress update is scheduled while playing. Otherwise the bar is
     * reset to 0:00, the no_track title, the play button and a steady time label, and the rows
     * redraw.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the view was dropped or the status is
                    // missing or the placeholder, so a current error message or a cleared title
                    // stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means the service reports none, and it shows as 0:00.
                    if (position != -1) {
                        String time = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    // A duration of -1 likewise shows as 0:00.
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Calls to setProgress from code also reach here,
                        // with fromUser false, and are ignored. The time label follows the drag
                        // even when no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(onSeekBarChange);

                // audioService is non-null in this branch, since isPlayingThisPlaylist checked it.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String title = getString(R.string.no_track);
                setTrackTitle(title);
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that matches the one shown here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Progress ticker that updates the seek bar and time once a second, and reschedules itself
     * only while the service is playing. It stops when the service is missing or when onStop has
     * dropped the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ignores null or empty text. The toast is created once with empty text and given the new text
     * for each message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null URL other than lastBadHtml; a null URL counts as not new.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = url != null && !url.equals(lastBadHtml);
        return isNew;
    }

    /**
     * The steps the track-info listeners take on this screen when a track-info result arrives.
     */
    static void deliverStreamInfo(Audio469728 activity, AudioItem item, StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }

    /**
     * Static access for a caller holding the activity; marks the lookup as finished.
     */
    static void clearTrackInfoTask(Audio469728 activity) {
        activity.infoTask = null;
    }

    /**
     * Static access for a caller holding the activity; forgets the track being looked up.
     */
    static void clearTrackInfoItem(Audio469728 activity) {
        activity.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Audio469728 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Shows a lookup result. The lookup fields are cleared at once on the caller's thread; the
     * rest runs on the handler, which removes the progress dialog, fills the info fields and opens
     * dialog 2.
     */
    private void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        final StreamInfo info = streamInfo;
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            final AudioItem item = audioItem;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Stream info that is not the StreamInfo.empty() object adds its description
                    // to the title and builds the status block; otherwise only the track title is
                    // used. Example: title "Radio" and description "Jazz" give "Radio", two line
                    // separators, then "Jazz".
                    if (info != null &&
                            info != StreamInfo.empty()) {
                        String break_ = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + break_ + break_ + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        // Any non-zero status shows as online, and 0 shows as offline.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        shoutcast = status
                                + break_
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + break_
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + break_
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + break_
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty, so their dialog sections stay hidden.
                    String artist = "";
                    String album = "";
                    String year = "";
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the "listening to" text. For title "Song", album "LP", no artist and year "1985",
     * it gives "Song (LP, 1985)". A shareable track then gets a space and its URI. Without a
     * title, the URI alone is used, or an empty string.
     */
    private String describeTrack(AudioItem track) {
        String trackDescription = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each non-empty part is joined with ", ". Examples: album, artist and year give
                // "Song (LP, Band, 1985)", artist alone gives "Song (Band)", and year alone gives
                // "Song (1985)"; with none of them the title gets no brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                trackDescription = title;
                if (track.hasShareableUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    String annotation = track.uri;
                    trackDescription += annotation;
                }
            } else {
                // With no title, the URI is the whole description, and a null or empty URI leaves
                // it empty.
                trackDescription = track.uri;
                if (trackDescription == null || trackDescription.length() <= 0) {
                    trackDescription = "";
                } else {
                    trackDescription = track.uri;
                }
            }
        }
        // An empty description stays empty rather than becoming a bare listening_to text, so
        // callers can fall back to the app name.
        String finalName = trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
        return finalName;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dev.app.hamada.hilal.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A LOADED broadcast from the cache service reruns the sync, so the rows show the new cache
     * states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Mirrors audio service broadcasts in the control bar, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the name of a PlaybackState constant; valueOf throws for
                // anything else.
                String stateName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.STATE");
                intent.getIntExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: the title comes from the service, the pause button shows, and the
                    // time resets to 0:00 with a steady label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: the seek bar is looked up again if it was dropped, the times reset,
                    // the play button shows, and the title is cleared unless it is already the
                    // no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: the full redraw also restarts the once-a-second progress ticker.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused: the play button returns and the time label blinks.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change, so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only once the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.hamada.hilal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: empty or null text shows no_track. Non-empty text that arrives while
                // the service is Stopped and the title is not the placeholder becomes "", keeping
                // a stopped bar blank.
                String text = intent.getStringExtra("com.dev.app.hamada.hilal.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.hamada.hilal.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the title; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("com.dev.app.hamada.hilal.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Takes results from Audio469728_PlaylistManager. LOADED and EXPANDED adopt the manager's
     * current playlist and hand it to the service, NOT_LOADED falls back to expanding, and an
     * expansion error stops the progress animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.hamada.hilal.Audio469728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: true when the service has no
                // playlist or its playlist matches the old local one. It can only be true when a
                // service is present, so audioService is non-null where it is used below.
                boolean sendRefresh = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null ||
                            currentPlaylist.matches(playlist)) {
                        sendRefresh = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio469728_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The adopted playlist takes the modes stored in preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hand the new playlist to the service, keeping its current track where possible
                    sync:
                    if (audioService != null &&
                            newPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.validate();
                            // A service list that is the same as the new one needs no index
                            // search. A service list that neither is the same as nor matches the
                            // new one is left alone: the break skips setting its state and handing
                            // the new playlist to the service.
                            if (!servicePlaylist.isSameAs(playlist)) {
                                if (!servicePlaylist.matches(newPlaylist)) {
                                    break sync;
                                }
                                // Keeps the service's current track. Its index is reused if that
                                // slot of the new playlist holds the item the service is playing.
                                // Otherwise the new playlist is searched for the item, first with
                                // indexOf and then by URI.
                                int serviceIndex = servicePlaylist.getCurrentIndex();
                                boolean indexMatches = serviceIndex != -1 && newPlaylist.isValidIndex(serviceIndex) &&
                                        AudioItem.areSame(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem());
                                if (!indexMatches) {
                                    AudioItem item = audioService.getCurrentItem();
                                    if (item != null) {
                                        serviceIndex = newPlaylist.indexOf(item);
                                        if (serviceIndex == -1) {
                                            serviceIndex = newPlaylist.indexOfUri(item.uri);
                                        }
                                    } else {
                                        serviceIndex = -1;
                                    }
                                }
                                if (newPlaylist.isValidIndex(serviceIndex)) {
                                    newPlaylist.setCurrentIndex(serviceIndex);
                                }
                            }
                            // The new list takes the service's playback state, which
                            // savePlaybackState stores later.
                            newPlaylist.playerState = audioService.getState();
                        }
                        audioService.setPlaylist(newPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted list is written back through the manager.
                    savePlaylist();

                    if (sendRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // A paused track of this playlist keeps blinking after the list is replaced.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dev.app.hamada.hilal.Audio469728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.dev.app.hamada.hilal.Audio469728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, with two differences: there is no savePlaylist
                // call, since the expand request set SAVE_AFTER_EXPANDING, and the progress
                // animation stops even when no playlist was delivered.
                boolean sendRefresh = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null ||
                            currentPlaylist.matches(playlist)) {
                        sendRefresh = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio469728_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hand the new playlist to the service, keeping its current track where possible
                    sync:
                    if (audioService != null &&
                            newPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.validate();
                            if (!servicePlaylist.isSameAs(playlist)) {
                                if (!servicePlaylist.matches(newPlaylist)) {
                                    break sync;
                                }
                                int serviceIndex = servicePlaylist.getCurrentIndex();
                                boolean indexMatches = serviceIndex != -1 && newPlaylist.isValidIndex(serviceIndex) &&
                                        AudioItem.areSame(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem());
                                if (!indexMatches) {
                                    AudioItem item = audioService.getCurrentItem();
                                    if (item != null) {
                                        serviceIndex = newPlaylist.indexOf(item);
                                        if (serviceIndex == -1) {
                                            serviceIndex = newPlaylist.indexOfUri(item.uri);
                                        }
                                    } else {
                                        serviceIndex = -1;
                                    }
                                }
                                if (newPlaylist.isValidIndex(serviceIndex)) {
                                    newPlaylist.setCurrentIndex(serviceIndex);
                                }
                            }
                            newPlaylist.playerState = audioService.getState();
                        }
                        audioService.setPlaylist(newPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sendRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dev.app.hamada.hilal.Audio469728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.hamada.hilal.Audio469728.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only an expansion error changes the screen, by stopping
                // the progress animation; load and save errors do nothing here.
                String statusName = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Puts the playlist into the list. The first call creates the adapter with this activity as
     * the row-click and context-menu listener, and later calls swap the playlist. The list then
     * scrolls to the position that savePlaybackState stored, a cache sync starts, and pending
     * autoplay runs once a service is present.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio469728);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter podcastAdapter = (PlaylistAdapter) adapter;
            if (podcastAdapter != null) {
                podcastAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        startCacheSync();

        if (playlist == null ||
                audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // Precedence reads as isStopped() || (isPaused() && !samePlaylist). Example: a stopped
            // service plays the track, a service paused on this same playlist does not, and a
            // service paused on another list does.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            // The autoplay request is consumed whether or not the track played.
            autoPlayTrack = -1;
            pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Reconciles the cache with the list once the list and both services are there; a run still
     * going is replaced.
     */
    private void startCacheSync() {
        if (playlist == null || audioService == null || audioCacheService == null) {
            return;
        }
        if (syncTask != null) {
            // cancel(true) may interrupt the old task's thread, and the task also checks
            // isCancelled before each track.
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Stores the first fully visible row, which refreshAdapter reads back, plus the playlist's
     * player state name and current index, in the activity's own preferences file.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION means no row is fully visible, and it is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when asked for and the service plays
     * this playlist, and play otherwise.
     */
    private void updatePlayButtons(boolean showPause) {
        showPause = showPause && isPlayingThisPlaylist();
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

    /**
     * Acts only once the time view has been looked up, and makes the label visible again so a
     * blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible; it does nothing until
     * the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background pass that reconciles the cache service's records with the playlist. The activity
     * is set before execute, and its fields are read on the worker thread. It returns whether any
     * record changed, and onPostExecute then redraws the rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio469728 activity;

        @Override
        protected final Boolean doInBackground(Object... args) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            Boolean changed = Boolean.valueOf(false);
            if (playlist == null ||
                    activity.audioCacheService == null) {
                return changed;
            }

            // The cache settings are read once per run.
            boolean checkFiles = CacheSettings.isEnabled();
            boolean autoDownload = CacheSettings.isAutoDownload();

            int trackCount = playlist.size();

            // With the service present, play states are reconciled as well as cached files;
            // without it, only files are checked.
            if (audioService != null) {
                AudioItem audioTrack;
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (isPlaylistPlaying) {
                    audioTrack = audioService.getCurrentItem();
                } else {
                    audioTrack = AudioItem.empty();
                }

                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String cacheKey = item.uri;
                    boolean isCurrentTrack = item.isSameAs(audioTrack);

                    // Sync cache state
                    if (activity.audioCacheService.isDownloaded(cacheKey)) {
                        CacheItem cacheInfo = activity.audioCacheService.getCacheItem(cacheKey);
                        if (cacheInfo.cached) {
                            // A file counts as valid only when file checking is enabled, the file
                            // name is non-empty and a file exists at the service's cache path.
                            // With checking disabled, a cached entry loses its cached flag.
                            boolean isCacheValid = checkFiles &&
                                    activity.audioCacheService != null &&
                                    cacheInfo.fileName != null &&
                                    cacheInfo.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(
                                            cacheInfo.fileName)).exists();
                            if (!isCacheValid) {
                                activity.audioCacheService.setCachedFlag(cacheKey, false);
                                changed = true;
                            }
                        } else if (cacheInfo.state == CacheState.DOWNLOADED) {
                            boolean isCacheValid = checkFiles &&
                                    activity.audioCacheService != null &&
                                    cacheInfo.fileName != null &&
                                    cacheInfo.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(
                                            cacheInfo.fileName)).exists();
                            if (isCacheValid) {
                                activity.audioCacheService.setCachedFlag(cacheKey, true);
                            } else {
                                activity.audioCacheService.setStatus(cacheKey, CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheState itemCacheState = cacheInfo.state;
                        // With auto download on, a QUEUED entry that is cacheable and not a live
                        // stream is queued again with the service.
                        if (autoDownload && itemCacheState == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.queueDownload(item.uri);
                            }
                        } else if (itemCacheState == CacheState.PLAYING ||
                                itemCacheState == CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on anything but the service's current
                            // track of this list becomes STOPPED.
                            if (!isPlaylistPlaying || !isCurrentTrack) {
                                activity.audioCacheService.setStatus(cacheKey, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Sync current file state
                    if (isPlaylistPlaying && isCurrentTrack) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(cacheKey, CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(cacheKey, CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (audioService.isPaused()) {
                            activity.audioCacheService.setStatus(cacheKey, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Example: a cached entry with a valid file reaches continue and changes nothing,
                // an invalid one is unflagged and counts as a change, and so does any DOWNLOADED
                // entry; other states are skipped.
                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    // Sync cache state
                    String cacheKey = item.uri;
                    if (activity.audioCacheService.isDownloaded(cacheKey)) {
                        CacheItem cacheInfo = activity.audioCacheService.getCacheItem(cacheKey);
                        if (cacheInfo.cached) {
                            boolean isCacheValid = checkFiles &&
                                    activity.audioCacheService != null &&
                                    cacheInfo.fileName != null &&
                                    cacheInfo.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(
                                            cacheInfo.fileName)).exists();
                            if (!isCacheValid) {
                                activity.audioCacheService.setCachedFlag(cacheKey, false);
                            } else {
                                continue;
                            }
                        } else if (cacheInfo.state == CacheState.DOWNLOADED) {
                            boolean isCacheValid = checkFiles &&
                                    activity.audioCacheService != null &&
                                    cacheInfo.fileName != null &&
                                    cacheInfo.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(
                                            cacheInfo.fileName)).exists();
                            if (isCacheValid) {
                                activity.audioCacheService.setCachedFlag(cacheKey, true);
                            } else {
                                activity.audioCacheService.setStatus(cacheKey, CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The rows redraw only when the run was not cancelled, changed something, and the list
            // view exists.
            if (!isCancelled() &&
                    changed.booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        CacheSyncTask() {
        }
    }
}
