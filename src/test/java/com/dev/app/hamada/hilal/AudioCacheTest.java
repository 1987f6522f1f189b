/*
 * These tests exercise the audio cache under Robolectric. They cover the in-memory map of cache
 * entries with its status listener and merge, and the building of file paths. They also cover
 * saving and loading a map through the saver and loader services, the downloader service against a
 * local stub server that serves files from stubs/www, and the cache service's shortcut for a track
 * already on disk. Every broadcast the services send reaches one receiver registered in listen()
 * and is kept in received. actions() reduces those intents to short action names for comparison.
 */
package com.dev.app.hamada.hilal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every intent extra key; the extra's own name, such as FILENAME or FROM_URI, is
     * appended to it.
     */
    private static final String EXTRA = "com.dev.app.hamada.hilal.extra.";

    /**
     * Gives each test an empty directory that is removed afterwards, so created and downloaded
     * files do not carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Status reports as "key=STATE" strings, appended by the listener that listenedMap() installs.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every intent the receiver caught, in arrival order; tests index into it to read a
     * broadcast's extras.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Resolved against the working directory; the stub server serves it, and
     * downloaderWritesTheFile compares the downloaded bytes with the file here.
     */
    private static final File WWW = new File("stubs/www");
    private StubServer server;

    @Before
    public void listen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // A filter rejects an intent that carries a category the filter lacks, so the default
        // category is listed to let intents sent with it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.dev.app.hamada.hilal.FileDownloader.broadcast." + name);
        }
        filter.addAction("com.dev.app.hamada.hilal.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.dev.app.hamada.hilal.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.dev.app.hamada.hilal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Started fresh for each test; download() reads its port back through port() when it
        // builds the source URL.
        server = StubServer.start(WWW, 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Idles the main looper first, so broadcasts queued on it reach the receiver before the list
     * is read. It then keeps the text after the last dot, e.g.
     * "com.dev.app.hamada.hilal.FileDownloader.broadcast.DOWNLOADED" becomes "DOWNLOADED".
     */
    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private AudioCacheMap listenedMap() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = new PlaylistLoader.StatusListener() {
            @Override
            public void setStatus(String key, CacheItem.CacheState status) {
                heard.add(key + "=" + status);
            }
        };
        return map;
    }

    @Test
    public void everyChangeAndNoRepeatIsToldToTheListener() {
        AudioCacheMap map = listenedMap();
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setCached("a", true);
        map.setProgress("a", 0);
        // Both setState calls are reported even though the second leaves the state as it was,
        // while setCached and setProgress report nothing.
        assertEquals(List.of("a=QUEUED", "a=QUEUED"), heard);
        // Marking an entry cached is enough for isDownloaded, though no DOWNLOADED state was set;
        // a key never touched is not downloaded.
        assertTrue(map.isDownloaded("a") && map.isCached("a"));
        assertFalse(map.isDownloaded("b"));
    }

    /**
     * The merge takes each state and path from the other map but keeps a path already known for a
     * cached entry. For "moved", the superseded local file is deleted and the result goes to
     * deleteCallback. A key only the other map has ("new") is added.
     */
    @Test
    public void mergeTakesTheOtherStatesButKeepsAKnownFile() throws Exception {
        File old = tmp.newFile("old.mp3");
        AudioCacheMap map = listenedMap();
        map.setPath("kept", "/x/kept.mp3");
        map.setCached("kept", true);
        map.setPath("moved", old.getPath());
        final List<String> deleted = new ArrayList<>();
        map.deleteCallback = new AudioCacheMap.FileDeleteCallback() {
            @Override
            public void onDeleteResult(String cacheKey, String fileName, boolean success) {
                deleted.add(cacheKey + ":" + success);
            }
        };
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("kept", CacheItem.CacheState.PLAYING);
        other.setPath("moved", "/y/moved.mp3");
        other.setState("new", CacheItem.CacheState.QUEUED);
        // Drops the reports from the setup calls above, so the count below covers only the merge.
        heard.clear();

        // Makes AsyncTasks run their background part inline on this thread, and idling the looper
        // then runs what was posted back. So the deletion and its callback have both happened when
        // the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        map.mergeFrom(other);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.PLAYING, map.getState("kept"));
        assertEquals("/x/kept.mp3", map.getPath("kept"));
        assertTrue(map.isCached("kept"));
        assertEquals("/y/moved.mp3", map.getPath("moved"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("new"));
        // One report for each of the three keys in the other map.
        assertEquals(3, heard.size());
        assertFalse(old.exists());
        assertEquals(List.of("moved:true"), deleted);
    }

    @Test
    public void pathsLieInTheDirectoryAndResolveForTheScreens() {
        AudioCacheMap map = new AudioCacheMap(null);
        // The created path lies in the map's directory and ends with "_song.mp3". The same URL
        // always yields the same path, and another URL with the same file name yields a different
        // one.
        String a = map.createPath("http://one/a/song.mp3");
        assertEquals(new File(map.getDirectory()), new File(a).getParentFile());
        assertTrue(a.endsWith("_song.mp3"));
        assertEquals(a, map.createPath("http://one/a/song.mp3"));
        assertNotEquals(a, map.createPath("http://two/song.mp3"));

        map.setPath("http://one/a/song.mp3", a);
        assertEquals(a, map.getPath("http://one/a/song.mp3"));
        // getPath also resolves an entry's stored file name, not only its URL; an unknown key
        // gives an empty string.
        assertEquals(a, map.getPath(map.getItem("http://one/a/song.mp3").fileName));
        assertEquals("", map.getPath("http://unknown/x.mp3"));
    }

    @Test
    public void saverAndLoaderRoundTrip() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState("http://h/a.mp3", CacheItem.CacheState.DOWNLOADED);
        map.setCached("http://h/a.mp3", true);
        map.setPath("http://h/a.mp3", "/p/a.mp3");
        map.setProgress("http://h/a.mp3", 42);
        // The saver finds the map to write by the file name it is registered under, the same name
        // the request's FILENAME extra carries.
        AudioCacheService.registerCache("round.dat", map);
        Intent request = new Intent().putExtra(EXTRA + "FILENAME", "round.dat");

        // Calling onHandleIntent directly runs the work on the test thread, so it has finished
        // when the call returns.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(request);
        // Clearing the registration means the map that getCache returns afterwards is the one the
        // loader read from the file, not the original.
        AudioCacheService.registerCache("round.dat", null);
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        loader.onHandleIntent(request);
        // A file name that was never saved makes the loader broadcast FILE_NOT_FOUND instead of
        // LOADED.
        loader.onHandleIntent(new Intent().putExtra(EXTRA + "FILENAME", "missing.dat"));

        assertEquals(List.of("SAVED", "LOADED", "FILE_NOT_FOUND"), actions());
        CacheItem item = AudioCacheService.getCache("round.dat").getItem("http://h/a.mp3");
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals("/p/a.mp3", item.fileName);
        assertEquals(42, item.progress);
    }

    /**
     * Builds a download request from the stub server at the given path to the given file.
     * text/html is listed as refused, and the cache file name is passed along and echoed back in
     * the DOWNLOADED broadcast.
     */
    private Intent download(String path, File to) {
        ArrayList<String> refused = new ArrayList<>(List.of("text/html"));
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:" + server.port() + path)
                .putExtra(EXTRA + "TO_PATH", to.getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat")
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused);
    }

    @Test
    public void downloaderWritesTheFile() throws Exception {
        File to = new File(tmp.getRoot(), "t.ogg");

        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download("/live.ogg", to));

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
        assertEquals("audio_cache.dat", received.get(1).getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // The written file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(WWW, "live.ogg").toPath()), Files.readAllBytes(to.toPath()));
    }

    @Test
    public void downloaderRefusesHtml() {
        File to = new File(tmp.getRoot(), "t.ogg");

        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download("/7.html", to));

        // The refusal gives a single ERROR broadcast, whose message names the refused type, with
        // no DOWNLOADING before it, and no file is left behind.
        assertEquals(List.of("ERROR"), actions());
        assertTrue(received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(to.exists());
    }

    @Test
    public void downloaderStopsOnCancel() throws Exception {
        File to = new File(tmp.getRoot(), "t.ogg");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        // The download runs on its own thread because onHandleIntent blocks for as long as the
        // stream lasts.
        final Intent request = download("/stream", to); // endless: only the cancel ends it
        Thread worker = new Thread(() -> controller.get().onHandleIntent(request));
        worker.start();
        // Polls every 50 ms for at most 100 rounds, about 5 s, until the target file has bytes, so
        // the cancel arrives mid-transfer.
        for (int i = 0; i < 100 && to.length() == 0; i++) {
            Thread.sleep(50);
        }

        // The cancel names the same FROM_URI as the running request. startCommand delivers it on
        // the test thread while the worker is still inside onHandleIntent.
        controller.withIntent(new Intent("com.dev.app.hamada.hilal.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis())).startCommand(0, 1);
        // Waits at most 5 s so a cancel that is not honoured fails the test rather than hanging
        // it.
        worker.join(5000);

        assertEquals(List.of("DOWNLOADING", "CANCELLED"), actions());
        // A cancelled download leaves no partial file.
        assertFalse(to.exists());
    }

    @Test
    public void downloadOfACachedTrackPlaysAtOnceWithoutTheForeground() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        File file = tmp.newFile("a.mp3");
        // The entry is cached and its path points at a file that exists.
        service.cache.setPath("http://h/a.mp3", file.getPath());
        service.cache.setCached("http://h/a.mp3", true);
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent("com.dev.app.hamada.hilal.audio.action.PLAY").setClassName(app, "com.dev.app.hamada.hilal.AudioService"), PendingIntent.FLAG_IMMUTABLE);

        // For such an entry, download returns true and sends the given PendingIntent at once,
        // without a foreground notification.
        assertTrue(service.download("http://h/a.mp3", false, true, play));

        // Sending the PendingIntent appears in the shadow application as a started service, which
        // carries the PLAY action.
        assertEquals("com.dev.app.hamada.hilal.audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
