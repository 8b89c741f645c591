/*
 * Runs a radio playlist screen. It loads or builds a playlist from resource arrays, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next to a bound AudioService as start
 * intents. The audio and cache services are bound in onStart and unbound in onStop; three local
 * broadcast receivers, registered and removed in the same pair, turn service and playlist-manager
 * broadcasts into UI updates. The playlist field is shared state: playlist-manager broadcasts
 * replace it, the service connection reconciles it with the service's list, and CacheSyncTask
 * scans it in the background to correct cache records. Context-menu items carry the row position
 * as their id and the action as their group, which routes them to sound setting, sharing, track
 * info or cache actions.
 */
package com.taltavia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row context menus, so PlaylistAdapter calls back into onTrackSelected and
 * onTrackContextMenu with a row position.
 */
public class Radio265883 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    //*********************************************************************************
    // Constants
    //*********************************************************************************

    private static final Playlist.PlaylistOrder DEFAULT_PLAYLIST_MODE = Playlist.PlaylistOrder.SEQUENTIAL;
    /**
     * Used as the fallback by getRepeatMode and as the repeat mode of every list built in onCreate
     * or expandPlaylist; the load and expand handlers then overwrite it from preferences.
     */
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;

    /**
     * Name of the SharedPreferences file that holds the two mode keys below. It is separate from
     * the activity-private preferences used by restoreListScroll and saveListState.
     */
    private static final String PrefKey_Preferences = "com.taltavia.AudioActivity";
    private static final String PrefKey_PlaylistMode = "PLAYLIST_MODE";
    private static final String PrefKey_RepeatMode = "REPEAT_MODE";


    //*********************************************************************************
    // Intent extras
    //*********************************************************************************

    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Read in onCreate. A launch from a notification turns off autoPlayOnStart, and a non-negative
     * AutoPlayTrack index asks for that row to be played once the list and the service are both
     * ready.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static boolean enabled = true;
    /**
     * Shared by all instances of the screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Starts at -1 so onCreate fills it once; it is later passed to AppInfo.getAppName to name the
     * station in share text.
     */
    int stationId = -1;
    /**
     * pendingRequestType and pendingRingtoneType hold a sound request (1 ringtone, 2 notification,
     * 3 alarm) and its row across the rationale dialog, the system settings screen and the
     * permission callback. -1 in either means nothing is pending, and every exit path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRingtoneType = -1;
    
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playbackPrefs = PlayerType.STREAM;
    
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same toast rather than building another one.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors, which onCreate and onToolbarSwatchReady call; toolbarAccent is
     * derived from it there.
     */
    private int themeColor = -536870913;
    private int toolbarAccent = -536870913;
    /**
     * Set by onToolbarSwatchReady and used as the background of the music controls bar.
     */
    private int toolbarColor;
    
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop knows it must unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * These flags decide which entries onTrackContextMenu adds and which groups
     * onContextItemSelected acts on; sharing starts enabled, the three sound types start disabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by the blink runnable; its value is the visibility applied at the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from background callbacks,
     * such as the one in showTrackInfo, may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Captured in onCreate from the default display's rotation.
     */
    private int lastRotation = -1;
    /**
     * -1 means no row was requested. A request is consumed, and reset to -1, by whichever of
     * onServiceConnected or refreshPlaylistAdapter first runs with both the list and the service
     * present.
     */
    private int autoPlayTrack = -1;
    
    
    //*********************************************************************************
    // Service connection
    //*********************************************************************************

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Reconciles playlists once the service is bound. If the service already holds a non-empty
        // list that matches ours, ours is replaced by the service's instance, which keeps its
        // shuffle order and current index. If the service holds a different non-empty list, it is
        // left alone. If it holds none or an empty one, it is given ours.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // audioService may still be null after this, so each later use in this method checks
            // it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before any playlist swap, so a screen that comes back to a running service
            // shows its time, title and buttons at once.
            updatePlaybackUi();

            if (audioService != null) {
                // A paused service on our list makes the time text blink, the same as the Paused
                // broadcast does.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // If there is a playlist, register this with the audio service so it knows where to play
            // each track from.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        // The service has the same playlist. Use the service's list so it has
                        // the shuffle list and which track is currently playing.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's instance as well, so the rows
                        // follow the same list object the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // isSameList is taken after the swap above. The test groups as stopped OR (paused
                // AND other list). Example: service stopped gives true for any list; paused on a
                // different list gives true; paused on our list or playing gives false, so a
                // running session is not interrupted.
                boolean isSameList = playlist.matches(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSameList;

                // If an auto-play track index was specified
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay)
                        playTrackAt(autoPlayTrack);
                    // Both requests are cleared even when playback was not allowed, so a later
                    // reconnect or adapter refresh does not act on them again.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }

                // Otherwise, if playstart requested
                else if (autoPlayOnStart) {
                    if (mayAutoPlay)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // drops it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The service is pointed at the shared cache file first, then mergeAndDelete is given
            // this screen's own cache file name, and only then does the sync task compare records
            // with the playlist.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio265883_cache.dat");
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the AudioCacheController held for the lost connection.
            pendingTask = null;
        }
    };

    // Starts the cache task once the cache service and the playlist are both there, unless it runs.
    private void startCacheTask()
    {
        // A task that is pending or running is left alone; only a missing or FINISHED one is
        // replaced, because an AsyncTask instance can be executed just once.
        if(cacheBound && playlist != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services straight from the activity through
            // this reference on its background thread.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Local broadcasts reach only receivers in this process; the three receivers are registered on
     * it in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * At most one sync task is tracked; startCacheTask replaces it only after it finishes and
     * onStop cancels it.
     */
    private Radio265883.CacheSyncTask cacheTask;
    private AudioService audioService;

    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of dialog 2. showTrackInfo fills them,
     * onSaveInstanceState saves them, onCreate restores them and onPrepareDialog copies them into
     * the dialog's views.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item dialog 3 is fetching info for. A non-null value after recreation means a fetch was
     * under way, which makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info fetch; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * A live item whose uri equals this value skips the fetch in onPrepareDialog and gets empty
     * metadata. It is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports the resource arrays need the playlist manager. It
     * picks loading through the manager over building the list in place, and makes onStop save the
     * list and onRestart refresh ads.
     */
    private boolean playlistExpandable;
    /**
     * True for a fresh launch that is not from a notification; the first point where list and
     * service are both ready plays row 0 and clears it, unless autoPlayTrack asks for a row.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while a configuration change retains state and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshProgress records a spinner request made before the menu existed, which
     * onCreateOptionsMenu applies. needRefreshAction decides whether the refresh item stays in the
     * menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgress;
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open; OK or cancel clears it. It survives recreation, so
     * onPrepareDialog refills the reshown dialog and onCreate loads the list with a max age of 0.
     */
    boolean showingTrackInfo;
    
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;


    /**
     * Turns the audio service's local broadcasts into UI changes. Each broadcast is dropped unless
     * the service's list matches ours, so playback started from another screen does not change
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If current service is not showing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.taltavia.broadcast.STATE_CHANGED".equals(action)) {

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // and NullPointerException for a missing extra, so the service must send a state
                // name with this action.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.taltavia.extra.STATE"));
                intent.getIntExtra("com.taltavia.extra.PLAYER_TYPE", 0);

                switch (state) {

                    // A new track is starting: the title takes the service's now-playing text,
                    // pause is shown, blinking ends, and the seek bar and time restart at 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        // Stopping the timer could leave the time view in its hidden phase, so it
                        // is forced visible afterwards; the Playing and Stopped branches do the
                        // same.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;

                    // updatePlaybackUi also restarts the once-a-second progressUpdater loop for
                    // the playing track.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // While paused the time text blinks; blinkTimer drives the runnable that flips
                    // its visibility.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) blinkTimer.start();

                        break;

                    case Stopped:

                        // onStop clears the seekBar field, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it shows something other than no_track,
                        // so a no-track notice stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                }

                // Any state change redraws every row so per-row play state shown by the adapter
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.taltavia.broadcast.POSITION_CHANGED".equals(action)) {

                // The extra is used both as seek bar progress and, formatted, as the time text; a
                // missing extra reads as 0 and shows the zero time.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty or missing text becomes no_track. A non-empty text that arrives while
                // the service is stopped becomes an empty title when the current title is not
                // no_track, matching the Stopped branch.
                String trackTitle = intent.getStringExtra("com.taltavia.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (Radio265883.this.audioService != null && Radio265883.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (Radio265883.this.statusText != null && !Radio265883.this.statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);

            } else if ("com.taltavia.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do on a track change

            } else if ("com.taltavia.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; a broadcast without one changes nothing.
                String errorMessage = intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * list, reapply the stored modes, pass it to the service and the adapter and start cache sync;
     * LOADED also saves it and refreshes the playback UI, while EXPANDED stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.taltavia.Radio265883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat mode is read from preferences on every load.
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();

                // If current list of audio service matches this list
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // isSameList above was taken against the old list before it is replaced; a service
                // with no list also counts as the same, so it is handed the new one.
                Playlist pl = Radio265883_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // Modes come from preferences rather than from the loaded file, so toggles
                    // made by the user survive reloads.
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;

                    // The service list is synced before the adapter refresh, so the auto-play
                    // check inside refreshPlaylistAdapter sees the service holding this list and
                    // starts playback only if the service is stopped.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    startCacheTask();
                    // Writes the freshly loaded list, with its modes and synced index, back
                    // through the manager to Radio265883_playlist.json.
                    savePlaylist();

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }

            } else if ("com.taltavia.Radio265883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no list loaded, the list is rebuilt from the resource arrays, which also
                // shows the refresh spinner until EXPANDED or ERROR_EXPANDING arrives.
                expandPlaylist();

            } else if ("com.taltavia.Radio265883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();

                // If current list of audio service matches this list
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist pl = Radio265883_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    startCacheTask();

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no list.
                stopRefreshProgress();

            } else if ("com.taltavia.Radio265883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do once the playlist is saved

            } else if ("com.taltavia.Radio265883.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING is acted on, by stopping the spinner; other statuses and a
                // missing status change nothing. valueOf throws for a name that is not a
                // PlaylistStatus.
                String statusName = intent.getStringExtra("com.taltavia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taltavia.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.taltavia.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    
    
    //*********************************************************************************
    // Blink timer helper
    //*********************************************************************************

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it, so the time text alternates
        // between shown and hidden. Nothing happens until the time view has been looked up by
        // setCurrentTimeText.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Background pass that brings the cache service's per-track records in line with the playlist
     * and the player. Kept records lose their keep flag when caching is off or the file is gone;
     * downloaded records gain the flag if the file exists or fall back to NONE; queued items
     * download when auto-download is on; stale PLAYING or STREAMING marks become STOPPED; the
     * current track is marked from the player. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; the task reads the activity's fields directly instead of
         * copying them.
         */
        Radio265883 activity;

        @Override
        protected final Object doInBackground(Object ... params) {
            boolean changed = false;
            // The list reference is taken once, so a replacement during the pass does not switch
            // lists halfway; the services are read again at each use.
            Playlist currentPlaylist = this.activity.playlist;
            if(currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean isCurrentList = currentPlaylist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, curItem comes from AudioItem.empty()
                    // and the current-track marking at the end of the loop is skipped, because
                    // isCurrentList is false.
                    AudioItem curItem = isCurrentList?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int len = currentPlaylist.size();

                    // isCancelled is checked before each row, so the cancel issued in onStop ends
                    // the pass at the next row.
                    for(int i1 = 0; i1 < len && !this.isCancelled(); ++i1) {
                        AudioItem item = currentPlaylist.getItem(i1);
                        if(item != null) {
                            String url = item.uri;
                            boolean isCurItem = item.matches(curItem);
                            // Only tracks that already have a cache record are corrected here; the
                            // current-track block below runs whether or not a record was found.
                            if(this.activity.audioCacheService.hasItem(url)) {
                                CacheItem status = this.activity.audioCacheService.getItem(url);
                                // A kept flag survives only while caching is on and the file
                                // still exists. Otherwise the flag is cleared.
                                if(status.keep) {
                                    // Example: keep flag set, caching on and file present leaves
                                    // the record alone; caching off or file missing clears the
                                    // flag and sets changed.
                                    boolean cacheOk = keepCache && this.activity.cacheFileExists(status.filePath);
                                    if(!cacheOk) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if(status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheOk = keepCache && this.activity.cacheFileExists(status.filePath);
                                    if(cacheOk) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status1 = status.state;
                                // Queued items are downloaded only when auto-download is on, and
                                // only if downloadable and not live. A PLAYING or STREAMING mark
                                // on any row other than the service's current row of this list
                                // becomes STOPPED.
                                if(queueDownloads && status1 == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if((status1 == CacheItem.CacheState.PLAYING || status1 == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurItem)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's record follows the player: streaming playback
                            // gives STREAMING, other playback PLAYING and a pause PAUSED. A
                            // stopped player leaves the record and changed untouched through
                            // continue.
                            if(isCurrentList && isCurItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {

                    // Without the audio service no row can be current, so only kept and downloaded
                    // records are corrected; queued and playing states are not handled in this
                    // branch.
                    int len = currentPlaylist.size();

                    for(int i = 0; i < len && !this.isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(this.activity.audioCacheService.hasItem(url)) {
                                CacheItem status = this.activity.audioCacheService.getItem(url);
                                if(status.keep) {
                                    boolean cacheOk = keepCache && this.activity.cacheFileExists(status.filePath);
                                    if(cacheOk) {
                                        // A kept record whose file is still usable needs no
                                        // change; continue skips only the rest of this row.
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                } else if(status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheOk = keepCache && this.activity.cacheFileExists(status.filePath);
                                    if(cacheOk) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(currentPlaylist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    
    //*********************************************************************************
    // Runnable for updating progress
    //*********************************************************************************
    
    private Runnable progressUpdater = new Runnable() {

        // Reads the service position, writes it to the seek bar and time text, and re-posts itself
        // after 1000 ms while the service plays; once playback stops it is simply not posted
        // again. A position of -1 shows 0:00 and is still passed to the seek bar.
        @Override
        public void run() {
            
            if (audioService == null) return;
            
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // The next run is posted on the seek bar when it exists, otherwise on the time
                // view below.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // updatePlaybackUi removes any pending post on the time view before posting a
                    // new one, which keeps a single loop when the runnable rides on this view.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            
        }
    };
        
    
    //*********************************************************************************
    // UI components
    //*********************************************************************************
    
    private SeekBar seekBar;

    /**
     * Views are looked up lazily by the helpers; onStop clears trackTitleView and seekBar so they
     * are found again next time.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    
    //*********************************************************************************
    // Private fields
    //*********************************************************************************
    
    private Playlist playlist;

    private AudioCacheController pendingTask;
    
    
    /**
     * Builds the share sentence for one item. Without a title the uri alone is named, or nothing
     * when it is empty. With a title, the present fields among artist, album and year follow in
     * parentheses, comma separated, and a shareable item's uri is appended. Example: title "T",
     * artist "A", year "1999" and shareable uri "u" give listening_to with "T (A, 1999) u". A null
     * item passes an empty name.
     */
    private String buildListeningText(AudioItem audioItem) {
        
        String audioName = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    audioName = audioItem.uri;
                }
            }
            else {
                audioName = trackTitle;
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    audioName += " (";
                    if (hasArtist) {
                        audioName += trackArtist;
                        if (hasAlbum) audioName += ", " + trackAlbum;
                        if(hasYear) audioName += ", " + trackYear;
                    }
                    else if(hasAlbum) {
                        audioName += trackAlbum;
                        if(hasYear) audioName += ", " + trackYear;
                    }
                    else if(hasYear) {
                        audioName += trackYear;
                    }

                    audioName += ")";
                }

                if (audioItem.isShareable()) {
                    if (audioName.length() > 0) {
                        audioName += " ";
                    }

                    audioName += audioItem.uri;
                }
                
            }
        }
        
        String msg = getString(R.string.listening_to, audioName);
        
        return msg;
    }
    
    /**
     * Sets a ringtone, notification or alarm sound once storage write permission is held. The
     * request and row are stored first so the permission callback can finish the job. Without
     * permission a rationale dialog may come first, whose OK asks the system; otherwise the system
     * is asked at once with the request type as request code. With permission the job is sent
     * straight away and the pending state cleared.
     */
    private void handleRingtonePermission(int writeSettingsRequest, int trackIndex) {
        
        pendingRequestType = writeSettingsRequest;
        pendingRingtoneType = trackIndex;

        // Check if we have "write external storage" permission
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // If we SHOULD show a message
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives OK and Cancel this same listener, so
                                // which tells them apart; anything but OK drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio265883.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {

                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        writeSettingsRequest);
            }

        } else {

            // Do things when permission granted
            switch (writeSettingsRequest) {
                // Request types map to the modes getRingtoneTypeName accepts: 1 to 1 (ringtone), 2
                // to 2 (notification), 3 to 4 (alarm). Any other type sends nothing but still
                // clears the pending state.
                case 1:
                    sendSetRingtoneIntent(trackIndex, 1);
                    break;
                case 2:
                    sendSetRingtoneIntent(trackIndex, 2);
                    break;
                case 3:
                    sendSetRingtoneIntent(trackIndex, 4);
                    break;
            }

            pendingRequestType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Fills the trackInfo fields for a stream and shows dialog 2 in place of the progress dialog
     * 3. The UI work is posted to handler, so a background callback may call this. Without
     * metadata only the item title is used and the status section stays empty; with metadata,
     * status, listener counts and bitrate fill it. Artist, album and year are blanked so
     * onPrepareDialog hides those rows.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    String infoText;
                    
                    // removeDialog dismisses the progress dialog 3 and forgets it, so its next use
                    // is built again by onCreateDialog.
                    Radio265883.this.removeDialog(3);
                    
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Radio265883.this.trackInfoTitle = item.title;
                        infoText = "";
                    }
                    else {

                        String eol = System.getProperty("line.separator");
                        
                        // Example: item "R" with song title "S" gives "R", a blank line, then "S";
                        // an empty song title keeps just "R".
                        Radio265883.this.trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + eol + eol + metadata.getSongTitle()
                                : item.title;
                        
                        // online is read as a flag: any nonzero value picks the online status
                        // string.
                        infoText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                   getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                                   getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                   getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                   getString(R.string.metadata_bitrate, metadata.bitrate);
                        
                    }
                    
                    Radio265883.this.trackInfoShoutcast = infoText;
                    
                    Radio265883.this.trackInfoArtist = "";
                    Radio265883.this.trackInfoAlbum = "";
                    Radio265883.this.trackInfoYear = "";
                    Radio265883.this.trackInfoDescription = item.description;
                    // New info starts scrolled to the top; onSaveInstanceState records any later
                    // scroll.
                    Radio265883.this.trackInfoScrollY = 0;
                    Radio265883.this.showingTrackInfo = true;

                    showDialog(2);

                    Radio265883.this.isNewTrackHtml(item.uri);
                }
            });
        }
    }

    // Points the given playlist at the track the audio service is currently on
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureLoaded();
                // When the service's list is not our current object by sameAs, the new list's
                // index is taken from the service: its own index if that row still names the
                // service's current item, otherwise a search of the new list by item and then by
                // uri. An index the new list cannot hold is not applied.
                if (!serviceList.sameAs(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        // A service playing some other list keeps it; the method returns before
                        // setPlaylist, so the new list is not handed over.
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so saveListState can record what the
                // service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no list or a matching one; either way it now plays from
            // the new list object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Writes the order to our list, the service's list and preferences, so getPlaylistMode and
     * later loads agree. commit() writes synchronously on the calling thread. A null or empty msg
     * shows no toast, which the menu items use.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder playlistMode, String msg) {
        
        if (playlist != null) playlist.order = playlistMode;
        
        Playlist serviceList = null;
        if (audioService != null) serviceList = audioService.getPlaylist();
        if (serviceList != null) serviceList.order = playlistMode;
        
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PrefKey_PlaylistMode, playlistMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
        
    }
    
    /**
     * Unlike the order, the repeat mode reaches the service through setRepeatMode rather than
     * through its list's field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

        // Let the audio service know the repeat mode
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PrefKey_RepeatMode, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
        
    }
    
    /**
     * Both buttons report to positiveAction, which must switch on the button id; cancelling the
     * dialog calls cancelAction instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveAction, DialogInterface.OnCancelListener cancelAction) {
        
        new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, positiveAction)
          .setNegativeButton(android.R.string.cancel, positiveAction)
          .setOnCancelListener(cancelAction)
          .create().show();
        
    }
    
    /**
     * Shows exactly one of play and pause. The state counts as playing only when the caller says
     * so and the service is on our list, so playback from another screen leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        // If the play button wasn't set yet, find it and set it at this point
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // If the pause button wasn't set yet, find it and set it at this point
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
        
    }

    /**
     * Takes a uri; a null uri counts as not new.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service's path; false without the service or with a null
     * or empty name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    
    /**
     * Stores the request, then on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult checks canWriteSettings on return and, if granted,
     * continues with handleRingtonePermission for the stored request.
     */
    private void handleWriteSettingsPermission(final int writeSettingsRequest, final int trackIndex) {
        
        pendingRequestType = writeSettingsRequest;
        pendingRingtoneType = trackIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This starts system Settings activity so user can set
                                // WRITE SYSTEM permission for the app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.taltavia"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRingtoneType = -1;
                    }
                });
        
    }

    /**
     * Null or empty messages are dropped without showing anything.
     */
    private void showToast(String message) {
	    if (message != null && message.length() > 0) {
	        
	        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        if (toast != null) {
	            toast.setText(message);
	            toast.show();
	        }
	    }
    }

    /**
     * A value of -1 asks for the color to be derived: the toolbar theme's primary color is used
     * when that attribute resolves, otherwise themeColor keeps its previous value. Any other value
     * is used as given. The accent is then derived from the toolbar theme with themeColor as
     * fallback, and play, pause, stop, title and time views are tinted with themeColor.
     */
    private void applyThemeColors(int primaryColor)
    {
        if(primaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = primaryColor;
            }
        } else
        {
            themeColor = primaryColor;
        }
        toolbarAccent = themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            primaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
            toolbarAccent = primaryColor;
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null)
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView txtTitle = (TextView)findViewById(R.id.track_title);
        if(txtTitle != null)
            txtTitle.setTextColor(themeColor);
        TextView txtSeek = (TextView)findViewById(R.id.time_current);
        if(txtSeek != null)
            txtSeek.setTextColor(themeColor);
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager reads the list from its static current slot, so setCurrentPlaylist must run
     * before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.taltavia.Radio265883.PlaylistManager.action.SAVE", null, this, Radio265883_PlaylistManager.class);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265883_playlist.json");
        Radio265883_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Hands the manager an empty list holding only name, modes and id, plus the resource array ids,
     * and starts the spinner. PLAYLIST_EXPANDED or ERROR_EXPANDING stops the spinner again.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.taltavia.Radio265883.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265883_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Name, id and file name are the same as in onCreate and savePlaylist.
        expander.name = "Radio265883/radio_playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = DEFAULT_REPEAT_MODE;
        expander.id = getClass().getName();
        Radio265883_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265883_track_files);
        intent.putExtra("com.taltavia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265883_track_titles);
        intent.putExtra("com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265883_track_descriptions);
        intent.putExtra("com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265883_track_types);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265883_playlist.json");
        // Asks the manager to save the expanded list under the same file name that onCreate loads.
        intent.putExtra("com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now if the menu exists, or defers it through refreshProgress.
        startRefreshProgress();
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps its list, restores the saved scroll
     * position, then consumes any pending auto-play request with the same rule as
     * onServiceConnected. Both request kinds are cleared whether or not they play, so each runs at
     * most once.
     */
    private void refreshPlaylistAdapter()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265883));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Returns to the first fully visible row that saveListState stored.
            restoreListScroll();
            if(playlist != null && audioService != null)
                if(autoPlayTrack >= 0)
                {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    // Example: service paused on a different list with autoPlayTrack 2 plays row
                    // 2; paused on this list plays nothing, yet the request is still cleared.
                    if(audioService.isStopped() || audioService.isPaused() && !isSameList)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else
                if(autoPlayOnStart)
                {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !isSameList)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
        }
    }
    
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences(PrefKey_Preferences, MODE_PRIVATE);
    }
    
    /**
     * A stored preference wins; without one, our list's order, then the service's order, then
     * SEQUENTIAL. valueOf throws for a stored name that is not a PlaylistOrder constant.
     */
    private Playlist.PlaylistOrder getPlaylistMode()
    {
        Playlist.PlaylistOrder playlistMode = null;
        final SharedPreferences prefs = getAppPreferences();
        final String modeName = prefs != null ? prefs.getString(PrefKey_PlaylistMode, null) : null;
        if(modeName != null)
            playlistMode = Playlist.PlaylistOrder.valueOf(modeName);
        if(playlistMode == null)
            if(playlist != null)
                playlistMode = playlist.order;
            else
            if(audioService != null)
                playlistMode = audioService.getPlaylistOrder();
            else
                playlistMode = DEFAULT_PLAYLIST_MODE;
        return playlistMode;
    }

    /**
     * Unlike getPlaylistMode, it falls back straight to OFF without looking at the lists.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        final SharedPreferences prefs = getAppPreferences();
        final String modeName = prefs != null ? prefs.getString(PrefKey_RepeatMode, null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : DEFAULT_REPEAT_MODE;
    }

    /**
     * Uses the activity's own preferences from getPreferences, not the shared mode file.
     */
    private void restoreListScroll()
    {
        SharedPreferences pref = getPreferences(0);
        if(pref != null)
        {
            int savedPos = pref.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(savedPos);
        }
    }
    
    private void saveListState()
    {
        if(layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; that
            // case is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
                listIndex = 0;
            SharedPreferences pref = getPreferences(0);
            if(pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    // With a list, its player state name and current index are saved alongside the
                    // scroll position.
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * "Current" means the service's list matches ours; it says nothing about whether audio is
     * playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * Before API 23 writing system settings needs no runtime grant, so true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);
        return result;
    }
    
    /**
     * A phone type of 0 (PHONE_TYPE_NONE) means no telephony; a missing TelephonyManager is taken
     * as having phone service.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null)
            result = tm.getPhoneType() != 0;
        return result;
    }
    
    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * With the refresh item present its action view becomes the spinner layout; without it
     * refreshProgress is set so onCreateOptionsMenu applies the spinner later. Example: a load
     * started from onCreate finds no menu yet and only sets the flag.
     */
    private void startRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgress = false;
        } else
        {
            refreshProgress = true;
        }
    }

    /**
     * Clears both a showing spinner and any deferred spinner request.
     */
    private void stopRefreshProgress()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshProgress = false;
    }

    /**
     * Refreshes the controls only when the service plays our list. When playing, any pending
     * progress update is removed before a new one is posted, so a single update loop runs.
     */
    private void updatePlaybackUi()
    {
        if(audioService != null && isPlayingCurrentPlaylist())
        {
            if(audioService.hasTrack())
            {
                // The title is pulled from the service only while the title view is not yet looked
                // up; playTrackAt and onStop clear that field to force a reload, and broadcasts
                // keep it current otherwise.
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int curPosition = audioService.getPosition();
                if(curPosition != -1)
                    setCurrentTimeText(TimeFormatter.format(curPosition));
                else
                    setCurrentTimeText("0:00");
                if(audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Ignores negative positions; any other position plays at once through playTrackAt.
     */
    @Override
    public final void onTrackSelected(int pos)
    {
        if(pos < 0)
        {
            return;
        } else
        {
            playTrackAt(pos);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
    }


    /**
     * Builds the per-row menu. Each item's group id names the action and its item id is the row
     * position, which onContextItemSelected reads back. Track info appears only when the row has
     * an item; sound items need their flags, and the ringtone also needs a phone.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int pos)
    {
        if(playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhoneService())
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio265883_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Request 50 is the return from the write-settings screen. The result code is ignored and the
     * grant is checked directly. If granted with a request pending, it resumes at the storage
     * permission step; if not, the request is dropped.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        if(request == 50)
            if(canWriteSettings())
            {
                if(pendingRequestType != -1 && pendingRingtoneType != -1)
                    handleRingtonePermission(pendingRequestType, pendingRingtoneType);
            } else
            {
                pendingRequestType = -1;
                pendingRingtoneType = -1;
            }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Routes control clicks. Play hands our list to the service and starts the play action at our
     * list's current index, or 0 without a list. Pause and stop send the service's actions.
     * Previous and next go to the service when it plays our list; otherwise they only move our
     * list's cursor and redraw rows, or show a toast with no list. The indicators cycle the modes.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int cmd = v.getId();
            if(cmd == R.id.play)
            {
                if(audioService != null)
                {
                    // Play replaces the service's list with ours even when another screen's list
                    // was playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if(playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.taltavia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if(cmd == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if(cmd == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if(cmd == R.id.prev)
            {
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(cmd == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }else if ((cmd == R.id.indicator_shuffle)) {
                // Only SEQUENTIAL turns shuffle on; any other stored order turns it off.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }else if(cmd == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no list or no mode.
                switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : DEFAULT_REPEAT_MODE)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Dispatches on the group id set by onTrackContextMenu, using the item id as the row position.
     * Item id -1 and unknown groups go to the superclass. Handled groups return true even when a
     * flag or a missing list makes them do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if(itemId != -1)
        {
            boolean verifyReady = false;
            int settingType = item.getGroupId();
            switch(settingType) {
                default:
                    return super.onContextItemSelected(item);

                // Sound groups 1 to 3: when system settings can be written the storage check runs
                // next; otherwise the user is first sent to grant write-settings.
                case 1:
                    if(ringtoneEnabled)
                        if(canWriteSettings())
                            handleRingtonePermission(1, itemId);
                        else
                            handleWriteSettingsPermission(1, itemId);
                    break;

                case 2:
                    if(notificationEnabled)
                        if(canWriteSettings())
                            handleRingtonePermission(2, itemId);
                        else
                            handleWriteSettingsPermission(2, itemId);
                    break;

                case 3:
                    if(alarmEnabled)
                        if(canWriteSettings())
                            handleRingtonePermission(3, itemId);
                        else
                            handleWriteSettingsPermission(3, itemId);
                    break;

                // Shares the row's text as a plain-text SEND intent; with no list or no item a
                // toast is shown and nothing is started.
                case 4:
                    if(shareEnabled)
                    {
                        Intent intent = null;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if(audioItem != null)
                            {
                                String audioText = buildListeningText(audioItem);
                                if(audioText.length() == 0)
                                    audioText = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", audioText);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            // The item is remembered so onPrepareDialog for dialog 3 knows what to
                            // fetch.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            // Downloads a track and plays it afterwards. Two PendingIntents get
                            // separate request codes from IdGenerator, so they are not matched
                            // with each other: one starts playback of this row of this list, the
                            // other reloads the list file. The download goes through the bound
                            // cache service, or through a start intent when it is not bound.
                            int requestCode = IdGenerator.next();
                            Playlist curDownloadList = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.taltavia.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                            if(curDownloadList != null)
                                playIntent.putExtra("com.taltavia.extra.PLAYLIST_ID", curDownloadList.id);
                            playIntent.putExtra("com.taltavia.extra.PLAYLIST_MANAGER_PREFIX", Radio265883_PlaylistManager.getPrefix());
                            if(trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.taltavia.extra.TITLE", trackTitle);
                            Intent loadIntent = Radio265883_PlaylistManager.createLoadIntent(this, "Radio265883_playlist.json");
                            playIntent.putExtra("com.taltavia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(pendingIntent != null)
                            {
                                if(audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else
                                {
                                    Intent serviceIntent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.taltavia.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.taltavia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Download without playing; the bound service is used when present, otherwise an
                // intent carries the uri with AUTOPLAY false.
                case 12:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                            if(audioCacheService != null)
                                audioCacheService.downloadFile(audioItem.uri);
                            else
                            {
                                Intent serviceIntent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.taltavia.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the item does nothing.
                case 13:
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause here, and stop in group 17, act only on the row the service is currently
                // playing from our list; other rows are ignored.
                case 16:
                    if(audioService != null && playlist != null)
                    {
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:
                    if(audioService != null && playlist != null)
                    {
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Resets the saved position to 0. For the service's current row the player
                // position is reset too; for other rows only the cache record is, and only with
                // the cache service bound. Rows are redrawn only when something was reset.
                case 18:
                    if(audioService != null && playlist != null)
                    {
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if(audioCacheService != null)
                                audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
                            verifyReady = true;
                        } else
                        if(audioCacheService != null)
                        {
                            audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
                            verifyReady = true;
                        }
                        if(verifyReady)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file, directly through the bound service or through a DELETE
                // intent.
                case 19:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                            if(audioCacheService == null)
                            {
                                Intent serviceIntent = new Intent("com.taltavia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            } else
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                    }
                    break;
            }
        } else
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Taken before any receiver is registered; onStart and onStop use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio265883_activity_title);
        // The controls stub is replaced by the radio_controls layout; an inflated id of -1
        // (View.NO_ID) lets the inflated root keep its own id.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if(inflated == null)
                controlsStub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        // audio_main must contain the recycler view; it is used here and in several handlers
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(stationId == -1)
            stationId = AppInfo.getAccentColor(this);
        boolean playIntentPending = false;
        // After recreation, the track-info dialog contents, the title and the menu flags are
        // restored from the keys onSaveInstanceState wrote.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch item marks a track-info request in progress, which sets the list's
            // max age to 0 below.
            if(pendingTrackItem != null)
                playIntentPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        boolean fromNotification = false;
        
        Intent intent = getIntent();
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        
        // Auto-play at start is asked only for a fresh launch not opened from a notification; an
        // AutoPlayTrack index takes precedence when the request is consumed.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // If the manager is already loading for this screen, its broadcast will deliver the list,
        // so only the flags and the spinner are restored here.
        if (!Radio265883_PlaylistManager.isLoading(this))
        {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio265883_track_types, R.array.Radio265883_track_files);
            
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // The max age is 86,400,000 ms, one day, normally, and 0 while the track-info
                // dialog or its fetch is being restored.
                long maxAge = !showingTrackInfo && !playIntentPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.taltavia.Radio265883.PlaylistManager.action.LOAD", null, this, Radio265883_PlaylistManager.class);
                loadIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265883_playlist.json");
                loadIntent.putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else
            {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, with the same name and id as expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio265883/radio_playlist_12";
                expander = expander.withResources(this, R.array.Radio265883_track_files, R.array.Radio265883_track_titles, 
                        R.array.Radio265883_track_descriptions, R.array.Radio265883_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeatMode = DEFAULT_REPEAT_MODE;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else
        {
            // After recreation the restored flags are kept; a fresh start recomputes both from the
            // resource arrays.
            if(savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio265883_track_types, R.array.Radio265883_track_files);
            if(Radio265883_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // Volume keys control stream 3, AudioManager.STREAM_MUSIC.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // -1 asks applyThemeColors to derive the color from the toolbar theme;
        // onToolbarSwatchReady calls it again with the swatch's text color.
        applyThemeColors(-1);
    }
    
    /**
     * Creates the two managed dialogs once; the activity reuses them and runs onPrepareDialog
     * before each show. Dialog 2 holds the track-info layout, and closing it either way clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            
        case 2:

            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its rows
            // and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            
            return new AlertDialog.Builder(this)
                                 .setTitle(R.string.audio_context_menu_track_info)
                                 .setView(trackInfoView)
                                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         showingTrackInfo = false;
                                     }
                                 })
                                 .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                     @Override
                                     public void onCancel(DialogInterface dialog) {
                                         showingTrackInfo = false;
                                     }
                                 }).create();
            
        case 3:

            ProgressDialog pdialog = new ProgressDialog(this);

            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);

            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    // With no fetch tracked, cancelling only closes the dialog and it stays
                    // cached.
                    if (infoTask != null) {

                        infoTask.cancel(true);

                        infoTask = null;
                        pendingTrackItem = null;

                        Radio265883.this.removeDialog(3);
                    }
                }
            });

            return pdialog;

        default:
            return super.onCreateDialog(id);

        }
    }
    
    /**
     * The share item stays only when shareMenuEnabled is set. The refresh item is kept only when
     * needRefreshAction is set, and a spinner deferred by startRefreshProgress is applied now that
     * the item exists. It ends through the superclass overload that takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured before startRefreshProgress runs, so the deferred spinner
        // attaches to the real item.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshProgress)
                startRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels the running fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    public void onDestroy()
    {
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    
    
    /**
     * Share text comes first from the now-playing text of a service with a track, unless it is
     * "no track", plus its shareable uri. Next comes our list's current item. Last is the station
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
        case R.id.share:
            {
                String listeningText = "";
                String stationName = "";
                // The service's now-playing text is used whenever the service has a track, even
                // one from another list.
                if(audioService != null && audioService.hasTrack())
                {
                    stationName = audioService.getNowPlayingText();
                    if(stationName != null && stationName.length() > 0)
                    {
                        String noTrackText = getString(R.string.no_track);
                        if(!stationName.equals(noTrackText))
                            listeningText = getString(R.string.listening_to, stationName);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if(streamItem != null && streamItem.isShareable())
                    {
                        if(listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += streamItem.uri;
                    }
                } else
                if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem playingItem = playlist.getCurrentItem();
                    listeningText = buildListeningText(playingItem);
                }
                // Example: a service with no track and no current row in our list give
                // listening_to with the station name from AppInfo.
                if(listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to, 
                            AppInfo.getAppName(this, stationId));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningText);
                startActivity(intent);
                handled = true;
            }
            break;

        case R.id.stop:
            if(audioService != null)
            {
                Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent3);
            }
            handled = true;
            break;

        case R.id.goto_current_track:
            // This item only shows a notice.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // Saving the scroll position first lets the rebuilt list return to the same row when
            // refreshPlaylistAdapter runs.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Shuffle items set the mode without a toast and leave handled false, so the superclass
        // also sees the item.
        case R.id.shuffle_mode_on:
            Playlist.PlaylistOrder playlistMode = Playlist.PlaylistOrder.SHUFFLE;
            setPlaylistMode(playlistMode, null);
            break;

        case R.id.shuffle_mode_off:
            playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
            setPlaylistMode(playlistMode, null);
            break;

        // Repeat items need a list; without one they are passed on to the superclass.
        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    

	/**
	 * Scroll position and player state are saved on every pause for restoreListScroll and later
	 * loads.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
        retainingConfig = false;
    }

    
    /**
     * Runs before every show of a managed dialog. Dialog 2 is filled from the trackInfo fields.
     * Dialog 3 starts the fetch that suits the item: a stream's status goes through showTrackInfo,
     * a file's tags through Radio265883TrackInfoCallback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        
        super.onPrepareDialog(id, dialog);

        switch(id) {

            case 2:

                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, rule and text only when its field is non-empty and hides all three
                // otherwise, because the reused dialog may still hold the previous track's values.
                if (this.showingTrackInfo && trackInfoView != null) {

                    final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows track_has_no_title.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }                    
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }                    
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
					
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }                    
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }                    
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
					
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null) descLine.setVisibility(View.VISIBLE);
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the text's height
                            // is known; it restores the offset saved across recreation.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, Radio265883.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }                    
                    }
                    else {
                        if (descHeading != null) descHeading.setVisibility(View.GONE);
                        if (descLine != null) descLine.setVisibility(View.GONE);
                        if (descTextView != null) descTextView.setVisibility(View.GONE);
                    }
					
                }

                break;

            case 3:

                // Dialog 3 shown without an item reports the error through
                // Radio265883TrackInfoErrorRunnable.
                if (this.pendingTrackItem == null) {

                    if (handler != null) {
                        handler.post(new Radio265883TrackInfoErrorRunnable(this));
                    }
                } 
                else {

                    final AudioItem selItem = this.pendingTrackItem;
                    
                    // Live streams fetch status through CoverLoadTask unless their uri equals
                    // lastBadHtml, in which case the dialog opens at once with empty metadata.
                    if (selItem.type.isLive()) {

                        // If this is a new URL we haven't processed before
                        if (isNewTrackHtml(selItem.uri)) {

                            pendingTrackItem = selItem;

                            CoverLoadTask task = new CoverLoadTask(new Radio265883TrackDownloadListener(this, selItem));

                            infoTask = task;

                            // Get track info async
                            task.execute(new String[] { selItem.uri });
                            
                        } 
                        else {
                            
                            showTrackInfo(selItem, TrackMetadata.empty());
                        }
                    }
                    else {

                        pendingTrackItem = selItem;

                        InfoCallback listener = new Radio265883TrackInfoCallback(this, selItem);
                        
                        // Packaged asset files are read through a file descriptor; other items go
                        // to MetadataTask by uri.
                        if (selItem.isAsset()) {
                            
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            infoTask = task;

                            try {
                                
                                String uri = selItem.uri;
                                // Worked example: folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3". A null or empty folder, or no playlist, opens the
                                // uri as it is.
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                // openFd throws IOException for an asset it cannot open as a
                                // descriptor. The fetch is then abandoned, a toast names the
                                // track and the dialog shows the item's own fields.
                                AssetFileDescriptor fd = getAssets().openFd(uri);

                                task.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException ie) {
                                ie.printStackTrace();
                                
                                // Both fields are cleared so a later cancel and
                                // onSaveInstanceState see no fetch in progress.
                                infoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            String msg = getString(R.string.track_selection_exception, selItem.title);

                                            Toast.makeText(Radio265883.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    handler.post(new Radio265883ShowTrackInfoRunnable(this, selItem));
                                }
                            }
                        }
                        else {
                            
                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[] {selItem.uri });
                        }
                    }

                }

                break;

            default:
        }
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The request code is the sound request type from handleRingtonePermission. A first grant
     * result of 0 (PERMISSION_GRANTED) sends the job for the stored row with the mapped mode;
     * denial sends nothing. Pending state is cleared for every code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0)
                sendSetRingtoneIntent(pendingRingtoneType, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
                sendSetRingtoneIntent(pendingRingtoneType, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
                sendSetRingtoneIntent(pendingRingtoneType, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * AdHelper.refresh runs on restart only for expandable playlists.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
            AdHelper.refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Marks that state is being retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys onCreate reads back. The description's scroll offset is taken from the live
     * view only while dialog 2 shows; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds both services once per start, with the requested flags guarding against a second bind
     * while a connection is pending, registers the three local receivers, and refreshes the
     * playback UI. Both binds use BIND_AUTO_CREATE, so the services are created if they are not
     * running.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playbackPrefs = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.taltavia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            bindService(new Intent("com.taltavia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only while its field is null, and onStop nulls it after
        // unregistering, so registrations do not pile up across start and stop cycles.
        if(audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.taltavia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.taltavia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.taltavia.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.taltavia.Radio265883.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.taltavia.Radio265883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.taltavia.Radio265883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.taltavia.Radio265883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.taltavia.Radio265883.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        
        // Uses whatever service reference is held; onServiceConnected refreshes again once the
        // binding completes.
        updatePlaybackUi();
        
    }
    
    /**
     * An expandable list is saved unless a save is already running. Unbinding only after a bind
     * request avoids the IllegalArgumentException unbindService throws otherwise. Cached views are
     * cleared so they are looked up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Radio265883_PlaylistManager.isSaving(this))
            savePlaylist();
        // The cache pass is cancelled before the cache service is unbound, and stops at its next
        // isCancelled check.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Blinking and progress polling stop, and the time text is left visible for the next
        // start.
        if(blinkTimer != null)
            blinkTimer.stop();
        if(currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }
    
    /**
     * A swatch color other than -1 paints the controls bar; the text color then tints the controls
     * through applyThemeColors, where -1 again means deriving the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if(color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    

    /**
     * Supplies audio_main as the layout; onCreate expects it to hold the recycler view and the
     * music_controls stub.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    
    /**
     * Checks run in order: external storage mounted, list present, valid row, item not a live
     * stream, and for ringtones (mode 1) a phone present. Each failure shows a toast, most naming
     * the sound type. Success starts SetRingtoneService with the item, the list's folder and the
     * mode.
     */
    private void sendSetRingtoneIntent(int trackIndex, int mode) {
        
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(mode)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist != null) {
            
            AudioItem member = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            
            if (member != null) {
            
                // If current member is a stream, don't try to set track as ringtone
                if (member.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(mode)), Toast.LENGTH_LONG).show();
                    return;
                }
                
                if (!hasPhoneService()) {
                    if (mode == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_ITEM", member);
                intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.taltavia.SetRingtoneService.RINGTONE_TYPE", mode);
                startService(intent);
                
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        
    }

    
    /**
     * Looks the time view up on first use and writes nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String value) {
        
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(value);
        
    }
    
    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String value) {
        
        statusText = value;
        
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(value);
        
    }

    /**
     * Only 1, 2 and 4 are accepted; callers here map request types 1, 2 and 3 to those values.
     */
    private String getRingtoneTypeName(int mode) {

        int res;
        
        switch (mode) {
        case 1:
            res = R.string.ringtone;
            break;
        case 2:
            res = R.string.notification_sound;
            break;
        case 4:
            res = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(mode));
        }
        
        return getString(res);
    }
    
    /**
     * Moves our list's cursor first, then takes the item from the adapter; with no adapter or item
     * it stops there with the cursor already moved. With a service the list is handed over and the
     * play action started for pos. trackTitleView is cleared so updatePlaybackUi fetches the new
     * title; when not bound, a bind is requested with the play intent and the connection refreshes
     * the UI.
     */
    private void playTrackAt(int pos) {
        
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        
        if (item == null) {
            return;
        }
        
        if (audioService != null) {
            
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.taltavia.extra.TRACK_INDEX", pos);
            startService(serviceIntent);
            
            trackTitleView = null;
            
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }

        }
        
    }

    
}
