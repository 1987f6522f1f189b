/*
 * Runs each info task against local servers and Robolectric's metadata retriever, then reads what
 * reached the callbacks. Each test gets a fresh stub server on a free port. The run helper waits
 * for the background work and then drains the main looper, so results are checked only after they
 * have been delivered. Stream status goes to resultListener, and file tags go to infoCallback.
 */
package com.dev.app.hamada.hilal;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Deleted after each test; newFile throws if the name already exists, so asset() can be called
     * only once per test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StubServer stub;
    /**
     * One entry per failure, in the form "url code".
     */
    private final List<String> errors = new ArrayList<>();
    private StreamInfo streamInfo;
    private TrackInfo trackInfo;
    /**
     * Separates a callback that delivered null from no callback at all, which trackInfo alone
     * can't tell.
     */
    private boolean called;

    private final HtmlFetchTask.ResultListener resultListener = new HtmlFetchTask.ResultListener() {
        @Override
        public void onResult(StreamInfo info) {
            streamInfo = info;
        }

        @Override
        public void onError(String url, int errorCode) {
            errors.add(url + " " + errorCode);
        }
    };

    private final InfoCallback infoCallback = new InfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            called = true;
            trackInfo = info;
        }
    };

    @Before
    public void startStub() throws IOException {
        // Port 0 takes a free port, so these tests never wait on the fixed port other screen tests
        // use.
        stub = StubServer.start(new File("stubs/www"), 0);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    @SafeVarargs
    private static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        // get waits up to 10 s for the background step and throws a TimeoutException past that.
        task.execute(params).get(10, TimeUnit.SECONDS);
        // AsyncTask hands its result to the main looper, so the listeners fire only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamGivesItsServersStatus() throws Exception {
        run(new HtmlFetchTask(resultListener), "http://127.0.0.1:" + stub.port() + "/stream");

        // The maximum of 32 exists only on the stub's status page, so the task must have reached
        // that page from the /stream url. The current count is 0 because no client holds /stream
        // open.
        assertEquals(1, streamInfo.status);
        assertEquals(0, streamInfo.currentListeners);
        assertEquals(32, streamInfo.maxListeners);
        // The stub computes 8 kbit/s as bytesPerSecond * 8 / 1000 from live.ogg's byte length over
        // its playing time.
        assertEquals(8, streamInfo.bitrate);
        assertEquals("live.ogg", streamInfo.getDescription());
        assertEquals(0, errors.size());
    }

    @Test
    public void liveStreamWithItsServerDownGivesNoPage() throws Exception {
        String url = "http://127.0.0.1:" + stub.port() + "/stream";
        // With the server stopped the connection is refused, and the task reports code -1.
        stub.stop();

        run(new HtmlFetchTask(resultListener), url);

        assertEquals("[" + url + " -1]", errors.toString());
        // A failed fetch still hands the listener the shared empty info, not null.
        assertSame(StreamInfo.empty(), streamInfo);
    }

    @Test
    public void liveStreamOnAnOrdinaryWebHostGivesNoInfo() throws Exception {
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers any path with a page that has no status values.
        host.createContext("/", exchange -> {
            byte[] page = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        host.start();
        String url = "http://127.0.0.1:" + host.getAddress().getPort() + "/stream";
        try {
            run(new HtmlFetchTask(resultListener), url);
        } finally {
            // Stops the host even when the run throws or times out.
            host.stop(0);
        }

        // A reachable host whose page holds no status gives code -3, which differs from -1 for a
        // host that can't be reached.
        assertEquals("[" + url + " -3]", errors.toString());
        assertSame(StreamInfo.empty(), streamInfo);
    }

    @Test
    public void assetGivesItsTags() throws Exception {
        AssetFileDescriptor asset = asset();
        // The shadow returns tags only for a data source equal to the one the task sets. Here that
        // source is built from the same descriptor, offset 0 and full length.
        DataSource source = source(asset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        run(new AssetInfoTask(infoCallback), asset);

        assertEquals("The Band", trackInfo.artist);
        assertEquals("First", trackInfo.album);
        assertEquals("1999", trackInfo.year);
    }

    @Test
    public void unreadableAssetGivesNull() throws Exception {
        AssetFileDescriptor asset = asset();
        // setDataSource on this source throws, and the task is expected to answer with null.
        ShadowMediaMetadataRetriever.addException(source(asset), new IllegalArgumentException());

        run(new AssetInfoTask(infoCallback), asset);

        // The callback must still fire, with a null result.
        assertTrue(called);
        assertNull(trackInfo);
    }

    @Test
    public void webFileGivesItsTags() throws Exception {
        String url = "http://127.0.0.1:" + stub.port() + "/live.ogg";
        // Metadata for a web file is keyed by the url string itself.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub");

        run(new StreamInfoTask(infoCallback), url);

        assertEquals("Stub", trackInfo.artist);
    }

    @Test
    public void webFileWithItsServerDownGivesNull() throws Exception {
        // The device's retriever throws when it can't reach the file (the host's part here).
        String url = "http://127.0.0.1:" + stub.port() + "/live.ogg";
        stub.stop();
        // Registered for the url's data source so that the retriever fails there.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());

        run(new StreamInfoTask(infoCallback), url);

        assertTrue(called);
        assertNull(trackInfo);
    }

    private static DataSource source(AssetFileDescriptor asset) {
        return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    private AssetFileDescriptor asset() throws IOException {
        // An empty file, so the descriptor covers length 0 starting at offset 0.
        File file = temp.newFile("track.ogg");
        // Closing a real descriptor under Robolectric on Java 17 needs "--add-opens java.base/java.io",
        // so the task's close is left out here.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()) {
            @Override
            public void close() {
            }
        };
    }
}
