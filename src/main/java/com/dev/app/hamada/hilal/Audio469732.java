/*
 * Shows one playlist's tracks above a player bar and plays them through a bound AudioService,
 * while a bound AudioCacheService keeps download records. The list is built from resource arrays
 * or, when Playlist.isExpandable says so, requested from Audio469732_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into the playlist field. User actions hand that list to
 * the service and send it action intents, and AudioServiceReceiver and a one-second
 * progressRunnable feed state back into the bar and rows. onStart binds the services and registers
 * the receivers, and onStop releases them. CacheSyncTask reconciles cache records whenever the
 * list and the cache service both exist.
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
 * Registers itself as the click listener of the player bar buttons, and as both the row-click and
 * the context-menu listener of the PlaylistAdapter it creates in refreshAdapter.
 */
public class Audio469732 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Named preferences file holding the shuffle and repeat mode names under the two keys below.
     * The list scroll position and player state go instead to the activity-private file from
     * getPreferences.
     */
    private static final String SHARED_PREFS_NAME = "com.dev.app.sample.audio.AudioActivity";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Context-menu actions, one per entry's group id as set in onCreateItemContextMenu. The values
     * 1 to 3 also serve as permission request codes, so onRequestPermissionsResult and the switch
     * in requestStorageForRingtone map them back to RingtoneManager types.
     */
    private static final int MENU_ID_SET_RINGTONE = 1;
    private static final int MENU_ID_SET_NOTIFICATION = 2;
    private static final int MENU_ID_SET_ALARM = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ID_QUEUE_DOWNLOAD = 12;
    private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_PLAY_TRACK = 14;
    private static final int MENU_ID_PLAY = 15;
    private static final int MENU_ID_DELETE_DOWNLOAD = 19;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_RESET_POSITION = 18;
    private static final int MENU_ID_TRACK_INFO = 6;
    /**
     * Managed dialog ids for showDialog. onCreateDialog builds these dialogs and onPrepareDialog
     * fills them, and showing the wait dialog is what starts a track-info fetch.
     */
    private static final int DIALOG_WAIT_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Request code for the system write-settings page opened by requestWriteSettingsPermission and
     * matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean logEnabled = true;
    /**
     * Shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set only in playbackConnection.onServiceConnected and cleared in onDestroy. It is null
     * before the first connection, so nearly every use is guarded by a null check or by
     * isPlaybackActive.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the boolean that bindService returned in onStart and is set again on connection.
     * onStop unbinds only when it is true, and a failed bind leaves it false so the next onStart
     * tries again.
     */
    private boolean cacheBound;
    /**
     * Non-null from the first cache connection on. The download menu actions call it directly when
     * it is set and fall back to intents sent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting
     * another, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog.
     * onSaveInstanceState reads its scroll view so the reading position survives a restart.
     */
    private View trackInfoView;

    // Shoutcast tracking
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the sections of the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog hides any section whose text is null or empty, and onSaveInstanceState and
     * onCreate save and restore them under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the menu click until showTrackInfo, a
     * cancel or a failure clears it. A non-null value is saved as "GettingTrackInfo", so onCreate
     * can see that a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch started in onPrepareDialog for the wait dialog; it is cancelled when that
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * hasNewHtml compares a live stream URL with this value and skips the HTML fetch when they are
     * equal. The field is volatile, so a write from any thread is seen by the UI thread. It is
     * saved and restored as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need the playlist manager. It picks the loading path in onCreate,
     * gates saving in onStop and reloading in onRestart, and is kept across restarts in the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the list and the service exist; onServiceConnected
     * and refreshAdapter consume it.
     */
    private boolean startPlaybackPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and stays
     * null when needRefresh is false and the item has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshProgress call made before the menu existed, so onCreateOptionsMenu
     * can replay it; it is also kept across restarts.
     */
    private boolean refreshProgressPending;
    /**
     * True when the refresh action should stay in the menu, which is set only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open. Its OK button and cancel listener clear it, and it
     * is saved so the dialog state survives a restart.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. It can be the very instance the service holds, because
     * onServiceConnected adopts the service's copy when the two are the same list, and then
     * changes such as shuffling reach both.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Views cached by lazy lookups. onStop and playTrack null some of them to force a fresh
     * lookup.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved once in onCreate while still -1, and used for the app-name fallback of share texts.
     */
    int appNameResId = -1;
    /**
     * Both are -1 when no ringtone request is pending. pendingTrackIndex holds the track index
     * that setRingtone receives as its first argument, not a RingtoneManager type.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Fallback tints used until applyThemeColors resolves the theme colors. secondaryColor tints
     * the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks, and serviceBinding is set whenever
     * bindService is called. onStart binds only when both are false; onStop unbinds when either is
     * true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu and the share action. All start true, and no code in
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused blink, flipped on every timer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra on a fresh start, -1 for none. Whichever
     * of onServiceConnected and refreshAdapter first finds both the list and the service present
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Code to manage Service lifecycle.
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // The bar is refreshed first. With a service that is playing a different list,
            // isPlaybackActive is false and the bar shows the idle state.
            updatePlaybackUi();
            // Restarts the time blink when the service is already paused on this list.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three cases. An empty service list receives the activity's list with autoplay off. A
            // list that isSameAs ours replaces our field, so the rows show the service's current
            // track and order. Any other list stays with the service untouched.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter
                            = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // autoPlayTrack takes precedence over startPlaybackPending. Both are cleared, so a
                // later reconnect doesn't start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // The icons come from the saved preferences, not from whichever list the service
            // holds.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // selectFile runs before mergeCache and before the sync that reads the records.
            // startCacheSync does nothing until a playlist exists, and refreshAdapter runs it
            // again once one does.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio469732_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and the loader are reset; audioCacheService keeps its last value.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. The timer is started while
     * playback is paused and stopped through stopTextBlink, which leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the current time, then reposts itself every 1000 ms while the
     * service reports playing, so the chain ends by itself on pause or stop and updatePlaybackUi
     * starts a new one. A position of -1 means no position and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            String text = "";
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the text used for sharing. Example: title "Song", album "Hits", year "2001" and no
     * artist give "Song (Hits, 2001)", and a web URI is appended after a space. With no title, the
     * URI alone is used. A non-empty result passes through the listening_to format string; an
     * empty one is returned as an empty string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // When at least one of album, artist and year is present, they go in parentheses after
            // the title in that order, separated by commas. With none of them, the title stands
            // alone.
            if (hasAlbum || hasArtist || hasYear) {
                text = item.title + " (";
                if (hasAlbum) {
                    text = text + album;
                    if (hasArtist) {
                        text = text + ", " + artist;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasArtist) {
                    // Without an album the artist leads: title "Song", artist "Band" and year
                    // "2001" give "Song (Band, 2001)".
                    text = text + artist;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            } else {
                text = item.title;
            }
            // With a title, the URI is added only when hasShareableUri is true. Without a title,
            // the branch below uses the URI with no such check.
            if (item.hasShareableUri()) {
                if (text.length() > 0) {
                    text = text + ' ';
                }
                text = text + item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }
        return text.length() > 0 ? getString(com.dev.app.hamada.hilal.R.string.listening_to, text) : "";
    }

    /**
     * Stores the request before asking, so the asynchronous answer can find the track and the
     * type. Without the storage permission it shows a rationale dialog or asks directly, with the
     * menu id as request code. With the permission, setRingtone runs at once and the pair is
     * cleared. A requestCode outside 1 to 3 only clears the pair.
     */
    private void requestStorageForRingtone(int requestCode, int trackNum) {
        this.pendingRingtoneType = requestCode;
        this.pendingTrackIndex = trackNum;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(com.dev.app.hamada.hilal.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK asks for the permission using pendingRingtoneType, read
                                    // when the button is pressed, as the request code. The pair
                                    // stays set for onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User pressed OK button.
                                        // Show permission request.
                                        ActivityCompat.requestPermissions(Audio469732.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // Cancel falls through to default, so it clears the pair like
                                    // any other button.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User pressed CANCEL button.
                                    default:
                                        // User backed out of dialog.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // already have permission
            switch (requestCode) {
                case MENU_ID_SET_RINGTONE:
                    setRingtone(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_ID_SET_NOTIFICATION:
                    setRingtone(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ID_SET_ALARM:
                    setRingtone(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio469732_PlaylistManager to load the list saved in Audio469732_playlist.json,
     * passing maxage as MAX_AGE_MILLISECS. onCreate passes 0 while track info is shown or being
     * fetched and one day otherwise; onRestart passes one day. The answer arrives as a
     * PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxage) {
        Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.action.LOAD", null,
                this, Audio469732_PlaylistManager.class);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME",
                "Audio469732_playlist.json");
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxage);
        startService(intent);
    }

    /**
     * Clears the fetch state at once on the calling thread, then posts the dialog work to handler,
     * which runs it on the main thread whatever thread calls in. The posted code closes the wait
     * dialog, fills the info fields and shows DIALOG_TRACK_INFO, whose onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    // info is checked against StreamInfo.empty() by reference, so only null and
                    // that exact instance count as having no stream data.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A stream description goes after the title with a blank line between
                        // them. For example, "Title" and "About" become "Title", two line
                        // separators, then "About". With an empty description the title alone is
                        // used.
                        trackInfoTitle = info.getDescription().length() > 0 ? item.title + nl + nl + info.getDescription() : item.title;
                        // Shows online when status is non-zero and offline otherwise. The current
                        // and unique listeners, the peak, the maximum and the bitrate follow, one
                        // per line, each from its resource format.
                        trackInfoShoutcast = getString(
                                (info.status != 0) ? com.dev.app.hamada.hilal.R.string.metadata_status_online : com.dev.app.hamada.hilal.R.string.metadata_status_offline)

                                + nl + getString(com.dev.app.hamada.hilal.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)

                                + nl + getString(com.dev.app.hamada.hilal.R.string.metadata_peak_listeners, info.peakListeners)

                                + nl + getString(com.dev.app.hamada.hilal.R.string.metadata_max_listeners, info.maxListeners)

                                + nl + getString(com.dev.app.hamada.hilal.R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL and any
     * other mode reset the drawable and use the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(com.dev.app.hamada.hilal.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(com.dev.app.hamada.hilal.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(com.dev.app.hamada.hilal.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, saves the mode name for
     * getPlaylistMode, and shows the toast when there is one. The activity's list is reshuffled on
     * every switch to SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled on its own only when there is no activity list or
                // when hasSameOrder reports that the two orders differ.
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getPlaylistMode and onPrepareOptionsMenu see the
                // new value at once.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS take the primary
     * tint, while OFF and any other mode take the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(com.dev.app.hamada.hilal.R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(com.dev.app.hamada.hilal.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(com.dev.app.hamada.hilal.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(com.dev.app.hamada.hilal.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, com.dev.app.hamada.hilal.R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(com.dev.app.hamada.hilal.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the service itself and to the activity's list, then to the icon and
     * to the preferences that getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which. The cancel listener covers
     * back presses and taps outside, which reach neither button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel).create().show();
    }

    /**
     * Pause shows only when playing and the service's list is ours; otherwise play shows. When
     * both views exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null url gives false. Example:
     * lastBadHtml null and url "a" give true, and a url equal to lastBadHtml gives false.
     */
    private boolean hasNewHtml(String url) {
        boolean hasNew = false;
        if (url != null) {
            hasNew = !url.equals(lastBadHtml);
        }
        return hasNew;
    }

    /**
     * Used when canWriteSettings is false, which can happen only on Android 6.0 and later. The
     * pair is stored, and OK opens the write-settings page for this package. onActivityResult
     * picks the request up again under REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackNum) {
        this.pendingRingtoneType = requestCode;
        this.pendingTrackIndex = trackNum;
        // User must allow changing system settings via Settings.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User pressed OK button.
                                // Show the system settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                Audio469732.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            // Cancel falls through to default and clears the pair.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User pressed CANCEL button.
                            default:
                                // User backed out of dialog.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service and carries over the service's current track. If the
     * service's list doesn't match the activity's list and isn't the same as newPlaylist, the
     * method returns and the service keeps its list. A service with no list gets newPlaylist
     * directly. When called from the receiver, playlist already refers to newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.validate();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // find the service's current track in the new playlist
                    int currentTrackNum = svcPlaylist.getCurrentIndex();
                    // The service's index is kept when newPlaylist holds the same item there;
                    // otherwise indexOf and then indexOfUri search for it. Example: index 3 with
                    // the same item at 3 stays 3; an item moved to 5 gives 5; when both searches
                    // return -1, setCurrentIndex is skipped.
                    if (currentTrackNum == -1 || !newPlaylist.isValidIndex(currentTrackNum)
                            || !AudioItem.areSame(newPlaylist.getItem(currentTrackNum), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            currentTrackNum = newPlaylist.indexOf(svcItem);
                            if (currentTrackNum == -1) {
                                currentTrackNum = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            currentTrackNum = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackNum)) {
                        newPlaylist.setCurrentIndex(currentTrackNum);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A new message replaces the text of the reused toast instead of stacking another one.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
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
     * A primary of -1 asks for the toolbar theme's primary text color; opaque white also equals -1
     * as an argb int and takes that path too. Without a toolbar theme, primaryColor keeps its
     * previous value. secondaryColor starts equal to primaryColor and becomes the theme's
     * secondary text color when a theme exists. The bar's controls and texts then get the primary
     * tint, and shuffle and repeat get the secondary tint.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int theme = ThemeUtils.resolveResourceId(this, com.dev.app.hamada.hilal.R.attr.toolbar_theme);
            if (theme != 0) {
                primary = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, com.dev.app.hamada.hilal.R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }
        // upper row
        ImageView imageView = (ImageView)findViewById(com.dev.app.hamada.hilal.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.dev.app.hamada.hilal.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(com.dev.app.hamada.hilal.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(com.dev.app.hamada.hilal.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        // middle row
        imageView = (ImageView)findViewById(com.dev.app.hamada.hilal.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.dev.app.hamada.hilal.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.dev.app.hamada.hilal.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.dev.app.hamada.hilal.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        // bottom row
        textView = (TextView)findViewById(com.dev.app.hamada.hilal.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Refuses with a toast when external storage isn't mounted, there is no list, the index gives
     * no item, the item is a live stream, or a ringtone is asked for on a device without a phone.
     * Otherwise SetRingtoneService receives the item, the list folder and the type. ringtonetype
     * must be one of the three RingtoneManager types, because getRingtoneTypeName throws for any
     * other on the toast paths.
     */
    private void setRingtone(int trackNum, int ringtonetype) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackNum)) {
                    item = playlist.getItem(trackNum);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.dev.app.hamada.hilal.R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtonetype)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtonetype == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.dev.app.hamada.hilal.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_TYPE", ringtonetype);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.dev.app.hamada.hilal.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.dev.app.hamada.hilal.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.dev.app.hamada.hilal.R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtonetype)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and keeps it; a missing view is skipped silently.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.dev.app.hamada.hilal.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks trackNum as current on the activity's list. Only if the adapter has an item there and
     * the service is known does it give the service the list and start the play action with
     * TRACK_INDEX; otherwise only the index changes. An unbound service is bound through the same
     * intent, and onServiceConnected then refreshes the bar; a bound one refreshes at once.
     */
    private void playTrack(int trackNum) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        PlaylistAdapter adapter
                = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackNum) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Create the implicit intent to use to start the service.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", trackNum);
            startService(intent);
            // Clearing titleView makes setTitleText look the view up again.
            titleView = null; // force the title view to be looked up again
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.dev.app.hamada.hilal.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the display name for the three RingtoneManager types; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtonetype) {
        int res;
        switch (ringtonetype) {
            case RingtoneManager.TYPE_RINGTONE:
                res = com.dev.app.hamada.hilal.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = com.dev.app.hamada.hilal.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = com.dev.app.hamada.hilal.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtonetype);
        }
        return getString(res);
    }

    /**
     * statusText keeps the shown title, so other code can tell when the no_track placeholder is
     * up, and it is saved across restarts.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(com.dev.app.hamada.hilal.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds an empty list with this screen's path, saved modes and owner, and registers it with
     * the manager before sending the request. The manager is asked to expand it from the four
     * track arrays and save it to Audio469732_playlist.json. The refresh progress starts here and
     * ends on PLAYLIST_EXPANDED or on an ERROR with ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio469732_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio469732/playlist_898468_532887_469732";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio469732_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469732_track_files);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469732_track_titles);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469732_track_descriptions);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469732_track_types);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469732_playlist.json");
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as both row and menu listener; later
     * calls only swap its list. It then scrolls to the position savePlaylistState stored and
     * restarts the cache sync for the new list.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, com.dev.app.hamada.hilal.R.layout.audio_list_row_audio469732));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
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
        // A pending autoplay or first-track request plays only when the service is stopped or
        // paused on a different list; a service that is playing, or paused on this list, is left
        // alone. Example: paused on this list gives no call, and paused on another list plays the
        // track. The request is cleared in every case.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                startPlaybackPending = false;
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the files and the player once the list and the cache
     * service are both there.
     */
    private void startCacheSync() {
        // Needs both the list and the cache service. The cache connection, refreshAdapter and the
        // cache LOADED broadcast call this again once they exist.
        if (playlist == null || audioCacheService == null) return;
        if (cacheTask != null) {
            // cancel(true) may interrupt the old task, whose loop also stops at its next
            // isCancelled check.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // activity must be set before execute, because doInBackground reads every field through
        // it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the mode name saved by setRepeatMode, or OFF when none is saved. Enum.valueOf throws
     * IllegalArgumentException for a name that isn't a constant. The fallback to the list, then
     * the service, then OFF runs only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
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
     * Follows the same scheme as getRepeatMode with SEQUENTIAL as the default; an unknown saved
     * name throws from valueOf.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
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
     * Stores the first fully visible row (0 when there is none) together with the list's player
     * state and current index in the activity-private preferences. refreshAdapter reads only
     * "listIndex" back. Nothing is written while layoutManager is null.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when the service holds a list that isSameAs the activity's. Seeking, prev, next, pause,
     * stop and the service receiver act only then.
     */
    private boolean isPlaybackActive() {
        return (audioService != null
                && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23 on; earlier versions are taken as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(Audio469732.this)
                : true;
    }

    /**
     * Treats the device as having a phone unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a null manager counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a request made before the menu existed is dropped too.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Looks the seek bar up anew on each call. When this list is the one playing and the service
     * has a track, the bar's maximum becomes the duration, and the progress and times follow the
     * service, with -1 shown as "0:00". The title is replaced only while it is missing or shows
     * no_track. Otherwise the bar is disabled and reset, the title shows no_track, the blink stops
     * and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) { // playlist track may not be set
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    String text;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int total = audioService.getDuration();
                    text = (total != -1) ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(text);
                    // Starts a new progress chain only while playing; progressRunnable keeps
                    // posting until the service stops playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only when this list is the one
                        // playing, but the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            // only seek if playlist track same as service track
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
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
                setTitleText(getString(R.string.no_track));
                stopTextBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers the current list with the manager, then asks it to save to
     * Audio469732_playlist.json. The answer is PLAYLIST_SAVED or an ERROR with ERROR_SAVING, and
     * the receiver takes no action on either.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.action.SAVE", null,
                this, Audio469732_PlaylistManager.class);
        intent.putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME",
                "Audio469732_playlist.json");
        Audio469732_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up, which is why onStop also stops
     * blinkTimer directly.
     */
    private void stopTextBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) return; // ignore invalid track number
        playTrack(position);
        String label = getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are added only for a valid index. The track-info entry needs an item, and the
     * ringtone entry also needs a phone. PlaylistAdapter.addPlayerAndCacheEntries adds the
     * playback and download entries and is told whether the row is the current track of the list
     * that is playing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackNum) {

        if (playlist != null && playlist.isValidIndex(trackNum)) {
            AudioItem item = playlist.getItem(trackNum);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_ID_TRACK_INFO, trackNum, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(MENU_ID_SET_RINGTONE, trackNum, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(MENU_ID_SET_NOTIFICATION, trackNum, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(MENU_ID_SET_ALARM, trackNum, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(MENU_ID_SHARE, trackNum, 0, R.string.audio_context_menu_share);
            }
            PlaylistAdapter.addPlayerAndCacheEntries(contextMenu, trackNum, isPlaybackActive() && playlist.isCurrentIndex(trackNum),
                    audioService, audioCacheService, item);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469732_activity_title);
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
     * The parent activity classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.dev.app.hamada.hilal.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings page, the permission is checked again instead of relying
     * on resultCode. If writing is now allowed, the stored request goes on to the storage step;
     * otherwise it is dropped. Every request code, this one included, also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1
                        && pendingTrackIndex != -1) {
                    requestStorageForRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        android.content.Intent intent;
        if (view != null) {
            switch (view.getId()) {
                // Play hands the activity's list to the service and starts its play action at the
                // list's current index, or at 0 when there is no list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        // Create the implicit intent to use to start the service.
                        intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        String label = getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // While this list is playing, prev and next go to the service. Otherwise they only
                // move the list's current index and redraw the rows, without starting playback.
                case R.id.prev:
                    if (isPlaybackActive()) {
                        intent = new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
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
                    break;
                case R.id.next:
                    if (isPlaybackActive()) {
                        intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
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
                    break;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = null;
        // The item id is the track index and the group id is the action (see onCreateItemContextMenu).
        // An id of -1 and unknown groups go to the superclass.
        int trackNum = menuItem.getItemId();
        if (trackNum != -1) {
            int menuId = menuItem.getGroupId();
            switch (menuId) {
                // The ringtone-type actions need write-settings access first and the storage
                // permission second. The two helpers chain through onActivityResult and
                // onRequestPermissionsResult using the pending pair.
                case MENU_ID_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(MENU_ID_SET_RINGTONE, trackNum);
                        } else {
                            requestWriteSettingsPermission(MENU_ID_SET_RINGTONE, trackNum);
                        }
                    }
                    break;
                case MENU_ID_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(MENU_ID_SET_NOTIFICATION, trackNum);
                        } else {
                            requestWriteSettingsPermission(MENU_ID_SET_NOTIFICATION, trackNum);
                        }
                    }
                    break;
                case MENU_ID_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(MENU_ID_SET_ALARM, trackNum);
                        } else {
                            requestWriteSettingsPermission(MENU_ID_SET_ALARM, trackNum);
                        }
                    }
                    break;
                // Only stores the item and shows the wait dialog; onPrepareDialog starts the
                // fetch.
                case MENU_ID_TRACK_INFO:
                    if (playlist != null) {
                        item = playlist.getItem(trackNum);
                        if (item != null) {
                            boolean isShoutcast = item.type.isLiveStream();
                            trackInfoItem = item;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                    break;
                // The share text comes from describeTrack, with the app name as the fallback when
                // that text is empty.
                case MENU_ID_SHARE:
                    if (shareEnabled) {
                        android.content.Intent intent = null;
                        String shareString = "";
                        if (playlist != null) {
                            item = playlist.getItem(trackNum);
                            if (item != null) {
                                shareString = describeTrack(item);
                                if (shareString.length() == 0) {
                                    String appName = AppNameHelper.getAppName(this, appNameResId);
                                    shareString = getString(com.dev.app.hamada.hilal.R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, com.dev.app.hamada.hilal.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.dev.app.hamada.hilal.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Builds a PLAY intent for AudioService carrying the index, the list id, the
                // manager's action prefix, the title and a pending LOAD intent for the list file.
                // The cache service receives it as the intent to fire after the download: a bound
                // service is called directly, and otherwise a DOWNLOAD intent with AUTOPLAY
                // carries it.
                case MENU_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        item = playlist.getItem(trackNum);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            String trackTitle = item.title;
                            Intent cmd = new Intent("com.dev.app.hamada.hilal.audio.action.PLAY", null,
                                    this, AudioService.class);
                            cmd.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", trackNum);
                            cmd.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                cmd.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_ID", playlist.id);
                            }
                            cmd.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_MANAGER_PREFIX", Audio469732_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                cmd.putExtra("com.dev.app.hamada.hilal.extra.TITLE", trackTitle);
                            }
                            Intent load = Audio469732_PlaylistManager.createLoadIntent(this, "Audio469732_playlist.json");
                            // With flags 0, PendingIntent.getService returns an existing token,
                            // extras included, when the request code and the intent match one
                            // already present. Both codes here come from IdGenerator.next.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), load, 0);
                            cmd.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, cmd, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                String label = getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Uses the bound service or, without one, sends DOWNLOAD with AUTOPLAY false. Live
                // streams and items that aren't cacheable are skipped.
                case MENU_ID_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        item = playlist.getItem(trackNum);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dev.app.hamada.hilal.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case MENU_ID_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(trackNum);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case MENU_ID_PLAY_TRACK:
                case MENU_ID_PLAY:
                    playTrack(trackNum);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Uses the bound service or, without one, sends a DELETE intent with the URI.
                case MENU_ID_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        item = playlist.getItem(trackNum);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.dev.app.hamada.hilal.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.hamada.hilal.extra.FROM_URI", item.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Pause here, and stop below, act only on the current track of the list the
                // service is playing; other rows do nothing.
                case MENU_ID_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNum)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_ID_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNum)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the current track of the playing list, the service seeks to 0 and the stored
                // progress is zeroed. For any other row only the stored progress is zeroed, which
                // needs the bound cache service. The rows are redrawn only when something was
                // reset.
                case MENU_ID_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackNum)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(trackNum), 0);
                            }
                            positionReset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(trackNum), 0);
                                positionReset = true;
                            }
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter
                                    = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        // Every recognised group returns true, even when its checks led it to do nothing.
        return true;
    }

    /**
     * Steps run in a fixed order: controls stub, button wiring, list view, saved state, intent,
     * then loading. The loading path reads the restored showingTrackInfo and may call
     * refreshAdapter, which needs recyclerView and layoutManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewStub stub;

        // Local broadcast manager used by onStart and onStop for the four receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio469732_activity_title);

        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated root keep the id its layout already gives it.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler's own size doesn't depend on its rows.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean trackInfoActive = false;
        // Restores what onSaveInstanceState wrote. A pending "GettingTrackInfo" item also counts
        // as active track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last shown title is put back before any service connects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating after a rotation doesn't
        // play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean isNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the manager is already loading or expanding, no new request is sent from here.
        boolean load = !Audio469732_PlaylistManager.isLoadingOrExpanding(this);
        if (load) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.dev.app.hamada.hilal.R.array.Audio469732_track_types, com.dev.app.hamada.hilal.R.array.Audio469732_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 0 while track info is shown or being fetched, and one day
                // otherwise.
                long maxage = (showingTrackInfo || trackInfoActive) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxage);
            } else {
                // A plain list is built from the four arrays and shown at once, without the
                // manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio469732/playlist_898468_532887_469732";
                builder = builder.withResources(this, com.dev.app.hamada.hilal.R.array.Audio469732_track_files, com.dev.app.hamada.hilal.R.array.Audio469732_track_titles,
                        com.dev.app.hamada.hilal.R.array.Audio469732_track_descriptions, com.dev.app.hamada.hilal.R.array.Audio469732_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a restart with the manager busy, needRefresh keeps its restored value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.dev.app.hamada.hilal.R.array.Audio469732_track_types, com.dev.app.hamada.hilal.R.array.Audio469732_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows progress for an expansion already running; showRefreshProgress defers it until
            // the menu exists.
            if (Audio469732_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, ((LinearLayout)findViewById(com.dev.app.hamada.hilal.R.id.contentAdLayout)));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady later passes a real
        // text color.
        applyThemeColors(-1);
    }

    /**
     * The info dialog keeps its view in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and both OK and cancel clear showingTrackInfo. The wait dialog's cancel stops the fetch and
     * clears trackInfoItem, and removeDialog makes the next showDialog build a fresh dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDlg;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.dev.app.hamada.hilal.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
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
                        })
                        .create();
                break;
            case DIALOG_WAIT_TRACK_INFO:
                progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(com.dev.app.hamada.hilal.R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                // Returned directly, without going through the shared return below.
                return progressDlg;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action is forced into the toolbar when sharing is on and removed otherwise. The
     * refresh action stays only when needRefresh is true, and a progress request made before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.dev.app.hamada.hilal.R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(com.dev.app.hamada.hilal.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.dev.app.hamada.hilal.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.dev.app.hamada.hilal.R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(com.dev.app.hamada.hilal.R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.dev.app.hamada.hilal.R.id.refresh);
        }
        // Ends with the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, ((LinearLayout)findViewById(com.dev.app.hamada.hilal.R.id.contentAdLayout)));
    }

    /**
     * Cancels a running info fetch and drops the references before the superclass tears down.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so after the mode change they are also passed
            // to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items act only when a list exists; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share current title

                String shareString = "";
                // With a service track, the text is the now-playing text (unless it is the
                // no_track placeholder) plus a shareable URI. Without one, describeTrack formats
                // the current item of the activity's list. If the text is still empty, the app
                // name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, text);
                    }
                    AudioItem svcItem = audioService.getCurrentItem();
                    if (svcItem != null && svcItem.hasShareableUri()) {
                        if (shareString.length() > 0) {
                            shareString = shareString + ' ';
                        }
                        shareString = shareString + svcItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = describeTrack(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    String appName = AppNameHelper.getAppName(this, appNameResId);
                    shareString = getString(com.dev.app.hamada.hilal.R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves the scroll position before expanding, so refreshAdapter can restore it when
            // the new list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                String label = getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        // Unhandled items go to the superclass, and its answer is returned.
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
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the info dialog, with its heading and line, shows when its text is
        // non-empty and is hidden otherwise. The title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == DIALOG_WAIT_TRACK_INFO) {
            // Starts the fetch that fits the item. A live stream gets an HtmlFetchTask, unless its
            // URL equals lastBadHtml, in which case the info dialog opens with empty stream info.
            // An asset gets an AssetInfoTask on its file descriptor, and any other item a
            // StreamInfoTask on its URI. Each path returns, so the error runnable runs only when
            // no item is pending.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        HtmlFetchTask task = new HtmlFetchTask(new Audio469732_StreamInfoListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                InfoCallback listener = new Audio469732_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // When the asset can't be opened, the fetch state is cleared and
                        // Audio469732_ItemInfoRunnable is posted for the item.
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio469732_ItemInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item (for example after the wait dialog was cancelled) the wait
            // dialog is closed with a toast that the info is unavailable. The removal is posted,
            // so it happens after this preparation returns.
            if (handler != null) {
                handler.post(new Audio469732_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Each time the menu is shown, the submenu entries matching the saved shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                        getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStorageForRingtone, and on a grant the ringtone is set
     * for pendingTrackIndex. An empty grantResults, as when the request is interrupted, counts as
     * a denial. The pair is cleared after every result, whatever its code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_ID_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_ID_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ID_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists are refreshed here. An EXPANDED status starts a new expansion, SAVED
     * starts a load with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio469732_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxage = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxage);
            }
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

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll position is captured only while the
     * info dialog shows; otherwise "TrackInfoScrollY" is absent and onCreate reads its default of
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.dev.app.hamada.hilal.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the four local receivers, once per
     * start; onStop undoes each of them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with BIND_AUTO_CREATE, which creates the service if needed.
        // serviceBinding blocks a second bind until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dev.app.hamada.hilal.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is stored, so a failed bind leaves cacheBound false and onStop skips
            // the unbind.
            cacheBound = bindService(new Intent("com.dev.app.hamada.hilal.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so no receiver is registered twice.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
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
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.hamada.hilal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On a first start the playback service hasn't connected yet and audioService is null, so
        // the bar shows the idle state until onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, unbinds both services and unregisters all four receivers. The cached views are dropped
     * so later calls look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio469732_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The blink restarts from onServiceConnected when the service is bound again while paused.
        stopTextBlink();
        // blinkTimer is stopped here as well, because stopTextBlink skips it when currentTimeView
        // was never looked up.
        blinkTimer.stop();
        titleView = null;
        seekBar = null;
        // Collapses the refresh view and drops any deferred progress request.
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the player bar background unchanged. textColor goes to
     * applyThemeColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout)findViewById(com.dev.app.hamada.hilal.R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout through the superclass's content-view hook.
     */
    @Override
    protected void setContentView() {
        setContentView(com.dev.app.hamada.hilal.R.layout.audio_main);
    }

    /**
     * Registered for the success and error broadcasts of SetRingtoneService; both are received and
     * no action follows.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.hamada.hilal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do here currently
            } else if ("com.dev.app.hamada.hilal.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do here currently
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into a new activity list, a new expansion or hidden
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is decided before the field is replaced. It is true when the service has no
                // list or one that isSameAs the old activity list.
                boolean sync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The saved modes are read first and then put on the new list, so the preferences
                // override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio469732_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshAdapter, so any current index carried
                    // over from the service is in place before the rows and the cache sync read
                    // the list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back to the file at once.
                    savePlaylist();
                    // When sync is true the service is given the list again, so it holds the new
                    // list even if syncServicePlaylist returned early.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list, the list is built from the resource arrays.
                expandPlaylist();
            } else if ("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, without the save and the bar refresh; expandPlaylist
                // already asked the manager to save after expanding. The progress is hidden
                // whether or not a list came back.
                boolean sync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio469732_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.dev.app.hamada.hilal.Audio469732.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus. Only an expansion error changes anything, by hiding the
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Registered in onStart only for the cache service's LOADED broadcast, so the intent is not
     * inspected.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the cache file is read, its records are reconciled with the list.
            startCacheSync();
        }
    }

    /**
     * Mirrors playback service broadcasts into the player bar and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service's list isn't the activity's, so playback of
            // another list leaves this bar alone.
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.hamada.hilal.extra.STATE");
                int t = intent.getIntExtra("com.dev.app.hamada.hilal.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing shows pause and the new title with the progress reset. Playing
                    // refreshes the whole bar. Paused shows play and starts the blink. Stopped
                    // resets the progress and blanks a real title while keeping the no_track
                    // placeholder.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTextBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTextBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.dev.app.hamada.hilal.R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTextBlink();
                        if (statusText != null
                                && !statusText.equals(getString(com.dev.app.hamada.hilal.R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }
                // The rows are redrawn after any state change so they follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra gives 0.
                    int position = intent.getIntExtra("com.dev.app.hamada.hilal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String pos = TimeFormatter.format(position);
                    setCurrentTimeText(pos);
                }
            } else if ("com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String np = intent.getStringExtra("com.dev.app.hamada.hilal.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. While the service is stopped, a new text
                // blanks a real title instead of showing it.
                if (np == null || np.length() == 0) {
                    np = getString(com.dev.app.hamada.hilal.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(com.dev.app.hamada.hilal.R.string.no_track))) {
                    np = "";
                }
                setTitleText(np);
            } else if ("com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.dev.app.hamada.hilal.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one changes nothing.
                String error = intent.getStringExtra("com.dev.app.hamada.hilal.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }

    }

    /**
     * For each item with a downloaded record, a cached record loses its flag when caching is off
     * or its file is missing. A DOWNLOADED record gains the flag when its file exists and drops to
     * NONE when it doesn't. With a known service it also re-queues QUEUED records, marks PLAYING
     * or STREAMING records of other items as STOPPED, and writes the live state of the current
     * item. The result reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; all list, service and cache access goes through it
         * from the background thread.
         */
        Audio469732 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean update = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean cacheDownloadEnabled = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                    // current is used only together with playingThisList, so the empty item given
                    // for other lists never decides anything.
                    AudioItem current = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop stops before the next item once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                boolean validCache;
                                if (cacheItem.cached) {
                                    validCache = false;
                                    // With cacheEnabled false every file check fails, so every
                                    // cached flag is dropped and every DOWNLOADED record falls to
                                    // NONE.
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (f.exists()) {
                                            validCache = true;
                                        }
                                    }
                                    if (!validCache) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    validCache = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (f.exists()) {
                                            validCache = true;
                                        }
                                    }
                                    if (validCache) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED records are queued again only when auto-download is on,
                                // and only for cacheable items that aren't live streams.
                                if (cacheDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING for an item that
                                    // isn't the service's current one is set to STOPPED.
                                    if (!playingThisList || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The current item's state is written whether or not it has a download
                            // record. Playing while streaming gives STREAMING, playing alone gives
                            // PLAYING, paused gives PAUSED, and any other state writes nothing.
                            if (playingThisList && isCurrentItem) {
                                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                if (audioService.isPlaying()) {
                                    state = (audioService.isStreaming())
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    state = null;
                                }
                                if (state != null) {
                                    activity.audioCacheService.setStatus(url, state);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queue and play states are left
                    // as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                boolean validCache;
                                if (cacheItem.cached) {
                                    validCache = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (f.exists()) {
                                            validCache = true;
                                        }
                                    }
                                    if (!validCache) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    validCache = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (f.exists()) {
                                            validCache = true;
                                        }
                                    }
                                    if (validCache) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes its result as an Object.
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean)result;
            // The rows are redrawn on the main thread only when something changed and the task
            // wasn't cancelled.
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
