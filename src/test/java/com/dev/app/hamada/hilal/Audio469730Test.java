/*
 * Drives screen Audio469730 through its rows, buttons, options menu and context menus under
 * Robolectric, against a StubServer and a MediaPlayer shadow that reports every source as 60000 ms
 * long. Helpers pair an action with a fixed host.run span (open 2000, tap 1000, click 500, choose
 * 1500), so asserts straight after them see the settled result. menu alone adds no run, and its
 * callers run the host themselves where they need to. The tests cover the saved and expanded list,
 * playback, kept modes, track info, the notification sound and ringtone, sharing, caching,
 * refresh, a cancelled expand and a recreated screen.
 */
package com.dev.app.hamada.hilal;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import stub.StubServer;

import static com.dev.app.hamada.hilal.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screen Audio469730 opened as the launcher opens it, each job through its controls and menus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // every row of the list laid out
public class Audio469730Test {
    private static final String WEB = "http://127.0.0.1:8765/audio/web_tone.ogg";
    private static final String LIVE = "http://127.0.0.1:8765/stream";
    /**
     * Prefix of the playlist manager's action and broadcast names for this screen; tests append
     * action.CANCEL or broadcast.ERROR.
     */
    private static final String MANAGER = "com.dev.app.hamada.hilal.Audio469730.PlaylistManager.";

