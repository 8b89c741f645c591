/*
 * Each test drives one AudioService through onStartCommand intents and Robolectric's media player
 * shadow. setUp registers a minute of media for the live and file URIs, keeps the shadow of the
 * newest MediaPlayer in player, logs every local broadcast of the five actions, and gets the
 * service through its binder. Tests then send an action, call prepared() or invoke the completion
 * and error listeners, and compare what take() pulls out of the logged broadcasts.
 */
package com.taltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * No server listens here; the shadow player only matches the source against the registered
     * media.
     */
    private static final String LIVE = "http://localhost:8765/live";
    private static final String TRACK = "http://localhost:8765/track.wav";
    private static final String EXTRA = "com.taltavia.extra.";
    /**
     * Used both as the playlist id and as the activity class that the notification must open.
     */
    private static final String STATION = "com.taltavia.Radio265884";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Replaced each time the service creates a MediaPlayer, so after a track change it is the new
     * player's shadow.
     */
    private ShadowMediaPlayer player;
    private AudioService service;

    @Before
    public void setUp() {
        // The media the device's player would find at each source; the tests drive preparation.
        media(LIVE);
        media(TRACK);
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player = shadow;
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.taltavia.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent bind = new Intent("com.taltavia.audio.action.START", null, context, AudioService.class)
                .putExtra(EXTRA + "PLAYER_TYPE", 3);
        Service created = Robolectric.buildService(AudioService.class, bind).create().get();
        service = (AudioService) ((ServiceBinder<?>) created.onBind(bind)).serviceReference.get();
    }

    /** A minute of media at source that the test prepares itself. */
    private static void media(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(60000, -1));
    }

    private static Playlist station() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(STATION, "list");
        // Parallel arrays, one entry per item; the last array gives each item's kind, so index 0
        // is the live stream and index 1 the file.
        return expander.expand(new String[] {LIVE, TRACK}, new String[] {"Live", "Track"},
                new String[] {"", ""}, new String[] {"live", "file"}).build();
    }

    private void send(String action, int track) {
        // TRACK_INDEX -1 is passed where the action takes no index; startId is 1 for every call.
        service.onStartCommand(new Intent(action, null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", track).putExtra(EXTRA + "PLAYER_TYPE", 3), 0, 1);
        // Runs what the service posted to the main looper, broadcast delivery included, before the
        // test looks.
        idle();
    }

    private void prepared() {
        // Completes the preparation that the media info left pending, which moves the service to
        // Playing.
        player.invokePreparedListener();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The extra of each broadcast of that action so far, in order; those broadcasts are dropped. */
    private List<String> take(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Iterator<Intent> it = broadcasts.iterator(); it.hasNext(); ) {
            Intent intent = it.next();
            if (intent.getAction().equals("com.taltavia.broadcast." + action)) {
                values.add(intent.getStringExtra(EXTRA + extra));
                it.remove();
            }
        }
        return values;
    }

    @Test
    public void playsPausesResumesStepsAndStops() {
        service.setPlaylist(station());
        service.playerType = 3;
        send(service.getPlayAction(), 1);
        prepared();
        // A play of index 1 reports Preparing, and Playing only after prepared().
        assertEquals(Arrays.asList("Preparing", "Playing"), take("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Track"), take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(DataSource.toDataSource(TRACK), player.getDataSource());
        // A remote file counts as streaming; local sources do not, as
        // assetsAndCachedFilesPlayWithoutStreaming shows.
        assertTrue(service.isStreaming());

        // Tapping the foreground notification must lead back to this station's screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(STATION, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        assertEquals(-1, screen.getIntExtra("AutoPlayTrack", 0));

        send(service.getPauseAction(), -1);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // Play while paused resumes the same player without a new Preparing.
        send(service.getPlayAction(), 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(Arrays.asList("Paused", "Playing"), take("STATE_CHANGED", "STATE"));

        send(service.getPrevAction(), -1);
        assertEquals(LIVE, service.getCurrentItem().uri);
        prepared();
        send(service.getNextAction(), -1);
        assertEquals(TRACK, service.getCurrentItem().uri);
        // Prev from index 1 goes to the live item and Next back to the file; Next had no
        // prepared() after it, so the last state is Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing"), take("STATE_CHANGED", "STATE"));

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), take("STATE_CHANGED", "STATE"));
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void completionAdvancesAsTheRepeatModeSays() {
        Playlist list = station();
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        prepared();
        // Completing index 0 moves on to index 1; completing the last item under the starting
        // repeat mode stops the service.
        player.invokeCompletionListener();
        assertEquals(1, list.getCurrentIndex());
        prepared();
        player.invokeCompletionListener();
        assertTrue(service.isStopped());

        send(service.getPlayAction(), 1);
        // Set after the play, so the mode applies to the next completion.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        prepared();
        player.invokeCompletionListener();
        assertEquals(TRACK, service.getCurrentItem().uri);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        prepared();
        player.invokeCompletionListener();
        // ALL_TRACKS wraps from the last item back to the first.
        assertEquals(LIVE, service.getCurrentItem().uri);
        idle();
        // Ten states: the two first plays, Stopped at the end of the list, then Preparing and
        // Playing for the restart and the repeated track, and the wrapped item left at Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped",
                "Preparing", "Playing", "Preparing", "Playing", "Preparing"),
                take("STATE_CHANGED", "STATE"));
    }

    @Test
    public void playOfAListItDoesNotHoldWaitsForItsManagerToLoadIt() throws Exception {
        // The playlist is saved under the file name that the manager will be told to load.
        new Playlist.PlaylistLoader(station()).save(context, "Radio265884_playlist.json");
        // As Radio265884_PlaylistManager.createLoadIntent makes it.
        Intent load = new Intent("com.taltavia.Radio265884.PlaylistManager.action.LOAD")
                .setClassName(context, "com.taltavia.Radio265884_PlaylistManager")
                .putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265884_playlist.json")
                .putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        // Request code 1 and no flags; the service is expected to start this when it lacks the
        // named playlist.
        PendingIntent loadIntent = PendingIntent.getService(context, 1, load, 0);
        // PLAY names a playlist the service does not hold yet, so it must stay stopped until the
        // manager has loaded it.
        service.onStartCommand(new Intent("com.taltavia.audio.action.PLAY", null, context,
                AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYER_TYPE", 3)
                .putExtra(EXTRA + "PLAYLIST_ID", STATION)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "com.taltavia.Radio265884.PlaylistManager.")
                .putExtra(EXTRA + "TITLE", "Track")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", loadIntent), 0, 1);
        idle();
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());

        Intent started = shadowOf(context).getNextStartedService();
        // filterEquals compares action, data, type, component and categories, but not extras.
        assertTrue(load.filterEquals(started));
        // Runs the manager's LOAD at once on the test thread, so the loaded playlist is handed
        // over before the assertions.
        runManager(started);
        idle();
        assertEquals(STATION, service.getPlaylist().id);
        assertEquals(TRACK, service.getCurrentItem().uri);
        // The play that waited for the list resumes at index 1 and is preparing.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
    }

    /** Runs the LOAD of the manager that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    private void runManager(Intent load) throws Exception {
        Class<? extends Service> manager =
                (Class<? extends Service>) Class.forName(load.getComponent().getClassName());
        // onHandleIntent is protected and would normally run on the IntentService's worker thread,
        // so it is called by reflection here.
        Service running = Robolectric.buildService(manager, load).create().get();
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(running, load);
    }

    @Test
    public void aSourceThatFailsStopsWithAnError() {
        // Setting TRACK as the data source throws, so the failure comes before any preparation.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK), new IOException("Not found"));
        service.setPlaylist(station());
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Unable to play Track"), take("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        send(service.getPlayAction(), 0);
        // A failure the player reports while the live item is preparing also ends in the error
        // broadcast and Stopped.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle();
        assertEquals(Arrays.asList("Unable to play Live"), take("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void assetsAndCachedFilesPlayWithoutStreaming() throws IOException {
        // A download of its own: the cache's paths outlive each test.
        String download = "http://localhost:8765/downloaded.wav";
        // The download's file is empty; the shadow plays from its registered media info, not from
        // its bytes.
        File cached = new File(context.getCacheDir(), "downloaded.wav");
        new FileOutputStream(cached).close();
        media(cached.getPath());
        // Tells the service that the URI now has a local copy at TO_PATH.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.taltavia.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", download)
                        .putExtra(EXTRA + "TO_PATH", cached.getPath()));
        idle();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(STATION, "list");
        service.setPlaylist(expander.expand(new String[] {download, "jingle.wav"},
                new String[] {"Downloaded", "Jingle"}, new String[] {"", ""},
                new String[] {"file", "asset"}).build());
        send(service.getPlayAction(), 0);
        // The file item plays from the cached path instead of its URI.
        assertEquals(DataSource.toDataSource(cached.getPath()), player.getDataSource());
        assertFalse(service.isStreaming());

        // The player opens a bundled asset by its file descriptor, whose name the host can't know.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
        // Next moves to the asset item, which the provider above lets prepare.
        send(service.getNextAction(), -1);
        prepared();
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }
}
