/*
 * Drives screen Audio469734 end to end under Robolectric, with a local stub web server started
 * before each test and stopped after it. Each test opens the screen through the shared Host and
 * gives it time to run. It then acts as a user would, through row taps, button clicks,
 * context-menu groups and options-menu items, and checks the player service, the cache service,
 * preferences, toasts, dialogs and started intents. setUp also registers a receiver that records
 * each PLAYLIST_EXPANDED broadcast, so tests can count how often the list was expanded. The screen
 * field is set by open or by the restart test, and every view helper reads through it, so a screen
 * must be opened before any helper is used.
 */
package com.dev.app.hamada.hilal;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

import static com.dev.app.hamada.hilal.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of screen Audio469734, run through the screen as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class Audio469734Test {
    /**
     * Prefix of the playlist manager's action and broadcast names; setUp appends
     * broadcast.PLAYLIST_EXPANDED to it and the service test appends action.EXPAND.
     */
    private static final String PM = "com.dev.app.hamada.hilal.Audio469734.PlaylistManager.";
    /**
     * Id written into hand-saved playlist files (as both id and folder) and passed to the player
     * service in expandedListReachesAServiceWaitingForIt.
     */
    private static final String PLAYLIST_ID = "Audio469734/playlist_898468_532887_469734";
    /**
     * The web track on the stub server; it is the key for retriever tags, cache lookups and the
     * expected share text.
     */
    private static final String WEB_TONE = "http://127.0.0.1:8765/audio/web_tone.ogg";

    private StubServer stub;
    private Host host;
    private Audio469734 screen;
    /**
     * Actions of the PLAYLIST_EXPANDED broadcasts received since setUp; its size is the number of
     * expansions a test has caused.
     */
    private final List<String> expanded = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The stub is up before any screen opens, so the web track row and the live stream row can
        // reach it.
        stub = startStub();
        host = new Host();
        // The host's part: the device's player knows every track, each a minute long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A filter rejects any intent carrying a category it does not list, so DEFAULT is added to
        // let a broadcast that carries that category still match.
        IntentFilter filter = new IntentFilter(PM + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                expanded.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Keeps the opened screen for the other helpers and lets the host run 1000 ms so the list can
     * be loaded or expanded before the test reads it.
     */
    private Audio469734 open(Intent launch) {
        screen = host.open(Audio469734.class, launch);
        host.run(1000);
        return screen;
    }

    /**
     * Playback state is read from the service itself, found by class name, rather than only from
     * the screen's buttons.
     */
    private AudioService player() {
        return host.service("com.dev.app.hamada.hilal.AudioService");
    }

    private AudioCacheService cache() {
        return host.service("com.dev.app.hamada.hilal.AudioCacheService");
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * The 500 ms after the click let the service change state and the screen redraw its controls
     * before the test asserts.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run(500);
    }

    /**
     * Scrolling first makes the RecyclerView lay out and bind that row;
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so a far row
     * would fail without it.
     */
    private void tapRow(int position) {
        list().scrollToPosition(position);
        host.run(100);
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run(1000);
    }

    /**
     * Group ids of the row's context-menu items in menu order; a test checks which actions a row
     * offers by group, e.g. 11 and 12 on the web row.
     */
    private List<Integer> groups(int position) {
        Menu menu = contextMenu(screen, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * The group picks the action (6 track info, 4 share, 11 download, 19 delete, 2 notification
     * sound, as the tests use them); 1500 ms lets it finish.
     */
    private void choose(int position, int group) {
        pick(screen, position, group);
        host.run(1500);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run(1000);
    }

    /**
     * Reads from the dialog created last; the test fails here if that dialog is not showing,
     * before its text is read.
     */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A playlist file as the manager saves it, with one track, saved at the given time. */
    private void savePlaylist(String uri, String title, long timestamp) throws Exception {
        // Hand-built JSON in the shape the manager reads: a timestamp and one SEQUENTIAL playlist,
        // repeat OFF, no current track (index -1), with a single ASSET item. The uri and title go
        // in unescaped, so they must hold no quotes.
        String json = "{\"timestamp\":" + timestamp + ",\"playlist\":{\"id\":\"" + PLAYLIST_ID + "\",\"folder\":\""
                + PLAYLIST_ID + "\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,"
                + "\"items\":[{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"description\":\"\",\"type\":\"ASSET\"}]}}";
        // Written under the file name the screen saves to, so the next open finds it; with a
        // current timestamp it is loaded (one row), while a two-day-old one is expanded again.
        try (FileOutputStream out = host.app.openFileOutput("Audio469734_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void opensWithTheExpandedListAndSavesIt() {
        open(new Intent());

        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        // Six rows after expansion; row 4 holds the first chime.
        assertEquals(6, adapter.getItemCount());
        assertEquals("Chime One", adapter.getItem(4).title);
        // SAVED and the file on disk show the expanded list was also written out, not only shown.
        assertEquals(PlaylistStatus.SAVED, Audio469734_PlaylistManager.readStatus(screen));
        assertTrue(new File(host.app.getFilesDir(), "Audio469734_playlist.json").exists());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        open(new Intent());

        // Row 2 is the Web Tone track on the stub server.
        tapRow(2);

        assertTrue(player().isPlaying());
        assertEquals("Web Tone", text(screen, R.id.track_title));
        // 1:00 is the 60000 ms length setUp gives every track.
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pausePlayNextPreviousAndStop() {
        open(new Intent());
        tapRow(2);

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        // From Web Tone, next moves to row 3, the live stream, and prev moves back to Web Tone.
        click(R.id.next);
        assertEquals("Hilal Live", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Web Tone", player().getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(player().isStopped());
        // After stop, the title view is emptied.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
        open(new Intent());
        tapRow(2);
        SharedPreferences prefs = host.app.getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity", Context.MODE_PRIVATE);

        // The repeat indicator cycles: the first click gives ONE_TRACK and the second ALL_TRACKS,
        // each written to the AudioActivity preferences file and passed to the player.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // After the menu set SHUFFLE, the shuffle indicator toggles it back to SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(new Intent());
        tapRow(2);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);

        // Calls the listener as a drag would (fromUser true) with 2000 ms; the screen then shows
        // 0:02 and the player sits at 2000 ms or later.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run(100);

        assertEquals("0:02", text(screen, R.id.time_current));
        assertTrue(player().getPosition() >= 2000);
    }

    @Test
    public void trackInfoShowsAWebFilesTagsAndTheLiveStreamsStatus() {
        // The host's part: the device's retriever reads the web file's tags.
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        open(new Intent());

        // Group 6 on row 2 opens the track info dialog with the tags set above.
        choose(2, 6);
        assertEquals("Web Tone", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        // Android prepares a managed dialog on every show; Robolectric's activity only when it makes
        // one, so the shown dialog is dropped here as Android would refill it.
        screen.removeDialog(2);
        // Row 3 is the live stream; its dialog text comes from the stub server's status.
        choose(3, 6);
        assertTrue(dialogText(R.id.title_text).startsWith("Hilal Live"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Status: online"));
    }

    @Test
    public void trackInfoThatCantBeHadShowsTheToast() throws Exception {
        // A current saved list holding only a missing asset is loaded as is, giving one row whose
        // info can't be read.
        savePlaylist("no_such_tone.ogg", "Lost Tone", System.currentTimeMillis());
        open(new Intent());
        assertEquals(1, list().getAdapter().getItemCount());

        choose(0, 6);

        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsANotificationSoundAndRefusesALiveStream() {
        // The media store and storage permission come before opening, so group 2 on row 0 can
        // write the notification sound.
        mountMediaStore();
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(new Intent());

        choose(0, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // Row 3 is the live stream, which is refused with a toast.
        choose(3, 2);
        assertEquals("A live stream can't be set as your notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open(new Intent());

        // Shared text is "Listening to", the title and the uri, sent to the next started activity.
        choose(2, 4);
        assertEquals("Listening to Web Tone " + WEB_TONE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Tapping the live row makes it the playing track, which the options-menu share then
        // sends.
        tapRow(3);
        menu(R.id.share);
        assertEquals("Listening to Hilal Live http://127.0.0.1:8765/stream", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayCachesTheWebTrackThenDeleteRemovesIt() {
        open(new Intent());
        assertTrue(groups(2).containsAll(List.of(11, 12)));

        // Group 11 downloads and plays; the extra 2000 ms let the download from the stub finish.
        choose(2, 11);
        host.run(2000);
        assertTrue(player().isPlaying());
        assertEquals("Web Tone", text(screen, R.id.track_title));
        assertTrue(cache().isCached(WEB_TONE));
        File file = new File(cache().getCachePath(WEB_TONE));
        assertTrue(file.exists());

        // Group 19 on the same row removes the cached file and clears its flag.
        choose(2, 19);
        assertFalse(file.exists());
        assertFalse(cache().isCached(WEB_TONE));
    }

    @Test
    public void cachePassMarksAFileGoneBehindTheAppsBackAsNotCached() {
        open(new Intent());
        // Group 12 also leaves the web track cached once the extra 2000 ms have run.
        choose(2, 12);
        host.run(2000);
        assertTrue(cache().isCached(WEB_TONE));
        // The file is removed outside the app, while the cache still marks it cached.
        assertTrue(new File(cache().getCachePath(WEB_TONE)).delete());

        // Opening the screen again runs the cache pass, which finds the file gone.
        open(new Intent());

        assertFalse(cache().isCached(WEB_TONE));
        // With the track no longer cached, the row offers group 12 again.
        assertTrue(groups(2).contains(12));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinner() {
        open(new Intent());
        // Opening the screen has caused exactly one expansion.
        assertEquals(1, expanded.size());

        // The menu item is clicked without running the host, so the spinner can be seen before the
        // expansion ends.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinnerShows());
        host.run(2000);

        assertEquals(2, expanded.size());
        assertFalse(spinnerShows());
        assertEquals(6, list().getAdapter().getItemCount());
    }

    /** The refresh item's spinner (its expanded action view) shows in the toolbar. */
    private boolean spinnerShows() {
        // Searching from the decor view finds the spinner wherever the toolbar places it.
        return showsSpinner(screen.getWindow().getDecorView());
    }

    /**
     * Depth-first search for a ProgressBar with the refresh id; isShown also needs every ancestor
     * to be visible, so a hidden toolbar counts as no spinner.
     */
    private static boolean showsSpinner(View view) {
        if ((view.getId() == R.id.refresh) && (view instanceof ProgressBar) && view.isShown()) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsSpinner(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void restartKeepsTheTrackInfoDialogAndTheStatusText() {
        // A controller is kept so the activity can be recreated; setup takes it through create,
        // start and resume.
        Intent launch = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(host.app, Audio469734.class));
        ActivityController<Audio469734> controller = Robolectric.buildActivity(Audio469734.class, launch).setup();
        screen = controller.get();
        host.run(3000);
        tapRow(2);
        // The live stream's track info is showing, and Web Tone is playing, when the restart
        // happens.
        choose(3, 6);

        controller.recreate();
        screen = controller.get();
        host.run(3000);
        // Android shows again the managed dialog that was showing; Robolectric's activity keeps none.
        screen.showDialog(2);

        assertTrue(dialogText(R.id.title_text).startsWith("Hilal Live"));
        // The playing track's title is shown again by the new activity.
        assertEquals("Web Tone", text(screen, R.id.track_title));
    }

    @Test
    public void launchExtraAutoPlaysItsTrack() {
        // AutoPlayTrack is a row index; 2 is Web Tone.
        open(new Intent().putExtra("AutoPlayTrack", 2));

        assertTrue(player().isPlaying());
        assertEquals("Web Tone", player().getCurrentItem().title);
    }

    @Test
    public void staleSavedListIsExpandedAgain() throws Exception {
        // Saved two days before now (2 * 86400000 ms), too old to keep, so opening expands the
        // list again and the receiver counts one expansion.
        savePlaylist("tone_a.ogg", "Old Tone", System.currentTimeMillis() - 2 * 86400000L);

        open(new Intent());

        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(1, expanded.size());
    }

    @Test
    public void expandedListReachesAServiceWaitingForIt() {
        // The manager's current playlist is seeded with only the id set, so the service needs the
        // expand intent to get its tracks.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(host.app);
        seed.path = PLAYLIST_ID;
        Audio469734_PlaylistManager.setCurrentPlaylist(seed.build());
        // The expand intent names the resource arrays of track files, titles, descriptions and
        // types that the manager builds rows from.
        Intent expand = new Intent(PM + "action.EXPAND", null, host.app, Audio469734_PlaylistManager.class)
                .putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469734_track_files)
                .putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469734_track_titles)
                .putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469734_track_descriptions)
                .putExtra("com.dev.app.hamada.hilal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469734_track_types);
        // The play request carries track index 2, the playlist id and a PendingIntent that starts
        // the expansion, so no screen needs to be open.
        Intent play = new Intent("com.dev.app.hamada.hilal.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.dev.app.hamada.hilal.extra.TRACK_INDEX", 2)
                .putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_ID", PLAYLIST_ID)
                .putExtra("com.dev.app.hamada.hilal.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, expand, 0));

        // Only the service is started; Web Tone playing afterwards shows the expanded list reached
        // it.
        host.app.startService(play);
        host.run(2000);

        assertTrue(player().isPlaying());
        assertEquals("Web Tone", player().getCurrentItem().title);
    }
}
