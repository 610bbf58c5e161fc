// Stand-in for a Shoutcast-style stream server, for running and testing the app on this machine; not part of the app.
// Run: java stubs/streamserver/StreamServer.java [port] [filesDir] [title]
// Serves GET /stream (endless audio/ogg loop of filesDir/sonata.ogg), GET /7.html (Shoutcast status line)
// and GET /files/NAME (a file from filesDir).
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamServer {
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 64; // kbps
    private static final int CHUNK = 2048;        // bytes per write
    private static final long CHUNK_MILLIS = 250; // 2 KB every 250 ms = 8 KB/s = 64 kbps

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path filesDir;
    private volatile String title;
    private volatile boolean running = true;
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueIps = ConcurrentHashMap.newKeySet();

    private StreamServer(HttpServer http, ExecutorService pool, Path filesDir, String title) {
        this.http = http;
        this.pool = pool;
        this.filesDir = filesDir;
        this.title = title;
    }

    public static StreamServer start(int port, Path filesDir, String title) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stream-server");
            t.setDaemon(true);
            return t;
        });
        StreamServer server = new StreamServer(http, pool, filesDir, title);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public void stop() {
        running = false;
        http.stop(0);
        pool.shutdownNow();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                // The second field is always 1 here, while a Shoutcast server reports 0 there when
                // no source is connected.
                String body = "<html><body>" + current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                        + uniqueIps.size() + "," + BITRATE + "," + title + "</body></html>";
                send(ex, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                file(ex, path.substring("/files/".length()));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex, String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            send(ex, 400, "text/plain", "Bad file name".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = filesDir.resolve(name);
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(name), Files.readAllBytes(file));
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Every listener gets the one file looped from its start, and no ICY metadata blocks are ever
     * interleaved, even when a client sends Icy-MetaData: 1, which a Shoutcast server answers with
     * an icy-metaint header and song titles inside the stream.
     */
    private void stream(HttpExchange ex) throws IOException {
        byte[] data = Files.readAllBytes(filesDir.resolve("sonata.ogg"));
        ex.getResponseHeaders().set("Content-Type", "audio/ogg");
        ex.getResponseHeaders().set("icy-name", title);
        ex.getResponseHeaders().set("icy-br", Integer.toString(BITRATE));
        ex.sendResponseHeaders(200, 0); // chunked, no length: endless
        uniqueIps.add(ex.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        byte[] chunk = new byte[CHUNK];
        int pos = 0;
        try (OutputStream out = ex.getResponseBody()) {
            while (running) {
                for (int i = 0; i < CHUNK; i++) {
                    chunk[i] = data[pos];
                    pos = (pos + 1) % data.length;
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(CHUNK_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // client went away or server stopped
        } finally {
            current.decrementAndGet();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/streamserver/files");
        String title = args.length > 2 ? args[2] : "Violin Live";
        start(port, dir, title);
        System.out.println("Stream server on http://localhost:" + port
                + "/ (stream /stream, status /7.html, files /files/NAME)");
    }
}
