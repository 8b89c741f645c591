/*
 * Runs a radio playlist screen: a RecyclerView of tracks whose play, pause and stop controls drive
 * a bound AudioService, while CacheSyncTask reconciles a bound AudioCacheService with files on
 * disk and with the playback state. The playlist is either built at once from resource arrays or
 * requested from Radio265880_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns
 * into a new playlist field that is synced with the service. onStart binds both services and
 * registers the receivers; onStop saves, unbinds and unregisters. Auto-play is attempted once, by
 * whichever of onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a
 * service. Long-press menus carry the track index in the item id and the action in the group id.
 */
package com.taltavia;

import android.Manifest;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * The activity is its own click listener and its own track selection and context menu listener:
 * refreshPlaylistAdapter passes this for both adapter callbacks, so row taps arrive in
 * onTrackSelected and long presses in onTrackContextMenu.
 */
public class Radio265880 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of this activity; in this class it is only
     * asked whether the parent is reachable, using the "material" key.
     */
    private static AndromoActivity.ActivityHelper sharedDialogHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;

    private boolean retainedInstance;

    /**
     * Registered with the local broadcast manager in onStart for five playback actions and
     * unregistered in onStop, so it only runs while the activity is started. LocalBroadcastManager
     * delivers on the main thread, which is why it can touch views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // the broadcasted playlist is not for this activity, do not update the ui
                return;
            }

            // The state arrives as an enum constant name and is turned back with valueOf. A
            // missing extra (null) or a name with no matching constant makes valueOf throw, so the
            // sender must always put a valid PlaybackState name.
            if ("com.taltavia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.taltavia.extra.STATE");
                intent.getIntExtra("com.taltavia.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: its text is shown, the pause button replaces play,
                    // blinking stops with the time left visible, and the progress is reset to zero
                    // so the previous track's position does not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackUi also reschedules progressUpdater while the service plays,
                    // so the time keeps ticking after a resume.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The paused state is signalled by the blinking time rather than by a separate
                    // view; blinkTimer keeps toggling until a Preparing, Playing or Stopped
                    // broadcast, onStop or the receiver's owner stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // seekBar is not looked up in onCreate and onStop clears it, so a Stopped
                    // broadcast is the place where it is found again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared after a stop unless it shows the no-track message,
                        // which stays so the user still sees why nothing is playing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;

                }

                // Rows are redrawn after every state change so the adapter can reflect the new
                // state. recyclerView is set in onCreate before any receiver is registered, so it
                // is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.taltavia.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is read the same way in both branches; only the seek bar move
                // depends on seekBar having been found. The value is handed to
                // TimeFormatter.format for the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text is shown as the no-track message. A non-empty text is
                // blanked while the service is stopped, unless the title currently shows the
                // no-track message, so a stopped player does not show a stale track name.
                String nowPlayingText = intent.getStringExtra("com.taltavia.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);

            } else if (!"com.taltavia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.taltavia.broadcast.ERROR".equals(action)) {
                // Error messages reuse the title area; a broadcast without a message leaves the
                // title unchanged. TRACK_CHANGED is excluded from this branch and therefore takes
                // no action here.
                String errorMessage = intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.taltavia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.taltavia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from Radio265880_PlaylistManager. The playlist itself does not travel in the
     * intent; the receiver reads it from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.taltavia.Radio265880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist field before it is replaced. It is false when
                // no service is bound, and also when the service holds a playlist that does not
                // match; a bound service with no playlist counts as the same. Because a null
                // service makes it false, audioService is non-null whenever the branch below uses
                // it.
                boolean isSamePlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist) == false) {
                    isSamePlaylist = false;
                }

                // A loaded playlist always takes the modes from getRepeatMode and
                // getPlaylistOrder, whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistOrder();

                // If the manager has no playlist, nothing is replaced and the current list stays
                // on screen.
                Playlist newPlaylist = Radio265880_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // The service sync runs before the adapter refresh so the current index copied
                    // from the service is in place when rows are drawn.
                    syncPlaylistWithService(playlist);

                    // The cache sync only starts if the cache service is already bound; otherwise
                    // cacheConnection starts it later. savePlaylist writes the loaded list back
                    // with the repeat and order modes just applied.
                    refreshPlaylistAdapter();
                    startCacheSyncTask();
                    savePlaylist();

                    // When the service held this playlist or none, it is handed the new object so
                    // both sides work on one instance.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // updatePlaybackUi does not start the blink, so a paused service needs it
                    // started here too.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.taltavia.Radio265880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //expand the playlist
                expandPlaylist();

            } else if ("com.taltavia.Radio265880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding, and without the blink
                // restart. The refresh spinner is hidden even when the manager returned no
                // playlist.
                boolean isSamePlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist) == false) {
                    isSamePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistOrder();

                Playlist newPlaylist = Radio265880_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();
                    startCacheSyncTask();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();

            } else if (!"com.taltavia.Radio265880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.taltavia.Radio265880.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field of the same name. The status is parsed
                // with valueOf, so an unknown name throws; only ERROR_EXPANDING has an effect,
                // hiding the refresh spinner. PLAYLIST_SAVED falls outside this branch.
                String statusText = intent.getStringExtra("com.taltavia.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * onSaveInstanceState and shown again in onCreate.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, not on disconnect, so every use
     * checks it for null.
     */
    private AudioService audioService;
    /**
     * Connection for the playback service, bound in onStart and in playTrack when not yet bound,
     * and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference whose get() result is stored as is; the checks below
            // allow for it being null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists. If the service has none or an empty one, ours is
            // handed over with auto-play off. If the service's list matches ours, the activity
            // adopts the service's object, so its current index and state come from the service
            // and the adapter shows that same instance.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service has no playlist, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        // same playlist, take the service's
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // mayAutoPlay is true when the service is stopped, or paused on some other
                // playlist. For example, paused on this same playlist gives false, so reopening
                // the screen does not restart a paused track, and a playing service also gives
                // false.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                // An explicit track from the launch intent wins over plain auto-play; both
                // requests are cleared after one attempt, whether or not playback started, so a
                // later rebind does not replay.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStop still unbinds because serviceBindRequested may
            // remain set.
            serviceBound = false;
        }

    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // audio_cache.dat is made the current file before Radio265880_cache.dat is passed to
            // mergeAndDelete, and the sync task starts only after both calls so it reads the
            // resulting cache state.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio265880_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheLoader is dropped together with the lost connection.
            cacheLoader = null;
        }
    };

    // Starts the cache sync once the cache service and the playlist are both there, unless it runs.
    private void startCacheSyncTask() {
        if (cacheServiceBound && playlist != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // An AsyncTask instance can execute only once, so a finished task is replaced by a new
            // one, while a pending or running task is left alone and repeated calls do not stack
            // syncs. Both cacheConnection and the playlist receiver call this, and whichever runs
            // second actually starts the task.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;
    /**
     * Track index requested by the launching intent; -1 means none and is restored after one
     * auto-play attempt.
     */
    private int autoPlayTrack = -1;
    private Toast toast;
    private AudioCacheController cacheLoader;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart in
     * between does not bind again; onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    /**
     * True only for a fresh launch that did not come from the notification; cleared after the
     * first auto-play attempt.
     */
    private boolean autoPlayOnStart;
    private int toolbarColor;
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    /**
     * -1 marks it unset; onCreate fills it with the app's accent color, and it is passed to
     * AppInfo.getAppName when building share text.
     */
    int shareIconColor = -1;
    /**
     * Null until the options menu is created, and kept null when the refresh item is removed;
     * showRefreshProgress uses that to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be shown; onPrepareDialog fills the dialog only
     * when it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The trackInfo fields are filled by showTrackInfo, read by onPrepareDialog, and saved and
     * restored with the instance state so the dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set from the context menu, cleared when info is shown or
     * the progress dialog is cancelled, and saved across recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml to decide whether a live item's cover lookup runs; declared volatile
     * so a write made on any thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu shows the
     * spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh item stays in the options menu; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Hold the requested sound type (1 ringtone, 2 notification, 3 alarm) and the track index
     * across the permission dialog, the system settings screen and the runtime permission result;
     * -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * With these values the context menu offers share, and track info, but no ringtone,
     * notification or alarm entries, and onContextItemSelected ignores groups 1 to 3.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Both are replaced in applyToolbarColors, which onCreate calls.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo relies on this.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;

    // toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the flag, so the time view alternates between visible and
                // invisible on consecutive ticks.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedDialogHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265880_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The saved state is read before the playlist is requested because the playlist cache age
     * depends on whether track info was showing or pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio265880_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(-1);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after the controls stub is inflated so views added by that layout
        // can be found; later lookups in updatePlayPauseButtons repeat this lazily.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        // recyclerView must exist in the layout; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareIconColor == -1) {
            shareIconColor = AppInfo.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 means no track was requested; fromNotification blocks auto-play on start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, after a rotation savedInstanceState is non-null, so autoPlayOnStart is
        // false and the current playback is left alone.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, for instance during a recreation, no
        // new request is sent; the pending result still arrives through PlaylistManagerReceiver.
        boolean handleLoadPlaylist = !Radio265880_PlaylistManager.isLoadingOrExpanding(this);
        if (handleLoadPlaylist) {
            // Whether the playlist is expandable is judged from the track type and file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio265880_track_types, R.array.Radio265880_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist is used regardless of its age while track info is shown or pending
                long cacheMillis = (showingTrackInfo || pendingTrackItem != null) ? 0L : 24 * 60 * 60 * 1000L;
                // Outside the track-info case the maximum age computes to 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, one day; the file name and age travel as extras to the manager
                // service.
                Intent loadIntent = new Intent("com.taltavia.Radio265880.PlaylistManager.action.LOAD", null, this, Radio265880_PlaylistManager.class);
                loadIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265880_playlist.json");
                loadIntent.putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);
                startService(loadIntent);

            } else {
                // use simple playlist

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays, with repeat off and the stored order; its id is the
                // class name. The adapter is filled at once, with no manager round trip.
                expander.name = "Radio265880/radio_playlist_14";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio265880_track_files, R.array.Radio265880_track_titles, R.array.Radio265880_track_descriptions, R.array.Radio265880_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.order = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }

        } else {
            // On a fresh start the flags are recomputed; after a recreation the restored values
            // stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio265880_track_types, R.array.Radio265880_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu usually does not exist yet, so showRefreshProgress records the request and
            // onCreateOptionsMenu applies it.
            if (Radio265880_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 means no toolbar text color is known yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // The service is handed this playlist before the play action, so pressing play takes over
        // the service even if it held another list. A missing playlist plays index 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.taltavia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist the service moves to the previous or next
            // track; otherwise only the local playlist's current index moves and rows are redrawn,
            // without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
            // between the two and shows a toast.
            if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or null mode counts as
            // OFF. For example, from ONE_TRACK the next tap sets ALL_TRACKS and shows the
            // all-songs toast.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * Share is pinned to the toolbar or removed depending on shareVisible; the refresh item is
     * kept only when needRefreshAction is set and is remembered so the spinner can be swapped in
     * later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // result stays false and is handed to the base class's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, result);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The list scroll position is saved before expanding so the reloaded list can return
            // to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.share: {
                String nowPlayingText = "";
                // With a service track, the share text is the listening_to string with the
                // service's now-playing text, plus the item's uri when it is shareable; for
                // example title "Song" and a shareable uri give the formatted title followed by a
                // space and the uri. The no-track message is not shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described by
                    // getNowPlayingText.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to listening_to with the app name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, shareIconColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * onTrackContextMenu stores the track index in the item id and the action in the group id;
     * groups 11 to 19 cover download-and-play, download, cancel, play, pause, stop, restart and
     * delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // The sound groups need both the write-settings right and, in
            // setRingtoneWithPermission, the storage permission; the request methods remember the
            // group and index for when the user returns.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Shares one chosen row, using the same text rules as the toolbar share.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {

                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, shareIconColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only stores the item and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog for dialog 3.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Only downloadable, non-live items qualify. A PLAY intent for this track is wrapped
            // in a PendingIntent that the cache service receives with the download, together with
            // the playlist id, the manager prefix, the title and a pending LOAD intent so the
            // playlist can be reloaded.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLive() == false) {
                        // Separate request codes from IdGenerator.next keep the two PendingIntents
                        // apart: PendingIntents for the same component and action with the same
                        // code are matched regardless of extras, and flag 0 would reuse the
                        // existing one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String nowPlayingTitle = audioItem.title;
                        intent = new Intent("com.taltavia.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.taltavia.extra.TRACK_INDEX", index);
                        intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.taltavia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.taltavia.extra.PLAYLIST_MANAGER_PREFIX", Radio265880_PlaylistManager.getActionPrefix());
                        if (nowPlayingTitle != null && nowPlayingTitle.isEmpty() == false) {
                            intent.putExtra("com.taltavia.extra.TITLE", nowPlayingTitle);
                        }
                        Intent playlistIntent = Radio265880_PlaylistManager.createLoadIntent(this, "Radio265880_playlist.json");
                        intent.putExtra("com.taltavia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same
                            // PendingIntent and auto-play set.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                boolean autoPlay = true;
                                intent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.taltavia.extra.AUTOPLAY", autoPlay);
                                intent.putExtra("com.taltavia.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download without playing, for downloadable non-live items only.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLive() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.taltavia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; auto-play is switched off before the action is sent.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the current track, the service position and the cached position are both reset
            // to zero; for another track only the cached position is reset, which needs the cache
            // service. Rows are redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean serviceRestarted = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(index), 0);
                        }
                        serviceRestarted = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(index), 0);
                            serviceRestarted = true;
                        }
                    }

                    if (serviceRestarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or by starting the cache service
            // with a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.taltavia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed, even when its conditions did
        // nothing.
        return true;
    }

    /**
     * These are managed dialogs: each is created once, reused, and refilled by onPrepareDialog on
     * every show until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag so onPrepareDialog and
                        // onSaveInstanceState stop treating the dialog as shown.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                // Indeterminate progress dialog shown while track info loads.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup, forgets the pending item and
                        // removes the dialog so the next show builds a fresh one; with no task
                        // running the dialog is simply cancelled.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The track info fields are only applied while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows the has-no-title message instead.
                        tv.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, listener statistics and description each show their
                    // heading, divider and text only when non-empty; otherwise all three views are
                    // hidden, so empty sections leave no gap.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling at once could be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Dialog 3 starts the info lookup each time it is shown.
                final AudioItem audioItem = pendingTrackItem;
                // With nothing pending, the dialog is removed on a later message pass rather than
                // while it is being prepared, and a toast says that no track info came.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Radio265880TrackInfoErrorRunnable(this));
                    }

                } else if (audioItem.type.isLive()) {
                    // For a live item the uri is passed on as html. A cover lookup runs only when
                    // it differs from lastBadHtml; otherwise the dialog is filled straight away
                    // with empty metadata.
                    String html = audioItem.uri;

                    if (isNewHtml(html)) {
                        pendingTrackItem = audioItem;

                        CoverLoadTask coverTask = new CoverLoadTask(new Radio265880TrackDownloadListener(this, audioItem));
                        trackInfoTask = coverTask;
                        coverTask.execute(new String[]{html});

                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }

                } else {
                    // Non-live items are read by MetadataTask from their uri, or by
                    // AssetTrackInfoTask from a bundled asset; both report to the same callback.
                    pendingTrackItem = audioItem;
                    InfoCallback metadataHandler = new Radio265880TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset() == false) {
                        MetadataTask metadataTask = new MetadataTask(metadataHandler);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});

                    } else {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataHandler);
                        trackInfoTask = assetTask;
                        try {
                            // The asset path gets the playlist folder as prefix when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                            // folder leaves the uri alone.
                            String fileName = audioItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && "".equals(folderName) == false) {
                                fileName = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor assetFile = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{assetFile});

                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and Radio265880ShowTrackInfoRunnable is posted for the item instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio265880ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // These keys must match the ones read in onCreate, including "LastBad7Html".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // previously stored offset is not written at all and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Each service is bound at most once per start/stop cycle; the requested flags cover the
        // gap before the connection callback.
        if (serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.taltavia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheServiceBound == false && cacheBindRequested == false) {
            cacheBindRequested = true;
            bindService(new Intent("com.taltavia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls it
        // after unregistering, so no receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.taltavia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.taltavia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.taltavia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.taltavia.Radio265880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.taltavia.Radio265880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.taltavia.Radio265880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.taltavia.Radio265880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.taltavia.Radio265880.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Returns early unless the service reference is set and holds this playlist.
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        // List position and playback state are saved on every pause, not only on stop.
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the pending choice, then explains why the app needs to change system settings; OK
     * opens the system write-settings screen, whose result comes back to onActivityResult with
     * code 50. Cancel, back or the negative button clear the pending choice.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestValue = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The screen is opened for the package named in this uri.
                        intent.setData(Uri.parse("package:com.taltavia"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Second gate for the sound actions: external storage write permission. Denied with rationale
     * shows an explanation first; denied otherwise requests at once; granted sets the sound
     * immediately and clears the pending choice.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestValue = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, not the parameter, because the dialog callback
                                // runs later; the field still holds the group used as request
                                // code.
                                ActivityCompat.requestPermissions(Radio265880.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);

            } else {
                // The request code is the sound group, 1 to 3, so onRequestPermissionsResult can
                // map the answer back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Group 1 becomes a ringtone, 2 a notification sound and 3 an alarm sound.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * A grant sets the pending track as the matching sound type; a denial or empty result does
     * nothing. The pending choice is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * After the settings screen, a pending choice goes through setRingtoneWithPermission again,
     * which then checks the storage permission; without the write right the choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button constant.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Stop saves, then releases everything onStart acquired in reverse: the cache task, both
     * service bindings, the three receivers and the scheduled progress updates.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and not while the manager is itself saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio265880_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The blink stops with the time left visible, so the next start does not begin with a
        // hidden time.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Dropping the cached views forces fresh lookups; a null trackTitleView also makes
        // updatePlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // Any pending info lookup is cancelled so its result does not arrive for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A background of -1 leaves the controls' color unchanged; the text color is applied either
     * way, with -1 meaning the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The time view is looked up lazily on first use and again after onStop clears nothing for it,
     * so a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A device without a telephony manager is treated as having telephony; only a phone type of
     * NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 apps could write system settings without this check, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Without the menu item the request is only remembered; for example a call from onCreate sets
     * startProgressWhenReady, and onCreateOptionsMenu later shows the spinner.
     */
    private void showRefreshProgress() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * May be called from the info tasks' callbacks; the task and pending item are cleared at once,
     * while the dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem audioItem2 = audioItem;
            final TrackMetadata metadata2 = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Metadata equal by identity to TrackMetadata.empty() counts as none, so only
                    // the item title is shown.
                    if (metadata2 == null || metadata2 == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem2.title;
                        shoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // With a song title the text is the item title, two line breaks, then the
                        // song; for example "Station" and "Song" give "Station", a blank line and
                        // "Song".
                        trackInfoTitle = (metadata2.getSongTitle().length() > 0) ? audioItem2.title + eol + eol + metadata2.getSongTitle() : audioItem2.title;
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each from its formatted resource string.
                        shoutcast = getString(metadata2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol + getString(R.string.metadata_current_listeners, metadata2.currentListeners, metadata2.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, metadata2.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, metadata2.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, metadata2.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are not known for these items, so their sections are
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem2.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem2.uri);
                }
            });
        }
    }

    /**
     * Player modes live in this named preference file, separate from the per-activity file used
     * for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.taltavia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, then the local playlist's order, then the service's, and
     * SEQUENTIAL last. A stored name with no matching constant makes valueOf throw.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        Playlist.PlaylistOrder playlistOrder = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String orderName = preferences.getString("PLAYLIST_MODE", null);
            if (orderName != null) {
                playlistOrder = Playlist.PlaylistOrder.valueOf(orderName);
            }
        }
        if (playlistOrder == null) {
            if (playlist != null) {
                playlistOrder = playlist.order;
            } else if (audioService != null) {
                playlistOrder = audioService.getPlaylistOrder();
            } else {
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playlistOrder;
    }

    /**
     * A missing preference means OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        String modeName = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Uses the per-activity preferences written by saveListState; with nothing stored it scrolls
     * to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int firstVisibleItem = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. The auto-play part mirrors onServiceConnected for the case where the service
     * connected before the playlist arrived.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265880));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist == null || audioService == null) {
            return;
        }

        // A requested track wins over plain auto-play; both flags are cleared after one attempt.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            // Playback starts only when the service is stopped, or when it is paused on some other
            // playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;

        } else {
            if (!autoPlayOnStart) {
                return;
            }
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        }
        autoPlayOnStart = false;

    }

    /**
     * Seeds the manager's static current playlist with a shell carrying name, order, repeat mode
     * and id, then sends the four resource array ids so the manager builds the tracks and saves
     * them to the JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.taltavia.Radio265880.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265880_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio265880/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio265880_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265880_track_files);
        intent.putExtra("com.taltavia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265880_track_titles);
        intent.putExtra("com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265880_track_descriptions);
        intent.putExtra("com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265880_track_types);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265880_playlist.json");
        intent.putExtra("com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The index is set before the row lookup, so it sticks even when playback cannot start because
     * the row or service is missing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        // The item is read from the adapter, so an adapter that does not exist yet aborts
        // playback.
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", index);
        startService(playIntent);
        // Clearing the cached title view makes updatePlaybackUi reload the title for the new
        // track.
        trackTitleView = null;

        // When the service is not bound, the play intent is reused to bind; the connection
        // callback then refreshes the UI.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);

        } else {
            updatePlaybackUi();
        }
    }

    /**
     * The first fully visible row is stored; -1, when no row is fully visible or the list is
     * empty, is stored as 0. The playlist's state name and current index are stored alongside.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        boolean hasTrack = audioService.hasTrack();

        if (hasTrack) {
            // The title is taken from the service only when no title view is cached yet, which is
            // the case after playTrack or onStop.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && currentTimeView != null) {
                // Pending updates are removed before the next one is posted 1000 ms later, so only
                // one update chain runs.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager reads the playlist from its static slot, so it must be set before the service
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.taltavia.Radio265880.PlaylistManager.action.SAVE", null, this, Radio265880_PlaylistManager.class);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265880_playlist.json");
        Radio265880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // With no service playlist, the new list is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service still holds the activity's old playlist object, no index search
                // happens. Otherwise a service list that does not match the new one stops the
                // sync, and nothing is handed over.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if its item is the service's current item;
                    // otherwise the current item is searched in the new list by item, then by uri.
                    // For example, a current uri found at row 3 selects index 3; a failed search
                    // leaves the index untouched.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The service's playback state is copied so the new list shows the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Compares playlists only, so it is also true while the service is paused or stopped on this
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        // "This playlist" means the service holds a playlist that matches accepts as the
        // activity's.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Refreshes the time each second while the service plays and reposts itself on the seek bar
     * when it exists, otherwise on the time view; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The chain ends once the service stops playing; updatePlaybackUi starts
                        // it again.
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    int position = audioService.getPosition();
                    seekBar.setProgress(position);
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Pause shows only when the argument is true and the service holds this playlist; otherwise
     * play shows. For example, a Paused broadcast passes false, so play appears.
     */
    private void updatePlayPauseButtons(boolean isShowingPause) {
        boolean isPlaying = (isShowingPause && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row index as item id and its action as group id, which
     * onContextItemSelected reads back. An invalid index adds no entries. The ringtone entry also
     * needs telephony.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int index) {
        AudioItem audioItem;
        if (playlist != null && playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A titled item gets its details in parentheses: title "Song", artist "A", year "1999" and no
     * album give "Song (A, 1999)", followed by a space and the uri when shareable. An untitled
     * item uses its uri alone; a null item gives an empty title.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title == null || title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Checks run in order: storage mounted, playlist present, item present, not live, and
     * telephony for ringtones, each failure showing its own toast. Then SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;

        } else if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;

                } else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.taltavia.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * statusText is updated even when the view is missing, so the text survives recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A textColor of -1 takes the toolbar theme's primary color when the theme attribute resolves,
     * else keeps the previous iconColor. Play, pause and stop icons and both texts are tinted with
     * it.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            iconColor = textColor;
        }
        accentColor = iconColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }

        ImageView playTintView = (ImageView) findViewById(R.id.play);
        if (playTintView != null) {
            playTintView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseTintView = (ImageView) findViewById(R.id.pause);
        if (pauseTintView != null) {
            pauseTintView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopTintView = (ImageView) findViewById(R.id.stop);
        if (stopTintView != null) {
            stopTintView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused so quick repeated taps replace its text instead of queueing toasts;
     * empty or null texts are skipped.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Null is never new; any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && html.equals(lastBadHtml) == false);
    }

    /**
     * The mode goes to the service, the local playlist and the preferences, so playlists loaded
     * later pick it up through getRepeatMode. Menu items pass a null message, so only the button
     * shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The order is set on the local and the service playlist objects, which may be one instance,
     * and stored for getPlaylistOrder.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String s) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and with the
     * playback state, then tells the UI whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio265880 activity;

        @Override
        protected final Object doInBackground(Object[] array) {
            // Fields of the activity are read from the background thread; cancellation is checked
            // once per item.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = currentPlaylist.matches(activity.audioService.getPlaylist());
                    // The service's current item is used only when it plays this playlist;
                    // otherwise AudioItem.empty() is compared instead.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistItemCount = currentPlaylist.size();
                    changed = false;

                    for (int playlistIndex = 0; playlistIndex < playlistItemCount && isCancelled() == false; playlistIndex++) {
                        AudioItem playlistItem = currentPlaylist.getItem(playlistIndex);

                        if (playlistItem == null) {
                            continue;
                        }

                        String fromUri = playlistItem.uri;
                        boolean isSameTrack = playlistItem.matches(currentItem);

                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem item = activity.audioCacheService.getItem(fromUri);

                            // Kept entries lose their flag when caching is off or the file is
                            // gone. Downloaded entries that are not kept gain the flag when the
                            // file exists, or fall back to NONE.
                            if (item.keep) {
                                if (allowCache == false || activity.audioCacheService == null
                                        || item.filePath == null || item.filePath.length() <= 0
                                        || new File(activity.audioCacheService.getFilePath(item.filePath)).exists() == false) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }

                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCache && activity.audioCacheService != null
                                        && item.filePath != null && item.filePath.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(item.filePath)).exists()) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);

                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState itemState = item.state;

                            // Queued entries are downloaded when auto-download is on, for
                            // downloadable non-live items only.
                            if (downloadEnabled && itemState == CacheItem.CacheState.QUEUED) {

                                if (playlistItem.isDownloadable() && playlistItem.type.isLive() == false) {
                                    activity.audioCacheService.downloadFile(playlistItem.uri);
                                }

                            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (isSamePlaylist == false || isSameTrack == false)) {
                                // marked as playing although another track is playing
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while playing, PAUSED while
                        // paused, and is left alone otherwise.
                        if (isSamePlaylist && isSameTrack) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }

                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(fromUri, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playback states are
                    // written.
                    int itemCount = currentPlaylist.size();
                    changed = false;

                    for (int playlistIndex = 0; playlistIndex < itemCount && isCancelled() == false; playlistIndex++) {
                        AudioItem playlistItem = currentPlaylist.getItem(playlistIndex);

                        if (playlistItem == null) {
                            continue;
                        }

                        String fromUri = playlistItem.uri;

                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem item = activity.audioCacheService.getItem(fromUri);

                            // A kept entry with an existing file is left alone; otherwise its flag
                            // is cleared.
                            if (item.keep) {
                                if (allowCache && activity.audioCacheService != null
                                        && item.filePath != null && item.filePath.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(item.filePath)).exists()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(fromUri, false);

                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (allowCache && activity.audioCacheService != null
                                        && item.filePath != null && item.filePath.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(item.filePath)).exists()) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);

                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // changed is boxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object param1) {
            Boolean changed = (Boolean) param1;
            if (isCancelled() == false && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

}
