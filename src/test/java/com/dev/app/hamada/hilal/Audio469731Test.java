/*
 * Robolectric tests drive screen Audio469731 through a Host and check its playlist and its track
 * info dialog. A stub server is started before each test and stopped after it. Most tests open the
 * screen on its default list, which expands to six tracks. Others first call saveList, so the
 * screen loads that two-track list instead. Each test waits on the list adapter's item count and
 * on the screen's showingTrackInfo flag. It then reads the latest dialog or toast.
 */
package com.dev.app.hamada.hilal;

import static com.dev.app.hamada.hilal.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import stub.StubServer;

/** The jobs of screen Audio469731: its list through its playlist manager, and track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio469731Test {
    /**
     * Used both as the id of the saved playlist and as the asset folder that tone_a.ogg is opened
     * from.
     */
    private static final String PLAYLIST_ID = "Audio469731/playlist_898468_532887_469731";
    /**
     * The shadow retriever matches metadata by this exact string, so it must equal the URL the
     * screen passes to its retriever.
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
    public void tearDown() {
        stub.stop();
    }

    /**
     * Casts the recycler's adapter, so it only works once a PlaylistAdapter has been set.
     */
    private static PlaylistAdapter list(Audio469731 a) {
        return (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    /** Opens the screen and waits for its list of that many tracks. */
    private Audio469731 open(int tracks) {
        Audio469731 a = host.open(Audio469731.class, new Intent());
        // Waits for an exact count: 6 for the expanded default list, 2 for a list written by
        // saveList.
        waitFor(host, () -> list(a).getItemCount() == tracks);
        return a;
    }

    /** Long-presses a track and picks its one entry, track info; waits for the info dialog. */
    private void trackInfo(Audio469731 a, int track) {
        // Menu.NONE is passed as the item id, and the wait on showingTrackInfo confirms that this
        // choice opened the dialog.
        pick(a, track, Menu.NONE);
        waitFor(host, () -> a.showingTrackInfo);
    }

    private static TextView dialogView(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Saves the list the next start loads: an asset that isn't shipped and a live stream at liveUrl. */
    private void saveList(String liveUrl) throws IOException {
        // The four arrays run in parallel as files, titles, descriptions and types, so index 0 is
        // the unshipped asset and index 1 is the live stream.
        Playlist saved = new Playlist.PlaylistBuilder(PLAYLIST_ID, null).addTracks(new String[] {"missing.ogg", liveUrl},
                new String[] {"Lost Tone", "Quiet Live"}, new String[] {"Not shipped", "No status"},
                new String[] {"asset", "live_stream"}).build();
        // Written under the file name the screen reads at start; the test at the bottom opens with
        // 2 tracks because of it.
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio469731_playlist.json");
    }

    @Test
    public void theListIsExpandedSavedAndLoadedBackOnTheNextStart() {
        // The playlist entry expands into two chimes: six tracks.
        Audio469731 first = open(6);
        assertEquals("Chime One", list(first).getItem(4).title);
        // The second open must wait for SAVED, or it could start before the file exists and expand
        // again.
        waitFor(host, () -> Audio469731_PlaylistManager.getStatus(first) == PlaylistStatus.SAVED);

        Audio469731 next = open(6);

        // FRESH on the second start marks a list loaded from the saved file rather than expanded.
        assertEquals(PlaylistStatus.FRESH, Audio469731_PlaylistManager.getStatus(next));
        assertEquals("Chime Two", list(next).getItem(5).title);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServersStatus() {
        Audio469731 a = open(6);

        trackInfo(a, 3);

        // The live stream's title text joins its name and file name with a blank line between
        // them.
        assertEquals("Hilal Live\n\nlive.ogg", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Status: online"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Maximum listeners: 32"));
    }

    @Test
    public void trackInfoOfTheTaggedAssetShowsItsTags() throws IOException {
        // The device's retriever reads the file's tags; here they are registered for the asset's
        // place in the package, where the screen's descriptor points.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package at " + offset);
        // The descriptor is opened at the same asset path the screen uses, so the DataSource built
        // from it matches the screen's key.
        AssetFileDescriptor file = host.app.getAssets().openFd(PLAYLIST_ID + "/tone_a.ogg");
        DataSource tagged = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        // Only the key is needed after this point, so the descriptor is closed before the screen
        // opens its own.
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hilal Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio469731 a = open(6);

        trackInfo(a, 0);

        assertEquals("Morning Tone", dialogText(R.id.title_text));
        assertEquals("Hilal Ensemble", dialogText(R.id.artist_text));
        assertEquals("Test Tones", dialogText(R.id.album_text));
        assertEquals("2019", dialogText(R.id.year_text));
        assertEquals("A short tone at 440 Hz", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheWebFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(WEB_TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        Audio469731 a = open(6);

        trackInfo(a, 2);

        assertEquals("Web Tone", dialogText(R.id.title_text));
        assertEquals("Stub Band", dialogText(R.id.artist_text));
    }

    @Test
    public void anAssetThatCantBeOpenedShowsItsTitleAndDescription() throws IOException {
        saveList("http://127.0.0.1:8765/stream");
        Audio469731 a = open(2);

        trackInfo(a, 0);

        assertEquals("Lost Tone", dialogText(R.id.title_text));
        // With no readable file there are no tags, so the artist row is hidden rather than shown
        // empty.
        assertEquals(View.GONE, dialogView(R.id.artist_text).getVisibility());
        assertEquals("Not shipped", dialogText(R.id.description_text));
    }

    @Test
    public void aLiveStreamWhoseServerGaveNoStatusIsNotAskedAgain() throws IOException {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back when the list is saved.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A 404 with length -1 sends no body, so the stream's status lookup gets nothing back.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            saveList("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            Audio469731 a = open(2);
            trackInfo(a, 1);
            // Dismissing and waiting for the flag to clear makes the second trackInfo wait on a
            // new dialog rather than the still-true flag.
            ShadowDialog.getLatestDialog().dismiss();
            waitFor(host, () -> !a.showingTrackInfo);

            trackInfo(a, 1);

            // Two lookups but one request: the empty result from the first lookup is reused.
            assertEquals(1, asked.get());
            assertEquals("Quiet Live", dialogText(R.id.title_text));
        } finally {
            // The server is stopped in finally so a failed assertion does not leave its port
            // bound.
            server.stop(0);
        }
    }

    @Test
    public void aLookupWithoutItsTrackEndsInTheToast() {
        Audio469731 a = open(6);

        // showDialog is called directly, with no track picked first; the 100 ms run lets the
        // lookup fail and post its toast.
        a.showDialog(3);
        host.run(100);

        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }
}
