/*
 * Stand-in for the tracks' web hosts and live-stream servers, which can't be had here. One small
 * HTTP server on 127.0.0.1 that serves:
 *   /<file>   the files of a folder (audio files, playlists);
 *   /stream   a live stream: the folder's live.ogg looped at its own bitrate, to every listener;
 *   /7.html   the stream's status page in SHOUTcast's form, computed from the server's own state:
 *             current listeners, stream status, peak, maximum, unique listeners, bitrate, song.
 * Run: java stubs/src/stub/StubServer.java stubs/www 8765   (tests call start(folder, port)).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private static final String STREAM_FILE = "live.ogg";
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private final byte[] stream;
    private final int bytesPerSecond;
    private final List<String> listeners = new ArrayList<>(); // address of each connected listener
    private int peakListeners;

    public static void main(String[] args) throws IOException {
        StubServer stub = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + stub.port() + "/ (live stream at /stream)");
    }

    /** Starts serving the folder on 127.0.0.1; port 0 takes a free one. */
    public static StubServer start(File folder, int port) throws IOException {
        return new StubServer(folder, port);
    }

    private StubServer(File folder, int port) throws IOException {
        this.folder = folder;
        stream = Files.readAllBytes(new File(folder, STREAM_FILE).toPath());
        // Ogg: the sample rate sits in the Vorbis id header, the last page's granule is the length
        // in samples.
        ByteBuffer ogg = ByteBuffer.wrap(stream).order(ByteOrder.LITTLE_ENDIAN);
        String text = new String(stream, StandardCharsets.ISO_8859_1);
        int sampleRate = ogg.getInt(text.indexOf("\u0001vorbis") + 12);
        long samples = ogg.getLong(text.lastIndexOf("OggS") + 6);
        bytesPerSecond = (int)(stream.length * sampleRate / samples);

        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
            exchange.sendResponseHeaders(200, 0);
            // A quarter second of audio at a time, round the file again and again.
            int chunk = Math.max(1, bytesPerSecond / 4);
            for (int offset = 0; ; ) {
                int count = Math.min(chunk, stream.length - offset);
                out.write(stream, offset, count);
                out.flush();
                offset = (offset + count) % stream.length;
                Thread.sleep(250L * count / chunk);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stops.
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String values;
        synchronized (this) {
            values = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + new HashSet<>(listeners).size() + "," + bitrate() + "," + STREAM_FILE;
        }
        byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + values
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /** In kbit/s. */
    private int bitrate() {
        return bytesPerSecond * 8 / 1000;
    }
}
