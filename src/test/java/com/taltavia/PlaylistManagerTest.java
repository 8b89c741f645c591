/*
 * Runs each job of the fifteen station playlist managers, each manager found by reflection from
 * its station number, and checks the local broadcasts every job sends. A manager instance comes
 * from Robolectric. run hands an intent straight to its onHandleIntent and then drains the main
 * looper, so the broadcasts reach the receiver registered in listen, which appends them to
 * received in the order they were sent. The manager's static playlist setter, its getter and its
 * three boolean status checks are found by signature, not by name. EXPAND, LOAD, SAVE and CANCEL
 * are covered, including the STATUS string each failure carries.
 */
package com.taltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of each of the 15 playlist managers, sent as the station screens send it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key the managers read and write. Unlike the action and broadcast
     * names, it carries no station part.
     */
    private static final String EXTRA = "com.taltavia.PlaylistManager.extra.";
    /**
     * The file every job in these tests reads or writes, in the app's private files directory.
     */
    private static final String FILE = "station_playlist.json";

    /**
     * "{0}" names each parameterized run after its station number.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> stations() {
        List<Object[]> stations = new ArrayList<>();
        for (String station : Arrays.asList("236755", "236757", "236758", "236760", "236761",
                "236763", "236765", "236767", "265878", "265879", "265880", "265881", "265882",
                "265883", "265884")) {
            stations.add(new Object[] {station});
        }
        return stations;
    }

    private final Class<?> manager;
    private final String prefix;
    private final String playlistId;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    /**
     * One station number gives three names: the manager class, the prefix of its actions and
     * broadcasts, and the playlist id its jobs report. For example, "265882" gives the class
     * com.taltavia.Radio265882_PlaylistManager and the prefix
     * com.taltavia.Radio265882.PlaylistManager.
     */
    public PlaylistManagerTest(String station) throws ClassNotFoundException {
        manager = Class.forName("com.taltavia.Radio" + station + "_PlaylistManager");
        prefix = "com.taltavia.Radio" + station + ".PlaylistManager.";
        playlistId = "com.taltavia.Radio" + station;
    }

    @Before
    public void listen() {
        // The filter accepts the five broadcasts of this station's manager only. An intent that
        // carries CATEGORY_DEFAULT matches only a filter that lists that category too, so the
        // filter adds it.
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandBuildsOneItemPerEntryAndSavesIt() throws Exception {
        // basePlaylist has no items, only the station's id and a name. setPlaylist makes it the
        // manager's list, which EXPAND then fills.
        Playlist base = basePlaylist();
        setPlaylist(base);
        Intent expand = request("EXPAND", FILE);
        // Every station is expanded from the Radio265882 arrays, so every manager must end up with
        // the same three items: a live stream, a file and an asset.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio265882_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio265882_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio265882_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio265882_track_types);
        // With this flag, one job broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED, and writes
        // FILE. load reads that file back, expecting three items.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        run(newService(), expand);

        assertBroadcast(0, "PLAYLIST_EXPANDED");
        assertEquals(playlistId, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(1, "PLAYLIST_SAVED");
        Playlist expanded = getPlaylist();
        // The list the manager hands out and AudioService.expandedPlaylist must be one and the
        // same object, not equal copies.
        assertSame(expanded, AudioService.expandedPlaylist);
        assertEquals("Radio/radio_playlist", expanded.name);
        assertEquals(3, expanded.size());
        assertEquals("http://localhost:8765/live", expanded.getUri(0));
        assertEquals("Station track", expanded.getItem(1).title);
        assertEquals(AudioItem.Kind.LIVE, expanded.getItem(0).type);
        assertEquals(AudioItem.Kind.FILE, expanded.getItem(1).type);
        assertEquals(AudioItem.Kind.ASSET, expanded.getItem(2).type);
        assertEquals(3, load().size());
    }

    @Test
    public void loadGivesTheSavedListOrTellsWhyNot() throws Exception {
        // Nothing has been saved to FILE yet in this test, so the first LOAD must fail with
        // NOT_FOUND.
        run(newService(), request("LOAD", FILE));
        assertBroadcast(0, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        Playlist saved = basePlaylist();
        saved.items.add(new AudioItem("jingle.wav", "Jingle", null, AudioItem.Kind.ASSET));
        new Playlist.PlaylistLoader(saved).save(context, FILE);
        // The pause makes the file at least 5 ms old, so a maximum age of 1 ms marks it STALE. For
        // example, a file saved at t and loaded at t+5 has an age of 5, which is over the limit of
        // 1.
        Thread.sleep(5);
        Intent stale = request("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        run(newService(), stale);
        assertBroadcast(1, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", received.get(1).getStringExtra(EXTRA + "STATUS"));

        // Without a maximum age the same file loads. Its only item, the asset jingle, sits at
        // index 0.
        run(newService(), request("LOAD", FILE));
        assertBroadcast(2, "PLAYLIST_LOADED");
        assertEquals(playlistId, received.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getPlaylist();
        assertSame(loaded, AudioService.loadedPlaylist);
        assertEquals("jingle.wav", loaded.getUri(0));
        assertTrue(loaded.getItem(0).isAsset());
    }

    @Test
    public void saveWritesTheListAndCancelStopsLoadAndExpand() throws Exception {
        Playlist playlist = basePlaylist();
        playlist.items.add(new AudioItem("http://localhost:8765/track.wav", "Track", null,
                AudioItem.Kind.FILE));
        setPlaylist(playlist);
        run(newService(), request("SAVE", FILE));
        assertBroadcast(0, "PLAYLIST_SAVED");
        assertEquals("http://localhost:8765/track.wav", load().getUri(0));

        // The cancel reaches this instance through onStartCommand before the job reaches
        // onHandleIntent, as when a cancel arrives while a job is still queued. The queued job
        // must then end with an ERROR broadcast instead of a result.
        IntentService loading = newService();
        loading.onStartCommand(request("CANCEL", null), 0, 1);
        run(loading, request("LOAD", FILE));
        assertBroadcast(1, "ERROR");
        assertEquals("CANCELLED_LOADING", received.get(1).getStringExtra(EXTRA + "STATUS"));

        IntentService expanding = newService();
        expanding.onStartCommand(request("CANCEL", null), 0, 1);
        run(expanding, request("EXPAND", FILE));
        assertBroadcast(2, "ERROR");
        assertEquals("CANCELLED_EXPANDING", received.get(2).getStringExtra(EXTRA + "STATUS"));
        // Three broadcasts in all: one SAVED and two ERRORs. A cancelled job sends nothing besides
        // its error.
        assertEquals(3, received.size());
    }

    @Test
    public void statusChecksReadWhatTheServiceStored() throws Exception {
        setPlaylist(basePlaylist());
        try {
            // Without its array ids an expansion stops half-way, still marked EXPANDING.
            run(newService(), request("EXPAND", FILE));
            fail();
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof Resources.NotFoundException);
        }
        // After the broken expansion, all three status checks read true. The LOAD that follows
        // ends, with NOT_FOUND since nothing was saved in this test, and afterwards all three must
        // read false.
        List<Method> checks = statusChecks();
        for (Method check : checks) {
            assertTrue(check.getName(), (Boolean) check.invoke(null, context));
        }

        run(newService(), request("LOAD", FILE));
        for (Method check : checks) {
            assertFalse(check.getName(), (Boolean) check.invoke(null, context));
        }
    }

    /**
     * The expander is built from a context, and the test then sets the name and id the manager
     * assertions expect.
     */
    private Playlist basePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Radio/radio_playlist";
        expander.id = playlistId;
        return expander.build();
    }

    private Intent request(String action, String filename) {
        // The explicit component is the manager class, and the action carries the station prefix.
        // FILENAME is left off when filename is null, as for CANCEL.
        Intent intent = new Intent(prefix + "action." + action, null, context, manager);
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * create() runs onCreate, as the system does before the first start command.
     */
    private IntentService newService() {
        return (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class))
                .create().get();
    }

    /** Hands the intent to the service's job method, as its worker thread does. */
    private void run(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected in IntentService, hence getDeclaredMethod and setAccessible.
        // Because it is looked up on the manager class itself, each manager must declare its own.
        // The following idle runs the main-looper tasks the job posted, which is where
        // LocalBroadcastManager delivers its broadcasts.
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcast(int index, String name) {
        assertEquals(prefix + "broadcast." + name, received.get(index).getAction());
    }

    /**
     * A fresh loader reads FILE from disk. This checks what the manager wrote, not the list it
     * keeps in memory.
     */
    private Playlist load() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        return loader.getPlaylist(context);
    }

    /** The manager's static list setter and getter, whatever each manager calls them. */
    private void setPlaylist(Playlist playlist) throws Exception {
        // Calls every static method that takes exactly one Playlist, whatever it is named. A
        // manager with two such methods would have both called.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                method.invoke(null, playlist);
            }
        }
    }

    private Playlist getPlaylist() throws Exception {
        // Returns the first static no-argument method whose return type is Playlist.
        // getDeclaredMethods gives no fixed order, so the pick is only certain when a manager has
        // a single such method.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0
                    && method.getReturnType() == Playlist.class) {
                return (Playlist) method.invoke(null);
            }
        }
        throw new AssertionError("no playlist getter");
    }

    /**
     * A status check is any method returning boolean that takes one ContextWrapper. The loops call
     * them with a null receiver, so they must be static. The count assertion fails a manager that
     * has more or fewer than three.
     */
    private List<Method> statusChecks() {
        List<Method> checks = new ArrayList<>();
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getReturnType() == boolean.class && Arrays.equals(
                    method.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
                method.setAccessible(true);
                checks.add(method);
            }
        }
        assertEquals(3, checks.size());
        return checks;
    }
}
