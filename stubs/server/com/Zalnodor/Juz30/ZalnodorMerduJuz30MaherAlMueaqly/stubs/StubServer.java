package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's remote servers, on this machine's loopback only (not the real hosts).
 *
 * <ul>
 * <li>{@code /audio/...}, {@code /feed.xml}, {@code /page.html}: plain files from stubs/server/files, handed on
 * to the JDK's HTTP server.</li>
 * <li>{@code /slow/...}: the same files sent in small pieces with pauses, so a download can be cancelled.</li>
 * <li>{@code /live}: a SHOUTcast-style live stream of silent MP3 frames that runs until the listener leaves.</li>
 * <li>{@code /live/7.html}: its status page, "current,status,peak,max,unique,bitrate,song", computed from the
 * listeners it has now and has had, and from the track its rotation is on.</li>
 * </ul>
 * The port is a setting: the system property "stub.port", 18765 when unset.
 */
public final class StubServer {
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;
    static final String[] ROTATION = {"An-Naba' (78)", "An-Nazi'at (79)", "'Abasa (80)", "At-Takwir (81)"};
    static final byte[] FRAME = silentFrame();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File root;
    private final long startTime = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private StubServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public static int port() {
        return Integer.getInteger("stub.port", 18765);
    }

    public static StubServer start() throws IOException {
        return start(port());
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File("stubs/server/files"));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The song the live rotation is on: one title a minute since the server started. */
    public String songTitle() {
        return ROTATION[(int) ((System.currentTimeMillis() - startTime) / 60000L) % ROTATION.length];
    }

    public synchronized String status() {
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                + BITRATE + "," + songTitle();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/live/7.html")) {
                send(exchange, 200, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                live(exchange);
            } else {
                boolean slow = path.startsWith("/slow/");
                File file = new File(root, slow ? path.substring(5) : path);
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else if (slow) {
                    trickle(exchange, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void trickle(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        for (int i = 0; i < body.length; i += 1024) {
            out.write(body, i, Math.min(1024, body.length - i));
            out.flush();
            pause(50);
        }
        out.close();
    }

    private void live(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Juz 30 live recitation");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // One frame is 26 ms of sound; the stream runs in real time until the listener hangs up.
            while (!Thread.currentThread().isInterrupted()) {
                out.write(FRAME);
                out.flush();
                pause(26);
            }
        } catch (IOException gone) {
            // the listener left
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono, with empty side info: a frame of silence. */
    private static byte[] silentFrame() {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        return frame;
    }

    /** Runs the server alone until it is killed: {@code java ... StubServer}. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on 127.0.0.1:" + port());
        Thread.sleep(Long.MAX_VALUE);
    }
}
