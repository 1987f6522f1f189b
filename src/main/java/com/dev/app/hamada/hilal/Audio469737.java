/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView with a bar of play, pause,
 * previous, next, shuffle and repeat controls and a seek bar, and sends play, pause, stop,
 * previous and next requests to AudioService as explicit intents. onStart binds AudioService and
 * AudioCacheService and registers local broadcast receivers, and onStop undoes each of these, so
 * the bindings and receivers are active only between the two calls. The playlist is built straight
 * from string-array resources or, when expandable, comes from Audio469737_PlaylistManager, whose
 * LOADED and EXPANDED broadcasts swap a new Playlist into this activity and into the service.
 * Shuffle and repeat modes are kept in shared preferences and mirrored into the local and service
 * playlists, and a background CacheSyncTask reconciles cache records with the list. Context-menu
 * actions set ringtones, share tracks, show track-info dialogs and drive caching.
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
 * Main activity for audio tracks.
 */
public class Audio469737
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one ParentChecker is shared by every instance of this activity; isParentReachable
     * passes it this activity together with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color last received in onToolbarSwatchReady and painted onto the playback bar; it
     * stays 0 until a swatch with a real color arrives.
     */
    private int toolbarColor;


    /**
     * Generates analytics event name.
     */
    private static String getEventName() {
        // Yields "audio_event": "Audio" lowercased to "audio", followed by the "_event" suffix.
        // toLowerCase uses the default locale.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets parent classes.
     *
     * @return String array with parent classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code, so
        // changing the Up target means editing that resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets the value that indicates whether the parent should be reachable via the "Up"
     * navigation button on the toolbar or not.
     *
     * @return True if a parent of this activity should be reachable from the toolbar. False
     * otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Fixed type label for analytics, while the title below is read from resources on each call
     * and so follows the current configuration's language.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Audio469737_activity_title);
        return activityTitle;
    }

    /**
     * Indicates that this is not a detail activity.
     *
     * @return True if this is a detail activity. False otherwise.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Indicates that the toolbar is used in this activity.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Indicates that custom window colors are not used in this activity.
     *
     * @return True if custom window colors are used in this activity. False otherwise.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets the activity content from a layout resource.
     */
    @Override
    protected void setContentView() {
        // audio_main must provide the views that onCreate looks up by id: the music_controls stub,
        // the recycler and the contentAdLayout. recycler is used without a null check, so a layout
        // without it fails in onCreate.
        setContentView(R.layout.audio_main);
    }


    //region Instance variables
    // Resource id of the app name, -1 until onCreate resolves it
    int appNameResId = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Receivers and Broadcast Manager
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers a
     * receiver when its field is null, and onStop unregisters it and sets the field back to null,
     * so a stop and start pair registers it exactly once again.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set in onCreate, before onStart registers receivers with it; every broadcast this activity
     * listens to goes through this local manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The list shown and played. It is null until built in onCreate or delivered by a
     * PlaylistManager broadcast, and it is replaced by the service's own Playlist object when
     * onServiceConnected finds that the two are the same.
     */
    private Playlist playlist;

    // UI elements
    private View trackInfoView;
    /**
     * Cached views. onStop clears trackTitleView and seekBar, and the setters and updatePlaybackUi
     * look a view up again by id whenever its field is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Dialog, Toast & Status
    int trackInfoScrollY;
    /**
     * Values shown in track-info dialog 2. They are filled before showDialog(2), for example by
     * showTrackInfo, saved in onSaveInstanceState and restored in onCreate, so the dialog content
     * survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info dialog 3 is fetching, and pendingTask is that fetch. Both
     * are cleared by showTrackInfo, by an asset open failure and by cancelling dialog 3. A
     * non-null pendingItem in saved state marks track info as pending in onCreate.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * isNewUrl compares against this value: a live item whose URL equals it skips the HTML fetch.
     * volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Mirror of the text last set on the track title view. It is kept even while the view is
     * missing, read by the receivers to decide whether to blank the title, and saved across
     * recreation.
     */
    private String statusText;


    // Permission request tracking
    private int pendingSoundType = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
     * prompt or the settings screen is open; -1 in either means no sound request is pending.
     */
    private int pendingTrackIndex = -1;

    // Track info
    boolean showingTrackInfo;

    // Toast message
    private Toast toast = null;

    // Theme colors
    private int normalColor = 0xdfffffff;
    /**
     * normalColor tints active controls and texts, and accentColor tints the shuffle and repeat
     * indicators when they are off; applyThemeColors overwrites both from the theme during
     * onCreate.
     */
    private int accentColor = 0xdfffffff;

    // Service bound
    private boolean serviceBound = false;
    /**
     * bindRequested is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound, so onStart does not bind a second time while a bind is still pending.
     */
    private boolean bindRequested = false;

    // Options menu helpers
    private MenuItem refreshItem;
    /**
     * refreshSpinning records a refresh spin asked for before the refresh menu item existed, and
     * onCreateOptionsMenu starts it. needRefresh decides whether the refresh item is kept in the
     * options menu at all.
     */
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * True when the playlist is loaded, saved and expanded through Audio469737_PlaylistManager
     * instead of being built only from the resource arrays.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which clears it.
     */
    private boolean changingConfig;

    // RecyclerView elements
    protected RecyclerView recyclerView;
    /**
     * Vertical list layout, also read by saveListPosition and refreshPlaylistView to store and
     * restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * These flags decide which context-menu actions are offered, and each is checked again when
     * its action is chosen. shareVisible decides whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Visibility that the next blink tick applies to the current time view; each tick flips it.
     */
    private boolean timeBlinkVisible = false;

    // Handler & UI Updater
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Auto play
    private int autoPlayTrack = -1;

    // Service
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected. CacheSyncTask and the cache context-menu actions
     * call it directly when it is set, and most actions fall back to explicit intents to
     * AudioCacheService when it is not.
     */
    private AudioCacheService audioCacheService;
    private PlaylistLoader playlistLoader;
    /**
     * Holds the result of bindService for the cache connection, so onStop unbinds only after a
     * bind call that succeeded and a refused bind is tried again on the next onStart.
     */
    private boolean cacheBound;

    // Caching
    private CacheSyncTask backgroundTask;

    //endregion


    /**
     * Main activity setup logic.
     *
     * @param savedInstanceState Saved instance state bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers every receiver with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio469737_activity_title);

        // Initialize player controls
        ViewStub stub = findViewById(R.id.music_controls);
        // With View.NO_ID the inflated layout keeps the id of its own root instead of taking a
        // new one. onToolbarSwatchReady finds the controls again by R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // When inflating gives no view, the stub is hidden, so later lookups of play, pause or
            // seekbar find nothing and the null checks skip those views.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize buttons
        if (playButton == null) {
            // Buttons found here are reused by updatePlayPauseButtons, and a missing button simply
            // gets no click listener. All control clicks go to onClick, which tells them apart by
            // view id.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // recycler has no null check, so the layout must contain it. setHasFixedSize tells
        // RecyclerView that adapter changes do not change the size of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize activity state
        if (appNameResId == -1) {
            // Resolved once per instance; it is used when share text falls back to the app name.
            appNameResId = AppNameHelper.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Restores what onSaveInstanceState stored under the same keys. trackInfoPending becomes
        // true when the info dialog was open or a fetch item was saved, and below it selects a
        // zero maximum age for the playlist load.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) {
                // Restores the title text at once; setTrackTitle looks up the title view itself
                // and also keeps statusText.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play track is read only on a fresh start, not on recreation from saved state,
        // so a rotation does not start the requested track again. -1 means that no track was
        // requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load playlist
        autoPlayPending = false;
        // When the playlist manager is already loading, this start sends no further request and
        // waits for its broadcast; otherwise the playlist source is chosen from the resource
        // arrays.
        if (!Audio469737_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469737_track_types, R.array.Audio469737_track_files);
            if (playlistExpandable) {
                // Load playlist from remote stream & refresh on update.
                needRefresh = true;

                // Load playlist immediately
                long maxAgeMillis = (showingTrackInfo || trackInfoPending) ? 0 : DateUtils.DAY_IN_MILLIS;
                // Example: with the track-info dialog open or pending, the load request carries 0
                // ms as its maximum age; otherwise it carries one day, 86,400,000 ms. The result
                // arrives later as a PlaylistManager broadcast handled by PlaylistManagerReceiver.
                loadPlaylist(maxAgeMillis);
            } else {
                // Use local playlist and ignore updates
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same path as expandPlaylist, and the shuffle and repeat modes come from
                // the saved preferences, so the local list starts in the mode the user last chose.
                builder.path = "Audio469737/playlist_898468_532887_469737";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio469737_track_files,
                        R.array.Audio469737_track_titles,
                        R.array.Audio469737_track_descriptions,
                        R.array.Audio469737_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Update menu and refresh
                refreshPlaylistView();
            }
        } else {
            // Playlist already loading...
            if (savedInstanceState == null) {
                // On a fresh start while a load is running, expandability is computed again so the
                // options menu keeps or drops its refresh item; after recreation the saved flags
                // are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio469737_track_types, R.array.Audio469737_track_files);
            }
            if (Audio469737_PlaylistManager.isExpanding(this)) {
                // While the manager is expanding, the spinner starts now, or is deferred until
                // onCreateOptionsMenu supplies the refresh menu item.
                startRefreshAnimation();
            }
        }

        // Establish volume controls control stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * Called to create an option menu.
     *
     * @param menu Menu object.
     * @return True if the menu was successfully created. False otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareVisible the share item is forced into the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Save the refresh menu item and start animation if refresh is running
        if (needRefresh) {
            // refreshItem is kept only for expandable playlists, and startRefreshAnimation and
            // stopRefreshAnimation act on it. A spin asked for before the menu existed starts
            // here.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // Discard refresh menu item if it is not used
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called to prepare the option menu for display.
     *
     * @param menu Menu object.
     * @return True if the options menu items were successfully updated. Otherwise, return value
     * from parent method.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable or disable shuffle mode in menus
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the stored preference, so the menu reflects
        // changes made with the shuffle button. Example: with SHUFFLE stored, shuffle_mode_on is
        // checked.
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        // Enable checked menu item for repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Each of the three repeat modes has its own entry; a mode outside them leaves
                // checkItem null, and nothing is checked.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem checkItem = null;
                switch (repeatMode) {
                    case OFF:
                        checkItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        checkItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        checkItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * User selected an option item.
     *
     * @param item Menu item that was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays true for actions finished here. false passes the item on to the base
        // class, which also happens after the shuffle items have already changed the mode.
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an explicit intent to the service's own class carrying the
                    // service's stop action, rather than as a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_all:
                // The repeat items change the mode only when a playlist exists; otherwise they are
                // passed on unhandled and the mode stays as it is.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // the refreshed list back to the same row.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.share:
                String description = "";
                // Share text comes from the service's now-playing text, else from the playlist's
                // current item, else from the app name. Example: now-playing text T and a
                // shareable URI U give listening_to formatted with T, then a space, then U; with
                // no usable text the result is U alone.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Text equal to the no_track string is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    // Fallback when neither source gave text: listening_to formatted with the app
                    // name.
                    description = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }
                // Sent as a plain-text ACTION_SEND without a chooser, so the system resolves which
                // app receives it.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);

                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * User clicked a button.
     *
     * @param view Button view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Every button in the playback bar lands here, and the view id picks the action. A null
        // view is ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this activity's playlist to the service first, so playing always
                    // applies to this list. The index sent is the list's current index, or 0
                    // without a playlist, and player type 0 is sent as in onStart.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist.
                // Otherwise they move only the list's own current index and redraw the rows,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so a tap in that state turns
                // shuffle off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        // Turn repeat on for current song
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Turn repeat on for all songs
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Turn repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called to create a dialog.
     *
     * @param id The ID of the dialog to be created.
     * @return A new dialog object.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids used here: 2 is the track-info dialog and 3 the progress dialog that starts
        // the info fetch; other ids go to the base class. A created dialog is reused by showDialog
        // until removeDialog drops it.
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so saved state no
                                // longer records the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                //noinspection deprecation
                ProgressDialog pd = new ProgressDialog(this);
                // Indeterminate spinner; the fetch itself starts in onPrepareDialog case 3 each
                // time this dialog is shown.
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        // Cancelling interrupts the running fetch and forgets it, and removeDialog
                        // discards this dialog so the next showDialog(3) creates a fresh one. With
                        // no task pending, cancelling leaves the fields as they are.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Prepares a previously created dialog for display.
     *
     * @param id     The ID of the dialog to be prepared.
     * @param dialog The dialog object.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Runs each time dialog 2 is shown, so the dialog always reflects the current
                // trackInfo fields. Each optional field below shows its heading, divider and value
                // only when its text is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String value;
                        // A null or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            value = trackInfoTitle;
                        } else {
                            value = getString(R.string.track_has_no_title);
                        }
                        textView.setText(value);
                    }
                    View textContainer;
                    View lineView;
                    TextView valueTextView;
                    textContainer = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (textContainer != null) {
                            textContainer.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoArtist);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textContainer != null) {
                            textContainer.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }
                    textContainer = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (textContainer != null) {
                            textContainer.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoAlbum);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textContainer != null) {
                            textContainer.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }
                    textContainer = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (textContainer != null) {
                            textContainer.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoYear);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textContainer != null) {
                            textContainer.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }
                    textContainer = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Example: after showTrackInfo for a live item with stream info, this block is
                    // visible while artist, album and year are hidden, because showTrackInfo sets
                    // those three to empty strings.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (textContainer != null) {
                            textContainer.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoShoutcast);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textContainer != null) {
                            textContainer.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }
                    textContainer = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (textContainer != null) {
                            textContainer.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoDescription);
                            valueTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; trackInfoScrollY was restored from saved state or
                                // reset to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textContainer != null) {
                            textContainer.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Dialog 3 starts the fetch for pendingItem. For live items, stream info is
                // fetched only when the URL differs from lastBadHtml; otherwise the dialog shows with
                // empty stream info. File and asset items read their metadata in a background
                // task.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Example: a first request for URL U with lastBadHtml null fetches the
                        // HTML of U in an HtmlFetchTask, while a request with lastBadHtml equal to
                        // U skips the network and posts the item-info runnable.
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;

                            // Show the stream info once it has been fetched
                            HtmlFetchTask.ResultListener callback = new Audio469737_StreamInfoListener(this, item);

                            // Run background task
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            pendingTask = task;
                            // The task runs on a background thread, Audio469737_StreamInfoListener
                            // receives its result, and pendingTask lets the cancel listener of
                            // dialog 3 stop it.
                            task.execute(new String[]{item.uri});
                        } else {
                            handler.post(new Audio469737_ItemInfoRunnable(this, item));
                        }
                    } else {
                        pendingItem = item;

                        // Show the metadata of a file or asset track once it has been read
                        InfoCallback callback = new Audio469737_TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String filename = item.uri;
                                // Asset path example: folder "audio" and item uri "a.mp3" open
                                // "audio/a.mp3"; with a null or empty folder the uri alone is
                                // opened from assets.
                                String audioFolder = playlist.folder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                // On an open failure the fetch state is cleared and an error
                                // runnable is posted instead of starting the task.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio469737_TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets have their metadata read from
                            // their uri by StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch. The removal is posted, so it runs
                    // after showDialog has returned rather than inside this prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Called to create a context menu.
     *
     * @param menu     The context menu that is being built.
     * @param position The position of the item in the list that was clicked.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the track position as its item id and a group id that names the action,
        // so onContextItemSelected gets both back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // track info.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Track info is offered only when the item exists; otherwise a generic header title is
            // used.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // Show ringtone option only on devices with a phone radio
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The last entries depend on whether this row is the track the service is currently
            // playing from this list; item may be null here.
            PlaylistAdapter.addPlayerAndCacheEntries(menu, position, isPlayingThisPlaylist() && playlist.isCurrentIndex(position),
                    audioService, audioCacheService, item);
        }
    }

    /**
     * User selected a context menu item.
     *
     * @param item Context menu item that was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 marks an item without
        // such an index, and it goes to the base class.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                case 1:
                    // Ringtone, notification and alarm share one path: with write-settings access
                    // the storage-permission step runs next; without it the user is first sent to
                    // the system write-settings screen. The group number is passed on as the sound
                    // type.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWhenPermitted(1, itemId);
                        } else {
                            setSoundWithWriteSettings(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWhenPermitted(2, itemId);
                        } else {
                            setSoundWithWriteSettings(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWhenPermitted(3, itemId);
                        } else {
                            setSoundWithWriteSettings(3, itemId);
                        }
                    }
                    break;

                case 4:
                    // Sharing a chosen row builds text with describeItem, falls back to the app
                    // name, and sends it as plain text.
                    if (!shareEnabled) {
                        break;
                    }
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored in pendingItem before showDialog(3), because
                            // onPrepareDialog reads it from there to start the fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Download and play is allowed only for cacheable items that are not live
                        // streams. The play intent targets AudioService with the chosen index, the
                        // playlist id and the manager's action prefix, and is wrapped in a
                        // PendingIntent that goes to the cache service with the download request.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            // Get request ID & Playlist object
                            final int requestId = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;

                            // Create auto play intent that can be passed to cache service.
                            final Intent autoPlayIntent = new Intent("com.dev.app.hamada.hilal.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", itemId);
                            autoPlayIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_MANAGER_PREFIX", Audio469737_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.dev.app.hamada.hilal.extra.TITLE", title);
                            }

                            // A second PendingIntent carries a playlist load request for the
                            // manager and is attached to the play intent as an extra.
                            final PendingIntent callback = PendingIntent.getService(this, IdGenerator.next(),
                                    Audio469737_PlaylistManager.createLoadIntent(this, "Audio469737_playlist.json"),
                                    0);
                            autoPlayIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_LOAD_INTENT", callback);

                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one, since PendingIntent matching ignores extras and flag 0
                            // reuses a match with its old extras.
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    // With the cache service bound, the download starts through a
                                    // direct call; otherwise an explicit DOWNLOAD intent with
                                    // autoplay set and the same PendingIntent starts
                                    // AudioCacheService.
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // AudioCacheService is not available. Queue item.
                                    Intent downloadIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio469737.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Queues the download without playback, with the same choice
                                // between a bound call and an explicit intent, and autoplay false.
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                // AudioCacheService is not available. Queue item.
                                Intent downloadIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Cancelling a download works only while the cache service is bound;
                            // there is no intent fallback.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Groups 14 and 15 both start the chosen track through playTrackAt.
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Play -> Pause
                    if (audioService != null && playlist != null) {
                        // Pause applies only to the row the service is playing from this playlist;
                        // autoplay is turned off first and the pause action then goes to the
                        // service as an intent.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Play -> Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Play -> Reset Playback Position
                    if (audioService != null && playlist != null) {
                        // Reset sets the current track's position to 0 in the player and in its
                        // cache record; for any other row only the cache record is reset. The list
                        // is redrawn only when something was reset.
                        boolean update = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletion uses the bound cache service when present, else an
                                // explicit DELETE intent carrying the item's uri.
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                // Audio cache service is not running. Delete cached item.
                                Intent deleteIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every handled group returns true, including a group that did nothing because a flag or
        // an object was missing.
        return true;
    }

    /**
     * Called as part of the activity lifecycle when the user no longer actively interacts with the
     * activity, but it is still visible on screen.
     */
    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty.
    }

    /**
     * Called to save the activity's state in case it is closed by the operating system.
     *
     * @param outState The bundle in which we place our state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here match the reads in onCreate. The pending item is stored only when set, and
        // its presence alone later marks the info fetch as pending.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view only while the dialog is shown;
            // otherwise no offset is saved and onCreate restores 0.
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
        // Saving refreshSpinning lets a spin that was waiting for the menu start again after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The activity is about to become visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Load player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind audio service only once!
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // Binding with an explicit START intent and BIND_AUTO_CREATE creates the service
                // when needed; the connection result arrives in
                // playerConnection.onServiceConnected.
                Intent intent = new Intent("com.dev.app.hamada.hilal.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bind the cache service beside it
        if (!cacheBound) {
            // cacheBound takes the value that bindService returns, so a refused bind is tried
            // again on the next onStart.
            cacheBound = bindService(new Intent("com.dev.app.hamada.hilal.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A LOADED broadcast from the cache service starts a cache sync. Each receiver is created
        // and registered only while its field is null, the state onStop restores.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Register audio receiver
        if (audioServiceReceiver == null) {
            // Five actions from the audio service reach AudioServiceReceiver: state, now-playing
            // text, position, track change and errors.
            IntentFilter intentFilter = new IntentFilter("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.hamada.hilal.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.hamada.hilal.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register playlist loader receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Make sure playback controls are updated to current playback state
        updatePlaybackUi();
    }

    /**
     * The activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            // Expandable playlists are saved on every stop, unless the manager is already saving.
            if (!Audio469737_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel background task
        if (backgroundTask != null) {
            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the list is
            // not redrawn by this task.
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        // Unbind audio service, also while the bind is still pending
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Remove control references
        trackTitleView = null;
        // Cleared so that the next use looks these views up again by id.
        seekBar = null;

        // Collapses the refresh view and clears refreshSpinning, so a new menu does not restart
        // the spin.
        stopRefreshAnimation();

        // Blinking starts again from onServiceConnected when onStart binds again while paused.
        resetTimeBlink();
        timeBlinker.stop();
    }

    /**
     * We are about to get destroyed...
     */
    @Override
    protected void onDestroy() {
        // Cancel pending task
        if (pendingTask != null) {
            // A running info fetch is cancelled along with the activity, and the pending item and
            // service reference are dropped.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Remove references
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called after {@link #onStop() onStop()} when the current activity
     * is being re-displayed to the user (the user has navigated back to it). It will be followed by
     * {@link #onStart() onStart()} and then  {@link #onResume() onResume()}
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Re-expand or reload the playlist depending on the playlist manager status.
            AdManager.resume();
            // Only the EXPANDED and SAVED statuses trigger work; any other status leaves the
            // playlist as it is.
            PlaylistStatus status = Audio469737_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // This is the same one-day limit as in onCreate.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Indicates another Activity is coming in front of this Activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save current position, playlist and item
        saveListPosition();
        // Each pause stores the first visible row, the player state and the current track in this
        // activity's preferences, and clears changingConfig.
        changingConfig = false;
    }

    /**
     * Activity is visible and receives user input in this state.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Receive activity result code.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its
     *                    setResult().
     * @param resData     An Intent, which can return result data to the caller (various data can be
     *                    attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resData) {
        // Request 50 comes from the write-settings screen opened by setSoundWithWriteSettings. The
        // result code is not read; access is decided by asking canWriteSettings again, and a
        // pending sound request then moves on to the storage-permission step or is dropped.
        switch (requestCode) {
            case 50:
                // Returning from the system screen that grants permission to modify system
                // settings.
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setSoundWhenPermitted(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, resData);
    }

    /**
     * Called when the activity is to be restored from a previously saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // State is read back in onCreate, not here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * User has answered a permission request.
     *
     * @param requestCode  Request code that owns request.
     * @param permissions  Permission strings.
     * @param grantResults Results for each permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types passed by setSoundWhenPermitted and map to
        // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Example: code 3 granted sets the
        // pending track as the alarm sound. A denial or an empty result array does nothing, and
        // the pending values are cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Sound permission requests have now been processed
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called when the activity is being destroyed for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        changingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the toolbar colors are known. Applies them to the playback bar.
     *
     * @param colorPrimaryDark Background color, or -1 if none
     * @param textColorPrimary Foreground color
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimaryDark, int textColorPrimary) {
        // Update playback bar background
        if (colorPrimaryDark != -1) {
            // A -1 background leaves the bar color unchanged. The text color is always passed to
            // applyThemeColors, which for -1 resolves it from the toolbar theme instead.
            toolbarColor = colorPrimaryDark;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // Update playback bar icon tints.
        applyThemeColors(textColorPrimary);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Fills the same content ad layout that onCreate used.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Receives audio service connection/disconnection events.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established.
         *
         * @param className Component name of the connected service.
         * @param iBinder Communication channel to the service.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The service object is taken from the ServiceBinder's serviceRef; the checks below
            // allow for it being null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Update buttons and title area
            updatePlaybackUi();

            // Start blinking status if player is paused
            if (audioService != null && isPlayingThisPlaylist()) {
                // A connection made while the service is paused on this playlist restarts the
                // blinking time, which onStop had stopped.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // Update service playlist and position
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty list that is the same as this one, this
                // activity adopts the service's object, so both share one current index. If the
                // service holds no list or an empty one, it gets this activity's playlist. A
                // different non-empty list on the service is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent plays here once and the request is
                // cleared; otherwise a pending auto-play starts track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed from the stored preferences, not from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        /**
         * Called when a connection to the Service has been lost. This typically happens when the
         * process hosting the service has crashed or been killed.
         *
         * @param componentName Component name of the disconnected service.
         */
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives audio cache service connection/disconnection events.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Once bound, the cache service is pointed at audio_cache.dat, mergeCache is called
            // with Audio469737_cache.dat, and a sync with the list starts.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio469737_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing cacheBound makes the next onStart bind again; audioCacheService keeps its
            // last reference.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Handles StateChange messages from audio service, updating user interface.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Receives intent with a message from audio service.
         *
         * @param context Context of receiver.
         * @param intent Intent data.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // updates for another list do not touch these controls.
            String action = intent.getAction();

            // Make sure this playlist is the one currently being played
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED".equals(action)) {
                // Audio state change
                String stateString = intent.getStringExtra("com.dev.app.hamada.hilal.extra.STATE");
                intent.getIntExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; valueOf
                // throws for any other string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing shows the new title, the pause button and a zero position before
                    // any progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing redraws everything from the service, which also restarts the
                    // once-per-second progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        // Stopped can arrive while seekBar is null after onStop cleared it, so the
                        // view is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is blanked only when it shows something other than the
                        // no_track text, so that text stays when present.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows, so each row can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates change only the seek bar and the time text, and only while
                    // the seek bar view is known.
                    int position = intent.getIntExtra("com.dev.app.hamada.hilal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text change
                String body = intent.getStringExtra("com.dev.app.hamada.hilal.extra.NOW_PLAYING_TEXT");
                String trackTitle;
                // Example: text T while stopped and with no_track shown gives T; while stopped
                // with any other title it gives an empty title; when not stopped it gives T; an
                // empty or missing text gives no_track.
                if (body != null && body.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            trackTitle = body;
                        } else {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = body;
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            } else if ("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed; nothing to do
            } else if ("com.dev.app.hamada.hilal.broadcast.ERROR".equals(action)) {
                // Audio service error message
                String errorMessage = intent.getStringExtra("com.dev.app.hamada.hilal.extra.ERROR_MESSAGE");
                // An error message replaces the title text; a null message is ignored.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles broadcast intents from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.hamada.hilal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles Playlist Manager broadcast actions from playlist loader service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasCurrent is computed before playlist is replaced, while isSameAs still
                // compares with the old list: it is true when the service is connected and either
                // holds no playlist or holds the old one.
                boolean wasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio469737_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // The newly loaded list takes the modes now in effect, so a load does not undo
                    // a mode change.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update playlist and currentIndex in AudioService
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back through the manager at once.
                    savePlaylist();
                    if (wasCurrent) {
                        // updateServicePlaylist can return early without handing over the list;
                        // when the service was on the old list it is given the new one here
                        // regardless.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update buttons and title area
                    updatePlaybackUi();

                    // Make sure status field is blinking if paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not found. Expand the playlist instead.
                expandPlaylist();

            } else if ("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expandable playlist was successfully expanded and reloaded. Update UI.
                boolean wasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio469737_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update playlist and currentIndex in AudioService
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved; the current list is already in sync
            } else if ("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Playlist loader service encountered an error
                String errorStatus = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner; load and save errors change
                    // nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Handles broadcast receiver callback from audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the cache file is read, its records are reconciled with the list
            startCacheSync();
        }
    }

    //region track, time and status management
    /**
     * Updates track title area.
     *
     * @param value String to set title to.
     */
    private void setTrackTitle(String value) {
        // statusText is updated even when the view cannot be found, so later checks and saved
        // state still have the text.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Updates total play time.
     *
     * @param totalTime Total time value string to display.
     */
    private void setTotalTimeText(String totalTime) {
        // The time views are looked up on first use and cached; onStop clears only the title view
        // and the seek bar, so these stay cached across stops.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Updates current play time.
     *
     * @param currentTime Current time value string to display.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Tells the audioService to play the track at a specific position.
     *
     * @param index Track to play or resume.
     */
    private void playTrackAt(int index) {
        // Set current track index
        if (playlist != null) {
            // The list's current index is set even when playback cannot start below, so the rows
            // can still show the selection.
            playlist.setCurrentIndex(index);
        }

        // Can we play from known list?
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at index and the service is connected;
        // otherwise nothing is sent.
        AudioItem item = adapter != null ? ((AudioItem) adapter.getItem(index)) : null;
        if (item != null && audioService != null) {
            // The service receives this playlist first and then a play intent carrying the index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the title view to be looked up again on the next title update.
            trackTitleView = null;

            // Make sure service is bound so seek position gets updated.
            if (!serviceBound) {
                // Listen for service binding response
                bindRequested = true;
                // When the service is not bound yet, binding with the same intent leads to
                // onServiceConnected, which refreshes the controls.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Make sure playback controls are updated to current playback state
                updatePlaybackUi();
            }
        }
    }
    //endregion

    //region Interface implementations
    /**
     * Notifies receiver that an item has been clicked.
     *
     * @param position The position in the list that was clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        // Analytics
        getEventName();
        getActivityTitleForAnalytics();

    }
    //endregion


    //region Handler tasks

    /**
     * Synchronizes the caching state of the playlist items in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reference to parent activity.
         */
        Audio469737 activity;

        /**
         * Performs the computation with the given parameters. This method is run on the background
         * thread.
         *
         * @param args Computation parameters.
         * @return Result of the computation.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            // Runs on a background thread and reads the activity's fields directly. It returns
            // whether any cache record changed, which onPostExecute uses to decide on a redraw;
            // with no playlist or no cache service nothing changes and false is returned.
            boolean modified = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                // The caching preferences are read once per run.
                boolean isCachingAllowed = CacheSettings.isEnabled();
                boolean autoQueueing = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    // current is the service's item only when the service plays this playlist;
                    // otherwise AudioItem.empty() is what each row is compared with.
                    boolean playlistIsOnService = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = playlistIsOnService ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop stops early once the task is cancelled; records already changed
                    // stay changed.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(current);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A flagged item keeps its cached flag only when caching is on
                                // and its cache file still exists; otherwise the flag is
                                // cleared.
                                if (cacheItem.cached) {
                                    // Example: with caching disabled in CacheSettings, retain is
                                    // false for every row, so each flagged downloaded row loses
                                    // its flag and modified becomes true.
                                    boolean retain = isCachingAllowed && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!retain) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean retain = isCachingAllowed && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (retain) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued rows that are cacheable and not
                                // live are handed to the download queue again.
                                if (autoQueueing && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsOnService || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other player state its record is
                            // left as it is.
                            if (playlistIsOnService && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the cached-flag checks run; playback
                    // states are left as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean retain = isCachingAllowed && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (retain) {
                                        // A row whose file is kept needs no change, so the loop
                                        // moves to the next row.
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(url, false);
                                    modified = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean retain = isCachingAllowed && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (retain) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(modified);
        }

        /**
         * Runs on the UI thread after {@link #cancel(boolean) cancel(boolean)} is invoked and {@link
         * #doInBackground(Object[]) doInBackground(Object[])} has finished.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground().
         *
         * @param result 'Boolean' if caches were updated in the background.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The list is redrawn only for a run that changed records and was not cancelled, and
            // only while the recycler view exists.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region utility methods
    /**
     * Returns the {@link SharedPreferences} object shared by the audio activities.
     *
     * @return {@link SharedPreferences} object.
     */
    private SharedPreferences getAppPreferences() {
        // Holds REPEAT_MODE and PLAYLIST_MODE. Unlike getPreferences, this named file is not tied
        // to this activity class.
        return getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns repeat mode either from preference storage, playlist or audio service.
     *
     * @return Current repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // The stored name falls back to OFF when absent; a stored name that is not a
            // RepeatMode constant makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            // Playlist, then service, then OFF are consulted only when no mode came from
            // preferences.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Returns shuffle mode either from preference storage, playlist or audio service.
     *
     * @return Current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // PLAYLIST_MODE holds the shuffle mode name written by setShuffleMode; SEQUENTIAL is
            // used when it is absent.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Returns false only if the device reports that it has no phone radio; returns true if the
     * telephony manager isn't available or another phone type is reported.
     *
     * @return True unless the phone type is {@link TelephonyManager#PHONE_TYPE_NONE}.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true if this app may modify system settings.
     *
     * @return True below API level 23; otherwise whether write-settings permission is granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Settings.System.canWrite exists from API level 23; below that, true is returned.
            return Settings.System.canWrite(this);
        }
        return true;
    }
    //endregion

    /**
     * Returns a general description for the current or selected stream item.
     */
    private String describeItem(AudioItem item) {
        // Example: title 'Song', artist 'A', an empty album and detail 'Live' give 'Song (A,
        // Live)'; a remote item then adds a space and its URL. With no title the URL alone is used
        // and is not appended again. A non-empty result is formatted into listening_to; an empty
        // one is returned as an empty string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || !(title.length() > 0)) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                // Build description from "title (artist, album, detail)"
                nowPlaying = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parts are joined with ", " in the order artist, album, year, and the
                // parentheses appear only when at least one part is present.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The URI is added only when the item reports a shareable URI, and only for titled
                // items.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Starts the service that sets an audio track as the specified ringtone type.
     *
     * @param itemIndex    Index of track to use.
     * @param ringtoneType 1 = ringtone, 2 = notification, 4 = alarm
     */
    private void startSetSound(int itemIndex, int ringtoneType) {
        // Setting a sound needs mounted external storage, a valid index, an item that is not a
        // live stream and, for ringtones only, a phone radio. Each failed check shows its own
        // toast.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            // External storage.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type; SetRingtoneReceiver listens for its
                            // RINGTONE_SET and ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getSoundTypeName puts the type's name into the message; it throws for
                        // any type other than ringtone, notification or alarm.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set sound when permission to write external storage is granted.
     *
     * @param ringtoneType Request type (1 = ringtone, 2 = notification, 3 = alarm)
     * @param trackIndex   Index of track to use.
     */
    private void setSoundWhenPermitted(int ringtoneType, int trackIndex) {
        // Set pending sound and track type and then make sure we have the appropriate permission
        pendingSoundType = ringtoneType;
        // The pending values carry the request through the asynchronous permission flow; they are
        // cleared after the sound is set, when the user declines, and in
        // onRequestPermissionsResult.
        pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a dialog explains the request first, and OK then
            // requests the permission with the sound type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio469737.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel handling
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel handling
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Show permission request directly as rationale is not needed
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Set sound directly when granted
            switch (ringtoneType) {
                // Example: group 2 from the context menu maps to RingtoneManager.TYPE_NOTIFICATION
                // here.
                case 1:
                    startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Sound permission requests have now been processed
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Requests permission to write to system settings.
     *
     * @param ringtoneType Request type (1 = ringtone, 2 = notification, 3 = alarm)
     * @param trackIndex   Index of track to use.
     */
    private void setSoundWithWriteSettings(int ringtoneType, int trackIndex) {
        // Set pending sound and track type
        pendingSoundType = ringtoneType;
        // Stores the request, then asks the user to open the system screen that grants
        // write-settings access; onActivityResult with code 50 resumes from there.
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the settings screen
                                // opens on this app's entry.
                                intent.setData(Uri.parse("package:com.dev.app.hamada.hilal"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel handling
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel handling
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows dialog that asks the user for a permission.
     *
     * @param promptMessage String to show in dialog.
     * @param listener        Listener callback for action buttons.
     * @param cancelListener  Listener callback for Cancel action.
     */
    private void showPermissionDialog(String promptMessage, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers a dialog closed without either button.
        builder.setMessage(promptMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

    }

    /**
     * Returns the name of a specific ringtone type.
     *
     * @param ringtoneType 1 = ringtone, 2 = notification, 4 = alarm
     * @return Return name of ringtone types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int textId;
        // Takes RingtoneManager constants, not the menu's 1, 2, 3 types: TYPE_ALARM (4) maps to
        // alarm_sound, and any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    /**
     * Shows a status message in a toast.
     *
     * @param message Message to display.
     */
    private void showToast(String message) {
        // A null or empty message shows nothing. A single Toast is created on first use and
        // reused, with its text replaced on each call.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows a track information dialog.
     *
     * @param item        Track item to show information about.
     * @param streamInfo Metadata of streaming track.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clears the fetch state at once, then does all dialog work in a runnable posted to the
        // handler.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded before the info dialog is shown.
                    removeDialog(3);

                    // Live stream info
                    String text = "";
                    // Compared by reference with StreamInfo.empty(): only that exact object or
                    // null counts as no info, and then the title alone is shown.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLineStr = System.getProperty("line.separator");
                        if (streamInfo.getDescription().length() > 0) {
                            // A non-empty stream description is appended to the title after a
                            // blank line, using the platform line separator.
                            trackInfoTitle = item.title + newLineStr + newLineStr + streamInfo.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online.
                        text = getString(streamInfo.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLineStr;
                        // The resulting lines, joined by the line separator, give the status, the
                        // current and unique listeners, the peak, the maximum and the bitrate,
                        // each formatted by its string resource.
                        text += (getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners)) + newLineStr;
                        text += (getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners)) + newLineStr;
                        text += (getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners)) + newLineStr;
                        text += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoShoutcast = text;
                    // Artist, album and year are emptied so that onPrepareDialog hides their rows;
                    // the description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show track info
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    // The steps the track-info listeners take on this activity when a track-info result arrives
    static void deliverStreamInfo(Audio469737 activity, AudioItem item, StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }

    /**
     * Each of these helpers changes one field of the given activity and nothing else.
     */
    static void clearTrackInfoTask(Audio469737 activity) {
        activity.pendingTask = null;
    }

    static void clearTrackInfoItem(Audio469737 activity) {
        activity.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audio469737 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Indicates whether the specified URL differs from the last bad one.
     *
     * @param url URL to check.
     * @return True if the URL is not null and does not match the previous.
     */
    private boolean isNewUrl(String url) {
        // Example: with lastBadHtml null, any non-null URL is new; a null URL is never new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Updates the repeat icon according to the state of the specified repeat mode.
     *
     * @param repeatMode Repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF draws the repeat icon in the accent color, while ONE_TRACK draws the repeat-one icon
        // and ALL_TRACKS the repeat icon, both in the normal color; the SRC_IN filter set after
        // the switch gives the final tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;

                default:
                    // Any other mode keeps the plain repeat icon tinted in the accent color and
                    // returns early.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the preferred repeat mode.
     *
     * @param repeatMode Preferred repeat mode.
     * @param toastText  Toast text to show (or null for no text).
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Update audio service
        if (audioService != null) {
            // The mode is applied to the service, then the playlist, then the icon, then the
            // preference; getRepeatMode reads the preference first, so the stored name is what
            // later calls see.
            audioService.setRepeatMode(repeatMode);
        }

        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update UI and save preference
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread, so the value is stored before
                // the toast shows.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the shuffle icon according to the state of the specified shuffle mode.
     *
     * @param shuffleMode Shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SEQUENTIAL sets the shuffle icon in the accent color; SHUFFLE keeps the current
            // drawable and uses the normal color, so shuffle on is drawn like the other active
            // controls.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = normalColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the preferred shuffle mode.
     *
     * @param shuffleMode Preferred shuffle mode.
     * @param toastText  Toast text to show (or null for no text).
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Update playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE shuffles the local list again on every call, even when it was
            // already shuffled; for SEQUENTIAL only the mode field is set here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update audio service
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only re-shuffle the service playlist if its order differs from ours
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update UI and save preference
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies foreground color theme.
     *
     * @param foregroundColor Foreground color to apply, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int foregroundColor) {
        // Example: onCreate passes -1, so normalColor comes from the primary text color of the
        // toolbar theme, while onToolbarSwatchReady passes an actual text color. If the theme
        // attribute does not resolve, normalColor keeps its previous value.
        if (foregroundColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            normalColor = foregroundColor;
        }

        // accentColor starts equal to normalColor and becomes the toolbar theme's secondary text
        // color when the theme resolves.
        accentColor = normalColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), normalColor);
        }
        // Play, pause, previous, next and the title and time texts take normalColor; the shuffle
        // and repeat indicators take accentColor until updateShuffleIcon or updateRepeatIcon
        // repaints them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Updates player play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only while playing and while the service
        // is on this playlist. Example: a service playing another list leaves play visible even
        // when playing is true.
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * Updates the UI so the user can see which state the audio is in.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on each call and stored in the field; with no seek bar the
        // controls were not inflated and nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            // Music controls are not visible
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            // With a track loaded, the bar's range is the track duration and both times are shown;
            // a position or duration of -1 shows 0:00.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String currentTimeString;
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTimeString = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTimeText(currentTimeString);
                String totalTimeString;
                currentPosition = audioService.getDuration();
                if (currentPosition != -1) {
                    totalTimeString = TimeFormatter.format(currentPosition);
                } else {
                    totalTimeString = "0:00";
                }
                setTotalTimeText(totalTimeString);

                // Update status once per second
                if (audioService.isPlaying()) {
                    // Progress polling starts only while playing; progressUpdater then reposts
                    // itself each second until playback stops.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on every call. Only user drags seek, and only while the
            // service is on this playlist, though the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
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
            // With no service or with the service on another playlist, the bar is disabled and
            // reset, the title shows no_track and blinking stops.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps seek bar up to date.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread through the seek bar's postDelayed; it stops rescheduling
            // once playback stops, the service reference is null or onStop has cleared the seek
            // bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Loads playlist (first from storage if possible and updated).
     *
     * @param maxAgeMillis Maximum age in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The load request names the saved JSON file and the maximum age. Replies handled in
        // PlaylistManagerReceiver are PLAYLIST_LOADED, which swaps in the list, and
        // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.action.LOAD", null, this,
                Audio469737_PlaylistManager.class);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469737_playlist.json");
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // The adapter is created once, with this activity as context, click listener and
        // context-menu listener; later calls only swap its playlist. A cache sync follows every
        // refresh.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio469737));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row stored by saveListPosition, or to row 0 when nothing was
            // stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Should we update player play state.
        if (playlist == null || audioService == null) {
            // Auto-play needs both the playlist and a connected service; otherwise the requests
            // stay set for onServiceConnected.
            return;
        }
        // A requested track plays only when the service is stopped, or paused on a different
        // playlist. autoPlayTrack is cleared either way, and autoPlayPending is cleared after both
        // branches.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                int index = autoPlayTrack;
                playTrackAt(index);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                int index = 0;
                playTrackAt(index);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Starts up the refresh animation in the toolbar.
     */
    private void startRefreshAnimation() {
        // Without the menu item yet, only refreshSpinning is set, so onCreateOptionsMenu can start
        // the spin when it creates the item; with the item, its action view is expanded and the
        // flag cleared.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Stops the refresh animation in the toolbar.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Reconciles the cache records with the list in the background, once the list and the cache
     * service are both there.
     */
    private void startCacheSync() {
        // A new task is created on each call because an AsyncTask runs only once, and the field
        // keeps the latest one for onStop to cancel. execute runs tasks one after another on
        // AsyncTask's serial executor.
        backgroundTask = new CacheSyncTask();
        backgroundTask.activity = this;
        backgroundTask.execute();
    }

    private void expandPlaylist() {
        // Before the request is sent, a fresh Playlist with this activity's path and modes becomes
        // the manager's current playlist, and the intent names the four resource arrays to expand
        // from. SAVE_AFTER_EXPANDING asks for the result to be saved to the JSON file;
        // PLAYLIST_EXPANDED or ERROR_EXPANDING stop the spinner started here.
        Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469737_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio469737/playlist_898468_532887_469737";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio469737_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469737_track_files);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469737_track_titles);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469737_track_descriptions);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469737_track_types);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469737_playlist.json");
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is handed over through
        // setCurrentPlaylist before the service is started.
        Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469737.PlaylistManager.action.SAVE", null, this, Audio469737_PlaylistManager.class);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469737_playlist.json");
        Audio469737_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track position when
     * the service is playing the same playlist.
     *
     * @param newPlaylist Newly loaded playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist before calling, so playlist and newPlaylist are the same
        // object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's list does not match this list but is the same playlist, the
                // new list takes over the service's current position; when it is a different
                // playlist, the service is left untouched and nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 4, the new list holds a different item at
                    // 4, and the service's current item sits at 6 in the new list, so the new
                    // list's index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point at its current item in the new list,
                    // that item is looked up in the new list, first by identity and then by URL. A
                    // result of -1 leaves the new list's index unchanged.
                    if (index == -1 || !newPlaylist.isValidIndex(index) ||
                            !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the hand-over,
                // also when the lists already match.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service held no playlist; startIndex is reset to 0 after the
            // hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves current position, player state and track to settings storage.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example when the list is empty; 0 is
            // stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // getPreferences is private to this activity class. listIndex is read back by
            // refreshPlaylistView, while playerState and currentTrack are written only when a
            // playlist exists.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Indicates whether the audio service is playing this activity's playlist.
     *
     * @return True if the audio service playlist is the same as this playlist. Otherwise,
     * return false.
     */
    private boolean isPlayingThisPlaylist() {
        final boolean result;
        // False whenever the service is not connected or there is no playlist; otherwise isSameAs
        // on the two playlists decides.
        if (audioService != null && playlist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(playerPlaylist);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Blinks the current time view while playback is paused.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies timeBlinkVisible and then flips it: starting from false the view
            // turns invisible, then visible on the next tick, and so on. Nothing happens before
            // the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Stops the blinking time animation.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null) {
            // Both steps need the time view to be known; onStop also calls timeBlinker.stop
            // directly.
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

}
