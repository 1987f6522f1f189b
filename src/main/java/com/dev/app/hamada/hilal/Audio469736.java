/*
 * Shows a list of audio tracks with a player bar, and lets the user play, share, cache or set a
 * track as a ringtone, notification or alarm sound. Playback runs in AudioService and caching in
 * AudioCacheService. onStart binds both services and registers local broadcast receivers, and
 * onStop saves, unbinds and unregisters. The ServiceConnection callbacks reconcile the service's
 * playlist with the `playlist` field. A list that needs no expansion is built straight from
 * string-array resources, while an expandable one is loaded, expanded and saved by
 * Audio469736_PlaylistManager; its results come back as broadcasts to PlaylistManagerReceiver.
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

import com.dev.app.hamada.hilal.AudioService.PlaybackState;
import com.dev.app.hamada.hilal.Playlist.RepeatMode;
import com.dev.app.hamada.hilal.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio469736 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Each value names both the storage permission request and the kind of sound to set: 1, 2 and
     * 3 map to ringtone, notification and alarm in setTrackAs and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Activity result code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the pending set-as request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog. The waiting dialog's onPrepareDialog starts the info
     * fetch, and showTrackInfo later swaps that dialog for the info dialog.
     */
    private static final int DIALOG_SHOUTCAST_INFO = 2;
    private static final int DIALOG_WAITING_SHOUTCAST_INFO = 3;

    // Context menu group ids
    private static final int MENU_ITEM_RINGTONE = 1;
    /**
     * Each context entry carries one of these as its group id, which onContextItemSelected uses to
     * pick the action, while the item id carries the playlist position of the row.
     */
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_INFO = 6;
    private static final int MENU_ITEM_CACHE_AND_PLAY = 11;
    private static final int MENU_ITEM_CACHE = 12;
    private static final int MENU_ITEM_CANCEL_CACHE = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_SELECTED = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE_CACHE = 19;

    /**
     * One day. This is the maximum age passed to the playlist cache load.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is kept even when no title view exists, so it can be
     * saved and restored, and several places compare it with the no_track string to decide whether
     * to overwrite it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy.
     * onServiceDisconnected and onStop reset the bound flag but keep this reference, so code that
     * reads it checks for null rather than for binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True while a cache binding is held. onStart sets it from the result of bindService, so
     * onStop unbinds only a binding that was actually started.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * All four receivers are registered on this in-process manager, so they only get broadcasts
     * sent through LocalBroadcastManager inside this app process.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * At most one reconciliation run is kept: startCacheSync cancels the previous one and onStop
     * cancels the last.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated once, when the info dialog is first created. onPrepareDialog fills it on each show,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Track info contents, filled by setTrackInfo and saved in onSaveInstanceState so a recreated
     * activity can fill the dialog again without fetching. setTrackInfo sets artist, album and
     * year to empty strings, which hides those rows.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so that, after recreation, the
     * waiting dialog's prepare step fetches it again.
     */
    AudioItem pendingItem;
    /**
     * Info task in flight. It is cancelled from the waiting dialog's cancel listener and from
     * onDestroy, and cleared by showTrackInfo and the static helpers.
     */
    TrackInfoTask currentTask;
    /**
     * A live stream whose URL equals this value skips the HTML fetch in onPrepareDialog and shows
     * empty stream info at once; the value is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list that Audio469736_PlaylistManager has to
     * expand. It selects the manager path in onCreate, makes onStop save the list and makes
     * onRestart reload it.
     */
    private boolean playlistExpandable;
    private boolean playFirstOnLoad;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh entry, or null when onCreateOptionsMenu removed it; startRefreshSpin and
     * stopRefreshSpin expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spin is asked for before the menu exists; onCreateOptionsMenu starts the spin
     * once it finds the refresh entry.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh entry; set in onCreate for expandable lists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is on screen. Its OK and cancel handlers clear it, and it is
     * saved so that onCreate drops the freshness limit of the cache load while the dialog is being
     * restored.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. After a service connection it may be replaced by the service's
     * own instance, so both share one current index, and a manager broadcast replaces it with the
     * loaded list.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not looked up yet; onCreate resolves it once, and the share texts use it for the
     * app name.
     */
    int appNameResId = -1;
    /**
     * A set-as request waiting on a permission dialog or on the write-settings screen: the request
     * code from the top of the class and the playlist index. Both go back to -1 on every outcome,
     * whether grant, deny or cancel.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * themeColor tints the play, pause and skip buttons and the texts, and tintColor tints the
     * shuffle and repeat indicators. applyThemeColors replaces both starting values during
     * onCreate: tintColor in every case, and themeColor when the toolbar theme attribute resolves.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in progress is also released. serviceBinding is not cleared on connect.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * All true here. Each gates one context-menu entry, and showShareMenu keeps or removes the
     * share action in the options menu.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;

    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is read
     * only on first creation and consumed once, by onServiceConnected or refreshList, whichever
     * first has both a list and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it picks up the service, refreshes the player bar and
     * reconciles the two playlists before any auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, whose get() can give null; the
            // code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // onStop stops the blink, so it is restarted here when the service is paused on this
            // screen's list.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startTimeBlink();
            }

            // There are three outcomes. If the service holds the same non-empty list, this screen
            // adopts the service's instance. If it holds nothing or an empty list, this screen's
            // list is handed over without playing. If it holds a different non-empty list, neither
            // side changes.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // The launch intent's track wins over playFirstOnLoad, and both are cleared after
                // one use, so a later rebind from onStart does not start playback again. For
                // example, AutoPlayTrack 2 plays index 2 on the first connection only.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrackAt(0);
                    playFirstOnLoad = false;
                }
            }

            // The icons follow the stored preferences, which may differ from the modes the service
            // holds.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference, and onStop still unbinds
            // because serviceBinding stays set.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. The sync started on connect needs both this service and a
     * playlist; refreshList starts it from the other side when the list arrives later.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Both cache file names are fixed. The selection is made before the merge, and the
            // sync runs only after both.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio469736_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        // BlinkTimer calls this while playback is paused. Each call shows or hides the
        // current-time text and flips blinkVisible, so two calls make one blink; stopTimeBlink
        // leaves the text visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text, then reposts itself through the seek bar after 1000 ms,
     * but only while the service reports playing, so the loop ends by itself on pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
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
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when the service is connected, this screen has a list, and the service holds the
     * same list by isSameAs. The seek bar, the pause button and the service broadcasts act only in
     * that case; otherwise prev and next just move the local index.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns "audio_event": the lower-cased type name plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio469736_activity_title);
        return title;
    }

    /**
     * Before API 23 there is no write-settings permission check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Defaults to true when no TelephonyManager is available. It is false only on a device
     * reporting PHONE_TYPE_NONE, for example a tablet without a radio. The ringtone entry and the
     * ringtone action depend on it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is dropped before anything changes.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; each entry uses its action as group id and the row
     * position as item id. Nothing is added for an index outside the list. The info entry needs a
     * non-null item, the ringtone entry also needs telephony, and PlaylistAdapter adds the player
     * and cache entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneAction && hasTelephony()) {
                menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(MENU_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(MENU_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // The row counts as current only when the service is playing this list and the row
            // holds its current index.
            PlaylistAdapter.addPlayerAndCacheEntries(menu, position, isPlayingPlaylist() && playlist.isCurrentIndex(position),
                    audioService, audioCacheService, audioItem);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position travels as the item id; an id of -1 is passed on to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Handled before the switch: the item is stored as pending and the waiting dialog is
        // shown. The dialog's onPrepareDialog starts the fetch that ends in showTrackInfo.
        if (groupId == MENU_ITEM_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_WAITING_SHOUTCAST_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // With write-settings allowed, setTrackAs runs at once and may still ask for storage
            // permission. Otherwise requestWriteSettings explains the need and opens the system
            // screen, and onActivityResult resumes the request. Either way the menu event is
            // consumed; the next two cases follow the same pattern.
            case MENU_ITEM_RINGTONE: {
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        setTrackAs(PERMISSION_REQUEST_SET_RINGTONE, position);
                        return true;
                    }
                    requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
                    return true;
                }
                break;
            }

            case MENU_ITEM_NOTIFICATION: {
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        setTrackAs(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        return true;
                    }
                    requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    return true;
                }
                break;
            }

            case MENU_ITEM_ALARM: {
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        setTrackAs(PERMISSION_REQUEST_SET_ALARM, position);
                        return true;
                    }
                    requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, position);
                    return true;
                }
                break;
            }

            // The share text is the track label. For an item with neither title nor URL the label
            // is empty, and the "listening to" text with the app name is used instead. A null item
            // or list gives a toast and falls through to the final return true.
            case MENU_ITEM_SHARE: {
                if (showShareAction) {
                    Intent i = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String intro = buildTrackLabel(audioItem);
                            String message = (intro.length() == 0)
                                    ? getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId))
                                    : intro;

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                        return true;
                    }
                }
                break;
            }

            // For a cacheable, non-live item, builds a PendingIntent that starts the PLAY action
            // of AudioService for this position. It carries the playlist id, the manager key
            // prefix, the title and a nested PendingIntent that reloads the playlist file. The
            // cache service fires it once the download finishes; when the service is unbound, the
            // DOWNLOAD intent carries the same PendingIntent.
            case MENU_ITEM_CACHE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false) {
                        // PendingIntents that differ only in extras are matched as the same one,
                        // and flag 0 keeps the existing extras, so a fresh request code from
                        // IdGenerator keeps each track's intent separate.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent audioIntent = new Intent("com.dev.app.hamada.hilal.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_MANAGER_PREFIX", Audio469736_PlaylistManager.getKeyPrefix());
                        if (title != null && title.isEmpty() == false) {
                            audioIntent.putExtra("com.dev.app.hamada.hilal.extra.TITLE", title);
                        }

                        // The nested load intent takes its own request code for the same reason.
                        Intent loadIntent = Audio469736_PlaylistManager.buildLoadIntent(this, "Audio469736_playlist.json");
                        audioIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        // When getService returns null, the user gets a toast and nothing is
                        // downloaded.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", true);
                            intent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // Queues the download without playing: directly on the bound cache service, or, when
            // unbound, through a DOWNLOAD intent with AUTOPLAY false.
            case MENU_ITEM_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            }

            // Cancelling needs the bound service; without a binding the entry does nothing but is
            // still consumed.
            case MENU_ITEM_CANCEL_CACHE: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            case MENU_ITEM_PLAY:
            case MENU_ITEM_SELECTED: {
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only when this row is the track the service is playing from this
            // list. The command goes as an intent built from the service's own action names.
            case MENU_ITEM_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            case MENU_ITEM_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            // On the current track, the service seeks to 0 and the stored progress is reset. On
            // any other track, only the stored progress is reset, which needs the cache service.
            // The list is redrawn only when one of these happened.
            case MENU_ITEM_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean itemHandled = false;
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        itemHandled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        itemHandled = true;
                    }

                    if (itemHandled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes through the bound cache service, or, when unbound, through a DELETE intent
            // that starts it.
            case MENU_ITEM_DELETE_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Reached when a case breaks, for instance when its action is hidden or a share built no
        // intent; the event is still reported as handled.
        return true;
    }

    /**
     * Managed dialogs: this runs once per id, and onPrepareDialog runs before every show.
     * removeDialog drops the instance, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOUTCAST_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so a later save does not
                                // record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // Indeterminate progress shown while the info task runs; onPrepareDialog, not this
            // method, starts the task.
            case DIALOG_WAITING_SHOUTCAST_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled. Clearing pendingItem and removing the
                        // dialog means a later showDialog starts from a fresh dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_SHOUTCAST_INFO);
                        }
                    }
                });

                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Player bar buttons. Play, pause and stop go to the service as intents, and each needs a
     * service reference.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Hands this screen's list to the service and plays its current index, or index 0
                // when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);

                    startService(intent);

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
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the local current index moves and the list is redrawn, without
                // playing anything. The next button works the same way.
                if (Audio469736.this.isPlayingPlaylist()) {
                    Intent intent = new Intent(Audio469736.this.audioService.getPrevAction(), null, this, Audio469736.this.audioService.getClass());
                    startService(intent);
                } else {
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
            } else if (id == R.id.next) {
                if (Audio469736.this.isPlayingPlaylist()) {
                    Intent intent = new Intent(Audio469736.this.audioService.getNextAction(), null, this, Audio469736.this.audioService.getClass());
                    startService(intent);
                } else {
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets up the player bar and the list, restores the dialog and status state, and reads the
     * launch extras. It then starts or joins the playlist load; the service bindings wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469736_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // NO_ID lets the inflated view keep the id from its own layout instead of taking one
            // from the stub.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View stubView = controlsStub.inflate();
            if (stubView == null) {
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
        // full layout pass on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // A dialog that was open, or a fetch still pending, counts as being restored; this
            // later drops the freshness limit of the cache load.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a rotation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // When the manager is already loading, this screen waits for its broadcast and starts a
        // spin if the manager is expanding. In that case the expandable flag is computed fresh
        // only on first creation; otherwise it comes from the saved state.
        if (Audio469736_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469736_track_types, R.array.Audio469736_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                boolean freshnessCheck = !showingTrackInfo && !restoringTrackInfo;

                // The cache load asks for a list no older than one day, 86,400,000 ms. If the info
                // dialog is shown or being restored, 0 is passed instead.
                loadPlaylistCache(freshnessCheck ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // A list that needs no expansion is built at once from the four resource arrays
                // with the stored shuffle and repeat modes, and shown without waiting for any
                // service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio469736/playlist_898468_532887_469736";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio469736_track_files,
                        R.array.Audio469736_track_titles,
                        R.array.Audio469736_track_descriptions,
                        R.array.Audio469736_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio469736_track_types, R.array.Audio469736_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio469736_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds AudioService and AudioCacheService, registers the four local receivers and redraws the
     * player bar. Each receiver and binding is created only when absent; onStop releases them and
     * sets the references to null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent startIntent = new Intent("com.dev.app.hamada.hilal.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside it
        if (cacheBound == false) {
            // bindService returns true when the binding was started, so a failed bind leaves the
            // flag false and onStop does not unbind.
            cacheBound = bindService(new Intent("com.dev.app.hamada.hilal.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.hamada.hilal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.hamada.hilal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // This uses whatever audioService is held. onStop keeps that reference, so after a restart
        // the bar can show that service's state before the new connection arrives.
        refreshPlayerUi();
    }

    /**
     * Asks the manager to load the saved playlist file, limited to maxAge. The answer is a
     * PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
     * expand the list instead.
     */
    private void loadPlaylistCache(long maxAge) {
        Intent serviceIntent = new Intent("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.action.LOAD", null, this, Audio469736_PlaylistManager.class);
        serviceIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469736_playlist.json");
        serviceIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    // Fills the track info fields shown by the shoutcast info dialog
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        // The statistics text is built only for real info. Null or the StreamInfo.empty() instance
        // gives just the item title and an empty statistics text, which hides that section. With a
        // description, the title becomes the item title, a blank line, then the description.
        String shoutcast;

        if (info != null && info != StreamInfo.empty()) {
            String lineEnding = System.getProperty("line.separator");

            trackInfoTitle = (info.getDescription().length() > 0)
                    ? item.title + lineEnding + lineEnding + info.getDescription()
                    : item.title;

            StringBuilder description = new StringBuilder();
            // A non-zero status reads as online and zero as offline. Status, listeners, peak,
            // maximum and bitrate each take one line.
            description.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
            description.append(lineEnding);
            description.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            description.append(lineEnding);
            description.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            description.append(lineEnding);
            description.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            description.append(lineEnding);
            description.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcast = description.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a task callback. The pending state is cleared at once, while the dialog
     * changes are posted to the handler, so they run on the UI thread after the current call
     * returns. The waiting dialog is removed before the info dialog is shown, and the scroll
     * offset starts at the top for the new content.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_WAITING_SHOUTCAST_INFO);

                        setTrackInfo(item, info);
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(DIALOG_SHOUTCAST_INFO);

                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * The steps the track-info listeners take on this screen when a track-info result arrives.
     */
    static void deliverStreamInfo(Audio469736 activity, AudioItem item, StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * These helpers let the listener and runnable classes clear fields of this screen; clearing
     * currentTask here does not cancel the task.
     */
    static void clearTrackInfoTask(Audio469736 activity) {
        activity.currentTask = null;
    }

    static void clearTrackInfoItem(Audio469736 activity) {
        activity.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audio469736 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The stored name wins, with OFF as the default; an unknown stored name makes valueOf throw
     * IllegalArgumentException. The list and service fallback is reached only when getAppPrefs
     * returns null. For example, a stored "ALL_TRACKS" gives ALL_TRACKS whatever the service
     * holds.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            repeatMode = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            shuffleMode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with themeColor. SEQUENTIAL and any other
     * mode set the plain shuffle drawable, tinted with the secondary tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, then redraws the icon,
     * stores the mode and shows msg when given. Turning shuffle on shuffles each list, but the
     * service list is skipped when it already has this one's order. That happens, for example,
     * when onServiceConnected adopted the service's instance and it was just shuffled above.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean differsFromUiPlaylist = ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true);
                if (differsFromUiPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers the back key and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The blink is stopped only once the time view has been looked up. The text is then set
     * visible, so a stop mid-blink does not leave it hidden.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * When both buttons are found, exactly one of play and pause is visible: pause only while
     * playing and while the service holds this screen's list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();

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
     * A preference file with a fixed name holds the shuffle and repeat modes. savePosition and
     * refreshList use getPreferences instead, a file named after this activity class.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * player state and current track. refreshList reads listIndex back to restore the scroll
     * position.
     */
    private void savePosition() {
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

    /**
     * A cache entry counts as present only when the cache service is bound, the name is non-empty,
     * and the file at the service's cache path exists.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return (url != null && url.equals(lastBadHtml) == false);
    }

    /**
     * Remembers the request, then makes sure storage write permission is held before setAsAction
     * runs. Without it, a rationale dialog or the system prompt is shown, and the pending fields
     * are kept for onRequestPermissionsResult. With it, the sound is set at once and the fields
     * are reset. For example, code 2 with permission granted calls setAsAction with
     * TYPE_NOTIFICATION.
     */
    private void setTrackAs(int typeRequest, int index) {
        pendingPermissionRequest = typeRequest;
        pendingTrackIndex = index;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The request code is the pending type, so
                                                  // onRequestPermissionsResult can tell which sound to
                                                  // set.
                                                  ActivityCompat.requestPermissions(Audio469736.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingPermissionRequest = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              default:
                                                  pendingPermissionRequest = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(DialogInterface dialog) {
                                          pendingPermissionRequest = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, typeRequest);
            return;
        }

        switch (typeRequest) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                setAsAction(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PERMISSION_REQUEST_SET_NOTIFICATION: {
                setAsAction(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSION_REQUEST_SET_ALARM: {
                setAsAction(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why the write-settings permission is needed. OK opens the system screen for this
     * package, whose result comes back under REQUEST_WRITE_SETTINGS; any other choice, or a
     * cancel, drops the pending request.
     */
    private void requestWriteSettings(int typeRequest, int index) {
        pendingPermissionRequest = typeRequest;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the system screen directly on this app's entry.
                        intent.setData(Uri.parse("package:" + Audio469736.this.getPackageName()));
                        Audio469736.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio469736.this.pendingPermissionRequest = -1;
                        Audio469736.this.pendingTrackIndex = -1;
                        break;
                    default:
                        Audio469736.this.pendingPermissionRequest = -1;
                        Audio469736.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the freshly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on its track across a list reload. The new list's current index moves
        // to the track the service is on, the list takes the service's player state, and the
        // service gets the new list. Example: the service is at index 3 playing track X, and X
        // sits at index 5 in the new list. Index 3 no longer matches, indexOf finds 5, and the new
        // list's current index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Callers assign the new playlist to the field before calling, so this asks
                // whether the service already holds that list in the same state. If it does, no index
                // matching is needed.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different list keeps it, and the new list is not handed
                    // over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while the new playlist's item there is
                    // the track actually playing. Otherwise the track is looked up in the new
                    // playlist, first as an item and then by URL. -1 means it was not found.
                    if (index == -1 || !newPlaylist.isValidIndex(index)
                            || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service had a list, so rows drawn from the new list show the
                // live state.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no list also receives the new one, without any state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * After the write-settings screen, a pending request resumes if writing is now allowed, which
     * may still lead to a storage prompt; otherwise it is dropped. super runs last for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setTrackAs(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Inflates the options menu. Share is kept as an always-shown action with its icon, or
     * removed; the refresh entry is kept only when refreshNeeded is set. A spin asked for before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean returnValue = super.onCreateOptionsMenu(inflater, menu, false);
        return returnValue;
    }

    /**
     * Handles toolbar actions. Refresh saves the scroll position and asks the manager to expand
     * the list again. Share prefers the service's now-playing text and its track URL, then the
     * local current track, then the app name. The repeat entries act only with a list, and entries
     * not marked handled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        boolean itemSelected = false;
        ShuffleMode shuffleMode;

        switch (menuId) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemSelected = true;
                break;
            }

            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                itemSelected = true;
                break;
            }

            case R.id.share: {
                StringBuilder intro = new StringBuilder();

                if (audioService != null && audioService.hasTrack()) {
                    String label = audioService.getNowPlayingText();
                    // The no_track text is not shared as a track name.
                    if (label != null && label.length() > 0 && label.equals(getString(R.string.no_track)) == false) {
                        intro.append(getString(R.string.listening_to, label));
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (intro.length() > 0) {
                            intro.append(" ");
                        }

                        intro.append(audioItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    intro.append(buildTrackLabel(playlist.getCurrentItem()));
                }

                if (intro.length() == 0) {
                    intro.append(getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId)));
                }
                String message = intro.toString();

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);

                itemSelected = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    itemSelected = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            default: break;
        }

        if (itemSelected == false) {
            boolean returnValue = super.onOptionsItemSelected(item);
            return returnValue;
        }

        return true;
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes; repeat falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: repeatItemId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: repeatItemId = R.id.repeat_mode_single; break;
                    default: break;
                }
                MenuItem item = repeatMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        boolean returnValue = super.onPrepareOptionsMenu(menu);
        return returnValue;
    }

    /**
     * Redraws the player bar from the service, looking the seek bar up again because onStop clears
     * it. When the service is not on this list, the bar is zeroed, disabled and titled no_track.
     * Otherwise it shows duration, position and title, restarts the one-second updates while
     * playing, and attaches a seek listener.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || isPlayingPlaylist() == false) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is written only when no title view is cached, no text is set, or the text
            // is still no_track, so a message set by a broadcast stays. playTrackAt clears
            // titleView to force the new track's text.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String time;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                time = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTime(time);

            int duration = audioService.getDuration();
            setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (Audio469736.this.isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * statusText is kept even when no title view exists, so onSaveInstanceState still has it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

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
     * Applies the mode to the service, the local list and the icon, stores it, and shows msg when
     * given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and any other mode show the plain drawable tinted with tintColor. ONE_TRACK shows the
     * repeat-one drawable and ALL_TRACKS the plain one, both ending up tinted with themeColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImageView.setColorFilter(colorPrimary);
                    repeatImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Checks that external storage is mounted, the index is valid, the track is not a live stream
     * and, for a ringtone, that the device has telephony. It then starts SetRingtoneService with
     * the item, the list folder and the sound type. Each failed check shows a toast instead. The
     * service answers through the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setAsAction(int index, int actionType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(actionType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false && actionType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_TYPE", actionType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(actionType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException, and callers here pass only those three.
     */
    private String getTypeName(int soundType) {
        int stringResId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: stringResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringResId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        String typeName = getString(stringResId);
        return typeName;
    }

    /**
     * The scroll position and player state are stored each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields and hides the heading,
     * divider and text together when a field is empty. It also restores the description's scroll
     * offset. For the waiting dialog, starts the fetch that suits the pending item, and each path
     * returns at once.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOUTCAST_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        String content = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(content);
                    }

                    View artistSpace = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistSpace != null) {
                            artistSpace.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistSpace != null) {
                            artistSpace.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumSpace = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumSpace != null) {
                            albumSpace.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumSpace != null) {
                            albumSpace.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearSpace = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearSpace != null) {
                            yearSpace.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearSpace != null) {
                            yearSpace.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastSpace = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastSpace != null) {
                            shoutcastSpace.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastSpace != null) {
                            shoutcastSpace.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionSpace = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionSpace != null) {
                            descriptionSpace.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling before layout could be limited by the old content
                                // height.
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (descriptionSpace != null) {
                            descriptionSpace.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_WAITING_SHOUTCAST_INFO) {
            // The tasks and listeners below use this local copy.
            final AudioItem itemSnapshot = pendingItem;

            if (itemSnapshot != null) {
                // For a live stream, a URL not equal to lastBadHtml is fetched as HTML, while one
                // equal to it shows empty stream info at once without a fetch.
                if (itemSnapshot.type.isLiveStream()) {
                    if (isNewHtml(itemSnapshot.uri)) {
                        pendingItem = itemSnapshot;

                        HtmlFetchTask fetchTask = new HtmlFetchTask(new Audio469736_StreamInfoListener(this, itemSnapshot));
                        currentTask = fetchTask;
                        fetchTask.execute(new String[] { itemSnapshot.uri });
                        return;
                    }

                    showTrackInfo(itemSnapshot, StreamInfo.empty());
                    return;
                }

                pendingItem = itemSnapshot;

                InfoCallback listener = new Audio469736_TrackInfoListener(this, itemSnapshot);

                // Assets are read through a file descriptor from the app's assets; other items go
                // to StreamInfoTask by URI.
                if (itemSnapshot.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentTask = assetTask;
                    try {
                        String path = itemSnapshot.uri;
                        String folder = playlist.folder;
                        // The list folder prefixes the asset path: folder "music" and URI "a.mp3"
                        // give "music/a.mp3", while a null or empty folder keeps "a.mp3".
                        String assetPath = (folder != null && "".equals(folder) == false) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        currentTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio469736_ItemInfoRunnable(this, itemSnapshot));
                        }
                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(listener);
                currentTask = streamTask;
                streamTask.execute(new String[] { itemSnapshot.uri });
                return;
            }

            // No pending item is left, for example after a cancel, so the waiting dialog is taken
            // down and the failure is told. The removal is posted to run after this prepare call
            // returns.
            if (handler != null) {
                handler.post(new Audio469736_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Marks the track as current, hands the list to the service and sends PLAY with the index.
     * Nothing is sent when the adapter has no item there or no service reference is held. With a
     * reference but no live binding, the same intent binds again, and the player bar is redrawn
     * when the connection arrives rather than here.
     */
    private void playTrackAt(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackNumber) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", trackNumber);

            startService(intent);

            // Dropping the cached title view makes the next refreshPlayerUi write the new track's
            // text.
            titleView = null;

            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the dialog and status state that onCreate reads back. The scroll offset is saved only
     * while the info dialog is open; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The flag is set during a configuration change that retains an instance, and onPause resets
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        Object object = super.onRetainCustomNonConfigurationInstance();
        return object;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Song"
     * with album "B" gives "Song (B)". Without a title only the URL is used, and a non-empty result
     * is wrapped in the "listening to" string; an empty one stays empty.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        StringBuilder label = new StringBuilder();

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                label.append(title);

                if (hasArtist || hasAlbum || hasYear) {
                    label.append(" (");
                    if (hasArtist) {
                        label.append(artist);
                        if (hasAlbum) {
                            label.append(", ");
                            label.append(album);
                        }
                        if (hasYear) {
                            label.append(", ");
                            label.append(year);
                        }
                    } else if (hasAlbum) {
                        label.append(album);
                        if (hasYear) {
                            label.append(", ");
                            label.append(year);
                        }
                    } else if (hasYear) {
                        label.append(year);
                    }
                    label.append(")");
                }

                // The URL is added after the parenthesis, separated by a space, when the item
                // reports a shareable URI.
                if (audioItem.hasShareableUri()) {
                    if (label.length() > 0) {
                        label.append(" ");
                    }
                    label.append(audioItem.uri);
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    label.append(audioItem.uri);
                }
            }
        }

        // The "listening to" wrapper is applied once, around the whole label.
        String text = (label.length() > 0) ? getString(R.string.listening_to, label.toString()) : "";

        return text;
    }

    /**
     * For an expandable list, reads the manager's status. EXPANDED expands again, SAVED reloads
     * the saved file with the one-day limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio469736_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistCache(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Shows the content ad in the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves an expandable list unless a save is already running, and stops the cache sync. It then
     * releases both bindings and all receivers, clears the cached views, and stops the spin and
     * the blink; onStart recreates the bindings and receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean isSaving = Audio469736_PlaylistManager.isSaving(this);

            if (isSaving == false) {
                savePlaylist();
            }
        }

        // The task reads this activity's fields, so it is cancelled when the screen goes to the
        // background.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding that is established or still connecting is unbound. Both flags are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cache binding is released after the receivers, and cacheBound is cleared so onStart
        // binds again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Cleared so later calls look the views up again; refreshPlayerUi and resetSeekBar both
        // find the seek bar anew.
        titleView = null;
        seekBar = null;
        stopRefreshSpin();

        // The blink restarts from onServiceConnected when onStart binds again while paused.
        stopTimeBlink();
        blinkController.stop();
    }

    /**
     * Cancels a running info task and drops the pending item and the service reference before the
     * base teardown.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Asks the manager to build the list from the four resource arrays and to save it to the
     * playlist file afterwards. A list holding only the path, modes and owner is first set as the
     * manager's current list. The spin runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469736_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio469736/playlist_898468_532887_469736";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio469736_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469736_track_files);
        serviceIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469736_track_titles);
        serviceIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469736_track_descriptions);
        serviceIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469736_track_types);

        serviceIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469736_playlist.json");
        serviceIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshSpin();
    }

    /**
     * The manager takes the list through setCurrentPlaylist rather than through the intent, which
     * carries only the file name, so the list is set before the service is started.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.action.SAVE", null, this, Audio469736_PlaylistManager.class);
        serviceIntent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469736_playlist.json");

        Audio469736_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * The request code names the sound type, and the track comes from pendingTrackIndex. A denial,
     * or an empty result from a cancelled prompt, does nothing. The pending fields are reset
     * whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAction(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAction(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAction(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expands the refresh entry's action view; when the menu is not built yet, the request is kept
     * in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The icon color then sets the theme
     * colors, where -1 means resolve them from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(iconColor);
    }

    /**
     * themeColor is the icon color, or the toolbar theme's primary text color when -1 is passed.
     * tintColor is the theme's secondary text color derived from themeColor, or themeColor itself
     * when no theme resolves. Buttons and texts take themeColor and the two indicators take
     * tintColor; updateShuffleIcon and updateRepeatIcon later re-tint the indicators by mode.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            themeColor = iconColor;
        }

        tintColor = themeColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Supplies audio_main, the layout that every findViewById in this class searches.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache records with the list once the list and the cache service are both
     * there; a run still going is replaced.
     */
    private void startCacheSync() {
        if (playlist == null || audioCacheService == null) {
            return;
        }
        // Cancelling only asks the old run to stop: its loop checks isCancelled between items, and
        // onPostExecute ignores a cancelled result.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Shows the current list, creating the adapter on the first call and swapping its list
     * afterwards, then scrolls to the saved row and starts a cache sync. A pending auto-play needs
     * both a list and a service. It plays when the service is stopped, or paused on another list,
     * since && binds tighter than ||. For example, a service paused on this same list drops
     * AutoPlayTrack 4 without playing it.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469736);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnLoad) {
                    return;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.hamada.hilal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded list replaces the field, takes the
     * stored modes, is synced to the service and redrawn; only a loaded list is saved again. A
     * missing file leads to expansion, and an expansion error stops the spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: false without a service or when the
                // service holds another list, and true when it holds this list or none.
                boolean playlistIsPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsPlaying = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio469736_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list, now carrying the current modes, back through the
                    // manager.
                    savePlaylist();

                    // When this list was playing, the service gets the new instance after
                    // syncServicePlaylist has already aligned its index.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A service paused on this list restarts the time blink.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsPlaying = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio469736_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spin stops whether or not a list was delivered.
                stopRefreshSpin();
            } else if ("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds a PlaylistStatus name, and only an expansion error
                    // changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpin();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the cache service's LOADED broadcast, after which the records read from file are
     * checked against the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the cache file is read, its records are reconciled with the list
            startCacheSync();
        }
    }

    /**
     * Updates the player bar from the playback service's broadcasts, all of which are ignored
     * while the service is not on this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist() == false) {
                return;
            }

            if ("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dev.app.hamada.hilal.extra.STATE");
                intent.getIntExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);

                // The state extra holds a PlaybackState name. Preparing shows the new title with
                // the pause button and a zeroed time, and Stopped resets the bar. Playing redraws
                // the bar from the service, and Paused shows play and starts the blink. Every
                // state then redraws the rows.
                switch (PlaybackState.valueOf(value)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // After a stop, the title is cleared unless it already shows no_track.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }

                    default: break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dev.app.hamada.hilal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.hamada.hilal.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text that arrives while the service is
                // stopped blanks the title when the title shows a track text. It is shown as is
                // when the title is unset or reads no_track.
                if (status == null || status.length() == 0) {
                    status = Audio469736.this.getString(R.string.no_track);
                } else if (Audio469736.this.audioService != null) {
                    if (Audio469736.this.audioService.getState() == PlaybackState.Stopped) {
                        if (Audio469736.this.statusText != null && Audio469736.this.statusText.equals(Audio469736.this.getString(R.string.no_track)) == false) {
                            status = "";
                        }
                    }
                }
                Audio469736.this.setTrackTitle(status);
            } else if ("com.dev.app.hamada.hilal.broadcast.ERROR".equals(action)) {
                // Error messages appear in the title line.
                String msg = intent.getStringExtra("com.dev.app.hamada.hilal.extra.ERROR_MESSAGE");
                if (msg != null) {
                    Audio469736.this.setTrackTitle(msg);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by startCacheSync right after construction; doInBackground reads this screen's
         * fields from the worker thread.
         */
        Audio469736 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            // For each downloaded entry, a cached flag is cleared when caching is off or the file
            // is gone. A DOWNLOADED entry without the flag gains it if the file exists, or falls
            // back to NONE. With a playback service, a QUEUED entry is queued again when
            // auto-download is on, and a PLAYING or STREAMING entry that is not the current track
            // becomes STOPPED.
            if (playlist != null && activity.audioCacheService != null) {
                boolean isCachingAllowed = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownload();

                if (audioService != null) {
                    boolean playlistIsOnService = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playlistIsOnService ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(isCachingAllowed && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsOnService || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of this list gets STREAMING or PLAYING while
                            // playing, and PAUSED while paused, even when it has no cache entry.
                            if (playlistIsOnService && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, and each entry whose
                    // flag or state is rewritten marks the run as changed.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (isCachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background pass; the rows are redrawn only when
         * something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
