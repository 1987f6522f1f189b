/*
 * These tests drive the playback service under Robolectric with the media player shadowed. The
 * media info provider in setUp makes every data source a 3000 ms track, so running the main looper
 * for 3100 ms plays a track to its end. Commands go in by calling onStartCommand directly and then
 * idling the looper. The service's STATE_CHANGED and ERROR broadcasts are collected in states and
 * errors. The tests cover play, pause, resume and stop, the three repeat modes at a track's end,
 * play for a playlist not yet loaded, and a track whose data source throws.
 */
package com.dev.app.hamada.hilal;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Track i gets this URL followed by i and ".mp3", e.g. "...8765/track0.mp3". The shadow player
     * takes a track's length from the media info provider rather than from this address.
     */
    private static final String URL = "http://127.0.0.1:8765/track";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The STATE extra of each STATE_CHANGED broadcast, such as "Preparing" or "Playing", in the
     * order received.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // The host's part: the device's player knows every track, each 3 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));

        IntentFilter filter = new IntentFilter("com.dev.app.hamada.hilal.broadcast.STATE_CHANGED");
        filter.addAction("com.dev.app.hamada.hilal.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter lets through only the two actions, so anything not ending in ERROR is
                // a state change.
                if (intent.getAction().endsWith("ERROR"))
                    errors.add(intent.getStringExtra("com.dev.app.hamada.hilal.extra.ERROR_MESSAGE"));
                else
                    states.add(intent.getStringExtra("com.dev.app.hamada.hilal.extra.STATE"));
            }
        }, filter);

        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Builds a playlist of "web" tracks whose titles are "Track 0", "Track 1", and so on. The
     * titles array fills both name arrays of addTracks.
     */
    private Playlist playlist(String id, int tracks, Playlist.RepeatMode repeatMode) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = URL + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "web";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = id;
        builder.repeatMode = repeatMode;
        builder.ownerClassName = "com.dev.app.hamada.hilal.Audio469727";
        return builder.addTracks(files, titles, titles, types).build();
    }

    /**
     * A negative index leaves out TRACK_INDEX. run(0) then runs only the looper work already due,
     * such as the prepare and start the command posted.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0)
            intent.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        run(0);
    }

    /**
     * Advances the looper clock by the given time, so delayed work such as a track's completion
     * after 3000 ms runs.
     */
    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPauseResumeStop() {
        service.setPlaylist(playlist("list", 2, Playlist.RepeatMode.OFF));

        // Starting from the second track; preparing and playing both complete within send's idle.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        // Playback runs with a foreground notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());

        // Play on the paused track goes on with it; it does not load it again.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);

        send(service.getStopAction(), -1);
        // Stopping also clears the current track, and the position reads -1 without one.
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void repeatOffPlaysNextThenStopsAtTheEnd() {
        Playlist list = playlist("list", 2, Playlist.RepeatMode.OFF);
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);

        // 3100 ms passes the 3000 ms track length, so the first track completes and, with repeat
        // off, the second begins.
        run(3100);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(URL + "1.mp3", service.getCurrentItem().uri);

        // The last track completes and, with repeat off, nothing follows, so the service stops.
        run(3100);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatOneReplaysTheTrack() {
        Playlist list = playlist("list", 2, Playlist.RepeatMode.ONE_TRACK);
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);

        // At completion the same track is prepared and played again, so the index stays 0 and both
        // states repeat.
        run(3100);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states);
    }

    @Test
    public void repeatAllStartsOverAfterTheLastTrack() {
        Playlist list = playlist("list", 2, Playlist.RepeatMode.ALL_TRACKS);
        service.setPlaylist(list);
        // Starting on the last of two tracks, so completion must wrap to the first.
        send(service.getPlayAction(), 1);

        run(3100);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() {
        // The service holds a playlist with a different id from the one the play intent names.
        service.setPlaylist(playlist("other", 1, Playlist.RepeatMode.OFF));
        Intent load = new Intent("load").setClassName(app, "com.dev.app.hamada.hilal.Audio469727_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", 1);
        play.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_ID", "list");
        // The service sends this PendingIntent to have the named playlist loaded; only its action
        // is checked, as the next started service.
        play.putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));

        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        // While the playlist is loading, nothing is played and no state is broadcast.
        assertTrue(states.isEmpty());

        Playlist loaded = playlist("list", 2, Playlist.RepeatMode.OFF);
        // Handing over the loaded playlist through the static callback makes the service adopt it
        // and play the requested index 1.
        AudioService.onPlaylistLoaded(loaded);
        run(0);
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedReportsAnError() {
        // Makes the shadow player throw on this track's data source, so it cannot be opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "0.mp3"), new IOException("unreachable"));
        service.setPlaylist(playlist("list", 1, Playlist.RepeatMode.OFF));

        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The error message is built from the track's title, and the service ends up stopped.
        assertEquals(List.of("Unable to play Track 0"), errors);
    }
}
