/*
 * Drives screen Audio469737 under Robolectric against the stub server; the tests are grouped by
 * the screen's numbered jobs, with a last one for the manager's cancel path. setUp clears the
 * manager's static current playlist so nothing from an earlier test reaches the next, and gives
 * every track a one-minute length. Each open goes through settle, which runs the host until the
 * list has an adapter and the manager is no longer saving. The row, choose and play helpers scroll
 * to a row before using it. Track info tests wait for the screen's pendingTask to become null
 * before reading the dialog.
 */
package com.dev.app.hamada.hilal;

import static com.dev.app.hamada.hilal.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import stub.StubServer;

/** The jobs of the screen Audio469737, through the screen as the app joins it, with the stub server for the web. */
@RunWith(RobolectricTestRunner.class)
public class Audio469737Test {
    /**
     * The web track on the stub server; it keys tags, cache state and the expected share text.
     */
    private static final String WEB = "http://127.0.0.1:8765/audio/web_tone.ogg";
    /**
     * Prefix of the manager's action and broadcast names, used for CANCEL and the ERROR broadcast.
     */
    private static final String PM = "com.dev.app.hamada.hilal.Audio469737.PlaylistManager.";
    // Rows after expanding: two assets, the web track, the live stream, then the playlist file's two chimes.
    private static final int WEB_ROW = 2;
    /**
     * The live stream row, which offers no download and can't become an alarm sound.
     */
    private static final int LIVE_ROW = 3;

    private StubServer stub;
    private Host host;

    @Before
    public void setUp() throws Exception {
        stub = startStub();
        // Static state of an earlier test in this JVM
        Audio469737_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        // Tracks a minute long, so that none ends while a test runs
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Every open waits in settle, so a test never reads a half-loaded list.
     */
    private Audio469737 open(Intent launch) {
        return settle(host.open(Audio469737.class, launch));
    }

    /** Lets the screen run until its list is shown and saved. */
    private Audio469737 settle(Audio469737 a) {
        // Both must hold: an adapter means the rows are shown, and isSaving false means the saved
        // file is written.
        runUntil(host, () -> list(a).getAdapter() != null && !Audio469737_PlaylistManager.isSaving(a));
        return a;
    }

    private AudioService player() {
        return host.service("com.dev.app.hamada.hilal.AudioService");
    }

    private AudioCacheService cache() {
        return host.service("com.dev.app.hamada.hilal.AudioCacheService");
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler);
    }

