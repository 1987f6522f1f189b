/*
 * Plays a playlist's tracks for the screens, as a service that is both started and bound. Intents
 * with the PLAY, PAUSE, STOP, PREV and NEXT actions arrive in onStartCommand. A PLAY either starts
 * a track at once or, for a playlist the service does not hold, fires the request's load
 * PendingIntent and waits. The playlist managers hand finished playlists back through the static
 * calls, which reach the running service through instance and post onto the main thread. Each
 * track gets a fresh MediaPlayer, prepared asynchronously: onPrepared starts it and onCompletion
 * asks the playlist for the next index. Every change of state, text, track or error goes out as a
 * local broadcast, and the service is in the foreground only while Playing.
 */
package com.dev.app.hamada.hilal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it for its state and start it
 * with the play / pause / stop / previous / next actions; it tells them what happens through local
 * broadcasts, and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    private static final String TAG = "AudioService";

    /**
     * The actions onStartCommand accepts; the screens get them through the get...Action methods
     * because the constants are private.
     */
    private static final String ACTION_PLAY = "com.dev.app.hamada.hilal.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dev.app.hamada.hilal.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dev.app.hamada.hilal.audio.action.STOP";
    private static final String ACTION_PREV = "com.dev.app.hamada.hilal.audio.action.PREV";
    private static final String ACTION_NEXT = "com.dev.app.hamada.hilal.audio.action.NEXT";

    /**
     * Extras read from PLAY and bind intents, and put on this service's broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "com.dev.app.hamada.hilal.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dev.app.hamada.hilal.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.hamada.hilal.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.dev.app.hamada.hilal.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dev.app.hamada.hilal.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.dev.app.hamada.hilal.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.dev.app.hamada.hilal.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.dev.app.hamada.hilal.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.dev.app.hamada.hilal.extra.ERROR_MESSAGE";

    /**
     * Broadcast actions, sent with CATEGORY_DEFAULT added by broadcast().
     */
    private static final String BROADCAST_STATE_CHANGED = "com.dev.app.hamada.hilal.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dev.app.hamada.hilal.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dev.app.hamada.hilal.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dev.app.hamada.hilal.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dev.app.hamada.hilal.broadcast.ERROR";

    /**
     * The channel is created on Android O and later in buildNotification; NOTIFICATION_ID is the
     * one notification startForeground shows and replaces.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is the starting state and the
     * state after stop or a failure.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running service, for the playlist managers' static calls; null when none runs. */
    private static volatile AudioService instance;

    /** The track to play when the playlist it waits for arrives (see setAutoPlay). */
    public int startIndex;
    /** Whether the playlist it waits for is played from startIndex when it arrives. */
    private boolean autoPlay;
    /** The id of the playlist a PLAY asked for and its manager is loading; null when none. */
    private String awaitedPlaylistId;

    private final IBinder binder = new ServiceBinder<>(this);
    /**
     * Runs deliveries from the playlist managers' worker threads on the main thread, where
     * onStartCommand and the player callbacks also run.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Shown in the notification and put into the playing-error message.
     */
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from EXTRA_PLAYER_TYPE on bind or PLAY, keeping the earlier value when the extra is
     * absent; echoed on every state broadcast.
     */
    private int playerType;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published after handler and broadcastManager are set, so deliverPlaylist never finds an
        // instance whose handler is still null.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and does nothing.
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous() gives -1 before the first track unless the mode is ALL_TRACKS; the
            // current track then goes on.
            if ((playlist != null) && (playlist.previous() != -1))
                playTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && (playlist.advance(Playlist.AdvanceReason.MANUAL) != -1))
                playTrack(playlist.getCurrentIndex());
        }

        // After the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that deliveries from the playlist managers made from now on are
        // dropped.
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    //region Called by the playlist managers

    /** A playlist manager loaded a playlist (on its worker thread). */
    public static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /** A playlist manager expanded a playlist (on its worker thread). */
    public static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist arrived) {
        final AudioService service = instance;
        // With no running service, or a null playlist, the delivery is dropped.
        if ((service != null) && (arrived != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(arrived);
                }
            });
        }
    }

    /** Plays the playlist a PLAY waited for, once its manager has loaded it. */
    private void playlistArrived(Playlist arrived) {
        // Only the playlist a pending PLAY waits for is taken. For example, once stop() has
        // cleared awaitedPlaylistId, or when another id arrives, the delivery is ignored.
        if ((awaitedPlaylistId != null) && awaitedPlaylistId.equals(arrived.id)) {
            awaitedPlaylistId = null;
            playlist = arrived;

            // With autoPlay false, the playlist is stored but nothing plays.
            if (autoPlay) {
                autoPlay = false;
                playTrack(startIndex);
            }
        }
    }

    //endregion
    //region Called by the screens

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false: a playlist this service waits for is not played when it arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset();
    }

    /** Whether a track is loaded in the player (playing or paused). */
    public boolean hasTrack() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The length of the track in ms; -1 when unknown. */
    public int getDuration() {
        // hasTrack guards player, which is null after a release. Playing and Paused are set only
        // while a prepared player exists.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The play position in ms; -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // The new position is broadcast from onSeekComplete once the seek ends.
        if (hasTrack())
            player.seekTo(position);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    //endregion
    //region Playback

    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Without the extra, play starts from the playlist's current index, or from 0 when no
        // playlist is held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);

        // A PLAY for a playlist this service does not hold has the playlist's manager load it;
        // playlistArrived then plays the track.
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // For example, holding playlist "a": a PLAY for "b" starts a load, while a PLAY for "a" or
        // with no id goes on below.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A PLAY for an unknown playlist with no load intent is dropped.
            if (loadIntent != null) {
                awaitedPlaylistId = playlistId;
                startIndex = index;
                autoPlay = true;

                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null)
                    setNowPlayingText(title);

                try {
                    // The manager's result comes back later through onPlaylistLoaded or
                    // onPlaylistExpanded.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, "Playlist load intent cancelled", e);
                    // Cleared so that a playlist arriving late is not played.
                    awaitedPlaylistId = null;
                    sendError(getString(R.string.audio_service_error_loading_playlist));
                }
            }
            return;
        }

        // Stops a second PLAY of the loaded track from restarting it from its beginning.
        if ((playlist != null) && (currentItem != null) && (state != PlaybackState.Stopped) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            // The track is already loaded: a paused one goes on, one playing or preparing is left to run.
            if (state == PlaybackState.Paused)
                resume();
            return;
        }

        playTrack(index);
    }

    private void playTrack(int index) {
        // For example, index -1 (a playlist with no current track) leaves the state and the player
        // as they were.
        if ((playlist == null) || !playlist.isValidIndex(index))
            return;

        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so its callbacks cannot act on
        // the new track.
        releasePlayer();

        currentItem = playlist.getItem(index);
        // TRACK_CHANGED goes out before opening, so the screens see the new track even when
        // opening it fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // Falls back to the uri when the item has no title.
        setNowPlayingText(!TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Holds a partial wake lock while playing, so playback goes on with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer keeps its own reference to the file descriptor, so closing it
                    // once setDataSource returns does not stop playback.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }

            // Preparing is set before prepareAsync; onPrepared then moves the state to Playing
            // through resume().
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "Unable to open " + currentItem.uri, e);
            // An asset or stream that cannot be opened reports an error and leaves the state
            // Stopped.
            failed();
        }
    }

    private void resume() {
        // Called with a prepared player (from onPrepared) or a paused one (from play).
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // A PAUSE while Preparing, Paused or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Cleared so that a playlist still loading does not start playing after the stop.
        awaitedPlaylistId = null;
        releasePlayer();
        setState(PlaybackState.Stopped);
        // This ends the started service; clients still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Tells the screens the player failed on the current track, and stops. */
    private void failed() {
        // Formatted with nowPlayingText while it still names the failed track.
        sendError(getString(R.string.audio_service_error_playing, nowPlayingText));
        releasePlayer();
        // Unlike stop(), this leaves the service running.
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        resume();
    }

    /** At a track's end the playlist chooses the next one by its repeat and shuffle rules. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // For example, under ONE_TRACK the same index comes back and the track plays again. Under
        // OFF, the last track gives -1 and the service stops.
        if ((playlist != null) && (playlist.advance(Playlist.AdvanceReason.AUTOMATIC) != -1))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer error " + what + "/" + extra + " on " + ((currentItem != null) ? currentItem.uri : null));
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // The position is -1 if the track was released before the seek ended.
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(intent);
    }

    //endregion
    //region Broadcasts and notification

    private void setState(PlaybackState newState) {
        state = newState;

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);

        // Preparing leaves the foreground as it was, so a new track taken over from Playing keeps
        // its notification. The next Playing state then replaces the notification with the new
        // text. Paused and Stopped remove it.
        if (state == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else if (state != PlaybackState.Preparing)
            stopForeground(true);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;

        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The playing notification; it opens the screen that owns the playlist (the playlist's name is its class). */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Needed on Android O and later for the notification to show. Creating the channel
            // again with the same id does not make a second one.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);

        if ((playlist != null) && (playlist.name != null)) {
            // playlist.name is taken as the screen's class name; PlaylistBuilder sets it to
            // ownerClassName unless a name was given.
            Intent open = new Intent().setClassName(this, playlist.name);
            open.putExtra("fromNotification", true);
            // With request code 0 and FLAG_UPDATE_CURRENT, each new notification updates the
            // extras of the same PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        return builder.build();
    }

    //endregion
}
