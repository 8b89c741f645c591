/*
 * setUp starts the loopback server with four paths, registers the recorder for status and result
 * broadcasts, and binds a first service instance. Each test then sends cache intents or calls the
 * service directly, and hands a condition to run(), which pumps started services and the main
 * looper until the condition holds. Assertions read the ordered events list and the files on disk.
 * tearDown destroys every controller made, including instances that bind() replaced, then stops
 * the server and its handler threads.
 */
package com.taltavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The cache jobs through AudioCacheService's intents and binder, against an HTTP server on the
 * loopback address. Robolectric only records the services that the code starts; run() starts
 * them as Android would, one instance a class, while the worker threads download and save.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Its STATUS extra carries the new state, which the recorder logs on its own instead of as
     * "broadcast STATUS_CHANGE".
     */
    private static final String STATUS_CHANGE = "com.taltavia.AudioCache.broadcast.STATUS_CHANGE";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so run() sends each started intent to one instance per class;
     * bind() overwrites the AudioCacheService entry, so later intents go to the newest instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every controller ever built, including those displaced from the map, so tearDown destroys
     * them all.
     */
    private final List<ServiceController<? extends Service>> created = new ArrayList<>();
    /**
     * A cached pool lets the endless response hold a thread without stalling other requests;
     * shutdownNow in tearDown interrupts it.
     */
    private final ExecutorService handlers = Executors.newCachedThreadPool();
    /** The status changes (by state name) and the other broadcasts ("broadcast NAME") heard. */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // E.g. action com.taltavia.AudioCache.broadcast.DOWNLOADED is logged as "broadcast
            // DOWNLOADED", while a status change whose STATUS is QUEUED is logged as "QUEUED".
            events.add(STATUS_CHANGE.equals(action) ? intent.getStringExtra("com.taltavia.extra.STATUS")
                    : "broadcast " + action.substring(action.lastIndexOf('.') + 1));
        }
    };

    private byte[] audio;
    private HttpServer server;
    private AudioCacheService cache;
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Read relative to the working directory, so the tests need to run from the module root.
        audio = Files.readAllBytes(new File("assets/jingle.wav").toPath());
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(handlers);
        server.createContext("/track.wav", exchange -> respond(exchange, 200, "audio/wav", audio));
        server.createContext("/missing.wav", exchange -> respond(exchange, 404, "text/plain", new byte[0]));
        // A text/html body of eight zero bytes with status 200; failedDownloadsEndInError expects
        // it to end in ERROR, just like the 404.
        server.createContext("/page.wav", exchange -> respond(exchange, 200, "text/html; charset=utf-8", new byte[8]));
        server.createContext("/endless.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of 0 sends a chunked body of unknown length: 1000 pieces of 64 bytes, 10 ms
            // apart, about ten seconds, which leaves time to cancel mid-transfer.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(audio, 0, 64);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter(STATUS_CHANGE);
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED"})
            filter.addAction("com.taltavia.AudioCache.broadcast." + action);
        filter.addAction("com.taltavia.AudioCacheLoader.broadcast.LOADED");
        // An intent matches only a filter that lists each of its categories, so broadcasts sent
        // with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Bound after the receiver is registered, so no early status change is missed.
        cache = bind();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : created) service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        handlers.shutdownNow();
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // -1 tells the server there is no body, as for the empty 404; otherwise the exact length
        // is sent.
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /** Creates a new AudioCacheService, as after a restart, and returns it through its binder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        created.add(controller);
        // The controller still holds the created service, so the weak reference in the binder
        // resolves.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    private Intent cacheIntent(String action) {
        // An explicit intent for AudioCacheService whose action is the cache action prefix plus a
        // name such as DOWNLOAD.
        return new Intent("com.taltavia.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** Starts the services the code asked for and delivers broadcasts until done holds. */
    @SuppressWarnings("unchecked")
    private void run(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Fails after ten seconds and lists the events heard so far, which shows where a hung
            // job stopped.
            assertTrue("timed out; events " + events, System.currentTimeMillis() < deadline);
            // Drains each intent the code passed to startService. The first intent for a class
            // builds and creates that service, later ones reuse it, and startIds rise as Android's
            // would.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                    created.add(services.get(name));
                }
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            // Runs the main-looper work that worker threads posted, including the local broadcast
            // deliveries that the recorder logs.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the download threads time between polls.
            Thread.sleep(5);
        }
    }

    private void download(String uri) throws Exception {
        app.startService(cacheIntent("DOWNLOAD").putExtra("com.taltavia.extra.FROM_URI", uri));
        run(() -> events.contains("broadcast DOWNLOADED"));
    }

    @Test
    public void downloadsATrackThenSendsTheAutoplayIntent() throws Exception {
        String uri = url("/track.wav");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(cacheIntent("DOWNLOAD").putExtra("com.taltavia.extra.FROM_URI", uri)
                .putExtra("com.taltavia.extra.AUTOPLAY", true)
                .putExtra("com.taltavia.extra.AUTOPLAY_INTENT", play));
        run(() -> events.contains("broadcast DOWNLOADED"));

        // Every status change comes before the DOWNLOADED broadcast that ends the job.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "broadcast DOWNLOADED"), events);
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(cache.isCached(uri));
        assertEquals(cache.getItemPath(uri), cache.getFilePath(item.filePath));
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
        // The autoplay PendingIntent goes out as an ordinary broadcast, which the shadow records
        // apart from the local ones in events.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // a track already in the cache is not fetched again, and no download stays in the foreground
        assertTrue(cache.downloadFile(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        String uri = url("/track.wav");
        download(uri);
        // The path is taken before the delete, because the later check needs it to look for the
        // file.
        File file = new File(cache.getItemPath(uri));

        app.startService(cacheIntent("DELETE").putExtra("com.taltavia.extra.FROM_URI", uri));
        run(() -> events.contains("broadcast DELETED"));

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savedCacheLoadsBackWithItsItems() throws Exception {
        String uri = url("/track.wav");
        download(uri);
        // A position set after the download must survive the save and the load.
        cache.setItemPosition(uri, 1234);
        app.startService(cacheIntent("SAVE_CACHE").putExtra("com.taltavia.extra.FILENAME", "saved_cache.dat"));
        run(() -> events.contains("broadcast SAVED"));

        AudioCacheService.registerCache("saved_cache.dat", null);
        // A fresh instance, as after a restart; bind() points the service map at it, so the LOAD
        // intent reaches it.
        AudioCacheService restarted = bind();
        app.startService(cacheIntent("LOAD_CACHE").putExtra("com.taltavia.extra.FILENAME", "saved_cache.dat"));
        run(() -> events.contains("broadcast LOADED"));
        // getItem below is asked only after the restarted instance is pointed at the loaded file.
        restarted.setCurrentFile("saved_cache.dat");

        CacheItem item = restarted.getItem(uri);
        assertEquals(cache.getItemName(uri), item.filePath);
        assertTrue(item.keep);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(1234, item.position);
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        String missing = url("/missing.wav");
        String page = url("/page.wav");
        // Called on the service directly rather than through intents; the downloads still run on
        // its worker threads.
        cache.downloadFile(missing);
        cache.downloadFile(page);
        run(() -> cache.getItem(missing).state == CacheItem.CacheState.ERROR
                && cache.getItem(page).state == CacheItem.CacheState.ERROR);

        // Both items are queued before either fails, and each ERROR status is followed by its
        // ERROR broadcast; no DOWNLOADING status is logged for either item.
        assertEquals(Arrays.asList("QUEUED", "QUEUED", "ERROR", "broadcast ERROR", "ERROR", "broadcast ERROR"), events);
        assertFalse(cache.isCached(missing) || cache.isCached(page));
        // The HTML body must not be left on disk under the page's cache name.
        assertFalse(new File(cache.getFilePath(cache.getItemName(page))).exists());
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        String uri = url("/endless.wav");
        cache.downloadFile(uri);
        // Waits until the transfer is under way, so the cancel hits an open connection.
        run(() -> events.contains("DOWNLOADING"));

        cache.cancelDownload(uri);
        run(() -> events.contains("CANCELLED"));

        // A cancel ends with the CANCELLED status alone and no broadcast.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), events);
        assertFalse(cache.isCached(uri));
        // Neither the finished file nor its .part file may remain.
        assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        String uri = url("/track.wav");
        cache.setCurrentFile("first_cache.dat");
        cache.downloadFile(uri);
        // The current file changes while the job is still running.
        cache.setCurrentFile("second_cache.dat");
        run(() -> events.contains("broadcast DOWNLOADED"));

        // Read straight from disk, so the DOWNLOADED mark must have been written to the file that
        // was current when the job was queued.
        AudioCacheMap first = AudioCacheLoader.load(app, "first_cache.dat");
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getItemStatus(uri));
        assertTrue(new File(first.getItemPath(uri)).exists());
    }
}
