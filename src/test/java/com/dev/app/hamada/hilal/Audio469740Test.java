/*
 * Runs the Audio469740 screen under Robolectric against a local stub server and checks what each
 * user action leaves behind. Every test gets a fresh stub and Host, opens the screen, and drives
 * it by tapping rows, picking context-menu entries or clicking options items. Between steps it
 * calls host.run with a fixed number of milliseconds so background loading, playback and downloads
 * can settle. It then checks the AudioService and AudioCacheService that the host returns, along
 * with the saved playlist file and status, preferences, dialogs and toasts. The assertions rely on
 * a six-row list in which row 2 plays Web Tone and the next track after it is Hilal Live.
 */
package com.dev.app.hamada.hilal;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;

import stub.StubServer;

import static com.dev.app.hamada.hilal.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio469740Test {
    /**
     * URL of the stub's web track, which also keys the registered metadata, the cache lookups and
     * the expected share text.
     */
    private static final String WEB_TONE = "http://127.0.0.1:8765/audio/web_tone.ogg";

    /**
     * Started in setUp and stopped in stopStub, so no test sees a server left over from another.
     */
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

    /**
     * Launches with an empty intent, so there is no AutoPlayTrack extra and nothing plays until a
     * test asks.
     */
    private Audio469740 open() {
        return host.open(Audio469740.class, new Intent());
    }

    /** Opens the screen as Host.open does, keeping the controller to restart it. */
    private ActivityController<Audio469740> launch(Intent launch) {
        // The component, MAIN action and LAUNCHER category make this look like a launcher start,
        // and setup() drives the activity through to resumed. The 2000 ms run gives the playlist
        // time to load before the controller is handed back.
        launch.setComponent(new ComponentName(host.app, Audio469740.class)).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Audio469740> controller = Robolectric.buildActivity(Audio469740.class, launch).setup();
        host.run(2000);
        return controller;
    }

    private AudioService service() {
        return host.service("com.dev.app.hamada.hilal.AudioService");
    }

    private AudioCacheService cache() {
        return host.service("com.dev.app.hamada.hilal.AudioCacheService");
    }

    private PlaylistAdapter adapter(Audio469740 a) {
        return (PlaylistAdapter)a.recyclerView.getAdapter();
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition returns null for a position that has
     * not been laid out, and the itemView access would then throw.
     */
    private View row(Audio469740 a, int position) {
        a.recyclerView.scrollToPosition(position);
        host.run(100);
        return a.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * refreshMenuItem is private, so reflection reads it. The tests treat an expanded action view
     * on that item as the refresh spinner being visible.
     */
    private static boolean spinning(Audio469740 a) throws Exception {
        Field field = Audio469740.class.getDeclaredField("refreshMenuItem");
        field.setAccessible(true);
        return ((MenuItem)field.get(a)).isActionViewExpanded();
    }

    /**
     * Asserting that the latest dialog is showing makes a missing info dialog fail here. Returning
     * its scroll view keeps the later text lookups inside the dialog rather than the activity.
     */
    private static View trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void opensWithTheExpandedListSaved() {
        Audio469740 a = open();

        // Six rows means the playlist entry was expanded, with Chime One landing at index 4.
        assertEquals(6, adapter(a).getItemCount());
        assertEquals("Chime One", adapter(a).getItem(4).title);
        assertEquals(PlaylistStatus.SAVED, Audio469740_PlaylistManager.readStatus(a));
        assertTrue(new File(a.getFilesDir(), "Audio469740_playlist.json").exists());
    }

    @Test
    public void savedListIsLoadedNotExpanded() throws Exception {
        // The first open writes the saved list. The title is edited on disk before the second
        // open, so Saved Tone at row 0 proves the file was loaded; a fresh expansion would show
        // Morning Tone again.
        File saved = new File(open().getFilesDir(), "Audio469740_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Morning Tone", "Saved Tone").getBytes(StandardCharsets.UTF_8));

        Audio469740 a = open();

        assertEquals("Saved Tone", adapter(a).getItem(0).title);
        assertEquals(6, adapter(a).getItemCount());
    }

    @Test
    public void unreadableSavedListIsExpandedAgain() throws Exception {
        File saved = new File(open().getFilesDir(), "Audio469740_playlist.json");
        // Content that cannot be parsed must not leave an empty screen: the list is expanded again
        // and saved, giving six rows and SAVED.
        Files.write(saved.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));

        Audio469740 a = open();

        assertEquals(6, adapter(a).getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio469740_PlaylistManager.readStatus(a));
    }

    @Test
    public void tappedTrackPlays() {
        Audio469740 a = open();

        row(a, 2).performClick();
        // 1500 ms lets the stub stream start before the state, title and pause button are checked.
        host.run(1500);

        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Web Tone", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // time_total shows the track's length as minutes and seconds.
        assertEquals("0:03", text(a, R.id.time_total));
    }

    @Test
    public void controlsPausePlayStopAndMove() {
        Audio469740 a = open();
        row(a, 2).performClick();
        host.run(500);

        a.findViewById(R.id.pause).performClick();
        host.run(500);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

        a.findViewById(R.id.play).performClick();
        host.run(500);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());

        // From Web Tone, next moves to row 3 (Hilal Live) and prev returns, which shows both
        // buttons act on the service's current item.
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
        Audio469740 a = open();

        a.findViewById(R.id.indicator_repeat).performClick();
        a.findViewById(R.id.indicator_shuffle).performClick();
        // The menu item makes the last change to repeat, so ALL_TRACKS is expected whatever the
        // indicator tap set before it.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);

        // Both modes are stored as enum names in the preferences file named after AudioActivity.
        // The service must report the same values.
        SharedPreferences prefs = a.getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio469740 a = open();
        row(a, 2).performClick();
        host.run(500);

        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 2000 ms is two seconds,
        // so the service position is at least 2000 and time_current reads 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run(200);

        assertTrue(service().getPosition() >= 2000);
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void fileTrackInfoShowsItsTags() {
        // Tags are registered before the screen opens so the retriever returns them for WEB_TONE.
        // The description is not among them, so it comes from the track's own data.
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio469740 a = open();

        // Entry 6 of a row's context menu is the track info lookup.
        assertTrue(pick(a, contextMenu(row(a, 2)), 6));
        host.run(1000);

        View info = trackInfo();
        assertEquals("Web Tone", text(info, R.id.title_text));
        assertEquals("Stub Band", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A tone from the web", text(info, R.id.description_text));
    }

    @Test
    public void liveTrackInfoShowsTheServersStatus() {
        Audio469740 a = open();

        // For the live row, the info dialog shows the stub server's status text rather than file
        // tags.
        assertTrue(pick(a, contextMenu(row(a, 3)), 6));
        host.run(1000);

        String status = text(trackInfo(), R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Status: online"));
        assertTrue(status, status.contains("Maximum listeners: 32"));
    }

    @Test
    public void missingAssetInfoShowsTheToast() {
        Audio469740 a = open();
        // Pointing row 0 at an asset that does not exist makes the info lookup fail, which
        // surfaces only as a toast.
        adapter(a).getItem(0).uri = "no_such_tone.ogg";

        assertTrue(pick(a, contextMenu(row(a, 0)), 6));
        host.run(500);

        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackBecomesTheRingtoneAfterBothPermissionSteps() {
        mountMediaStore();
        // Write-settings access is refused first, so entry 1 (ringtone) has to pass through the
        // explanation dialog and the system settings page.
        allowWriteSettings(false);
        Audio469740 a = open();

        assertTrue(pick(a, contextMenu(row(a, 0)), 1));
        host.run(200);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(200);
        Intent writeSettings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        assertEquals("package:com.dev.app.hamada.hilal", writeSettings.getDataString());

        allowWriteSettings(true);
        // Simulates the return from the settings page after access was allowed, which leads the
        // screen to ask for storage permission with request code 1.
        shadowOf(a).receiveResult(writeSettings, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission on the shadow app does not invoke the callback, so the result is
        // delivered by hand.
        a.onRequestPermissionsResult(1, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
        host.run(1000);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefusedAsASound() {
        // Storage is mounted and permission granted in advance, so the refusal can only come from
        // the track being a live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio469740 a = open();

        assertTrue(pick(a, contextMenu(row(a, 3)), 3));
        host.run(200);

        assertEquals("A live stream can't be set as your alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        Audio469740 a = open();

        // Entry 4 shares the tapped row's title and URL. The options-menu share below uses
        // whatever is playing, which by then is the live stream.
        assertTrue(pick(a, contextMenu(row(a, 2)), 4));
        assertEquals("Listening to Web Tone " + WEB_TONE,
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(a, 3).performClick();
        host.run(500);
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Hilal Live http://127.0.0.1:8765/stream",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayCachesTheTrackAndDeleteRemovesIt() {
        Audio469740 a = open();

        // Entry 11 downloads Web Tone into the cache and then plays it. Entry 19 removes both the
        // record and the file.
        assertTrue(pick(a, contextMenu(row(a, 2)), 11));
        host.run(2000);

        assertTrue(cache().isCached(WEB_TONE));
        File file = new File(cache().getCachePath(WEB_TONE));
        assertTrue(file.exists());
        assertEquals("Web Tone", service().getCurrentItem().title);

        assertTrue(pick(a, contextMenu(row(a, 2)), 19));
        host.run(1000);
        assertFalse(cache().isCached(WEB_TONE));
        assertFalse(file.exists());
    }

    @Test
    public void cacheSyncDropsARecordWhoseFileIsGone() {
        ActivityController<Audio469740> controller = launch(new Intent());
        // Entry 12 also leaves WEB_TONE cached. The file is then deleted behind the cache's back
        // so that its record is stale.
        assertTrue(pick(controller.get(), contextMenu(row(controller.get(), 2)), 12));
        host.run(2000);
        assertTrue(cache().isCached(WEB_TONE));
        assertTrue(new File(cache().getCachePath(WEB_TONE)).delete());

        // Brings the same activity back through onRestart, start and resume instead of recreating
        // it; coming back is when the screen syncs the cache against the files.
        controller.pause().stop().restart().start().resume();
        host.run(1000);

        assertFalse(cache().isCached(WEB_TONE));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinner() throws Exception {
        Audio469740 a = open();
        // The playlist is captured before the refresh so the test can show that a new Playlist
        // object replaces it.
        Playlist before = Audio469740_PlaylistManager.getCurrentPlaylist();

        shadowOf(a).clickMenuItem(R.id.refresh);
        // Checked before host.run, so the spinner must appear in the same step as the click.
        assertTrue(spinning(a));
        host.run(2000);

        assertFalse(spinning(a));
        assertNotSame(before, Audio469740_PlaylistManager.getCurrentPlaylist());
        assertEquals(6, adapter(a).getItemCount());
    }

    @Test
    public void trackInfoAndStatusTextOutliveARestart() {
        ActivityController<Audio469740> controller = launch(new Intent());
        row(controller.get(), 2).performClick();
        host.run(500);
        // Row 2 keeps playing while the info dialog for row 3 is open, so both the dialog and the
        // status bar have state to carry across the recreate.
        assertTrue(pick(controller.get(), contextMenu(row(controller.get(), 3)), 6));
        host.run(1000);

        controller.recreate();
        host.run(1000);

        // The info title joins the track title and the stream's file name with two line
        // separators.
        assertEquals("Hilal Live" + System.lineSeparator() + System.lineSeparator() + "live.ogg",
                text(trackInfo(), R.id.title_text));
        assertEquals("Web Tone", text(controller.get(), R.id.track_title));
    }

    @Test
    public void launchExtraAutoPlaysItsTrack() {
        // Extra value 2 is an adapter position, so Web Tone plays without any tap.
        Audio469740 a = host.open(Audio469740.class, new Intent().putExtra("AutoPlayTrack", 2));

        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Web Tone", service().getCurrentItem().title);
        assertEquals("Web Tone", text(a, R.id.track_title));
    }
}
