package com.taltavia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The playback service. The screens bind it, hand it their playlist and drive it with its action
 * intents; it plays each track with the platform's MediaPlayer and reports through local
 * broadcasts. The playlist managers hand it each list they load or expand through the two static
 * hooks, before they broadcast the result: a PLAY of a list the service did not hold waits for it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Playing,
        Preparing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.taltavia.audio.action.";
    private static final String EXTRA = "com.taltavia.extra.";
    private static final String BROADCAST = "com.taltavia.broadcast.";
    private static final String CHANNEL = "audio_playback";

    /** The service that runs now, or null; touched on the main thread only. */
    private static AudioService running;
    /** The files the audio cache holds, by the uri they were downloaded from. */
    private static final Map<String, String> cachedPaths = new ConcurrentHashMap<>();

    public int playerType;
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /** The track in the player, null when stopped. */
    private AudioItem currentItem;
    /** The station screen of the list the track comes from: the list's id. */
    private String screenClass;
    private boolean streaming;
    private boolean autoPlay;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    /** The id of the list that a PLAY waits for, and the track to play from it. */
    private String pendingPlaylistId;
    private int pendingTrack;

    /** Learns where the cache keeps each file it downloads or already holds. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            String path = intent.getStringExtra(EXTRA + "TO_PATH");
            if (uri != null && path != null) {
                cachedPaths.put(uri, path);
            }
        }
    };

    /** The list a playlist manager loaded last. */
    static volatile Playlist loadedPlaylist;
    /** The list a playlist manager expanded last, as it was before the expansion. */
    static volatile Playlist expandedPlaylist;

    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
        handOver(playlist);
    }

    /** The managers call the hooks from their worker threads; the list goes to the main thread. */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = playlist;
                    service.play(service.pendingTrack);
                }
            }
        });
    }

    /** The cached copy of the file at uri, or null when the cache holds none. */
    static String getCachedPath(String uri) {
        String path = uri == null ? null : cachedPaths.get(uri);
        return path != null && new File(path).exists() ? path : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("com.taltavia.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.taltavia.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, filter);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(CHANNEL,
                            getString(R.string.audio_service_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                pendingPlaylistId = id;
                pendingTrack = index;
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    // A cancelled load leaves the PLAY waiting for a manager to hand the list over.
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            step(true);
        } else if (getPrevAction().equals(action)) {
            step(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(cacheReceiver);
        player.release();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at index, the first when the index is none; a paused track resumes and one
     * that is playing or preparing goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /**
     * A live stream or a remote file by its URL, a file the cache holds by its path, a bundled
     * asset from the playlist's asset folder.
     */
    private void startTrack(int index) {
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        screenClass = playlist.id;
        String path = getCachedPath(currentItem.uri);
        streaming = path == null && !currentItem.isAsset();
        player.reset();
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                String name = folder == null || folder.isEmpty()
                        ? currentItem.uri : folder + "/" + currentItem.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(name)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                }
            } else {
                player.setDataSource(path != null ? path : currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** Steps through the list and plays where it lands; true when it moved. */
    private boolean step(boolean forward) {
        if (playlist == null) {
            return false;
        }
        int from = playlist.getCurrentIndex();
        if (forward) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        // A shuffled list may land on the same track again.
        boolean moved = playlist.getCurrentIndex() != from
                || playlist.order == Playlist.PlaylistOrder.SHUFFLE;
        if (moved) {
            startTrack(playlist.getCurrentIndex());
        }
        return moved;
    }

    private void stop() {
        player.reset();
        currentItem = null;
        pendingPlaylistId = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Stops, then reports the track that could not be played. */
    private void fail() {
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track: the same again, the next one, or stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(playlist.getCurrentIndex());
        } else if (!step(true)) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Keeps the list's state in step, broadcasts it, and is in the foreground while playing. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    /** Opens the station screen of the list, which then does not start a track of its own. */
    private Notification buildNotification() {
        Intent screen = new Intent().setClassName(this, screenClass)
                .putExtra("AutoPlayTrack", -1)
                .putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list a screen hands over; with auto-play on, its current track starts at once. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** True while the track in the player comes over the network, not from the cache or assets. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem == null || currentItem.title == null ? "" : currentItem.title;
    }

    /** Where the track in the player stands, in ms; -1 when unknown. */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Rewinds the track in the player to its start. */
    public void resetPosition() {
        if (isPlaying() || isPaused()) {
            player.seekTo(0);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", 0));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist == null ? Playlist.PlaylistOrder.SEQUENTIAL : playlist.order;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }
}
