/*
 * Drives screen Audio469727 under Robolectric, with a StubServer started before each test and
 * stopped after it, and a new Host opening the screen. Tests act on rows, buttons, menus and
 * context-menu entries, then let time pass with host.run before asserting on AudioService, the
 * cache service, preferences, dialogs, toasts and started intents. Tests that recreate the screen
 * build it through an ActivityController instead of Host.open, so they can call recreate on it.
 */
package com.dev.app.hamada.hilal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import stub.StubServer;

import static com.dev.app.hamada.hilal.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall qualifier matters to row(): findViewHolderForAdapterPosition returns null for a
 * position with no laid-out view, so a short screen would make row(a, 4) throw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // a screen tall enough to show every row
public class Audio469727Test {
    /**
     * URL of the row at position 2; the retriever tags, cache lookups and share text below are all
     * keyed by this exact string.
     */
    private static final String WEB_TONE = "http://127.0.0.1:8765/audio/web_tone.ogg";

    private StubServer stub;
    private Host host;

    @Before
    public void setUp() throws Exception {
        stub = startStub();
        host = new Host();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private Audio469727 open() {
        return host.open(Audio469727.class, new Intent());
    }

    /**
     * The running AudioService, found by class name; the state, current item, position and modes
     * asserted below are read from it.
     */
    private AudioService service() {
        return host.service("com.dev.app.hamada.hilal.AudioService");
    }

    /**
     * Cast so tests can call getItem, which plain RecyclerView.Adapter lacks.
     */
    private PlaylistAdapter adapter(Audio469727 a) {
        return (PlaylistAdapter)a.recycler.getAdapter();
    }

    private View row(Audio469727 a, int position) {
        return a.recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensWithTheExpandedList() {
        Audio469727 a = open();

        // Six rows means the list's playlist entry was expanded into its tracks; the manager then
        // reports the list SAVED.
        assertEquals(6, adapter(a).getItemCount());
        assertEquals("Chime One", adapter(a).getItem(4).title);
        assertEquals(PlaylistStatus.SAVED, Audio469727_PlaylistManager.getStatus(a));
    }

    @Test
    public void tappedTrackPlays() {
        Audio469727 a = open();

        row(a, 2).performClick();
        // After the click on row 2, the web track, the run gives the player time to start before
        // its state, title, pause button and 0:03 total are checked.
        host.run(1500);

        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Web Tone", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("0:03", text(a, R.id.time_total));
    }

    @Test
    public void controlsPausePlayStopAndMove() {
        Audio469727 a = open();
        row(a, 2).performClick();
        host.run(500);

        a.findViewById(R.id.pause).performClick();
        host.run(500);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

        // Next from row 2 lands on row 3, the live stream, and prev returns to row 2, so moves
        // follow list order even while paused.
        a.findViewById(R.id.next).performClick();
        host.run(500);
        assertEquals("Hilal Live", service().getCurrentItem().title);
        a.findViewById(R.id.prev).performClick();
        host.run(500);
        assertEquals("Web Tone", service().getCurrentItem().title);

        shadowOf(a).clickMenuItem(R.id.stop);
        host.run(500);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
    }

    @Test
    public void shuffleAndRepeatAreKept() {
        Audio469727 a = open();

        a.findViewById(R.id.indicator_repeat).performClick();
        a.findViewById(R.id.indicator_shuffle).performClick();
        // The repeat indicator is clicked first and the menu then picks repeat-all, so the stored
        // ALL_TRACKS shows that the menu choice wins; shuffle comes from its indicator alone.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);

        // Modes are kept in the preferences file named after AudioActivity, not after this screen,
        // as the enum names in text.
        SharedPreferences prefs = a.getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio469727 a = open();
        row(a, 2).performClick();
        host.run(500);

        SeekBar bar = a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 2000 ms
        // gives a position of at least 2000 and 0:02 on the label (2000 / 1000 = 2 s, under an
        // hour so m:ss).
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run(200);

        assertTrue(service().getPosition() >= 2000);
        assertEquals("0:02", text(a, R.id.time_current));
    }

    private View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void trackInfoShowsAFileTracksTags() {
        // Tags are registered for WEB_TONE before the screen opens; no album is set, so
        // TrackInfo's album is null and its view is expected GONE.
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio469727 a = open();

        // Entry 6 of row 2's context menu; the title and description come from the list item, the
        // artist and year from the retriever.
        pick(a, contextMenu(row(a, 2)), 6);
        host.run(1000);

        assertEquals("Web Tone", dialogText(R.id.title_text));
        assertEquals("A tone from the web", dialogText(R.id.description_text));
        assertEquals("Stub Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals(View.GONE, dialogView(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() {
        Audio469727 a = open();

        // Row 3 is the live stream; its status text comes from the StubServer, here online with a
        // 32-listener maximum.
        pick(a, contextMenu(row(a, 3)), 6);
        host.run(1000);

        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Status: online"));
        assertTrue(status, status.contains("Maximum listeners: 32"));
    }

    @Test
    public void liveStreamWithoutStatusIsNotAskedAgain() {
        Audio469727 a = open();
        // With the server down the status lookup fails, and the dialog hides the status view.
        stub.stop();

        pick(a, contextMenu(row(a, 3)), 6);
        host.run(1000);
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());

        pick(a, contextMenu(row(a, 3)), 6);
        // A second pick for the same stream leaves pendingTask null: no new lookup starts for a
        // stream whose server gave no status.
        assertNull(a.pendingTask);
    }

    @Test
    public void trackBecomesTheNotificationSound() {
        mountMediaStore();
        Audio469727 a = open();
        // Write settings are refused at first, so the positive button of the confirm dialog must
        // lead to the system settings page.
        allowWriteSettings(false);

        pick(a, contextMenu(row(a, 0)), 2);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The page is this app's own, addressed by a package: URI.
        assertEquals("package:com.dev.app.hamada.hilal", settings.intent.getDataString());
        allowWriteSettings(true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The settings result comes back with access now allowed; storage is then granted, and
        // onRequestPermissionsResult is called directly with request code 2.
        a.onRequestPermissionsResult(2, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        host.run(1000);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        pick(a, contextMenu(row(a, 3)), 2);
        // A live stream, row 3, is refused with a toast.
        assertEquals("A live stream can't be set as your notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressWithNothingToFetchEndsInTheToast() {
        Audio469727 a = open();

        // Dialog 3, opened with no track looked up, has nothing to fetch, and the screen answers
        // with the failure toast.
        a.showDialog(3);
        host.run(200);

        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        Audio469727 a = open();

        pick(a, contextMenu(row(a, 2)), 4);
        // The share text is "Listening to", the title, a space and the URL.
        assertEquals("Listening to Web Tone " + WEB_TONE, shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(a, 4).performClick();
        host.run(500);
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Chime One http://127.0.0.1:8765/audio/chime_1.ogg",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAndPlaysATrackThenDeletesIt() {
        Audio469727 a = open();
        AudioCacheService cache = host.service("com.dev.app.hamada.hilal.AudioCacheService");

        // Entry 11 both caches the web track and plays it; the cache flag, the file at
        // getCachePath and the current item must all agree.
        pick(a, contextMenu(row(a, 2)), 11);
        host.run(3000);
        File file = new File(cache.getCachePath(WEB_TONE));
        assertTrue(cache.isCached(WEB_TONE));
        assertTrue(file.exists());
        assertEquals("Web Tone", service().getCurrentItem().title);

        pick(a, contextMenu(row(a, 2)), 19);
        host.run(1000);
        assertFalse(cache.isCached(WEB_TONE));
        assertFalse(file.exists());
    }

    @Test
    public void refreshExpandsTheListAgainUnderTheSpinner() {
        Audio469727 a = open();
        // The refresh item is taken from the toolbar's own menu, since its action view is the
        // spinner checked below.
        Toolbar bar = a.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        AudioItem before = adapter(a).getItem(4);

        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run(2000);

        assertFalse(refresh.isActionViewExpanded());
        // assertNotSame with the same title shows that row 4 is a new item object, so the list was
        // rebuilt rather than kept.
        assertNotSame(before, adapter(a).getItem(4));
        assertEquals("Chime One", adapter(a).getItem(4).title);
    }

    @Test
    public void aRecreateDoesNotPlayTheLaunchTrackAgain() {
        // Every source reports 60000 ms, so the track is still playing when it is checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<Audio469727> screen = Robolectric.buildActivity(Audio469727.class,
                new Intent().putExtra("AutoPlayTrack", 2)).setup();
        host.run(2000);
        assertEquals("Web Tone", service().getCurrentItem().title);

        screen.recreate();
        host.run(1000);

        // About 2000 + 1000 ms have run; a position of at least 2000 means playback carried on,
        // while a restart at 0 would give about 1000.
        assertTrue(service().getPosition() >= 2000);
    }

    @Test
    public void autoPlaysTheLaunchTrackAndKeepsTrackInfoAcrossARestart() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Built here rather than by host.open, for its controller to restart it.
        ActivityController<Audio469727> screen = Robolectric.buildActivity(Audio469727.class,
                new Intent().putExtra("AutoPlayTrack", 2)).setup();
        host.run(2000);
        assertEquals("Web Tone", service().getCurrentItem().title);
        pick(screen.get(), contextMenu(row(screen.get(), 2)), 6);
        host.run(1000);

        screen.recreate();
        host.run(2000);
        Audio469727 b = screen.get();

        assertEquals("Web Tone", text(b, R.id.track_title));
        assertTrue(b.showingTrackInfo);
        // Android shows a managed dialog again by itself after a restart; Robolectric leaves that out.
        b.showDialog(2);
        assertEquals("A tone from the web", dialogText(R.id.description_text));
    }

    @Test
    public void savedListYoungerThanADayIsLoaded() throws Exception {
        // 3600000 ms is one hour, under a day, so the saved one-row list is loaded as it stands.
        savePlaylist("Audio469727/playlist_898468_532887_469727", "Audio469727_playlist.json", 3600000L);

        Audio469727 a = open();

        assertEquals(1, adapter(a).getItemCount());
        assertEquals("Saved Tone", adapter(a).getItem(0).title);
    }

    @Test
    public void savedListOlderThanADayIsExpandedAgain() throws Exception {
        // 2 * 86400000 ms is two days, past a day, so the list is expanded again into six rows led
        // by the first track.
        savePlaylist("Audio469727/playlist_898468_532887_469727", "Audio469727_playlist.json", 2 * 86400000L);

        Audio469727 a = open();

        assertEquals(6, adapter(a).getItemCount());
        assertEquals("Morning Tone", adapter(a).getItem(0).title);
    }

    @Test
    public void cancelledExpandReportsOnlyTheCancel() {
        // errors gathers the manager's ERROR statuses from here on; the current playlist is set to
        // one built with nothing added.
        List<String> errors = statuses("com.dev.app.hamada.hilal.Audio469727.PlaylistManager.broadcast.ERROR");
        Audio469727_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(host.app).build());

        String prefix = Audio469727_PlaylistManager.getActionPrefix();
        host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, Audio469727_PlaylistManager.class));
        // CANCEL is sent before EXPAND; the errors must hold only CANCELLED_EXPANDING, with no
        // failure of the expand itself.
        host.app.startService(new Intent(prefix + "action.EXPAND", null, host.app, Audio469727_PlaylistManager.class));
        host.run(1000);

        assertEquals(List.of("CANCELLED_EXPANDING"), errors);
    }

    @Test
    public void cacheSyncClearsTheFlagOfAFileThatIsGone() {
        Audio469727 a = open();
        AudioCacheService cache = host.service("com.dev.app.hamada.hilal.AudioCacheService");
        pick(a, contextMenu(row(a, 2)), 12);
        host.run(3000);
        assertTrue(cache.isCached(WEB_TONE));
        // The cached file is deleted behind the cache service's back, so its flag is stale until
        // the check below.
        assertTrue(new File(cache.getCachePath(WEB_TONE)).delete());

        // The refreshed list is shown anew, and its cache records are checked against the files.
        shadowOf(a).clickMenuItem(R.id.refresh);
        host.run(2000);

        assertFalse(cache.isCached(WEB_TONE));
    }
}
