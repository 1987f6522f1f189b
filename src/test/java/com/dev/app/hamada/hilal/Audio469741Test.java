package com.dev.app.hamada.hilal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/** The jobs of screen Audio469741, run through the screen as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class Audio469741Test {
    private static final String WEB_TONE = "http://127.0.0.1:8765/audio/web_tone.ogg";
    private static final String PLAYLIST_ID = "Audio469741/playlist_898468_532887_469741";

    private StubServer stub;
    private Host host;
    private AudioService player;

    @Before
    public void setUp() throws IOException {
        try {
            // The track arrays name this port.
            stub = StubServer.start(new File("stubs/www"), 8765);
        } catch (BindException e) {
            // Another run's stub already serves the same folder there.
        }
        host = new Host();
        player = host.service("com.dev.app.hamada.hilal.AudioService");
    }

    @After
    public void tearDown() {
        if (stub != null) {
            stub.stop();
        }
    }

    private void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            host.run(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int rows(Audio469741 a) {
        return a.playlistView.getAdapter() == null ? 0 : a.playlistView.getAdapter().getItemCount();
    }

    private static AudioItem row(Audio469741 a, int index) {
        return ((PlaylistAdapter) a.playlistView.getAdapter()).getItem(index);
    }

    /** Opens the screen and waits for its list: the playlist entry expands into two chimes, so six tracks. */
    private Audio469741 open(Intent launch) {
        Audio469741 a = host.open(Audio469741.class, launch);
        waitFor(() -> rows(a) == 6);
        return a;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A field of the track-info dialog (dialog 2), the latest dialog shown. */
    private static String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Long-presses a track (the screen fills its context menu) and picks the entry of that group. */
    private static void pick(Audio469741 a, int track, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateItemContextMenu(menu, track);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("group " + group + " offered", chosen);
        a.onContextItemSelected(chosen);
    }

    private void play(Audio469741 a, int track, String title) {
        a.onItemClick(track);
        waitFor(() -> player.isPlaying() && title.equals(player.getCurrentItem().title));
        host.run(200);
    }

    @Test
    public void opensWithTheExpandedListAndSavesIt() {
        Audio469741 a = open(new Intent());

        assertEquals("Chime One", row(a, 4).title);
        waitFor(() -> Audio469741_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        assertTrue(a.getFileStreamPath("Audio469741_playlist.json").exists());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() {
        Audio469741 a = open(new Intent());

        play(a, 0, "Morning Tone");

        assertEquals("Morning Tone", text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:03", text(a.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void transportButtonsAndStopDriveThePlayer() {
        Audio469741 a = open(new Intent());
        play(a, 4, "Chime One");

        a.findViewById(R.id.next).performClick();
        waitFor(() -> "Chime Two".equals(player.getCurrentItem().title) && player.isPlaying());
        a.findViewById(R.id.prev).performClick();
        waitFor(() -> "Chime One".equals(player.getCurrentItem().title) && player.isPlaying());
        a.findViewById(R.id.pause).performClick();
        waitFor(player::isPaused);
        a.findViewById(R.id.play).performClick();
        waitFor(player::isPlaying);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        waitFor(player::isStopped);
    }

    @Test
    public void repeatCyclesAndShuffleAreKeptInPreferences() {
        Audio469741 a = open(new Intent());
        play(a, 1, "Evening Tone");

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
        play(a, 2, "Web Tone");
        SeekBar bar = a.findViewById(R.id.seekbar);

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run(50);

        assertTrue(player.getPosition() >= 2000);
        assertEquals("0:02", text(a.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void trackInfoOfAWebFileShowsItsTagsWithoutTheRefreshSpinner() {
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio469741 a = open(new Intent());
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        waitFor(() -> !refresh.isActionViewExpanded());

        pick(a, 2, 6);
        waitFor(() -> a.showingTrackInfo);

        assertEquals("Web Tone", info(R.id.title_text));
        assertEquals("Stub Band", info(R.id.artist_text));
        assertEquals("Tones", info(R.id.album_text));
        assertEquals("2024", info(R.id.year_text));
        assertEquals("A tone from the web", info(R.id.description_text));
        assertNull(a.trackInfoItem);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        Audio469741 a = open(new Intent());

        pick(a, 3, 6);
        waitFor(() -> a.showingTrackInfo);

        assertTrue(info(R.id.title_text).startsWith("Hilal Live"));
        assertTrue(info(R.id.shoutcast_text).startsWith("Status: online"));
        assertTrue(info(R.id.shoutcast_text).contains("Maximum listeners: 32"));
    }

    @Test
    public void aLookupWithNoTrackEndsInTheToast() {
        Audio469741 a = open(new Intent());

        a.showDialog(3);
        host.run(100);

        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackBecomesTheNotificationSoundAndALiveStreamIsRefused() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        Audio469741 a = open(new Intent());

        pick(a, 0, 2);
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION) != null);

        pick(a, 3, 2);
        assertEquals("A live stream can't be set as your notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWriteSettingsStepOpensThisAppsPage() {
        allowWriteSettings(false);
        Audio469741 a = open(new Intent());

        pick(a, 0, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);

        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.dev.app.hamada.hilal", settings.getDataString());
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void aTrackAndWhatIsPlayingAreShared() {
        Audio469741 a = open(new Intent());

        pick(a, 2, 4);
        assertEquals("Listening to Web Tone " + WEB_TONE,
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        play(a, 4, "Chime One");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Chime One http://127.0.0.1:8765/audio/chime_1.ogg",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aWebTrackIsDownloadedPlayedAndDeleted() {
        Audio469741 a = open(new Intent());
        AudioCacheService cache = host.service("com.dev.app.hamada.hilal.AudioCacheService");
        waitFor(() -> Audio469741_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);

        pick(a, 2, 11);
        waitFor(() -> cache.isCached(WEB_TONE));
        waitFor(() -> player.isPlaying() && "Web Tone".equals(player.getCurrentItem().title));
        File file = new File(cache.getCachePath(WEB_TONE));
        assertTrue(file.exists());

        pick(a, 2, 19);
        waitFor(() -> !cache.isCached(WEB_TONE));
        assertFalse(file.exists());
    }

    @Test
    public void theCacheSyncClearsTheFlagOfAMissingFile() {
        Audio469741 a = open(new Intent());
        AudioCacheService cache = host.service("com.dev.app.hamada.hilal.AudioCacheService");
        cache.setCachedFlag(WEB_TONE, true);

        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.dev.app.hamada.hilal.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));

        waitFor(() -> !cache.isCached(WEB_TONE));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinner() {
        Audio469741 a = open(new Intent());
        waitFor(() -> Audio469741_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        Object before = row(a, 0);
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);

        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());

        waitFor(() -> !refresh.isActionViewExpanded());
        assertEquals(6, rows(a));
        assertNotSame(before, row(a, 0));
    }

    @Test
    public void theLaunchExtraPlaysItsTrack() {
        open(new Intent().putExtra("AutoPlayTrack", 5));

        waitFor(() -> player.isPlaying() && "Chime Two".equals(player.getCurrentItem().title));
    }

    @Test
    public void trackInfoAndTitleSurviveARecreate() {
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        ActivityController<Audio469741> screen = Robolectric.buildActivity(Audio469741.class, new Intent()).setup();
        waitFor(() -> rows(screen.get()) == 6);
        play(screen.get(), 4, "Chime One");
        screen.get().findViewById(R.id.pause).performClick();
        pick(screen.get(), 2, 6);
        waitFor(() -> screen.get().showingTrackInfo);

        screen.recreate();
        Audio469741 b = screen.get();
        waitFor(() -> rows(b) == 6);

        assertTrue(b.showingTrackInfo);
        // Android shows the saved dialog again; Robolectric keeps its dialogs out of the saved state.
        b.showDialog(2);
        assertEquals("Stub Band", info(R.id.artist_text));
        waitFor(() -> "Chime One".equals(text(b.getWindow().getDecorView(), R.id.track_title)));
    }

    /** Writes a saved playlist of one track, timestamped ageMillis ago. */
    private void savePlaylist(long ageMillis) throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder(PLAYLIST_ID, null).addTracks(new String[] {"tone_a.ogg"},
                new String[] {"Saved Tone"}, new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio469741_playlist.json");
        File file = host.app.getFileStreamPath("Audio469741_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aSavedListYoungerThanADayIsLoaded() throws Exception {
        savePlaylist(60 * 60 * 1000L);

        Audio469741 a = host.open(Audio469741.class, new Intent());
        waitFor(() -> rows(a) == 1);

        assertEquals("Saved Tone", row(a, 0).title);
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAgain() throws Exception {
        savePlaylist(2 * 24 * 60 * 60 * 1000L);

        Audio469741 a = open(new Intent());

        assertEquals("Morning Tone", row(a, 0).title);
    }
}