    /**
     * Scrolling and 100 ms let the RecyclerView bind the row, since
     * findViewHolderForAdapterPosition gives null for a row not laid out.
     */
    private View row(Activity a, int position) {
        list(a).scrollToPosition(position);
        host.run(100);
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * millis is how long to run after picking; track info tests pass 0 and wait on pendingTask
     * themselves.
     */
    private void choose(Activity a, int position, int group, long millis) {
        pick(a, contextMenu(row(a, position)), group);
        host.run(millis);
    }

    /**
     * 300 ms lets the tap reach the player service and the controls update.
     */
    private void play(Activity a, int position) {
        row(a, position).performClick();
        host.run(300);
    }

    // Job 1
    @Test
    public void opensWithTheListExpandedAndSaved() {
        Audio469737 a = open(new Intent());

        assertEquals(6, list(a).getAdapter().getItemCount());
        // Row 4 is the first chime from the expanded playlist file.
        assertEquals("Chime One", ((PlaylistAdapter) list(a).getAdapter()).getItem(4).title);
        assertEquals(PlaylistStatus.SAVED, Audio469737_PlaylistManager.getStatus(a));
        assertTrue(host.app.getFileStreamPath("Audio469737_playlist.json").exists());
    }

    @Test
    public void aSavedListYoungerThanADayIsLoadedWithoutTheNetwork() {
        open(new Intent());
        // The stub is down before the second open, so six rows and SAVED can only come from the
        // saved file.
        stub.stop();

        Audio469737 again = open(new Intent());

        assertEquals(6, list(again).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio469737_PlaylistManager.getStatus(again));
    }

    // Job 2
    @Test
    public void aTappedTrackPlaysWithItsTitleAndPauseButton() {
        Audio469737 a = open(new Intent());

        play(a, WEB_ROW);

        // The tapped row's uri is what the player has as its current item.
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(WEB, player().getCurrentItem().uri);
        assertEquals("Web Tone", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        // 1:00 is the 60000 ms length given in setUp.
        assertEquals("1:00", text(a, R.id.time_total));
    }

    // Job 3
    @Test
    public void playPauseStopPreviousAndNext() {
        Audio469737 a = open(new Intent());
        // From the live row, prev goes to the web row and next comes back.
        play(a, LIVE_ROW);

        a.findViewById(R.id.pause).performClick();
        host.run(100);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

        a.findViewById(R.id.play).performClick();
        host.run(100);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());

        a.findViewById(R.id.prev).performClick();
        host.run(100);
        assertEquals("Web Tone", player().getCurrentItem().title);

        a.findViewById(R.id.next).performClick();
        host.run(100);
        assertEquals("Hilal Live", player().getCurrentItem().title);

        shadowOf(a).clickMenuItem(R.id.stop);
        host.run(100);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
    }

    // Job 4
    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
        Audio469737 a = open(new Intent());
        SharedPreferences prefs = a.getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity", Context.MODE_PRIVATE);

        // The first click gives ONE_TRACK, the second ALL_TRACKS; the menu then turns repeat off
        // again.
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // The shuffle indicator turns shuffle on; the menu's shuffle_mode_off sets SEQUENTIAL.
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    // Job 5
    @Test
    public void draggingTheSeekBarSeeks() {
        Audio469737 a = open(new Intent());
        play(a, WEB_ROW);
        SeekBar seekBar = a.findViewById(R.id.seekbar);

        // A user drag (fromUser true) to 2000 ms moves the player and the time label to 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run(100);

        assertTrue(player().getPosition() >= 2000);
        assertEquals("0:02", text(a, R.id.time_current));
    }

    // Job 6
    @Test
    public void trackInfoShowsAFileTracksTags() {
        // The device's retriever reads the web file's tags
        ShadowMediaMetadataRetriever.addMetadata(WEB, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hilal Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(WEB, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio469737 a = open(new Intent());

        // Group 6 starts the lookup; with 0 ms the test waits on pendingTask, then runs 100 ms so
        // the dialog shows.
        choose(a, WEB_ROW, 6, 0);
        runUntil(host, () -> a.pendingTask == null);
        host.run(100);
        Dialog file = ShadowDialog.getLatestDialog();
        assertTrue(file.isShowing());
        assertEquals("Web Tone", text(file, R.id.title_text));
        assertEquals("Hilal Ensemble", text(file, R.id.artist_text));
        assertEquals("2019", text(file, R.id.year_text));
        assertEquals("A tone from the web", text(file, R.id.description_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() {
        Audio469737 a = open(new Intent());

        choose(a, LIVE_ROW, 6, 0);
        runUntil(host, () -> a.pendingTask == null);
        host.run(100);
        Dialog live = ShadowDialog.getLatestDialog();
        // The live title is shown as the row's title, a blank line and the stream's file name.
        assertEquals("Hilal Live\n\nlive.ogg", text(live, R.id.title_text));
        assertTrue(text(live, R.id.shoutcast_text).startsWith("Status: online\nCurrent listeners: 0 (0 unique)"));
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheToast() {
        Audio469737 a = open(new Intent());
        ((PlaylistAdapter) list(a).getAdapter()).getItem(0).uri = "missing.ogg";

        // Row 0 now points at missing.ogg, set just above, so the lookup fails; 300 ms lets the
        // toast appear, and no dialog 3 is left.
        choose(a, 0, 6, 300);

        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
    }

    @Test
    public void aLiveStreamWithoutStatusIsNotAskedAgain() {
        Audio469737 a = open(new Intent());
        // With the stub down the status can't be fetched, and lastBadHtml records the stream's
        // URL.
        stub.stop();

        choose(a, LIVE_ROW, 6, 0);
        runUntil(host, () -> a.pendingTask == null);
        assertEquals("http://127.0.0.1:8765/stream", a.lastBadHtml);

        // Asked again, the screen starts no lookup for that URL and shows the track info at once.
        choose(a, LIVE_ROW, 6, 0);
        assertNull(a.pendingTask);
        host.run(100);
        assertTrue(a.showingTrackInfo);
    }

    // Job 7
    @Test
    public void alarmSoundAfterTheWriteSettingsAndStorageSteps() {
        mountMediaStore();
        // Write settings start as not allowed, so group 3 on row 0 asks first.
        allowWriteSettings(false);
        Audio469737 a = open(new Intent());

        choose(a, 0, 3, 100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        // The system page is started for a result, for this app's package.
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("package:com.dev.app.hamada.hilal", settings.intent.getDataString());
        // The user allows it on the system screen
        allowWriteSettings(true);
        // The result arrives only after write settings are allowed, as after the user's choice.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // The screen then asks for storage permission; the grant goes back with request code 3.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runUntil(host, () -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM) != null);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));

        // The live stream is refused with the alarm wording.
        choose(a, LIVE_ROW, 3, 100);
        assertEquals("A live stream can't be set as your alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    // Job 8
    @Test
    public void sharesATrackAndWhatIsPlaying() {
        Audio469737 a = open(new Intent());

        // Group 4 on the web row sends ACTION_SEND with the title and uri.
        choose(a, WEB_ROW, 4, 0);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Web Tone " + WEB, share.getStringExtra(Intent.EXTRA_TEXT));

        play(a, LIVE_ROW);
        // The menu share sends the track that is playing, here the live stream.
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Hilal Live http://127.0.0.1:8765/stream",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    // Job 9
    @Test
    public void downloadAndPlayThenDeleteTheCachedFile() {
        Audio469737 a = open(new Intent());
        // The web row offers group 12 and the live row offers no group 11.
        assertNotNull(entry(contextMenu(row(a, WEB_ROW)), 12));
        assertNull(entry(contextMenu(row(a, LIVE_ROW)), 11));

        choose(a, WEB_ROW, 11, 0);
        // Download and playback are both awaited before the file is checked.
        runUntil(host, () -> cache().isCached(WEB) && player().isPlaying());
        File cached = new File(cache().getCachePath(WEB));
        assertTrue(cache().isCached(WEB));
        assertTrue(cached.exists());
        assertEquals("Web Tone", player().getCurrentItem().title);

        // Group 19 on the same row deletes the file and clears its cached state.
        choose(a, WEB_ROW, 19, 0);
        runUntil(host, () -> !cache().isCached(WEB));
        assertFalse(cache().isCached(WEB));
        assertFalse(cached.exists());
    }

    @Test
    public void cacheSyncStopsARowThatIsNotPlayingAndForgetsAMissingFile() {
        Audio469737 a = open(new Intent());
        // The web row is marked PLAYING and the first chime DOWNLOADED, with no playback and no
        // file behind either.
        cache().setStatus(WEB, CacheItem.CacheState.PLAYING);
        cache().setStatus("http://127.0.0.1:8765/audio/chime_1.ogg", CacheItem.CacheState.DOWNLOADED);

        // The cache service tells of its file read
        Intent loaded = new Intent("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT);
        // The LOADED broadcast with DEFAULT starts the screen's sync with the cache.
        LocalBroadcastManager.getInstance(a).sendBroadcast(loaded);
        runUntil(host, () -> cache().getCacheItem(WEB).state != CacheItem.CacheState.PLAYING);

        // The web row, not really playing, becomes STOPPED; the chime without a file goes back to
        // NONE.
        assertEquals(CacheItem.CacheState.STOPPED, cache().getCacheItem(WEB).state);
        assertEquals(CacheItem.CacheState.NONE, cache().getCacheItem("http://127.0.0.1:8765/audio/chime_1.ogg").state);
    }

    // Job 10
    @Test
    public void refreshExpandsTheListAgainWithTheSpinner() {
        Audio469737 a = open(new Intent());
        // The first row's object is kept to prove refresh builds new items.
        AudioItem before = ((PlaylistAdapter) list(a).getAdapter()).getItem(0);
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);

        // The refresh item's expanded action view is the spinner; it collapses when expansion
        // ends.
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        runUntil(host, () -> !refresh.isActionViewExpanded());

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, list(a).getAdapter().getItemCount());
        assertNotSame(before, ((PlaylistAdapter) list(a).getAdapter()).getItem(0));
    }

    // Job 11
    @Test
    public void trackInfoAndStatusAreKeptAcrossARestart() {
        Intent launch = new Intent().setComponent(new ComponentName(host.app, Audio469737.class));
        // A controller is kept so the activity can be recreated; setup takes it through create,
        // start and resume.
        ActivityController<Audio469737> controller = Robolectric.buildActivity(Audio469737.class, launch).setup();
        Audio469737 a = settle(controller.get());
        play(a, WEB_ROW);
        // Web Tone is playing and the live stream's info is showing when the restart happens.
        choose(a, LIVE_ROW, 6, 0);
        runUntil(host, () -> a.pendingTask == null);
        host.run(100);

        controller.recreate();
        Audio469737 b = settle(controller.get());
        // Android shows the managed dialog that was showing again (Robolectric keeps no managed dialogs)
        assertTrue(b.showingTrackInfo);
        b.showDialog(2);

        // The dialog shown for id 2 is read directly from the activity.
        Dialog info = shadowOf(b).getDialogById(2);
        assertTrue(text(info, R.id.title_text).startsWith("Hilal Live"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online"));
        assertEquals("Web Tone", text(b, R.id.track_title));
    }

    @Test
    public void theLaunchExtraPlaysItsTrack() {
        // AutoPlayTrack is a row index; WEB_ROW is Web Tone.
        open(new Intent().putExtra("AutoPlayTrack", WEB_ROW));
        runUntil(host, () -> player().isPlaying());

        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Web Tone", player().getCurrentItem().title);
    }

    // The manager's cancel path
    @Test
    public void aCancelledExpansionSendsOneError() {
        Audio469737 a = open(new Intent());
        // Collects the ERROR broadcasts' statuses from here on.
        List<String> errors = statuses(PM + "broadcast.ERROR");

        // Cancel reaches the manager before refresh starts the expansion.
        a.startService(new Intent(PM + "action.CANCEL", null, a, Audio469737_PlaylistManager.class));
        shadowOf(a).clickMenuItem(R.id.refresh);
        runUntil(host, () -> !errors.isEmpty());
        // The extra 500 ms give a second error time to arrive, so the check for exactly one means
        // something.
        host.run(500);

        assertEquals(List.of("CANCELLED_EXPANDING"), errors);
    }
}