    private StubServer stub;
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh Host.
     */
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        stub = startStub();
        // The device's player: tracks long enough to stay on while a test looks at them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private Audio469730 open(Intent launch) {
        Audio469730 a = host.open(Audio469730.class, launch);
        // Long enough for the list to be expanded or loaded before rows are read.
        host.run(2000);
        return a;
    }

    private AudioService service() {
        return host.service("com.dev.app.hamada.hilal.AudioService");
    }

    private AudioCacheService cache() {
        return host.service("com.dev.app.hamada.hilal.AudioCacheService");
    }

    private static View row(Audio469730 a, int position) {
        // Needs the row laid out, which the h1200dp qualifier makes room for;
        // findViewHolderForAdapterPosition gives null otherwise.
        return a.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(Audio469730 a, int position) {
        row(a, position).performClick();
        host.run(1000);
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        host.run(500);
    }

    private void menu(Audio469730 a, int id) {
        // Passes the inflated item, so its checked state and action view are the real ones; no
        // host.run follows.
        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
    }

    /** Long-presses the row (its context menu is filled by the screen) and chooses the group's entry. */
    private void choose(Audio469730 a, int position, int group) {
        pick(a, contextMenu(row(a, position)), group);
        host.run(1500);
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
        // A hidden view reads as "", so a test can assert that a section was left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithTheListExpandedFromItsArraysAndSaved() {
        Audio469730 a = open(new Intent());

        assertEquals(6, a.recyclerView.getAdapter().getItemCount());
        assertEquals("Chime Two", ((TextView) row(a, 5).findViewById(R.id.row_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio469730_PlaylistManager.getStatus(a));
        // Row 5 is read from its laid-out title view, so this checks what the list shows and not
        // just the adapter.
        assertTrue(new File(a.getFilesDir(), "Audio469730_playlist.json").exists());
    }

    @Test
    public void reopensFromTheSavedListWithoutExpandingAgain() {
        open(new Intent());
        stub.stop(); // an expansion would now fail

        // Six rows and SAVED on this second open can then come only from the saved list.
        Audio469730 a = open(new Intent());

        assertEquals(6, a.recyclerView.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio469730_PlaylistManager.getStatus(a));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        Audio469730 a = open(new Intent());

        tap(a, 2);

        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Web Tone", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals("1:00", text(a, R.id.time_total));
        // 60000 ms from the media info provider shows as 1:00 (60 s = 1 min 0 s, under an hour so
        // m:ss) and is the seek bar's max.
        assertEquals(60000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void pausePlayNextPreviousAndStop() {
        Audio469730 a = open(new Intent());
        tap(a, 2);

        click(a, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        click(a, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        click(a, R.id.next);
        assertEquals("Hilal Live", service().getCurrentItem().title);
        click(a, R.id.prev);
        assertEquals("Web Tone", service().getCurrentItem().title);
        menu(a, R.id.stop);
        host.run(500);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
        Audio469730 a = open(new Intent());

        click(a, R.id.indicator_repeat);
        // One click on the repeat indicator gives ONE_TRACK; the menu then moves it to ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        menu(a, R.id.repeat_mode_all);
        click(a, R.id.indicator_shuffle);
        // A second screen opened afterwards must show the stored modes as checked menu items.
        Audio469730 reopened = open(new Intent());

        assertEquals("ALL_TRACKS", a.getSharedPreferences("com.dev.app.hamada.hilal.AudioActivity", 0).getString("REPEAT_MODE", null));
        assertTrue(shadowOf(reopened).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(reopened).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio469730 a = open(new Intent());
        tap(a, 2);
        SeekBar seekBar = a.findViewById(R.id.seekbar);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run(200);

        // A user drag to 2000 gives a position of at least 2000 and 0:02 on the label (2000 / 1000
        // = 2 s).
        assertTrue(service().getPosition() >= 2000);
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void trackInfoOfAWebFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(WEB, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        // Only artist and year are set; the album is not checked.
        ShadowMediaMetadataRetriever.addMetadata(WEB, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio469730 a = open(new Intent());

        choose(a, 2, 6);

        assertEquals("Web Tone", dialogText(R.id.title_text));
        assertEquals("Stub Band", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("A tone from the web", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        Audio469730 a = open(new Intent());

        choose(a, 3, 6);

        // The expected text joins lines with the platform separator: the title is the stream name,
        // a blank line and live.ogg, and the status is five lines ending with an 8 kbps bitrate.
        String nl = System.getProperty("line.separator");
        assertEquals("Hilal Live" + nl + nl + "live.ogg", dialogText(R.id.title_text));
        assertEquals("Status: online" + nl + "Current listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl
                + "Maximum listeners: 32" + nl + "Bitrate: 8 kbps", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamWhoseServerGaveNoStatusIsNotAskedAgain() throws Exception {
        Audio469730 a = open(new Intent());
        stub.stop();
        choose(a, 3, 6);
        // With the server down the lookup fails, and lastBadHtml records the stream's URL.
        assertEquals(LIVE, a.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        // The server is back before the second lookup, so the empty status then shows that the
        // stream was not asked again.
        stub = startStub();

        choose(a, 3, 6);

        assertEquals("Hilal Live", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoWithoutATrackShowsTheToast() {
        Audio469730 a = open(new Intent());

        // Dialog 3, with no track looked up, ends in the failure toast.
        a.showDialog(3);
        host.run(500);

        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSoundAfterTheWriteSettingsAndStorageSteps() {
        mountMediaStore();
        // Write settings are refused at the start, so the pick first goes through the confirm
        // dialog and the settings page.
        allowWriteSettings(false);
        Audio469730 a = open(new Intent());

        choose(a, 0, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run(200);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.dev.app.hamada.hilal", settings.intent.getDataString());
        allowWriteSettings(true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The request code is read from the screen's own request rather than fixed, and the grant
        // is answered with it.
        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        host.run(1500);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        // The tone is also copied as tone_a.ogg into the public notifications directory.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_a.ogg").exists());
    }

    @Test
    public void aLiveStreamIsRefusedAsRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and granted, so only the live-stream check can refuse; the ringtone
        // URI stays null.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio469730 a = open(new Intent());

        choose(a, 3, 1);

        assertEquals("A live stream can't be set as your ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharingATrackAndWhatIsPlaying() {
        Audio469730 a = open(new Intent());

        choose(a, 1, 4);
        Intent track = shadowOf(a).getNextStartedActivity();
        tap(a, 2);
        menu(a, R.id.share);
        Intent playing = shadowOf(a).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, track.getAction());
        // Row 1's share text has no URL after its title, while the playing web track's text does.
        assertEquals("Listening to Evening Tone", track.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Listening to Web Tone " + WEB, playing.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayCachesTheTrackAndDeleteRemovesIt() {
        Audio469730 a = open(new Intent());

        choose(a, 2, 11);
        host.run(3000);
        File file = new File(cache().getCachePath(WEB));
        // Entry 11 caches the file and leaves the web track playing.
        assertTrue(cache().isCached(WEB) && file.exists());
        assertEquals("Web Tone", service().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());

        choose(a, 2, 19);
        // Entry 19 on the same row clears both the flag and the file.
        host.run(1000);

        assertFalse(cache().isCached(WEB));
        assertFalse(file.exists());
    }

    @Test
    public void theCacheSyncForgetsAFileThatIsGone() throws Exception {
        Audio469730 a = open(new Intent());
        choose(a, 2, 12);
        host.run(3000);
        File file = new File(cache().getCachePath(WEB));
        assertTrue(cache().isCached(WEB));
        // The file is deleted behind the cache service's back, leaving its flag stale.
        assertTrue(file.delete());

        // Opening the screen again runs the check of cache records against files, which clears the
        // flag.
        open(new Intent());

        assertFalse(cache().isCached(WEB));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinner() {
        Audio469730 a = open(new Intent());
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);

        menu(a, R.id.refresh);
        // The refresh item's action view is expanded while the list is expanded anew, and
        // collapsed after.
        assertTrue(refresh.isActionViewExpanded());
        host.run(2000);

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, a.recyclerView.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio469730_PlaylistManager.getStatus(a));
    }

    @Test
    public void aCancelledExpandIsReportedOnceAndStopsTheSpinner() {
        Audio469730 a = open(new Intent());
        List<String> errors = statuses(MANAGER + "broadcast.ERROR");
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        // CANCEL reaches the manager before the refresh's expand, which is then cancelled.
        a.startService(new Intent(MANAGER + "action.CANCEL", null, a, Audio469730_PlaylistManager.class));

        menu(a, R.id.refresh);
        host.run(1000);

        // Exactly one CANCELLED_EXPANDING, and the spinner stops even though the expand ended in
        // error.
        assertEquals("[CANCELLED_EXPANDING]", errors.toString());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void restartKeepsTheTrackInfoDialogAndTheStatusText() {
        // ACTION_MAIN with an explicit component, as a launcher starts it.
        Intent launch = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(host.app, Audio469730.class));
        ActivityController<Audio469730> controller = Robolectric.buildActivity(Audio469730.class, launch).setup();
        host.run(2000);
        tap(controller.get(), 2);
        // The track-info dialog is opened on the playing row before the restart.
        choose(controller.get(), 2, 6);

        controller.recreate();
        host.run(1000);

        assertEquals("Web Tone", text(controller.get(), R.id.track_title));
        // No showDialog call is needed here: after recreate the latest dialog is already showing
        // the description.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("A tone from the web", dialogText(R.id.description_text));
    }

    @Test
    public void theLaunchExtraAutoPlaysItsTrack() {
        open(new Intent().putExtra("AutoPlayTrack", 2));

        // AutoPlayTrack 2 makes row 2 the current, playing track after open's 2000 wait.
        assertEquals("Web Tone", service().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
    }
}
