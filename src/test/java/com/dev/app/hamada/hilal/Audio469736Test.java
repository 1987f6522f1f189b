/*
 * Drives screen Audio469736 under Robolectric against the local stub server, one test per job the
 * screen does. Most tests wait on a condition with waitFor rather than a fixed run time, and
 * several menu actions are sent by calling onOptionsItemSelected with a RoboMenuItem. The player
 * service is taken once in setUp and read by the playback tests. Helpers such as play, pick, text,
 * waitFor, statuses and savePlaylist come from the statically imported ScreenTests.
 */
package com.dev.app.hamada.hilal;

import static com.dev.app.hamada.hilal.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stub.StubServer;

/** The jobs of screen Audio469736, run through the screen as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class Audio469736Test {
    /**
     * The web track on the stub server, used for retriever tags, cache checks and share text.
     */
    private static final String WEB_TONE = "http://127.0.0.1:8765/audio/web_tone.ogg";
    private static final String PLAYLIST_ID = "Audio469736/playlist_898468_532887_469736";
    /**
     * Class name of the manager service, used to address its CANCEL and LOAD actions with
     * setClassName.
     */
    private static final String MANAGER = "com.dev.app.hamada.hilal.Audio469736_PlaylistManager";

    private StubServer stub;
    private Host host;
    /**
     * Player service taken from the host in setUp and read by the playback tests.
     */
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        stub = startStub();
        host = new Host();
        player = host.service("com.dev.app.hamada.hilal.AudioService");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static int rows(Audio469736 a) {
        // Gives 0 while the RecyclerView has no adapter yet, so waiting on the row count before
        // the list loads does not throw.
        return a.recyclerView.getAdapter() == null ? 0 : a.recyclerView.getAdapter().getItemCount();
    }

    /** Opens the screen and waits for its list: the playlist entry expands into two chimes, so six tracks. */
    private Audio469736 open(Intent launch) {
        // The row count must reach six before the test goes on, so every later row index points at
        // a bound row.
        Audio469736 a = host.open(Audio469736.class, launch);
        waitFor(host, () -> rows(a) == 6);
        return a;
    }

    @Test
    public void opensWithTheExpandedListAndSavesIt() {
        Audio469736 a = open(new Intent());

        assertEquals("Chime One", ((PlaylistAdapter) a.recyclerView.getAdapter()).getItem(4).title);
        // Saving can finish after the rows appear, so the status is waited for rather than
        // asserted at once.
        waitFor(host, () -> Audio469736_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        assertTrue(a.getFileStreamPath("Audio469736_playlist.json").exists());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() {
        Audio469736 a = open(new Intent());

        // Tapping row 4 and waiting until Chime One plays.
        play(host, a, 4, "Chime One");

        assertEquals("Chime One", text(a, R.id.track_title));
        assertEquals("0:03", text(a, R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void transportButtonsAndStopDriveThePlayer() {
        Audio469736 a = open(new Intent());
        play(host, a, 4, "Chime One");

        // Next and prev are each waited on until the service both has the expected track and is
        // playing.
        a.findViewById(R.id.next).performClick();
        waitFor(host, () -> "Chime Two".equals(player.getCurrentItem().title) && player.isPlaying());
        a.findViewById(R.id.prev).performClick();
        waitFor(host, () -> "Chime One".equals(player.getCurrentItem().title) && player.isPlaying());
        a.findViewById(R.id.pause).performClick();
        waitFor(host, player::isPaused);
        a.findViewById(R.id.play).performClick();
        waitFor(host, player::isPlaying);
        // Stop has no button; it goes through the options menu.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        waitFor(host, player::isStopped);
    }

    @Test
    public void repeatCyclesAndShuffleAreKeptInPreferences() {
        Audio469736 a = open(new Intent());

        // Two clicks cycle the repeat mode on to ALL_TRACKS before shuffle is set from the menu.
        a.findViewById(R.id.indicator_repeat).performClick();
        a.findViewById(R.id.indicator_repeat).performClick();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));

        // Both modes land in the AudioActivity preferences file and in the player.
        SharedPreferences prefs = a.getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio469736 a = open(new Intent());
        play(host, a, 2, "Web Tone");
        SeekBar bar = a.findViewById(R.id.seekbar);

        // A user drag (fromUser true) to 2000 ms; 50 ms is enough for the seek and the time label.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run(50);

        assertTrue(player.getPosition() >= 2000);
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void trackInfoOfAWebFileShowsItsTags() {
        // Tags are registered for the web track's uri before opening, so the screen's retriever
        // finds them.
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio469736 a = open(new Intent());

        pick(a, 2, 6);
        // Track info is looked up before it shows, so the test waits on the screen's
        // showingTrackInfo flag.
        waitFor(host, () -> a.showingTrackInfo);

        assertEquals("Web Tone", dialogText(R.id.title_text));
        assertEquals("Stub Band", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        // The description comes from the track's row, not from the file's tags.
        assertEquals("A tone from the web", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        Audio469736 a = open(new Intent());

        // Row 3 is the live stream; the dialog shows the status the stub server reports.
        pick(a, 3, 6);
        waitFor(host, () -> a.showingTrackInfo);

        assertTrue(dialogText(R.id.title_text).startsWith("Hilal Live"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Status: online"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Maximum listeners: 32"));
    }

    @Test
    public void aLookupWithNoTrackEndsInTheToast() {
        Audio469736 a = open(new Intent());

        // Showing dialog 3 with no track picked makes the lookup run without a track, which ends
        // in the toast.
        a.showDialog(3);
        host.run(100);

        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackBecomesTheNotificationSoundAndALiveStreamIsRefused() {
        mountMediaStore();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Write settings are allowed, so group 2 sets the sound without the settings step.
        allowWriteSettings(true);
        Audio469736 a = open(new Intent());

        pick(a, 0, 2);
        waitFor(host, () -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION) != null);

        // The live stream is refused at once, so no wait is needed before reading the toast.
        pick(a, 3, 2);
        assertEquals("A live stream can't be set as your notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWriteSettingsStepOpensThisAppsPage() {
        // Write settings not allowed, so group 3 first asks with a dialog whose positive button
        // opens the system page.
        allowWriteSettings(false);
        Audio469736 a = open(new Intent());

        pick(a, 0, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);

        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The page is opened for this app's own package.
        assertEquals("package:com.dev.app.hamada.hilal", settings.getDataString());
    }

    @Test
    public void aTrackAndWhatIsPlayingAreShared() {
        Audio469736 a = open(new Intent());

        // Group 4 shares the row as "Listening to", its title and its uri.
        pick(a, 2, 4);
        assertEquals("Listening to Web Tone " + WEB_TONE,
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        play(host, a, 4, "Chime One");
        // The options-menu share sends the track that is playing, here Chime One.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Chime One http://127.0.0.1:8765/audio/chime_1.ogg",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aWebTrackIsDownloadedPlayedAndDeleted() {
        Audio469736 a = open(new Intent());
        AudioCacheService cache = host.service("com.dev.app.hamada.hilal.AudioCacheService");

        // Group 11 downloads the web track and plays it; both are awaited, the cache first.
        pick(a, 2, 11);
        waitFor(host, () -> cache.isCached(WEB_TONE));
        waitFor(host, () -> player.isPlaying() && "Web Tone".equals(player.getCurrentItem().title));
        File file = new File(cache.getCachePath(WEB_TONE));
        assertTrue(file.exists());

        // Group 19 removes the cached file and clears the flag.
        pick(a, 2, 19);
        waitFor(host, () -> !cache.isCached(WEB_TONE));
        assertFalse(file.exists());
    }

    @Test
    public void theCacheSyncClearsTheFlagOfAMissingFile() {
        Audio469736 a = open(new Intent());
        AudioCacheService cache = host.service("com.dev.app.hamada.hilal.AudioCacheService");
        // The flag is set with no file behind it.
        cache.setCachedFlag(WEB_TONE, true);

        // The LOADED broadcast carries DEFAULT, as the screen's receiver expects; it starts the
        // sync that finds no file and clears the flag.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));

        waitFor(host, () -> !cache.isCached(WEB_TONE));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinner() {
        Audio469736 a = open(new Intent());
        waitFor(host, () -> Audio469736_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        // The first row's object is kept to prove refresh builds new items rather than reusing the
        // old ones.
        Object before = ((PlaylistAdapter) a.recyclerView.getAdapter()).getItem(0);
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);

        // The refresh item's expanded action view is the spinner; it collapses when the expansion
        // ends.
        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());

        waitFor(host, () -> !refresh.isActionViewExpanded());
        assertEquals(6, rows(a));
        assertNotSame(before, ((PlaylistAdapter) a.recyclerView.getAdapter()).getItem(0));
    }

    @Test
    public void theLaunchExtraPlaysItsTrack() {
        // AutoPlayTrack 5 is the last row, Chime Two.
        open(new Intent().putExtra("AutoPlayTrack", 5));

        waitFor(host, () -> player.isPlaying() && "Chime Two".equals(player.getCurrentItem().title));
    }

    @Test
    public void aSavedFileThatIsNoPlaylistIsReportedAsALoadError() throws Exception {
        // The saved file holds text that is not a playlist at all.
        try (OutputStream out = host.app.openFileOutput("Audio469736_playlist.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes(StandardCharsets.UTF_8));
        }
        // Collects the statuses of NOT_LOADED broadcasts from before the open.
        List<String> notLoaded = statuses(Audio469736_PlaylistManager.BROADCAST_NOT_LOADED);

        open(new Intent());

        // Exactly one not-loaded status is sent, ERROR_LOADING.
        assertEquals("[ERROR_LOADING]", notLoaded.toString());
    }

    @Test
    public void trackInfoAndTitleSurviveARecreate() {
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        ActivityController<Audio469736> screen = Robolectric.buildActivity(Audio469736.class, new Intent()).setup();
        waitFor(host, () -> rows(screen.get()) == 6);
        play(host, screen.get(), 4, "Chime One");
        screen.get().findViewById(R.id.pause).performClick();
        // Track info of the web row is showing, with Chime One paused, when the activity is
        // recreated.
        pick(screen.get(), 2, 6);
        waitFor(host, () -> screen.get().showingTrackInfo);

        screen.recreate();
        Audio469736 b = screen.get();
        waitFor(host, () -> rows(b) == 6);

        // The new activity keeps showing the track info and its tags.
        assertTrue(b.showingTrackInfo);
        assertEquals("Stub Band", dialogText(R.id.artist_text));
        waitFor(host, () -> "Chime One".equals(text(b, R.id.track_title)));
    }

    @Test
    public void aSavedListYoungerThanADayIsLoaded() throws Exception {
        // An age of one hour (60 * 60 * 1000 ms), under a day, so the saved list is loaded.
        savePlaylist(PLAYLIST_ID, "Audio469736_playlist.json", 60 * 60 * 1000L);

        // host.open is used instead of open, because open waits for six rows and this list has
        // one.
        Audio469736 a = host.open(Audio469736.class, new Intent());
        waitFor(host, () -> rows(a) == 1);

        assertEquals("Saved Tone", ((PlaylistAdapter) a.recyclerView.getAdapter()).getItem(0).title);
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAgain() throws Exception {
        // An age of two days, so the list is expanded again and its first row is Morning Tone.
        savePlaylist(PLAYLIST_ID, "Audio469736_playlist.json", 2 * 24 * 60 * 60 * 1000L);

        Audio469736 a = open(new Intent());

        assertEquals("Morning Tone", ((PlaylistAdapter) a.recyclerView.getAdapter()).getItem(0).title);
    }

    @Test
    public void aCancelledManagerReportsTheLoadAsCancelled() throws Exception {
        // Cancel is sent before the load, so the load ends as CANCELLED_LOADING.
        savePlaylist(PLAYLIST_ID, "Audio469736_playlist.json", 0);
        host.app.startService(new Intent("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.action.CANCEL")
                .setClassName(host.app, MANAGER));
        host.app.startService(new Intent("com.dev.app.hamada.hilal.Audio469736.PlaylistManager.action.LOAD")
                .setClassName(host.app, MANAGER)
                .putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILENAME", "Audio469736_playlist.json"));

        waitFor(host, () -> Audio469736_PlaylistManager.readStatus(host.app) == PlaylistStatus.CANCELLED_LOADING);
    }
}
