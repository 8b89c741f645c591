/*
 * Drives a radio playlist screen: it shows a playlist in a RecyclerView, hands that playlist to a
 * bound AudioService for playback, and mirrors the service's state in the play and pause buttons,
 * the time text, the seek bar and the list rows. The playlist is either built at once from
 * resource arrays or loaded and expanded by Radio236760_PlaylistManager, which answers through
 * local broadcasts handled by PlaylistManagerReceiver. The services are bound and the receivers
 * registered in onStart, then released in onStop. Auto-play needs both a connected service and a
 * playlist, so the connection callback and refreshPlaylistAdapter both check for it, and whichever
 * runs second starts playback. Track info flows from a context menu item through the progress
 * dialog's onPrepareDialog to a lookup task, then to showTrackInfo and the info dialog.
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
 * Serves as click listener for the transport buttons and as both adapter callbacks;
 * refreshPlaylistAdapter passes this activity to PlaylistAdapter in those roles.
 */
public class Radio236760 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean sEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * Keys in the "com.taltavia.AudioActivity" preferences file. They hold enum constant names,
     * which getShuffleMode and getRepeatMode turn back into constants with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in this activity's own getPreferences file, written by saveListState; restoreListScroll
     * reads listIndex back to scroll the list.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Request code for the system write-settings screen, tested in onActivityResult. It is kept
     * apart from 1 to 3, which serve as runtime permission request codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_ID = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open or pending
     * track-info dialog and the status text survive a restart.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    // Context menu group ids; 1-3 double as permission request codes
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * The group id of a context menu item selects the action in onContextItemSelected, and the
     * item id carries the playlist position it applies to.
     */
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO_ID_BASE = 6;
    private static final int CONTEXT_MENU_PLAY_AUDIO_ID_BASE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_AUDIO_ID_BASE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_AUDIO_ID_BASE = 13;
    private static final int CONTEXT_MENU_PLAY_DOWNLOADED_AUDIO_ID_BASE = 14;
    private static final int CONTEXT_MENU_STREAM_AUDIO_ID_BASE = 15;
    private static final int CONTEXT_MENU_PAUSE_STREAMING_ID_BASE = 16;
    private static final int CONTEXT_MENU_STOP_STREAMING_ID_BASE = 17;
    private static final int CONTEXT_MENU_TOGGLE_CACHE_AUDIO_ID_BASE = 18;
    private static final int CONTEXT_MENU_DELETE_FILE = 19;

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo, and the share paths pass it to
     * AppInfo.getAppName.
     */
    int themeIndex = -1;

    /**
     * Set when playlistConnection connects and cleared only in onDestroy, so it may still point at
     * the service after an unbind in onStop.
     */
    private AudioService audioService;
    /**
     * serviceBinding turns true when bindService is called and goes back to false in onStop, so
     * onStart never binds twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so each one is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcasts;

    /**
     * Cache-service counterparts of the audio binding flags; cacheConnection sets the service and
     * clears cacheLoader on disconnect.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private Playlist.PlaylistLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * The last uri rejected for live lookups; isNewBadHtml compares against it, and it is kept in
     * the saved state.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending, and it is
     * parcelled on save so the lookup is still known after a restart.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running lookup; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown by the info dialog. showTrackInfo sets them, onPrepareDialog shows each
     * non-empty one, and they are saved in the bundle.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Offset of the info dialog's scroll view, restored by a posted scrollTo once the view is laid
     * out.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog is confirmed or cancelled; saved so a restart
     * reopens it.
     */
    boolean showingTrackInfo;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
     * can show the spinner later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * onStop saves it and onRestart refreshes ads when set.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the one shown instead of queueing behind it.
     */
    private Toast toast = null;
    private String statusText;
    /**
     * Both start at this fixed value; applyToolbarTheme overwrites tintColorDark every time and
     * tintColor whenever a colour is passed or a toolbar theme resolves.
     */
    private int tintColor = -536870913;
    private int tintColorDark = -536870913;
    private int swatchColor;

    /**
     * Gate the context menu entries and the share action; with these values only the share entry
     * and the track-info entry are added.
     */
    private boolean showRingtoneItem = false;
    private boolean showNotificationItem = false;
    private boolean showAlarmItem = false;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * The playlist shown by the adapter; it may be swapped for the service's own instance when
     * both match, so the two share index and state.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView trackTitleView, currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * autoPlayPending is true on a fresh launch not from a notification; autoPlayTrackIndex comes
     * from the AutoPlayTrack extra. Both are one-shot and cleared once tried.
     */
    private boolean autoPlayPending;
    /**
     * The sound type and position of a ringtone-style action waiting on a permission; -1 means
     * nothing waits.
     */
    private int pendingSoundType = -1;
    private int pendingSoundIndex = -1;
    private int autoPlayTrackIndex = -1;
    /**
     * Flipped by each blink tick; the time view is shown when it is true and hidden when false.
     */
    private boolean blinkVisible = false;

    /**
     * Built during construction on the main thread, so posted work runs there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display at creation; -1 until onCreate reads it.
     */
    private int lastRotation = -1;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Radio236760_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Decided by the shared helper against the "material" key.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * @return true if this is a detail activity, false if a primary activity.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * On connect it stores the service, syncs the UI, then reconciles playlists: an empty service
     * gets this playlist, and a service already on this playlist lends its own instance to the
     * adapter. A service on another playlist is left alone. Any pending auto-play is tried last.
     */
    private final ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is taken from the binder's reference; the checks below allow for a null
            // result.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so it only updates the UI if the service
            // is already on this playlist.
            syncPlayerState();

            // Blink the time display while the current playlist is paused
            if (audioService != null && isPlayingCurrentPlaylist() && AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks is handed this playlist without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service's instance lets the list show the service's current
                    // index and state instead of a stale copy.
                    final boolean samePlaylist = playlist.matches(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play only starts from a stopped service, or one paused on another playlist.
                // For example a service paused on this playlist keeps its position, and one
                // playing anything is never interrupted.
                final boolean serviceOnThisPlaylist = playlist.matches(audioService.getPlaylist());
                final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !serviceOnThisPlaylist);
                // An explicit track index wins over plain auto-play; both flags are cleared
                // whether or not playback started, so a later reconnect does not replay.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1; // one-shot
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file, merges this screen's own cache file into it,
     * then starts the sync task. If the playlist is not loaded yet, the sync starts later from the
     * playlist broadcasts.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The current file is set before the merge so that mergeAndDelete has a target.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio236760_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The loader is dropped with the connection.
            cacheLoader = null;
        }
    };

    /**
     * True only when a service is bound, this activity has a playlist, and matches says the
     * service's playlist is this one. It gates every service-driven UI update, so broadcasts about
     * another playlist leave this screen alone. Whenever it returns true, audioService is
     * non-null.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            isCurrent = playlist.matches(servicePlaylist);
        }
        return isCurrent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets the content view, so the views below can be found.
        super.onCreate(savedInstanceState);

        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio236760_activity_title);

        // The media controls stub is swapped for the radio layout; with NO_ID the inflated root
        // keeps its own id instead of the stub's.
        ViewStub mediaControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControlsStub != null) {
            mediaControlsStub.setLayoutResource(R.layout.radio_controls);
            mediaControlsStub.setInflatedId(View.NO_ID);
            final View controlsView = mediaControlsStub.inflate();
            if (controlsView == null) {
                mediaControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when still null, the same lazy pattern used elsewhere, and
        // get this activity as click listener.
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

        // audio_main must contain R.id.recycler; it is used here and later without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getAccentColor(this);
        }

        // True when the info dialog was open or a lookup was pending; it forces a fresh playlist
        // load below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7HTML);
            pendingTrackInfo = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            if (pendingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString(STATE_TRACK_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved status text goes straight back into the title view.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean auto = false;
        boolean fromNotification = false;
        final Intent startIntent = getIntent();
        if (startIntent != null) {
            // The AutoPlayTrack extra is read on every creation, including restarts; the
            // service-state checks before playback keep a restart from interrupting playback.
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is wanted only on a fresh launch that did not come from a notification; a
        // rotation or notification tap shows the list without playing.
        if (savedInstanceState == null && !fromNotification) {
            auto = true;
        }

        autoPlayPending = auto;

        // When the manager is idle, an expandable playlist is loaded by the service and arrives
        // later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; otherwise the playlist is
        // built here from resource arrays.
        if (!Radio236760_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio236760_track_types, R.array.Radio236760_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillisecs = 86400000L; // 86,400,000 = 24 hours
                // With a zero maximum age the saved playlist is reloaded instead of served from a
                // recent copy while track info is being restored.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillisecs = 0L;
                }

                final Intent loadIntent = new Intent("com.taltavia.Radio236760.PlaylistManager.action.LOAD", null, this, Radio236760_PlaylistManager.class);
                loadIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236760_playlist.json");
                loadIntent.putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(loadIntent);
            }
            else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio236760/radio_playlist_5";
                // The fields below are set on the builder returned by withResources, which is the
                // one that builds the playlist.
                final Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio236760_track_files, R.array.Radio236760_track_titles, R.array.Radio236760_track_descriptions, R.array.Radio236760_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The stored shuffle mode applies at once; repeat starts OFF here.
                trackBuilder.order = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, tying the playlist to this screen.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // Creates or updates the adapter, restores the scroll position, and tries
                // auto-play if the service is already connected.
                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh start recomputes the flags and a restart keeps
            // the restored ones; an expansion in progress gets its spinner, deferred if the menu
            // is not built yet.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio236760_track_types, R.array.Radio236760_track_files);
            }
            if (Radio236760_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // With -1 the tint colours come from the toolbar theme, until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarTheme(-1);
    }

    /**
     * Looks the time view up lazily and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the order on this playlist and on the service's, which may be the same object, then
     * persists the constant name synchronously with commit. A toast shows only for a non-empty
     * message.
     */
    private void setShuffleMode(final Playlist.PlaylistOrder mode, final String toastMessage)
    {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.order = mode;
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Resolves the order by precedence: stored preference, then this playlist's order, then the
     * service's, then SEQUENTIAL. A stored name that is not a PlaylistOrder constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        Playlist.PlaylistOrder shuffleMode = null;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final String storedMode = prefs.getString(PREF_PLAYLIST_MODE, null);
            if (storedMode != null) {
                shuffleMode = Playlist.PlaylistOrder.valueOf(storedMode);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.order;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaylistOrder();
            }
            else {
                shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        final SharedPreferences prefs = getAppPreferences();
        final String storedMode = prefs != null ? prefs.getString(PREF_REPEAT_MODE, null) : null;
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the repeat mode to the service and this playlist, persists its name, and toasts a
     * non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.taltavia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds the share text for an item. For example title "Song", album "Live", no artist, year
     * "1999" gives "Song (Live, 1999)", followed by a space and the uri if the item is shareable.
     * Without a title the uri alone is used; a null item yields an empty argument. The result is
     * wrapped in the listening_to string.
     */
    private String getNowPlayingText(final AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                final String albumTitle = audioItem.album;
                final String albumArtist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                final boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Inside the brackets the parts keep the order album, artist, year, joined by ",
                // ".
                if (hasAlbumTitle || hasAlbumArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbumTitle) {
                        nowPlaying += albumTitle;
                        if (hasAlbumArtist) {
                            nowPlaying += ", " + albumArtist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbumArtist) {
                        nowPlaying += albumArtist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (audioItem.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else {
                nowPlaying = "";
                final String audioUriString = audioItem.uri;
                if (audioUriString != null && audioUriString.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of a ringtone-style action: without storage permission it asks, first through a
     * rationale dialog when Android suggests one, using the type as request code so
     * onRequestPermissionsResult can resume. With permission granted, the sound is set at once.
     */
    private void requestSoundPermissionAndSet(final int type, final int position)
    {
        // Stored first so the dialog and permission callbacks know which position to act on.
        pendingSoundType = type;
        pendingSoundIndex = position;
        final String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, write);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, write)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType equals the type here, so the request code
                                // matches one of the three cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio236760.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Maps the context group to the RingtoneManager type; any other type does nothing.
            switch (type) {
                case CONTEXT_MENU_SET_RINGTONE:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending action is finished, so both markers go back to -1.
            pendingSoundType = -1;
            pendingSoundIndex = -1;
        }
    }

    private boolean isNewBadHtml(final String html)
    {
        // True for any non-null uri that differs from lastBadHtml, so a null lastBadHtml lets
        // every non-null uri through.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Starts the cache sync once the cache service and the playlist are both there, unless it runs.
     */
    private void startCacheSyncTask()
    {
        if (cacheServiceBound && playlist != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // owner is set before execute because doInBackground reads the activity through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    private boolean isCachedFileAvailable(final String fileName)
    {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // service's path for it exists; CacheSyncTask calls it off the main thread.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to uiHandler so it runs
     * on the main thread whichever thread called in.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata result)
    {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not dismissed, so the next lookup builds a
                    // fresh one.
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    // A null or empty result keeps the bare item title and no listener figures.
                    if (result == null || result == TrackMetadata.empty()) {
                        trackTitle = audioItem.title;
                    }
                    else {
                        final String sep = System.getProperty("line.separator");
                        // With a song title, it goes below the item title after a blank line, so
                        // "Radio" and "Song" give "Radio", an empty line, then "Song".
                        trackTitle = result.getSongTitle().length() > 0 ? audioItem.title + sep + sep + result.getSongTitle() : audioItem.title;
                        // Five lines: online status, current and unique listeners, peak, maximum
                        // and bitrate, joined with the system line separator.
                        shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + sep + getString(R.string.metadata_max_listeners, result.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackShoutcast = shoutcastText;
                    // Cleared so that values from an earlier track do not linger in the reused
                    // dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;

                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies these fields into the views.
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * For the info dialog it shows each text section only when its text is non-empty, toggling
     * heading, divider and text together. For the progress dialog it starts the lookup for
     * pendingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            // When not showing, the views keep what they held before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title falls back to track_has_no_title rather than an empty
                    // header.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted because the view has not been laid out yet; it
                        // restores the offset saved across a restart, and only when the
                        // description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // Since pendingTrackInfo is saved in the bundle, the item is still known if this
            // dialog is prepared again after a restart.
            final AudioItem audioItem = pendingTrackInfo;
            if (audioItem != null) {
                // Live items use CoverLoadTask on their uri, unless that uri equals lastBadHtml,
                // in which case the dialog shows at once with empty metadata.
                if (audioItem.type.isLive()) {
                    final boolean canGetInfo = isNewBadHtml(audioItem.uri);
                    if (canGetInfo) {
                        pendingTrackInfo = audioItem;
                        final CoverLoadTask shoutcastTask = new CoverLoadTask(new Radio236760CoverListener(this, audioItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                // For other items, a callback built for this item receives the result.
                pendingTrackInfo = audioItem;
                final InfoCallback callback = new Radio236760InfoListener(this, audioItem);

                if (audioItem.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        final String fileName = audioItem.uri;
                        final String assetFolder = playlist != null ? playlist.folder : null;
                        // Folder "radio" and file "a.mp3" give "radio/a.mp3"; a null or empty
                        // folder gives "a.mp3" alone.
                        final String assetPath = assetFolder == null || "".equals(assetFolder) ? fileName : assetFolder + "/" + fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (final IOException e) {
                        // A missing asset still ends in the info dialog, with the item's own
                        // fields, so the user sees the title alone.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Radio236760DialogRunnable(this, audioItem));
                        }
                        return;
                    }
                }

                // Any item that is neither live nor an asset is read from its uri by MetadataTask.
                final MetadataTask remoteTask = new MetadataTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }

            // Nothing to look up, so the progress dialog is closed instead of spinning, and a toast
            // says that no track info came. The removal is posted so it happens after the current
            // showDialog call has finished.
            if (uiHandler != null) {
                uiHandler.post(new Radio236760ToastRunnable(this));
            }
        }
    }

    /**
     * Both dialogs are built once per showDialog cycle and reused until removed.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Build the dialog
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        // Clearing the flag on both OK and cancel keeps a later save from
                        // reopening the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancels the lookup and forgets the item, then removes the dialog so the
                        // next request prepares it from scratch; without a task nothing is reset.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Shows pause only when the flag is true and the service is on this playlist, otherwise play;
     * for example another screen's playlist playing still shows play here. The stop button is not
     * touched.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        boolean servicePlaying = false;
        if (playing && isPlayingCurrentPlaylist()) {
            servicePlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores null or empty text; the single Toast gets its text replaced and shown again.
     */
    private void showToast(final String toastText)
    {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 without a
     * playlist. Pause and stop only send actions when the service is bound. Previous and next go
     * through the service only when it is on this playlist; otherwise they move this playlist's
     * cursor and redraw.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        // playerType 3 is set on the service and sent as PLAYER_TYPE, the same
                        // value used everywhere this screen starts playback.
                        audioService.playerType = 3;
                        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        final int idx = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", idx);
                        playIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged by the stored mode.
                    if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, judged by this
                    // playlist's mode, or OFF without one.
                    final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Binds both services and registers the three receivers, each guarded so a repeated start does
     * nothing twice. It then syncs the UI, which only has an effect when a service reference is
     * still held from an earlier connection; otherwise the connection callback does it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent with PLAYER_TYPE 3 is only used to bind; BIND_AUTO_CREATE creates
            // the service if needed.
            final Intent playIntent = new Intent("com.taltavia.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("com.taltavia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.taltavia.broadcast.STATE_CHANGED");
            filter.addAction("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taltavia.broadcast.POSITION_CHANGED");
            filter.addAction("com.taltavia.broadcast.TRACK_CHANGED");
            filter.addAction("com.taltavia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcasts.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.taltavia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taltavia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcasts.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.taltavia.Radio236760.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taltavia.Radio236760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taltavia.Radio236760.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taltavia.Radio236760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taltavia.Radio236760.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcasts.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlayerState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Scrolls to the index saved by saveListState, or to the top when none is stored.
     */
    private void restoreListScroll()
    {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int startingIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startingIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, for example in an empty list.
     * With a playlist it also stores its playback state name and current index. commit writes
     * synchronously.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int firstCompleteElement = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteElement == RecyclerView.NO_POSITION) {
                firstCompleteElement = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Store the list scroll position
                    editor.putInt(PREF_LIST_INDEX, firstCompleteElement);

                    // Store the current player state and track index.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time with this activity as both listeners, and afterwards only
     * swaps its playlist. It restores the scroll, then tries pending auto-play under the same
     * rules as the connection callback, so it starts if the service connected first.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio236760));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Starts only from a stopped service, or one paused on another playlist, so a
                // paused track of this playlist is never restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1; // 1-shot
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets this playlist's index and reads the item through the adapter, so nothing happens before
     * refreshPlaylistAdapter has created one or without a bound service.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Nulling the title view makes syncPlayerState reload the now-playing text, since
                // it only writes the title when this view is null.
                trackTitleView = null;
                // When not bound, the play intent doubles as the bind intent; otherwise the UI
                // syncs at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerState();
                }
            }
        }
    }

    private void saveCurrentPlaylist()
    {
        // The playlist goes into the manager's static slot before the SAVE intent starts, because
        // the manager takes the playlist from there.
        final Intent saveIntent = new Intent("com.taltavia.Radio236760.PlaylistManager.action.SAVE", null, this, Radio236760_PlaylistManager.class);
        saveIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236760_playlist.json");
        Radio236760_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs a separate user grant; below that it is always
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        // Counts as present unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager
        // also counts as present.
        boolean telephonyAvailable = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyAvailable = false;
            }
        }
        return telephonyAvailable;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
        final String s = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(s);
    }

    private static String getAnalyticsEvent()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a base playlist with name, order, repeat and id into the manager's slot, asks the
     * manager to fill it from the resource arrays and save it afterwards, and shows the spinner.
     * The outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent("com.taltavia.Radio236760.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio236760_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio236760/radio_playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio236760_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.taltavia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio236760_track_files);
        expandIntent.putExtra("com.taltavia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio236760_track_titles);
        expandIntent.putExtra("com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio236760_track_descriptions);
        expandIntent.putExtra("com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio236760_track_types);
        expandIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236760_playlist.json");
        expandIntent.putExtra("com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Only acts when the service is on this playlist. It writes the title if the title view is
     * null, shows the position with -1 as "0:00", restarts the progress updater while playing, and
     * sets the buttons.
     */
    private void syncPlayerState()
    {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) { // changing tracks nulls out the title view
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                final int ms = audioService.getPosition();
                String timeText = "0:00";
                if (ms != -1) {
                    timeText = TimeFormatter.format(ms);
                }
                setCurrentTimeText(timeText);

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps repeated syncs from stacking several updaters.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Replaces the service's playlist with the given one, keeping the service's current track and state.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Playlists that are the same per sameAs need no index search. For others the
                // service's playlist must match the new one, or the service is left as it is.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if its item is still the service's current
                    // track; otherwise the track is looked up in the new list by item, then by
                    // uri. For example a current track at index 3 that moved to 5 in the new list
                    // gives 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so the list shows it playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinking()
    {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking()
    {
        // Forces the time view visible after stopping, so it does not stay hidden mid-blink; needs
        // the view to be found.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // Zeroes the seek bar, found lazily, and the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and playlist state are saved whenever the screen leaves the front.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled so its result does not arrive at a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. It then stops the progress
     * and blink updates and drops cached views so they are looked up afresh.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio236760_PlaylistManager.isSavingOrExpanding(this)) {
            saveCurrentPlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind counts too, because bindService was already called and must be matched by
        // unbindService.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcasts.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: with the grant, a pending action goes on to the
        // storage permission step; without it, the action is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_ID) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingSoundIndex != -1) {
                    requestSoundPermissionAndSet(pendingSoundType, pendingSoundIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the context groups, so the granted case sets that sound for the
        // remembered position. The pending markers are cleared afterwards in every case, including
        // denial.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfo != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfo);
        }

        outState.putString(STATE_LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // The offset is read from the live view so the restored dialog reopens where it was.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_TITLE, trackTitle);
        outState.putString(STATE_TRACK_ALBUM, trackAlbum);
        outState.putString(STATE_TRACK_ARTIST, trackArtist);
        outState.putString(STATE_TRACK_YEAR, trackYear);
        outState.putString(STATE_TRACK_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_TRACK_DESCRIPTION, trackDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is always shown in the toolbar with its icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when needed; a spinner requested before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, then asks the manager to rebuild the
            // playlist.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            // The shuffle items leave consumed false, so the base class also receives them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            // Shares what the service is playing, even from another playlist, unless its text
            // equals no_track; a shareable item adds its uri. Without a track, this playlist's
            // current item is used, and the app name is the last fallback.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    title = getNowPlayingText(audioItem);
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                consumed = true;
                break;
            }
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int selectedPosition)
    {
        // Items are added with the action as group and the position as item id; invalid positions
        // add nothing.
        if (playlist == null || !playlist.isValidIndex(selectedPosition)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(selectedPosition);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(CONTEXT_MENU_SHOW_TRACK_INFO_ID_BASE, selectedPosition, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony.
        if (showRingtoneItem && hasTelephony()) {
            menu.add(CONTEXT_MENU_SET_RINGTONE, selectedPosition, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationItem) {
            menu.add(CONTEXT_MENU_SET_NOTIFICATION, selectedPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmItem) {
            menu.add(CONTEXT_MENU_SET_ALARM, selectedPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareItem) {
            menu.add(CONTEXT_MENU_SHARE, selectedPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound after checking that storage is
     * mounted, a playlist exists, the index is valid and the item is not live. A ringtone also
     * needs telephony. Each failure shows a toast instead.
     */
    private void startSetRingtoneService(final int trackIndex, final int notificationType)
    {
        final boolean storageMounted = isExternalStorageMounted();
        if (storageMounted) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(notificationType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony()) {
                        if (notificationType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The item, the playlist's folder and the sound type go to SetRingtoneService,
                    // which does the work.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.taltavia.SetRingtoneService.RINGTONE_TYPE", notificationType);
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
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(notificationType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the action, then offers to open the write-settings page for the package given in
     * the uri; onActivityResult picks it up on return. Declining or cancelling clears the pending
     * markers.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        pendingSoundType = type;
        pendingSoundIndex = position;

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settings.setData(Uri.parse("package:com.taltavia"));
                        startActivityForResult(settings, WRITE_SETTINGS_PERMISSION_ID);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position; -1 marks an item this screen did not add, which
        // goes to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_SHARE: {
                if (showShareItem) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String title = getNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // The three sound groups first need write-settings access, then storage permission,
            // and only then start the service.
            case CONTEXT_MENU_SET_RINGTONE: {
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(CONTEXT_MENU_SET_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_SET_NOTIFICATION: {
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(CONTEXT_MENU_SET_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_SET_ALARM:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(CONTEXT_MENU_SET_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, position);
                    }
                }
                break;

            // Remembers the item and opens the progress dialog, whose onPrepareDialog starts the
            // lookup.
            case CONTEXT_MENU_SHOW_TRACK_INFO_ID_BASE: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfo = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case CONTEXT_MENU_PLAY_AUDIO_ID_BASE: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    // Downloads the track, then plays it. Two PendingIntents are built: one
                    // reloads this playlist from its JSON file, and the other plays the track.
                    // Each gets its own request code from IdGenerator, so neither is matched to
                    // an earlier one. Without a bound cache service, the download is requested
                    // through an intent instead.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // This request code is for the play PendingIntent; the load PendingIntent
                        // takes a second, separate one.
                        final int requestCode = IdGenerator.next();
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.taltavia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.taltavia.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.taltavia.extra.PLAYLIST_MANAGER_PREFIX", Radio236760_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.taltavia.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio236760_PlaylistManager.createLoadIntent(this, "Radio236760_playlist.json");
                        playIntent.putExtra("com.taltavia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                final Intent intent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.taltavia.extra.AUTOPLAY", true);
                                intent.putExtra("com.taltavia.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Both local and streamed playback go through playTrackAt.
            case CONTEXT_MENU_PLAY_DOWNLOADED_AUDIO_ID_BASE:
            case CONTEXT_MENU_STREAM_AUDIO_ID_BASE: {
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_PAUSE_STREAMING_ID_BASE: {
                // Pause and stop apply only when the position is the service's current track on
                // this playlist.
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case CONTEXT_MENU_STOP_STREAMING_ID_BASE: {
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Sets the stored playback position of the item to 0, and also resets the service's
            // position when it is the current track; the list redraws when anything changed.
            case CONTEXT_MENU_TOGGLE_CACHE_AUDIO_ID_BASE: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD_AUDIO_ID_BASE: {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_MENU_DOWNLOAD_AUDIO_ID_BASE: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Without a bound cache service the request goes through an intent to
                        // AudioCacheService instead.
                        if (cacheService == null) {
                            final Intent intent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.taltavia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_DELETE_FILE: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            final Intent intent = new Intent("com.taltavia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reconciles cache records with files on disk and with playback state in the background, and
     * returns a Boolean saying whether anything changed; onPostExecute then redraws the list. Each
     * loop checks isCancelled, so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio236760 owner;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean itemChanged = false;
            final Playlist currentPlaylist = owner.playlist;

            if (currentPlaylist != null && owner.cacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service bound, records are also checked against what is playing; without
                // one, only the file checks run.
                if (owner.audioService != null) {
                    final boolean isCurrentPlaylist = currentPlaylist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with an empty
                    // item, so no item counts as current.
                    final AudioItem current = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String key = audioItem.uri;
                            final boolean matchesCurrent = audioItem.matches(current);

                            if (owner.cacheService.hasItem(key)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(key);
                                // A kept record whose file is gone, or with caching off, loses its
                                // keep flag.
                                if (cacheItem.keep) {
                                    final boolean cached = cachingEnabled && owner.isCachedFileAvailable(cacheItem.filePath);
                                    if (!cached) {
                                        owner.cacheService.setItemFlag(key, false);
                                        itemChanged = true;
                                    }
                                }
                                else {
                                    // A downloaded record without the flag gets it when the file
                                    // is there, and falls back to NONE when it is not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean cached = cachingEnabled && owner.isCachedFileAvailable(cacheItem.filePath);
                                        if (cached) {
                                            owner.cacheService.setItemFlag(key, true);
                                        }
                                        else {
                                            owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        itemChanged = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records start downloading when auto-download is on,
                                // unless the item is live or not downloadable.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        owner.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record marked playing or streaming that is no longer the
                                    // service's current track becomes STOPPED.
                                    if (!isCurrentPlaylist || !matchesCurrent) {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            // The current track's record takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && matchesCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String key = audioItem.uri;

                            if (owner.cacheService.hasItem(key)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(key);
                                // A kept record with its file present is skipped without counting
                                // as a change.
                                if (cacheItem.keep) {
                                    final boolean cached = cachingEnabled && owner.isCachedFileAvailable(cacheItem.filePath);
                                    if (!cached) {
                                        owner.cacheService.setItemFlag(key, false);
                                    }
                                    else {
                                        // All is OK
                                        continue;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean cached = cachingEnabled && owner.isCachedFileAvailable(cacheItem.filePath);
                                        if (cached) {
                                            owner.cacheService.setItemFlag(key, true);
                                        }
                                        else {
                                            owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else {
                                        // All is OK
                                        continue;
                                    }
                                }

                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            else if (currentPlaylist != null) {
                final AudioCacheService service = owner.cacheService;
            }

            return itemChanged;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground returns a boxed Boolean, so the cast holds.
            final boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textRgb)
    {
        // A swatch of -1 keeps the controls' background; the text colour is applied either way.
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;

            final LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(textRgb);
    }

    /**
     * With -1, tintColor comes from the toolbar theme's primary colour when the attribute
     * resolves; otherwise the given colour is used. tintColorDark takes the theme's accent,
     * falling back to tintColor, and the play, pause and stop icons and the title and time texts
     * are tinted.
     */
    private void applyToolbarTheme(final int textRgb)
    {
        if (textRgb == -1) {
            final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            tintColor = textRgb;
        }

        tintColorDark = tintColor;
        final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), tintColor);
        }

        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView songTitleView = (TextView) findViewById(R.id.track_title);
        if (songTitleView != null) {
            songTitleView.setTextColor(tintColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }

        final ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Removes the spinner from the refresh item and cancels any deferred spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * With the menu built, the spinner goes into the refresh item at once; before that,
     * startProgressWhenReady is set so onCreateOptionsMenu shows it. For example an expansion
     * started in onCreate shows its spinner once the menu exists.
     */
    private void showRefreshAction()
    {
        final boolean menuItemReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        startProgressWhenReady = menuItemReady;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one with the stored repeat and shuffle modes applied, a failed load falls back to expanding
     * from resources, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String intentAction = intent.getAction();

            if ("com.taltavia.Radio236760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                boolean syncService = false;

                // Decided before the playlist is replaced, so it compares the service with the old
                // playlist, or accepts a service with none.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    syncService = true;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                final Playlist newlyLoaded = Radio236760_PlaylistManager.getCurrentPlaylist();
                if (newlyLoaded != null) {
                    playlist = newlyLoaded;
                    playlist.repeatMode = repeat;
                    playlist.order = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    startCacheSyncTask();
                    // Saved again so that the applied repeat and shuffle modes are stored with it.
                    saveCurrentPlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();

                    if (audioService != null && isPlayingCurrentPlaylist() && AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                        startBlinking();
                    }
                }
            }
            else if ("com.taltavia.Radio236760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No stored playlist could be loaded, so one is built from the resource arrays.
                expandPlaylist();
            }
            else if ("com.taltavia.Radio236760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean syncService = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    syncService = true;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                final Playlist newlyExpanded = Radio236760_PlaylistManager.getCurrentPlaylist();
                if (newlyExpanded != null) {
                    playlist = newlyExpanded;
                    playlist.repeatMode = repeat;
                    playlist.order = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    startCacheSyncTask();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner goes away even when the manager handed back no playlist.
                hideRefreshAction();
            }
            else if (!"com.taltavia.Radio236760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.taltavia.Radio236760.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                final String statusString = intent.getStringExtra("com.taltavia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in this screen's controls, but ignores all of them while
     * the service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String intentAction = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.taltavia.broadcast.STATE_CHANGED".equals(intentAction)) {
                String currentState = intent.getStringExtra("com.taltavia.extra.STATE");
                intent.getIntExtra("com.taltavia.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else, including null.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(currentState);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // zeroes the progress.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing restarts the progress updater through syncPlayerState.
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows show per-track state, so the list redraws after each state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.taltavia.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position is in milliseconds, as TimeFormatter expects; a missing extra
                    // gives 0, shown as the start.
                    final int seekPosition = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String songTitle = intent.getStringExtra("com.taltavia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real title arriving while stopped is blanked,
                // unless the no_track text is what is currently shown.
                if (songTitle != null && songTitle.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                songTitle = "";
                            }
                        }
                    }
                }
                else {
                    songTitle = getString(R.string.no_track);
                }
                setTrackTitleText(songTitle);
                return;
            }

            if (!"com.taltavia.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.taltavia.broadcast.ERROR".equals(intentAction)) {
                // Error messages are shown in the title slot.
                final String errorMessage = intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String intentAction = intent.getAction();

            if (!"com.taltavia.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.taltavia.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Each tick flips the time view; INVISIBLE keeps its space, so the controls do not shift while
     * blinking.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service's position once a second, rescheduling itself on the seek bar when there
     * is one, else on the time view, and only while the service plays. A position of -1 shows
     * "0:00", and the seek bar clamps it to 0.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    final int curDuration = audioService.getPosition();
                    if (curDuration != -1) {
                        seekBar.setProgress(curDuration);
                        setCurrentTimeText(TimeFormatter.format(curDuration));
                    }
                    else {
                        seekBar.setProgress(curDuration);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    final int curDuration = audioService.getPosition();
                    if (curDuration != -1) {
                        setCurrentTimeText(TimeFormatter.format(curDuration));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Records the text in statusText even when the view is missing, since the stop handling and
     * the saved state read it from there.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
}
