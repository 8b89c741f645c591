package com.taltavia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the stations' stream host, a SHOUTcast v1 server that can't be had here. On the
 * loopback address (port 8765 by default, the port the station arrays name) it serves:
 * <ul>
 * <li>/7.html: the status page with its seven values (current listeners, status, peak, maximum,
 * unique listeners, bitrate, song title), counted from the listeners of /live; status 0 while
 * set offline;</li>
 * <li>/live: a live stream, a WAV header and then a 440 Hz tone in real time (16-bit mono,
 * 8 kHz: 128 kbps);</li>
 * <li>/track.wav: a remote audio file, one second of the same tone.</li>
 * </ul>
 * Start: {@code java stubs/com/taltavia/stubs/StationServer.java [port]}; tests use the
 * constructor and {@link #stop()}.
 */
public final class StationServer {
    public static final int PORT = 8765;
    static final int SAMPLE_RATE = 8000;
    static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    /** Listeners of /live by address. */
    private final Map<String, Integer> addresses = new ConcurrentHashMap<>();
    private volatile boolean online = true;

    /** Starts serving; port 0 picks a free one. */
    public StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/7.html", this::status);
        server.createContext("/live", this::live);
        server.createContext("/track.wav", exchange -> send(exchange, 200, "audio/wav",
                wav(SAMPLE_RATE * 2, tone(SAMPLE_RATE))));
        server.setExecutor(threads);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Offline, the status page reports status 0 and /live serves no stream. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StationServer station = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Station server on http://localhost:" + station.port() + "/live");
    }

    private void status(HttpExchange exchange) throws IOException {
        String values = listeners.get() + "," + (online ? 1 : 0) + "," + peak.get() + ","
                + MAX_LISTENERS + "," + addresses.size() + "," + SAMPLE_RATE * 16 / 1000
                + ",Taltavia Live, test tone 440 Hz";
        send(exchange, 200, "text/html",
                ("<html><body>" + values + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void live(HttpExchange exchange) {
        int now = listeners.incrementAndGet();
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        addresses.merge(address, 1, Integer::sum);
        try {
            if (!online || now > MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "no stream".getBytes(StandardCharsets.UTF_8));
                return;
            }
            peak.accumulateAndGet(now, Math::max);
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            byte[] tenth = tone(SAMPLE_RATE / 10);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav(Integer.MAX_VALUE - 36, new byte[0]));
                while (online) {
                    out.write(tenth);
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server stops
        } finally {
            listeners.decrementAndGet();
            addresses.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 16-bit mono PCM WAV: the header for dataLength bytes, then the given samples. */
    private static byte[] wav(int dataLength, byte[] samples) {
        return ByteBuffer.allocate(44 + samples.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength)
                .put(samples).array();
    }

    /** A 440 Hz tone of count samples. */
    private static byte[] tone(int count) {
        ByteBuffer samples = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            samples.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        return samples.array();
    }
}
