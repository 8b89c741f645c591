/*
 * Opens each of thirteen station screens the way a tap in the launcher does and runs every service
 * the screen starts the way the system would. It checks the track list, the playback controls, the
 * context menus, sharing, repeat and shuffle, refresh, the audio cache and setting sounds. A
 * StationServer on StationServer.PORT answers the screens' network lookups; it is shared by all
 * runs of the class and shut down in stopStationServer. services keeps one controller per service
 * class, so AudioService and AudioCacheService keep their state between steps, and started records
 * every service action in order. open builds the launcher, taps the station's row and runs the
 * services. Each helper that acts on the screen then calls runServices, so broadcasts and service
 * starts settle before the next assertion.
 */
package com.taltavia;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import com.taltavia.stubs.StationServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each station screen opened from the launcher and driven as Android does, with its services run
 * as the system would start them and the stand-in station server on port 8765.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {

    /** One line a station. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        // One screen class per run. The runner builds a new test instance for each class, so
        // services and started begin empty for every station.
        return Arrays.asList(new Object[][] {
                { Radio265884.class },
                { Radio265880.class },
                { Radio265881.class },
                { Radio265878.class },
                { Radio265879.class },
                { Radio236761.class },
                { Radio236767.class },
                { Radio265882.class },
                { Radio265883.class },
                { Radio236760.class },
                { Radio236765.class },
                { Radio236758.class },
                { Radio236763.class },
        });
    }

    /**
     * Static so that one server serves every run of the class. It is started lazily before the
     * first test and restarted by the test that swaps in a failing server.
     */
    private static StationServer server;

    private final Class<? extends Activity> station;
    /**
     * One controller per service class, created by service on first use and kept for the rest of
     * the test, so a later start reuses the same instance.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /** The actions of the services started, in order. */
    private final List<String> started = new ArrayList<>();
    /**
     * The controller of the screen that is open now. Each call to open replaces it.
     */
    private ActivityController<? extends Activity> screen;

    public StationScreenTest(Class<? extends Activity> station) {
        this.station = station;
    }

    @AfterClass
    public static void stopStationServer() {
        // The server may never have been started, for example when no test ran.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Before
    public void bindAudioService() throws Exception {
        // started in the test's sandbox, where the screens' lookups run
        if (server == null) {
            // Started only once, then reused by every later test of the class.
            server = new StationServer(StationServer.PORT);
        }
        // background work runs at once, its results come with the next idle main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the device's player plays each source for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Any bind to AudioService gets the binder of the one kept AudioService instance, so the
        // screen and the test's audio() talk to the same object. Calling audio() here also creates
        // that instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                audio().onBind(null));
        // The cache binder is registered for this action and component, so only a bind intent with
        // the same START action and AudioCacheService reaches the kept cache instance.
        Intent bindCache = new Intent("com.taltavia.AudioCache.action.START", null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bindCache, bindCache.getComponent(), cache().onBind(null));
    }

    @Test
    public void firstStartExpandsTheListALaterStartLoadsIt() {
        Activity activity = open();
        // array builds the resource name from the screen class, for example
        // Radio265882_track_titles. There must be one row per title, in the same order.
        String[] titles = activity.getResources().getStringArray(array("track_titles"));
        assertEquals(titles.length, rows().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        assertTrue(started.contains(managerAction("EXPAND")));
        // The first open expanded the list and saved it under the screen's simple class name in
        // the files directory.
        assertTrue(new File(activity.getFilesDir(), name() + "_playlist.json").exists());

        // After the screen is destroyed, the saved file makes the next start LOAD the list instead
        // of expanding it again.
        screen.pause().stop().destroy();
        started.clear();
        open();
        assertTrue(started.contains(managerAction("LOAD")));
        assertFalse(started.contains(managerAction("EXPAND")));
        assertEquals(titles.length, rows().getAdapter().getItemCount());

        // The home button leads back to StationListActivity.
        shadowOf(screen.get()).clickMenuItem(android.R.id.home);
        assertEquals(StationListActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptySavedListShowsNoRowsAndATapOnAnInvalidRowPlaysNothing() throws Exception {
        // An empty list saved under the screen's id, at the path open looks for, so the screen
        // loads zero rows.
        Playlist empty = new Playlist();
        empty.id = station.getName();
        new Playlist.PlaylistLoader(empty).save(RuntimeEnvironment.getApplication(),
                name() + "_playlist.json");
        Activity activity = open();
        assertEquals(0, rows().getAdapter().getItemCount());
        ((PlaylistAdapter.OnTrackSelectedListener) activity).onTrackSelected(0);
        ((PlaylistAdapter.OnTrackSelectedListener) activity).onTrackSelected(-1);
        // Position 0 in an empty list and position -1 are both invalid, so neither tap may start
        // AudioService's play action.
        runServices();
        assertFalse(started.contains(audio().getPlayAction()));
    }

    @Test
    public void aTapPlaysTheRowAndTheControlsFollowTheService() {
        Activity activity = open();
        AudioService audio = audio();
        // A tap on the second row. runServices then lets AudioService start playing it and
        // broadcast back to the screen.
        row(1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(rowTitle(1), text(R.id.track_title));
        // The activated state marks the playing row and no other.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Stopping clears the activated mark from the row that was playing.
        assertFalse(row(1).isActivated());

        // With nothing current after stop, going to the current track only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStationStatusTheAssetTagsOrTheItemsOwnFields() throws Exception {
        Activity activity = open();
        // Row 0 is the live stream. Its dialog shows the online status and the stream title that
        // the screen fetched from the station server.
        contextMenuItem(0, R.string.audio_context_menu_track_info);
        assertTrue(text(R.id.shoutcast_text).startsWith(
                activity.getString(R.string.metadata_status_online)));
        assertTrue(text(R.id.title_text).endsWith("Taltavia Live, test tone 440 Hz"));
        closeDialog();

        String[] files = activity.getResources().getStringArray(array("track_files"));
        // the screen opens a descriptor of its own on the same asset
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        // Only the key is kept, so the test's own descriptor can be closed once the artist is
        // registered for row 2.
        try (AssetFileDescriptor asset = activity.getAssets().openFd(files[2])) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                    asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Taltavia");
        }
        contextMenuItem(2, R.string.audio_context_menu_track_info);
        assertEquals("Taltavia", text(R.id.artist_text));
        closeDialog();

        // For the file of row 1, the retriever throws. The dialog then falls back to the item's
        // own title and description and hides the artist line.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(files[1]), new IllegalArgumentException());
        contextMenuItem(1, R.string.audio_context_menu_track_info);
        assertEquals(rowTitle(1), text(R.id.title_text));
        assertEquals(activity.getResources().getStringArray(array("track_descriptions"))[1],
                text(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)
                .getVisibility());
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgainAndItsDialogStillOpens()
            throws Exception {
        open();
        // The station server is replaced on the same port by one that answers every request with
        // 404 and counts how many requests it gets.
        server.stop();
        AtomicInteger asked = new AtomicInteger();
        HttpServer broken = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), StationServer.PORT), 0);
        broken.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        broken.start();
        try {
            // Two track info requests on the live row. Both dialogs must open with the row title,
            // while the failing status page is fetched only once.
            for (int lookup = 0; lookup < 2; lookup++) {
                contextMenuItem(0, R.string.audio_context_menu_track_info);
                assertEquals(rowTitle(0), text(R.id.title_text));
                closeDialog();
            }
        } finally {
            broken.stop(0);
            // Restores the station server for later tests even when an assertion in the try block
            // fails.
            server = new StationServer(StationServer.PORT);
        }
        assertEquals(1, asked.get());
    }

    @Test
    public void shareSendsTheListeningToText() {
        Activity activity = open();
        // the station plays its first track when it opens
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text for the current track is listening_to with its title, then a space and
        // the track's address.
        assertEquals(activity.getString(R.string.listening_to, rowTitle(0)) + " "
                + activity.getResources().getStringArray(array("track_files"))[0],
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 2 is a bundled asset, so its shared text carries no address.
        contextMenuItem(2, R.string.audio_context_menu_share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, rowTitle(2)),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Radio265879 adds a track's address to the shared text for a live stream only. */
    @Test
    public void sharingARemoteFileRowAddsItsAddressExceptOnLiveOnlyStations() {
        Activity activity = open();
        contextMenuItem(1, R.string.audio_context_menu_share);
        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The assertion expects the address to be appended on every station except Radio265879.
        assertEquals(station != Radio265879.class, text.endsWith(
                " " + activity.getResources().getStringArray(array("track_files"))[1]));
    }

    /** Radio265883 also names a bundled track that cannot be opened in a toast. */
    @Test
    public void aBundledTrackThatCannotBeOpenedShowsItsOwnFields() {
        Activity activity = open();
        // Pointing the playlist's folder at "missing" makes row 2's bundled file fail to open, yet
        // its dialog must still show the row title.
        audio().getPlaylist().folder = "missing";
        contextMenuItem(2, R.string.audio_context_menu_track_info);
        assertEquals(rowTitle(2), text(R.id.title_text));
        // Only Radio265883 shows a toast. On every other station no toast is shown, so the latest
        // toast text is null.
        assertEquals(station == Radio265883.class
                ? activity.getString(R.string.track_selection_exception, rowTitle(2)) : null,
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatAndShuffleGoToTheServiceAndTheToastSaysWhich() {
        Activity activity = open();
        AudioService audio = audio();
        // Menu items set repeat mode and order directly. The indicators further down step through
        // the values instead.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio.getPlaylistOrder());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, audio.getPlaylistOrder());

        // Starting from ALL_TRACKS, the repeat indicator goes to OFF and then to ONE_TRACK. Only
        // the ONE_TRACK step is checked against a toast.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(activity.getString(R.string.repeating_current_song),
                ShadowToast.getTextOfLatestToast());
        // Starting from SEQUENTIAL, the shuffle indicator turns shuffle on with a toast, and a
        // second click turns it back off.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio.getPlaylistOrder());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on),
                ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, audio.getPlaylistOrder());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheProgressShown() {
        Activity activity = open();
        started.clear();
        // The refresh item shows a progress action view while the expand job is pending. It is
        // checked before runServices runs the job and again after, when the view must be gone.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        runServices();
        assertTrue(started.contains(managerAction("EXPAND")));
        assertNull(refresh.getActionView());
        assertEquals(activity.getResources().getStringArray(array("track_titles")).length,
                rows().getAdapter().getItemCount());
    }

    @Test
    public void cacheCancelsDownloadsResetsPlaysFromTheCacheDeletesAndSyncsOnOpen() {
        Activity activity = open();
        AudioCacheService cache = cache();
        // The address of row 1, the remote file that is downloaded, cancelled and then cached.
        String uri = activity.getResources().getStringArray(array("track_files"))[1];
        // the cancel comes while the download still waits in the downloader's queue
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Group 12 asks to download the track whose row is the item id, and group 13 cancels that
        // download. Both only start services, which stay queued until they are handled below.
        activity.onContextItemSelected(menu.add(12, 1, 0, "download"));
        activity.onContextItemSelected(menu.add(13, 1, 0, "cancel"));
        // FileDownloader is built by hand so its worker looper can be paused. The download's start
        // command is queued without running until the cancel has been queued behind it.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class).create();
        // mServiceLooper is IntentService's own worker looper field.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        shadowOf(worker).pause();
        downloader.withIntent(shadowOf(activity.getApplication()).getNextStartedService())
                .startCommand(0, 1);
        Intent cancel = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.taltavia.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        // Both queued jobs now run on the worker. The download sees the cancel and stops, and
        // runServices delivers the outcome to the cache.
        shadowOf(worker).idle();
        runServices();
        // A cancelled download leaves its item CANCELLED and no file at the item's path.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(new File(cache.getItemPath(uri)).exists());

        // Downloading again through group 12 completes this time, because runServices handles
        // FileDownloader as a fresh intent service, so AudioService finds a cached path.
        contextGroupItem(12, 1);
        String path = AudioService.getCachedPath(uri);
        assertNotNull(path);
        // A stored position of 30000 ms, which group 18 must reset to 0.
        cache.setItemPosition(uri, 30000);
        contextGroupItem(18, 1);
        assertEquals(0, cache.getItem(uri).position);

        // Group 14 plays the cached file: the current item is row 1 and nothing is streamed.
        contextGroupItem(14, 1);
        AudioService audio = audio();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(uri, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());

        // Group 19 deletes the cached file from its path.
        contextGroupItem(19, 1);
        assertFalse(new File(path).exists());

        // the cache task of the next open drops the flag of a kept file that is gone
        cache.setItemFlag(uri, true);
        screen.pause().stop().destroy();
        // Destroying the screen must unbind every service connection it held.
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        open();
        assertFalse(cache.getItem(uri).keep);
    }

    @Test
    public void soundsGoThroughThePermissionsToSetRingtoneService() {
        // Mounted external storage and the media provider from SetRingtoneServiceTest give the
        // ringtone service a place to copy the sound and a media store to insert it into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media",
                new SetRingtoneServiceTest.MediaStoreHost());
        Activity activity = open();
        // the screen's switches keep these items out of its menu; its handlers need them on
        for (Field flag : station.getDeclaredFields()) {
            // Takes boolean fields with ringtone, notification or alarm in the name, in any case,
            // and turns them on.
            if (flag.getType() == boolean.class
                    && flag.getName().matches("(?i).*(ringtone|notification|alarm).*")) {
                ReflectionHelpers.setField(activity, flag.getName(), true);
            }
        }
        // Group 1 with item id 2 sets row 2 as ringtone. The first attempt asks for
        // WRITE_EXTERNAL_STORAGE, and once the grant is reported, runServices runs
        // SetRingtoneService.
        contextGroupItem(1, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_RINGTONE));

        // Groups 2 and 3 set the notification and alarm sounds. The permission is already granted,
        // so these go straight through.
        contextGroupItem(2, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_NOTIFICATION));
        contextGroupItem(3, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_ALARM));
    }

    private String name() {
        return station.getSimpleName();
    }

    /**
     * Looks up an array resource named after the screen class, for example
     * Radio265882_track_files. getIdentifier returns 0 when no such resource exists.
     */
    private int array(String kind) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name() + "_" + kind, "array", "com.taltavia");
    }

    private String managerAction(String action) {
        return "com.taltavia." + name() + ".PlaylistManager.action." + action;
    }

    /** Opens the station from the launcher, as a tap on its row does. */
    private Activity open() {
        Activity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        // The launcher row is the index of the screen's simple class name in
        // StationListActivity.STATIONS.
        int row = Arrays.asList(StationListActivity.STATIONS).indexOf(name());
        ((ListView) launcher.findViewById(R.id.station_list)).performItemClick(null, row, row);
        // The screen starts from the intent the launcher recorded, extras included, just as the
        // tap would start it.
        screen = Robolectric.buildActivity(station, shadowOf(launcher).getNextStartedActivity())
                .setup();
        runServices();
        return screen.get();
    }

    /** Runs the services started so far as the system would, until none is left to start. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes started services in the order they were started, including any that the handled
        // services start along the way, until none is left. An IntentService gets a new instance
        // each time, which is created, handles the intent and is destroyed. Any other service
        // reuses its kept instance, with the number of actions recorded so far as its start id.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null; ) {
            started.add(intent.getAction());
            Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            } else {
                service(type).withIntent(intent).startCommand(0, started.size());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The one instance of a service that the system keeps running. */
    private ServiceController<?> service(Class<?> type) {
        // Creates the controller at first use, so onCreate runs once per service class per test.
        return services.computeIfAbsent(type,
                key -> Robolectric.buildService(key.asSubclass(Service.class)).create());
    }

    private AudioService audio() {
        return (AudioService) service(AudioService.class).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) service(AudioCacheService.class).get();
    }

    private RecyclerView rows() {
        // The list of rows on the screen that is open now.
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Only rows the layout manager has laid out are found. A position off screen gives null.
        return rows().getLayoutManager().findViewByPosition(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Picks an item of a row's context menu, as a long press and a tap on the item do. */
    private void contextMenuItem(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        // The row's context menu listener fills the menu. The wanted item is then matched by its
        // title, so its group and id need not be known.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.get().getString(title))) {
                screen.get().onContextItemSelected(menu.getItem(i));
                runServices();
                return;
            }
        }
        throw new AssertionError("no context menu item " + screen.get().getString(title));
    }

    /** Android calls the screen's handler with an item of a group that its menu does not add. */
    private void contextGroupItem(int group, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        // The item id carries the row position the screen's handler acts on.
        screen.get().onContextItemSelected(menu.add(group, position, 0, "item"));
        runServices();
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        runServices();
    }

    /** The text of a view of the screen or of the dialog it shows. */
    private String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is showing takes precedence, because the track info views live in the
        // dialog, not in the screen.
        View view = dialog != null && dialog.isShowing()
                ? dialog.findViewById(id) : screen.get().findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Presses the dialog's positive button and then removes the managed dialog. Android's
     * removeDialog makes the next showDialog create a fresh dialog through onCreateDialog, so each
     * track info request gets new views.
     */
    private void closeDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Android prepares a managed dialog at each showDialog, Robolectric only when it makes it
        screen.get().removeDialog(2);
    }
}
