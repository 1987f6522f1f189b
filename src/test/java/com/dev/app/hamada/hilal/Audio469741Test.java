/*
 * Runs the Audio469741 screen under Robolectric against the local stub server. Unlike fixed
 * pauses, most steps poll with waitFor until a condition holds. Options items are sent through
 * onOptionsItemSelected, and context entries through pick with a row and entry number. The
 * AudioService is looked up once in setUp and held in player for every check. Beyond the playback,
 * info, sound, share and cache jobs, the tests cover a cancel report from the playlist manager and
 * whether a saved list is loaded or expanded again, depending on its age.
 */
package com.dev.app.hamada.hilal;

import static com.dev.app.hamada.hilal.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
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

import java.util.List;

import stub.StubServer;

/** The jobs of screen Audio469741, run through the screen as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class Audio469741Test {
    private static final String WEB_TONE = "http://127.0.0.1:8765/audio/web_tone.ogg";
    /**
     * Identifier under which savePlaylist writes a hand-made saved list holding one track, Saved
     * Tone.
     */
    private static final String PLAYLIST_ID = "Audio469741/playlist_898468_532887_469741";

    private StubServer stub;
    private Host host;
    /**
     * Fetched before any screen opens, so every test reads its state from this same reference.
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

    private static int rows(Audio469741 a) {
        // Returns 0 while no adapter is set yet, so waitFor conditions can poll before the list
        // loads without a NullPointerException.
        return a.playlistView.getAdapter() == null ? 0 : a.playlistView.getAdapter().getItemCount();
    }

    private static AudioItem row(Audio469741 a, int index) {
        // Returns the data item rather than a view, so tests can compare titles and object
        // identity.
        return ((PlaylistAdapter) a.playlistView.getAdapter()).getItem(index);
    }

    /** Opens the screen and waits for its list: the playlist entry expands into two chimes, so six tracks. */
    private Audio469741 open(Intent launch) {
        Audio469741 a = host.open(Audio469741.class, launch);
        waitFor(host, () -> rows(a) == 6);
        return a;
    }

    @Test
    public void opensWithTheExpandedListAndSavesIt() {
        Audio469741 a = open(new Intent());

        assertEquals("Chime One", row(a, 4).title);
        // Polled rather than read once, because saving is not assumed to be finished when the rows
        // appear.
        waitFor(host, () -> Audio469741_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        assertTrue(a.getFileStreamPath("Audio469741_playlist.json").exists());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() {
        Audio469741 a = open(new Intent());

        play(host, a, 0, "Morning Tone");

        assertEquals("Morning Tone", text(a, R.id.track_title));
        assertEquals("0:03", text(a, R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // The play button is GONE, not merely hidden, while a track is playing.
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void transportButtonsAndStopDriveThePlayer() {
        Audio469741 a = open(new Intent());
        play(host, a, 4, "Chime One");

        a.findViewById(R.id.next).performClick();
        // From Chime One, next reaches Chime Two at row 5 and prev comes back. Each wait also
        // requires playing, so a track change that stopped playback would fail here.
        waitFor(host, () -> "Chime Two".equals(player.getCurrentItem().title) && player.isPlaying());
        a.findViewById(R.id.prev).performClick();
        waitFor(host, () -> "Chime One".equals(player.getCurrentItem().title) && player.isPlaying());
        a.findViewById(R.id.pause).performClick();
        waitFor(host, player::isPaused);
        a.findViewById(R.id.play).performClick();
        waitFor(host, player::isPlaying);
        // A RoboMenuItem carries only the id, so this also shows that the screen handles stop by
        // id alone.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        waitFor(host, player::isStopped);
    }

    @Test
    public void repeatCyclesAndShuffleAreKeptInPreferences() {
        Audio469741 a = open(new Intent());
        play(host, a, 1, "Evening Tone");

        // Two taps on the repeat indicator are expected to land on ALL_TRACKS. Shuffle is set
        // through the shuffle_mode_on menu id.
        a.findViewById(R.id.indicator_repeat).performClick();
        a.findViewById(R.id.indicator_repeat).performClick();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));

        SharedPreferences prefs = a.getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio469741 a = open(new Intent());
        play(host, a, 2, "Web Tone");
        SeekBar bar = a.findViewById(R.id.seekbar);

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        // Only 50 ms is needed, so the seek and its time label are expected to follow at once.
        host.run(50);

        assertTrue(player.getPosition() >= 2000);
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void trackInfoOfAWebFileShowsItsTagsWithoutTheRefreshSpinner() {
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio469741 a = open(new Intent());
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        // Waits for the start-up refresh to finish, so the final collapsed check covers the info
        // lookup alone.
        waitFor(host, () -> !refresh.isActionViewExpanded());

        pick(a, 2, 6);
        waitFor(host, () -> a.showingTrackInfo);

        assertEquals("Web Tone", dialogText(R.id.title_text));
        assertEquals("Stub Band", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("A tone from the web", dialogText(R.id.description_text));
        // The pending item is cleared once its info is shown.
        assertNull(a.trackInfoItem);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        Audio469741 a = open(new Intent());

        pick(a, 3, 6);
        waitFor(host, () -> a.showingTrackInfo);

        assertTrue(dialogText(R.id.title_text).startsWith("Hilal Live"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Status: online"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Maximum listeners: 32"));
    }

    @Test
    public void aLookupWithNoTrackEndsInTheToast() {
        Audio469741 a = open(new Intent());

        // Dialog 3 is asked for with no track pending, and the only outcome is the toast.
        a.showDialog(3);
        host.run(100);

        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackBecomesTheNotificationSoundAndALiveStreamIsRefused() {
        mountMediaStore();
        // Both permission steps are granted in advance, so entry 2 sets the notification sound
        // straight away.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        Audio469741 a = open(new Intent());

        pick(a, 0, 2);
        waitFor(host, () -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION) != null);

        pick(a, 3, 2);
        // Read without waiting, so the live-stream refusal is expected to be immediate.
        assertEquals("A live stream can't be set as your notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWriteSettingsStepOpensThisAppsPage() {
        allowWriteSettings(false);
        Audio469741 a = open(new Intent());

        // Entry 3 hits the write-settings step. The positive button must open the settings page
        // for this package.
        pick(a, 0, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);

        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.dev.app.hamada.hilal", settings.getDataString());
    }

    @Test
    public void aTrackAndWhatIsPlayingAreShared() {
        Audio469741 a = open(new Intent());

        pick(a, 2, 4);
        assertEquals("Listening to Web Tone " + WEB_TONE,
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        play(host, a, 4, "Chime One");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The menu share uses the playing item, Chime One, with its own URL.
        assertEquals("Listening to Chime One http://127.0.0.1:8765/audio/chime_1.ogg",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aWebTrackIsDownloadedPlayedAndDeleted() {
        Audio469741 a = open(new Intent());
        AudioCacheService cache = host.service("com.dev.app.hamada.hilal.AudioCacheService");
        // Waits for the saved list before downloading.
        waitFor(host, () -> Audio469741_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);

        pick(a, 2, 11);
        waitFor(host, () -> cache.isCached(WEB_TONE));
        waitFor(host, () -> player.isPlaying() && "Web Tone".equals(player.getCurrentItem().title));
        File file = new File(cache.getCachePath(WEB_TONE));
        assertTrue(file.exists());

        pick(a, 2, 19);
        waitFor(host, () -> !cache.isCached(WEB_TONE));
        assertFalse(file.exists());
    }

    @Test
    public void theCacheSyncClearsTheFlagOfAMissingFile() {
        Audio469741 a = open(new Intent());
        AudioCacheService cache = host.service("com.dev.app.hamada.hilal.AudioCacheService");
        // The flag is set with no file behind it. A LOADED broadcast with the default category
        // then starts the sync, which must clear the flag.
        cache.setCachedFlag(WEB_TONE, true);

        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));

        waitFor(host, () -> !cache.isCached(WEB_TONE));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinner() {
        Audio469741 a = open(new Intent());
        waitFor(host, () -> Audio469741_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        Object before = row(a, 0);
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);

        a.onOptionsItemSelected(refresh);
        // The spinner must be expanded by the selection itself, before any waiting.
        assertTrue(refresh.isActionViewExpanded());

        waitFor(host, () -> !refresh.isActionViewExpanded());
        assertEquals(6, rows(a));
        // A different item object at row 0 shows the list was rebuilt, not kept.
        assertNotSame(before, row(a, 0));
    }

    @Test
    public void aCancelThenARefreshIsReportedOnceAsCancelled() {
        Audio469741 a = open(new Intent());
        waitFor(host, () -> Audio469741_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        // statuses collects what the manager's ERROR broadcasts report. The cancel goes to the
        // manager service before the refresh starts.
        List<String> errors = statuses("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.broadcast.ERROR");
        a.startService(new Intent("com.dev.app.hamada.hilal.Audio469741.PlaylistManager.action.CANCEL", null, a, Audio469741_PlaylistManager.class));

        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
        host.run(1000);

        // A single entry shows the cancel is reported once, and the same value is kept as the
        // stored status.
        assertEquals("[CANCELLED_EXPANDING]", errors.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio469741_PlaylistManager.readStatus(a));
    }

    @Test
    public void theLaunchExtraPlaysItsTrack() {
        // Position 5 is Chime Two, so that track must be playing without a tap.
        open(new Intent().putExtra("AutoPlayTrack", 5));

        waitFor(host, () -> player.isPlaying() && "Chime Two".equals(player.getCurrentItem().title));
    }

    @Test
    public void trackInfoAndTitleSurviveARecreate() {
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        // Built directly so the test holds the controller to recreate. Playback is paused before
        // the info dialog opens.
        ActivityController<Audio469741> screen = Robolectric.buildActivity(Audio469741.class, new Intent()).setup();
        waitFor(host, () -> rows(screen.get()) == 6);
        play(host, screen.get(), 4, "Chime One");
        screen.get().findViewById(R.id.pause).performClick();
        pick(screen.get(), 2, 6);
        waitFor(host, () -> screen.get().showingTrackInfo);

        screen.recreate();
        Audio469741 b = screen.get();
        waitFor(host, () -> rows(b) == 6);

        // The showing flag survives the recreate, and the artist tag returns when dialog 2 is
        // shown again.
        assertTrue(b.showingTrackInfo);
        // Android shows the saved dialog again; Robolectric keeps its dialogs out of the saved state.
        b.showDialog(2);
        assertEquals("Stub Band", dialogText(R.id.artist_text));
        // The status bar title must still name the paused track.
        waitFor(host, () -> "Chime One".equals(text(b, R.id.track_title)));
    }

    @Test
    public void aSavedListYoungerThanADayIsLoaded() throws Exception {
        // 60 * 60 * 1000 ms is one hour, under a day, so the saved single-track list is loaded as
        // it is.
        savePlaylist(PLAYLIST_ID, "Audio469741_playlist.json", 60 * 60 * 1000L);

        Audio469741 a = host.open(Audio469741.class, new Intent());
        waitFor(host, () -> rows(a) == 1);

        assertEquals("Saved Tone", row(a, 0).title);
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAgain() throws Exception {
        // 2 * 24 * 60 * 60 * 1000 ms is two days, over a day, so the list is expanded again and
        // Morning Tone returns at row 0.
        savePlaylist(PLAYLIST_ID, "Audio469741_playlist.json", 2 * 24 * 60 * 60 * 1000L);

        Audio469741 a = open(new Intent());

        assertEquals("Morning Tone", row(a, 0).title);
    }
}
