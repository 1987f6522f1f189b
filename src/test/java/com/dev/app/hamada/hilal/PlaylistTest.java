/*
 * These unit tests cover Playlist and the classes around it. They check index navigation under
 * each repeat mode and under shuffle, and saving and reading a playlist as JSON in the app's
 * private files. They also check expanding a "playlist"-typed track by fetching an M3U file from a
 * local JDK HttpServer, and cancelling such a fetch. The last test checks how PlaylistAdapter
 * marks the current row and forwards clicks and long presses. The playlist() helper builds asset
 * tracks named "t0.ogg", "t1.ogg" and so on.
 */
package com.dev.app.hamada.hilal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".ogg";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        // The first builder argument becomes the playlist's folder, as the round-trip test reads
        // it back as "Folder/list".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Folder/list", "Owner");
        return builder.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void sequentialAdvanceFollowsRepeatMode() {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        // Before any repeat mode is set, a manual advance past the last track returns -1 and
        // leaves the index where it was.
        assertEquals(-1, p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track only on an automatic advance; a manual advance still moves
        // from 0 to 1.
        assertEquals(2, p.advance(Playlist.AdvanceReason.AUTOMATIC));
        p.setCurrentIndex(0);
        assertEquals(1, p.advance(Playlist.AdvanceReason.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: advancing from 2 gives 0, and going back from 0 gives 2.
        assertEquals(0, p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.previous());
    }

    @Test
    public void previousStopsAtFirstTrackWithoutRepeat() {
        Playlist p = playlist(3);
        p.setCurrentIndex(0);
        // Without repeat, previous() at the first track returns -1 and keeps index 0. Index 3 is
        // out of range for three tracks, and getItem(-1) returns null.
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.isValidIndex(3));
        assertNull(p.getItem(-1));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(6);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 3 must yield the five other tracks once each on automatic advances
        // and then -1, for six distinct indices counting the start.
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        int index;
        while ((index = p.advance(Playlist.AdvanceReason.AUTOMATIC)) != -1)
            assertTrue(seen.add(index));
        assertEquals(6, seen.size());
    }

    @Test
    public void savedPlaylistReadsBackTheSame() throws Exception {
        Playlist p = playlist(3);
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.getItem(0).artist = "Artist";
        // Taken before saving, so the stored timestamp must fall between this and the time of the
        // read.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "test_playlist.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.createPlaylist(context);
        // The read copy must match the original and keep the folder, an item's artist and the
        // repeat mode.
        assertTrue(read.matches(p));
        assertEquals("Folder/list", read.folder);
        assertEquals("Artist", read.getItem(0).artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
    }

    @Test
    public void fileSavedTwoDaysAgoIsStaleForTheManagersMaxAge() throws Exception {
        new Playlist.PlaylistLoader(playlist(1)).save(context, "old_playlist.json");
        File file = context.getFileStreamPath("old_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Rewrites the stored timestamp to 2 × 86400000 = 172800000 ms before now, so the loader
        // must report the file older than one day.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "old_playlist.json");
        assertTrue(System.currentTimeMillis() - loader.timestamp > 86400000L);
    }

    @Test
    public void missingFileThrowsAndBrokenFileFails() throws Exception {
        try {
            // A missing file makes open throw FileNotFoundException rather than mark the loader
            // failed.
            new Playlist.PlaylistLoader().open(context, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A file that exists but is not JSON does not throw; the loader marks itself failed
        // instead.
        loader.open(context, "broken.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void expandingReplacesPlaylistFileByItsTracks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/a.m3u", exchange -> {
            // The first entry has an EXTINF title and a relative path. The second is absolute and
            // has no EXTINF line.
            byte[] body = "#EXTM3U\n#EXTINF:1,First\n../audio/one.ogg\nhttp://example.org/two.ogg\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("id", "name");
            assertTrue(expander.isPending());
            Playlist p = expander.addTracks(new String[] { "a.ogg", base + "/lists/a.m3u" }, new String[] { "A", "List" },
                    new String[] { "a", "l" }, new String[] { "asset", "playlist" }).build();
            // Three tracks result: "a.ogg" and the list's two entries, which replace the
            // playlist-typed track. "../audio/one.ogg" resolves against "/lists/a.m3u" to
            // "/audio/one.ogg" on the same host.
            assertEquals(3, p.size());
            assertEquals(base + "/audio/one.ogg", p.getUrl(1));
            assertEquals("First", p.getItem(1).title);
            // An entry without an EXTINF title gets the playlist track's title and its position in
            // the list: "List" and 2 give "List 2".
            assertEquals("List 2", p.getItem(2).title);
            assertTrue(p.getItem(2).isCacheable());

            // No handler is registered for this path, so the server answers 404 and the builder
            // returns null.
            Playlist missing = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] { base + "/lists/none.m3u" },
                    new String[] { "List" }, new String[] { "l" }, new String[] { "playlist" }).build();
            assertNull(missing);
        } finally {
            server.stop(0);
        }
        assertTrue(Playlist.isExpandable(context, R.array.Audio469727_track_types, R.array.Audio469727_track_files));
    }

    @Test
    public void cancelStopsAFetchInProgress() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.m3u", exchange -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        // Handlers then run on pool threads rather than on the server's dispatch thread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        try {
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("id", "name");
            // Cancels after 300 ms, while the handler is still sleeping through its 5 s.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                expander.cancel();
            }).start();
            long start = System.currentTimeMillis();
            expander.addTracks(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u" },
                    new String[] { "List" }, new String[] { "l" }, new String[] { "playlist" });
            // The cancel must end the fetch long before the server would answer, and a cancelled
            // builder builds nothing.
            assertTrue(System.currentTimeMillis() - start < 4000);
            assertTrue(expander.isCancelled());
            assertNull(expander.build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void adapterMarksCurrentTrackAndOpensContextMenuOnLongPress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist p = playlist(3);
        p.setCurrentIndex(1);
        final int[] clicked = { -1 };
        final int[] menuFor = { -1 };
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, position -> clicked[0] = position,
                (ContextMenu menu, int position) -> menuFor[0] = position, p, R.layout.audio_list_row_audio469727));
        activity.setContentView(recycler);
        // RecyclerView creates and binds its rows only during layout, so it is measured and laid
        // out by hand at 480 by 800 before reading children.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        ShadowLooper.idleMainLooper();

        // Only the current track's row, index 1, shows the marker; other rows keep it invisible.
        assertEquals(View.VISIBLE, recycler.getChildAt(1).findViewById(R.id.row_current).getVisibility());
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_current).getVisibility());
        // A click reports the row's position to the first listener, and a long press reports it to
        // the context-menu listener.
        recycler.getChildAt(2).performClick();
        assertEquals(2, clicked[0]);
        recycler.getChildAt(0).performLongClick();
        assertEquals(0, menuFor[0]);
    }
}
