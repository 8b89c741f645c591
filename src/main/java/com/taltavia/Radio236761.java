/*
 * An activity that lists a radio playlist in a RecyclerView and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download records. onCreate either
 * builds the playlist at once from resource arrays or asks Radio236761_PlaylistManager to load and
 * expand it; results come back as local broadcasts to receivers that onStart registers and onStop
 * removes. The player connection, the PlaylistManagerReceiver and refreshPlaylistAdapter all run
 * the same auto-play check, so whichever of service and playlist arrives second starts the first
 * track. A per-track context menu offers track info, sharing and ringtone, notification or alarm
 * sound setting; permission prompts keep the pending request in permissionRequestType and
 * permissionItemIndex across the system callbacks. Playback commands go to the service as
 * startService intents, with the service reference used only for state queries and list hand-over.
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
 * Acts as the click listener for the play, pause and stop buttons and as both adapter callbacks,
 * because refreshPlaylistAdapter passes this activity to the PlaylistAdapter constructor for
 * selection and context-menu events.
 */
public class Radio236761 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Returned by isToolbarEnabled; no code in this class reassigns it, so that method reports
     * true for every instance.
     */
    private static boolean enabled = true;
    /**
     * Shared by all instances and used only by isParentReachable, which passes this activity and
     * the fixed "material" key to it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a stopped player should blank the title.
     */
    private String statusText;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP1 = 1;
    /**
     * Group ids tell onContextItemSelected which action an entry stands for; every entry added
     * under them uses the track position as its item id, so the handler recovers the track from
     * item.getItemId().
     */
    private static final int CONTEXT_MENU_GROUP2 = 2;
    private static final int CONTEXT_MENU_GROUP3 = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAYLIST = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_ALT = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_CACHE = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs: the track-info dialog and the progress dialog shown while its
     * data is fetched; both go through showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; it is kept apart from the permission
     * request codes 1 to 3, which onRequestPermissionsResult handles instead of onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Bundle keys for the track-info dialog contents, written in onSaveInstanceState and read back
     * in onCreate, so a dialog that the framework re-shows after recreation can be filled again by
     * onPrepareDialog.
     */
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key in this activity's own preferences for the first fully visible row, written by
     * saveListState and read by restoreListScroll; it is stored separately from the shuffle and
     * repeat settings held in getAudioPreferences.
     */
    private static final String ITEM_LIST_INDEX = "listIndex";

    /**
     * Set from a real swatch colour in onToolbarSwatchReady and painted behind the music_controls
     * layout.
     */
    private int toolbarSwatchColor;
    /**
     * Null until onServiceConnected and set back to null in onDestroy; most handlers check it
     * before sending commands.
     */
    private AudioService audioService;
    /**
     * serviceBound is set on connect; serviceBindPending is set just before bindService so onStart
     * does not bind a second time while a connection is outstanding. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindPending;
    private AudioServiceReceiver audioReceiver;
    /**
     * Same pattern as the player fields: the cache service reference plus a bound flag and a
     * pending flag that keep onStart from binding twice.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindPending;
	/**
	 * Created at the top of onCreate, so it exists before onStart registers the three receivers on
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * List currently shown; it is replaced by the PlaylistManagerReceiver and, when equal to the
	 * service's list, by the service's own instance in onServiceConnected.
	 */
	private Playlist playlist;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
    private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog: showTrackInfo fills them, onPrepareDialog reads them, and
	 * the instance-state methods carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a request is outstanding. showTrackInfo
	 * drops any result that arrives after it has been cleared by the cancel listener or onDestroy.
	 */
	AudioItem pendingAudioItem;
    /**
     * Background fetch for the track-info dialog; cancelled by the progress dialog's cancel
     * listener and by onDestroy.
     */
    TrackInfoTask infoTask;
	/**
	 * URL compared by isNewHtml; a live item whose URI equals it skips the network fetch. It is
	 * saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Only set in onCreateOptionsMenu when needRefreshAction is true; null means there is no
     * refresh item to put a spinner on.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Records that showRefreshSpinner ran before the menu existed, so onCreateOptionsMenu starts
	 * the spinner once the refresh item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * is expandable and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; both close paths clear it, and onPrepareDialog
	 * fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays; it chooses between the
     * manager load and the static list in onCreate, triggers a save in onStop and an ad refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Both views are looked up lazily by setTrackTitle and setTimeText; onStop clears
     * trackTitleView and playTrack clears it too, so updatePlaybackUi writes the service's title
     * again on the next pass.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private AudioCacheController pendingLoad;
    /**
     * True only for a fresh launch not opened from a notification; the first place that sees both
     * service and playlist consumes it and plays track 0 if allowed.
     */
    private boolean autoPlayPending;

    // Customizable parameters
    int themeColor = -1;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and track position of a ringtone request
     * waiting on a permission; -1 in both means nothing is pending. They are cleared on every
     * result, refusal or cancel.
     */
    private int permissionRequestType = -1;
    private int permissionItemIndex = -1;
    // Customizable parameters - end

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * At most one reconciliation runs at a time; startCacheTask creates a new task only when this
     * is null or finished, and onStop cancels and drops it.
     */
    private TrackCacheTask cacheTask;
    /**
     * Created once and reused, so quick taps on shuffle or repeat replace the text of one toast
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Starting colours; applyToolbarTheme overwrites controlColor from the theme or the swatch and
     * tints the play, pause and stop buttons and the two text views with it.
     */
    private int controlColor = 0xdfffffff;
    private int accentToolbarColor = 0xdfffffff;

	/**
	 * Feature switches checked twice: once when building the context menu and again when handling
	 * the selection, so an item is neither offered nor acted on while its switch is off.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Chooses in onCreateOptionsMenu between pinning the share item in the toolbar with its icon
	 * and removing it from the menu.
	 */
	private boolean shareMenuShown = true;
	/**
	 * Flipped on every blinker tick, so the elapsed-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; background callbacks use it to run dialog and
     * UI work there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 when absent; it takes precedence over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    /** Handles manual service binding */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its serviceReference is read through get(),
            // which can yield null, and the null checks below allow for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Initialize UI with service's state and track that is currently loaded, if any
            updatePlaybackUi();
            // When the service is already paused on this playlist, the elapsed time starts
            // blinking again so the paused state shows after the activity reattaches.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Reconciles the two lists: an empty service takes ours; a service holding an equal
            // list keeps its instance and we adopt it; a service on some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    // setAutoPlay(false) keeps the service from starting by itself; whether to
                    // play is decided by the auto-play checks just below.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(p)) {
                    // Adopting the service's instance makes the adapter show the service's current
                    // index and state instead of a stale copy.
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(p);
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Example: service paused on another list gives true, so our track may start;
                // paused on this same list gives false, so resuming is left to the user; playing
                // gives false.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // An explicit index from the intent wins over the default of track 0; both flags
                // are cleared even when playback was not allowed, so the check fires at most once.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is read through the same binder shape as the player service.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Sets the cache record file first, then merges this activity's own record file into
            // it before the reconciliation task reads the records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio236761_cache.dat");
            // Does nothing until the playlist exists; in that case the PlaylistManagerReceiver
            // starts the task once the list arrives.
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the pending load because the service it referred to is gone.
            pendingLoad = null;
        }
    };

    /**
     * The OK button and the cancel path both clear showingTrackInfo, so later onPrepareDialog
     * calls and saved state no longer treat the dialog as open.
     */
    private DialogInterface.OnClickListener closeTrackInfoListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface _dialog, int _which) {
            showingTrackInfo = false;
        }

    };

    private DialogInterface.OnCancelListener closeTrackInfoOnCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface arg0) {
            showingTrackInfo = false;
        }

    };

    // Blinks the elapsed time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Polls the service once a second while it is playing and reposts itself; position -1 means no
     * position and shows "0:00". It stops when the service is null or no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // onDestroy sets audioService to null, so a pending post ends here instead of calling
            // a dropped service.
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // Reschedules only while playing, so pause or stop ends the loop until
                // updatePlaybackUi posts it again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            // Hands the current list to the service and plays its current index; with no playlist
            // the index is 0 and the service receives a null list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                // Play, pause and stop are sent with startService rather than called directly,
                // using the action strings the service itself reports.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio236761.this, audioService.getClass());
                playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio236761.this, audioService.getClass());
                startService(pauseIntent);
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio236761.this, audioService.getClass());
                startService(stopIntent);
            }
            return;
        }
        if (id == R.id.prev) {
            // When the service plays this list it moves to the neighbouring track; otherwise only
            // the list's cursor moves and the rows are redrawn, with no playback started.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, Radio236761.this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(Radio236761.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio236761.this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(Radio236761.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.indicator_shuffle) {
            // The stored preference decides the current mode, so the toggle works even before any
            // playlist is loaded.
            if (getCurrentPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
            return;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // Builds the menu for one row: the title header and track-info entry need a real item, and
        // each optional action is added only when its switch is on, with ringtone also needing a
        // phone radio.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony())
            menu.add(CONTEXT_MENU_GROUP1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(CONTEXT_MENU_GROUP2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(CONTEXT_MENU_GROUP3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio236761_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return enabled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the system write-settings screen the grant is checked directly instead
        // of through resultCode; when granted the stored request continues to the
        // storage-permission step, otherwise it is forgotten.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestType != -1 && permissionItemIndex != -1) {
                        saveTrackWithPermission(permissionRequestType, permissionItemIndex);
                    }
                }
                else {
                    permissionRequestType = -1;
                    permissionItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Called when the Activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Refreshed from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        //-- service connections
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent startIntent = new Intent("com.taltavia.audio.action.START", null, Radio236761.this, AudioService.class);
            startIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection callback merges record files and
        // starts reconciliation.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent("com.taltavia.AudioCache.action.START", null, Radio236761.this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        //-- broadcast receivers
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.taltavia.broadcast.STATE_CHANGED");
            filter.addAction("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taltavia.broadcast.POSITION_CHANGED");
            filter.addAction("com.taltavia.broadcast.TRACK_CHANGED");
            filter.addAction("com.taltavia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        // Ringtone service receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.taltavia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taltavia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Playlist manager service receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.taltavia.Radio236761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taltavia.Radio236761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taltavia.Radio236761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taltavia.Radio236761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taltavia.Radio236761.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Does nothing until the service is bound; onServiceConnected calls it again with the real
        // state.
        updatePlaybackUi();
    }

    /*
     * Called when the system detects that this Activity is now visible.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * Called when the Activity must be paused because another Activity has been resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row and the current track before the activity loses focus, so
        // restoreListScroll can return to that row later.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     * Starts the cache reconciliation once the cache service and the playlist are both there,
     * unless one is still running.
     */
    private void startCacheTask() {
        // Needs both the bound cache service and a playlist, and never runs two tasks together; it
        // is called from the cache connection and from both playlist-manager results.
        if (cacheBound && playlist != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new TrackCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /*
     * Called when the Activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the current playlist
        if (playlistExpandable && !Radio236761_PlaylistManager.isSaving(this))
            savePlaylist();
        // Cancelling makes the task's loop stop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind the player service
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }
        // Unregister the broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the once-a-second poll and the blinking, and forces the time view visible so it is
        // not left hidden.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes match the request types from saveTrackWithPermission; type 3 (alarm)
        // becomes ringtone type 4 here, the value getRingtoneTypeLabel and startSetRingtone
        // expect.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(permissionItemIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every request code, granted or not, including codes
        // passed on to super.
        permissionRequestType = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int _backgroundColor, int _controlColor) {
        // A background of -1 means no swatch colour; the controls are still themed, and a control
        // colour of -1 makes applyToolbarTheme take its colour from the theme.
        if (_backgroundColor != -1) {
            toolbarSwatchColor = _backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(_controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Override this method in a subclass to inflate a custom view */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before anything that registers receivers or starts services that reply by
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio236761_activity_title);
        // Custom control layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Listen for button clicks
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The recycler view must exist in the layout; it is used below and elsewhere without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means no theme colour was set, so the app accent colour is used; it feeds the app
        // name in the share fallback text.
        if (themeColor == -1)
            themeColor = AppInfo.getAccentColor(this);
        boolean showTrackInfo = false;
        // A restored pendingAudioItem means a track-info fetch was in progress, so showTrackInfo
        // is set locally, which makes the playlist load below ask for a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean viaNotification = false;
        if (intent != null) {
            // A notification launch and an explicit AutoPlayTrack index both come from the
            // starting intent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            viaNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: after a rotation savedInstanceState is non-null, so autoPlayPending is false
        // and rotating does not restart playback.
        autoPlayPending = (savedInstanceState == null && !viaNotification);
        // If the manager is already loading, for example across a rotation, no second load starts;
        // its broadcast will deliver the list.
        if (!Radio236761_PlaylistManager.isLoading(Radio236761.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio236761_track_types, R.array.Radio236761_track_files);
            if (playlistExpandable) {
                // Online play list must always be loaded dynamically - determine expiration date
                long maxAge = (showingTrackInfo || showTrackInfo) ?  0 : 86400000L;  // 1 day
                needRefreshAction = true;
                // Load the play list and then expand it
                Intent plIntent = new Intent("com.taltavia.Radio236761.PlaylistManager.action.LOAD", null, this, Radio236761_PlaylistManager.class);
                plIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236761_playlist.json");
                plIntent.putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(plIntent);
            }
            else {
                // Load up a static play list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio236761/radio_playlist_6";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio236761_track_files, R.array.Radio236761_track_titles, R.array.Radio236761_track_descriptions, R.array.Radio236761_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.order = getCurrentPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // Creates the adapter and runs the auto-play check, which only acts if the service
                // is already bound.
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh create the flags are computed again; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio236761_track_types, R.array.Radio236761_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is requested now, and if the menu is not built yet showRefreshSpinner
            // leaves startProgressWhenReady set for onCreateOptionsMenu.
            if (Radio236761_PlaylistManager.isExpanding(Radio236761.this)) {
                showRefreshSpinner();
            }
        }
        // Volume controls affect the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Start the ad
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is kept in lastRotation.
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
            lastRotation = disp.getRotation();
        // Colours the controls from the theme until onToolbarSwatchReady supplies a swatch colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // The view is kept in trackInfoView because managed dialogs are created once and
                // then only prepared; onPrepareDialog and onSaveInstanceState reach into it.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio236761.this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, closeTrackInfoListener)
                        .setOnCancelListener(closeTrackInfoOnCancelListener)
                        .create();
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling stops the fetch and clears pendingAudioItem so a late result is
                // ignored; removeDialog makes the next showDialog build a fresh dialog.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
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
        if (id == DIALOG_ID_TRACK_INFO) {
            // Each section (artist, album, year, stream info, description) is shown with its
            // heading and divider only when its text is non-empty; otherwise all three are GONE.
            // Example: showTrackInfo leaves artist "", so the artist section is hidden.
            if (showingTrackInfo && trackInfoView != null) {
                // set title
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    String str = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    view.setText(str);
                }
                // set artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                // set album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                // set year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                // set shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                // set description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out;
                            // trackInfoScrollY is 0 for a newly fetched track and the saved offset
                            // after recreation.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // Chooses how to fetch: live items query their URL with CoverLoadTask, assets are read
            // from the APK with AssetTrackInfoTask, and other items go to MetadataTask; each
            // stores its task in infoTask so cancel can stop it.
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // It's a URL; only query it if it hasn't failed before
                    if (isNewHtml(item.uri)) {
                        pendingAudioItem = item;
                        // showTrackInfo drops the result once pendingAudioItem is null, which the
                        // cancel listener and onDestroy set.
                        CoverLoadTask task = new CoverLoadTask(new Radio236761TrackDownloadListener(this, item));
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    // A live URL equal to lastBadHtml is not queried again; the dialog shows at
                    // once with empty metadata, so only title and description appear.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingAudioItem = item;
                InfoCallback listener = new Radio236761TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "music" and uri "song.mp3" give "music/song.mp3"; a null
                        // or empty folder leaves "song.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        AssetFileDescriptor assetFD = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[] {assetFD});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            // The asset could not be opened, so show what is known about the item
                            handler.post(new Radio236761ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(listener);
                infoTask = metadataTask;
                metadataTask.execute(new String[] {item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, and the progress dialog is removed
            // on the next pass of the message loop, with a toast that no track info came.
            if (handler != null) {
                handler.post(new Radio236761TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Use the supplied menu resource to inflate the options menu
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is either pinned as an always-shown toolbar action with the share icon,
        // or removed when shareMenuShown is off.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable lists; if a load started before the menu
        // existed, its spinner starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Cancelling and clearing pendingAudioItem make showTrackInfo drop any result that still
        // arrives; nulling audioService ends progressUpdater at its null check.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 is not a track position from onTrackContextMenu, so super handles it.
        if (position == -1)
            return super.onContextItemSelected(item);
        switch(item.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the fetch from pendingAudioItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP1: {
                // Setting a sound needs write-settings access first: with it, the
                // storage-permission step follows; without it, a rationale leads to the system
                // screen and onActivityResult resumes with the stored type and position.
                if (ringtoneEnabled) {
                    boolean ok = false;
                    if (canWriteSettings()) {
                        ok = true;
                    }
                    if (ok) {
                        saveTrackWithPermission(1, position);
                    }
                    else {
                        showWriteSettingsRationale(1, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP2: {
                if (notificationSoundEnabled) {
                    boolean ok = false;
                    if (canWriteSettings()) {
                        ok = true;
                    }
                    if (ok) {
                        saveTrackWithPermission(2, position);
                    }
                    else {
                        showWriteSettingsRationale(2, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP3: {
                if (alarmSoundEnabled) {
                    boolean ok = false;
                    if (canWriteSettings()) {
                        ok = true;
                    }
                    if (ok) {
                        saveTrackWithPermission(3, position);
                    }
                    else {
                        showWriteSettingsRationale(3, position);
                    }

                }
                break;
            }
            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The text comes from describeTrack; the app-name fallback applies
                            // only if that text is empty.
                            String mesg = describeTrack(audioItem);
                            if (mesg.length() == 0)
                                mesg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, mesg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_PLAYLIST:
            {
                // Download the track and play it once it is cached
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next(), so
                        // one does not replace an earlier matching PendingIntent that is still
                        // outstanding.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = item1.title;
                        Intent playIntent = new Intent("com.taltavia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("com.taltavia.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.taltavia.extra.PLAYLIST_MANAGER_PREFIX", Radio236761_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.taltavia.extra.TITLE", trackTitle);
                        // A second PendingIntent, for loading the playlist JSON through the
                        // manager, travels inside the play intent.
                        Intent loadIntent = Radio236761_PlaylistManager.createLoadIntent(this, "Radio236761_playlist.json");
                        playIntent.putExtra("com.taltavia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (resultIntent != null) {
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it with the same autoplay PendingIntent.
                            if (audioCacheService != null)
                                audioCacheService.download(item1.uri, false, true, resultIntent);
                            else {
                                Intent downloadIntent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.taltavia.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.taltavia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.taltavia.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_CACHE:
            {
                // Download the track without playing it
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.taltavia.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.taltavia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.downloadFile(item1.uri);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
            {
                // Only works while the cache service is bound; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null)
                        audioCacheService.cancelDownload(item1.uri);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_ALT:
            {
                // play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_GROUP_PAUSE:
            {
                // Pause
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(position)) {
                        // It's the current track of the playing list, so change state
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_STOP:
            {
                // Stop
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(position)) {
                        // It's the current track of the playing list, so change state
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_RESET_CACHE:
            {
                // For the current track the player position and the saved cache position are both
                // reset; for any other track only the saved position is reset, which needs the
                // bound cache service. Rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Current track: stop the player first
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_DELETE:
            {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.taltavia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.taltavia.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(item1.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports the selection as consumed; unknown groups went to super
        // above.
        return true;
    }

    /*
     * Prepare the options menu for display
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Respond to selection of an item from the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio236761.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share: {
                String audioDesc = "";
                // Prefers the service's now-playing text unless it is empty or the no_track
                // string, and appends the item URI when shareable. Example: text "Song X" with a
                // shareable item gives listening_to("Song X") + " " + uri.
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        audioDesc = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (audioDesc.length() > 0)
                            audioDesc += " ";
                        audioDesc += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioDesc = describeTrack(playlist.getCurrentItem());
                }
                String mesg = Radio236761.this.getString(R.string.listening_to, AppInfo.getAppName(Radio236761.this, themeColor));
                if (audioDesc.length() > 0)
                    mesg = audioDesc;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, mesg);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle entries leave handled false, so super.onOptionsItemSelected also
                // receives the item.
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat entries count as handled only with a loaded playlist; without one the
                // item goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // Remember the list position
                saveListState();
                // Try to load the play list as an online play list
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Radio236761.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        // Any one or more of the above handlers can set this to true
        if (!handled) {
            // Call super to handle other selections
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When the dialog is not open no scroll key is written, and onCreate then reads the
        // default 0.
        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad refresh on restart happens only for expandable lists.
        if (playlistExpandable)
            AdHelper.refresh();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Handles incoming broadcasts */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context _context, Intent _intent) {
            String action = _intent.getAction();
            // Broadcasts are ignored unless the service is bound and playing this list, so another
            // list's player events never change this screen.
            if (!isPlayingPlaylist())
                return;
            if ("com.taltavia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = _intent.getStringExtra("com.taltavia.extra.STATE");
                _intent.getIntExtra("com.taltavia.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState name; Enum.valueOf throws on null
                // or unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped: {
                        // Stopped resets the seek bar and time, shows play, stops blinking, and
                        // blanks the title unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused shows play and blinks the elapsed time.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        // Preparing shows the service's title and the pause button early and
                        // clears the position left from the previous track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing runs updatePlaybackUi, which restarts the progress loop, then
                        // stops any blinking.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are rebound after every state change so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.taltavia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
                    int position = _intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = _intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the cast info text
                String nowPlayingText = _intent.getStringExtra("com.taltavia.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a non-empty text is blanked unless
                // the title shows no_track; example: after a stop set it to "", a later "Song"
                // arrives and the title stays "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.taltavia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.taltavia.broadcast.ERROR".equals(action)) {
                String message = _intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Make an attempt to show the user that something went wrong
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context _context, Intent _intent) {
            // Nothing to update
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taltavia.SetRingtoneService.RINGTONE_SET".equals(action)
                    || "com.taltavia.SetRingtoneService.ERROR".equals(action)) {
                // The result is not shown to the user
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taltavia.Radio236761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before this.playlist is replaced, because it compares the
                // service's list with the old one; true when the service has no list or an equal
                // one.
                boolean repairCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Radio236761.this.playlist)));
                // Repeat comes from getRepeatMode, and the order from
                // getCurrentPlaylistMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getCurrentPlaylistMode();
                // The manager hands the list over through a static holder; the stored repeat and
                // order are applied before the service or the adapter sees it.
                Playlist playlist = Radio236761_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio236761.this.playlist = playlist;
                    Radio236761.this.playlist.repeatMode = repeatMode;
                    Radio236761.this.playlist.order = shuffleMode;
                    // The service gets the new list with its current track carried over, then the
                    // adapter may auto-play and reconciliation can start now that a list exists.
                    syncServicePlaylist(Radio236761.this.playlist);
                    refreshPlaylistAdapter();
                    startCacheTask();
                    // Save the loaded playlist off
                    savePlaylist();
                    if (repairCurrent) {
                        audioService.setPlaylist(Radio236761.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.taltavia.Radio236761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Schedule expansion
                reloadPlaylist();
            } else if ("com.taltavia.Radio236761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without the save or UI refresh, since
                // SAVE_AFTER_EXPANDING already asked the manager to save.
                boolean repairCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Radio236761.this.playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getCurrentPlaylistMode();
                Playlist playlist = Radio236761_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio236761.this.playlist = playlist;
                    Radio236761.this.playlist.repeatMode = repeatMode;
                    Radio236761.this.playlist.order = shuffleMode;
                    syncServicePlaylist(Radio236761.this.playlist);
                    refreshPlaylistAdapter();
                    startCacheTask();
                    if (repairCurrent) {
                        audioService.setPlaylist(Radio236761.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Make the refresh item stop flashing
                hideRefreshSpinner();
            }
            else if ("com.taltavia.Radio236761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.taltavia.Radio236761.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("com.taltavia.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // changes the UI, by stopping the spinner.
                    PlaylistStatus type = PlaylistStatus.valueOf(statusId);
                    switch (type) {
                        case ERROR_EXPANDING:
                            // Make the refresh item stop flashing
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Private inner classes
    /////////////////////////////////////////////////////////////////////////////

    final class TrackCacheTask extends AsyncTask {

        /**
         * Set by startCacheTask before execute; all reads of activity state below go through it,
         * including from the background thread.
         */
        Radio236761 activity;

        //////////////////////////////////////////////////////////////////////////////////////////////////////
        // Overridden methods
        //////////////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        protected Object doInBackground(Object[] _params) {
            // Brings the cache service's records in line with the playlist off the main thread and
            // returns TRUE when any record changed; the loop checks isCancelled on each track so
            // onStop can end it early.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepDownloadedTracks = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, an empty item stands in for the playing
                    // track so no track matches it.
                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item == null)
                            continue;
                        String filename = item.uri;
                        boolean isPlayingTrack = item.matches(playingItem);
                        if (activity.audioCacheService.hasItem(filename)) {
                            // Handle a track that's already been cached
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                            if (cacheItem.keep) {
                                // A kept record stays kept only while caching is enabled and its
                                // non-empty file path exists on disk; otherwise the keep flag is
                                // cleared. Example: caching disabled clears the flag even if the
                                // file still exists.
                                boolean hasRouteToAudio = (keepDownloadedTracks && activity.audioCacheService != null
                                        && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                if (!hasRouteToAudio) {
                                    activity.audioCacheService.setItemFlag(filename, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded record that is not kept gets the flag when its file
                                // is reachable, or is reset to NONE when not; either way counts as
                                // a change.
                                boolean hasRouteToAudio = (keepDownloadedTracks && activity.audioCacheService != null
                                        && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                if (hasRouteToAudio) {
                                    activity.audioCacheService.setItemFlag(filename, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable non-live tracks start
                            // downloading here.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isPlayingTrack)) {
                                // A PLAYING or STREAMING record that is not the service's current
                                // track is stale and is set to STOPPED.
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (!playingPlaylist || !isPlayingTrack) {
                            continue;
                        }
                        // Handle current item
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                            }
                        }
                        else {
                            if (!activity.audioService.isPaused())
                                continue;
                            activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                    }
                }
                else {
                    // Without the player service only the keep-flag and downloaded checks run; a
                    // kept record with a reachable file is skipped and not counted as changed.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item == null)
                            continue;
                        String filename = item.uri;
                        if (activity.audioCacheService.hasItem(filename)) {
                            // Handle a track that's already been cached
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                            if (cacheItem.keep) {
                                boolean hasRouteToAudio = (keepDownloadedTracks && activity.audioCacheService != null
                                        && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                if (hasRouteToAudio)
                                    continue;
                                activity.audioCacheService.setItemFlag(filename, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                boolean hasRouteToAudio = (keepDownloadedTracks && activity.audioCacheService != null
                                        && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                if (hasRouteToAudio) {
                                    activity.audioCacheService.setItemFlag(filename, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return (changed) ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // Redraws only when something changed and the task was not cancelled, on the main
            // thread where onPostExecute runs.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hand a freshly loaded playlist to the player service, keeping the service's current track
     * @param newPlaylist The playlist that was loaded
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // If the service already holds this very list nothing needs matching; if it holds
                // an unrelated list the method returns and the service keeps it.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int playingTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the playing item;
                    // otherwise the item is looked up in the new list, first as an item and then
                    // by URI. Example: index 3 holding the playing item keeps index 3.
                    if (playingTrackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(playingTrackIndex), audioService.getCurrentItem())) {
                        // Try to establish the current track in the new playlist
                        AudioItem uiAudioItem = audioService.getCurrentItem();
                        if (uiAudioItem != null) {
                            playingTrackIndex = newPlaylist.indexOf(uiAudioItem);
                            if (playingTrackIndex == -1) {
                                playingTrackIndex = newPlaylist.indexOfUri(uiAudioItem.uri);
                            }
                        }
                        else {
                            playingTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playingTrackIndex)) {
                        newPlaylist.setCurrentIndex(playingTrackIndex);
                    }
                }
                // Copies the service's playback state onto the new list, so saveListState can
                // store its name.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds "title (artist, album, year)" from whatever is present and appends the URI when
     * shareable. Example: title "Morning Show", artist "Host", album "Live" gives "Morning Show
     * (Host, Live)". Without a title the URI alone is used; the result is always wrapped in
     * listening_to.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        String title = "";
        String author = "";
        String album = "";
        String year = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            author = item.artist;
            album = item.album;
            year = item.year;
            boolean haveAuthor = (author != null && author.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);
            if (haveAuthor || haveAlbum || haveYear) {
                title += " (";
                if (haveAuthor) {
                    title += author;
                    if (haveAlbum)
                        title += ", " + album;
                    if (haveYear)
                        title += ", " + year;
                }
                else if (haveAlbum) {
                    title += album;
                    if (haveYear)
                        title += ", " + year;
                }
                else if (haveYear)
                    title += year;
                title += ")";
            }
            if (item.isShareable())
                description = ((title.length() > 0) ? title + " " : title) + item.uri;
            else
                description = title;
        }
        else if (item != null) {
            title = item.uri;
            if (title != null && title.length() > 0)
                description = item.uri;
        }
        return getString(R.string.listening_to, description);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below Android M apps need no per-app approval to write system settings, so this returns
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Radio236761.this);
        }
        return canWrite;
    }

    // Request types: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void saveTrackWithPermission(int ringtoneType, final int position) {
        // The type and position are stored first because the permission answer comes back later in
        // onRequestPermissionsResult, which reads permissionItemIndex.
        permissionRequestType = ringtoneType;
        permissionItemIndex = position;
        // Check for write permission
        int permission = ContextCompat.checkSelfPermission(Radio236761.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio236761.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the request type, 1 to 3, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio236761.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dlg) {
                        permissionRequestType = -1;
                        permissionItemIndex = -1;
                    }

                };
                showPermissionDialog(rationale, listener, cancelListener);
            }
            else {
                // Request the permission; the request type and index are kept until the result comes back
                ActivityCompat.requestPermissions(Radio236761.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            // Map the request type to the ringtone type
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(position, 1);
                    break;
                case 2:
                    startSetRingtone(position, 2);
                    break;
                case 3:
                    startSetRingtone(position, 4);
                    break;
            }
            permissionRequestType = -1;
            permissionItemIndex = -1;
        }
    }

    private void showWriteSettingsRationale(int ringtoneType, final int position) {
        // Stores the request before the dialog; OK opens the system write-settings screen for this
        // package with REQUEST_WRITE_SETTINGS, and the Cancel button shares the listener and falls
        // to the default branch, forgetting the request.
        permissionRequestType = ringtoneType;
        permissionItemIndex = position;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int result) {
                switch (result) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent toSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        toSettings.setData(Uri.parse("package:" + "com.taltavia"));
                        startActivityForResult(toSettings, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestType = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dlg) {
                permissionRequestType = -1;
                permissionItemIndex = -1;
            }

        };
        showPermissionDialog(rationale, listener, cancelListener);
    }

    private void updatePlaybackUi() {
        // Acts only when the service is bound and playing this list; the title is written only if
        // the view is not cached, which happens after onStop or playTrack.
        if (audioService != null && isPlayingPlaylist()) {
            // It's being played in our UI
            int position;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                String mesg = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(mesg);

                // removeCallbacks before postDelayed keeps a single progress loop pending, however
                // often this runs.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            // Ensure that the Play/Pause buttons are showing properly
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean enabled) {
        // Pause shows only when asked for and the service is playing this list; play shows in
        // every other case.
        boolean playlistPlaying = (enabled && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use with this activity as both listeners, or gives the
        // existing adapter the new list, then restores the saved scroll row.
        if (recyclerView == null)
            return;
        PlaylistAdapter adapter;
        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
        if (recyclerViewAdapter == null) {
            adapter = new PlaylistAdapter(Radio236761.this, this, this, playlist, R.layout.audio_list_row_radio236761);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Same auto-play rules as onServiceConnected: an explicit index wins, and playback
            // starts only if the service is stopped or paused on another list. With no index and
            // no pending auto-play it returns early.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Get the preferences handler
     * @return The audio preferences
     */
    private SharedPreferences getAudioPreferences() {
        // Private preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity preferences used for the list position.
        return getSharedPreferences("com.taltavia.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.PlaylistOrder mode, String mesg) {
        // Update the playlist
        if (playlist != null)
            playlist.order = mode;
        Playlist newPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (newPlaylist != null)
            newPlaylist.order = mode;
        // Remember the state of shuffle play
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (mesg != null && mesg.length() > 0)
            showToast(mesg);
    }

    private Playlist.PlaylistOrder getCurrentPlaylistMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // A stored mode wins. Enum.valueOf throws on a name that is not a PlaylistOrder and never
        // returns null, so the fallback chain below runs only when nothing is stored.
        Playlist.PlaylistOrder order = (storedMode != null) ? Playlist.PlaylistOrder.valueOf(storedMode) : null;
        if (order == null) {
            if (playlist != null)
                order = playlist.order;
            else if (audioService != null)
                order = audioService.getPlaylistOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    private Playlist.RepeatMode getRepeatMode() {
        String storedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        // Repeat defaults to OFF when nothing is stored; a stored name must be an exact
        // RepeatMode.
        return (storedMode != null) ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    private void setTrackTitle(String mesg) {
        // statusText is updated even when the view cannot be found, so saved state still has the
        // text.
        statusText = mesg;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(mesg);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String mesg) {
        // Sets the mode on the service and our list, then stores it for getRepeatMode and for
        // lists loaded later.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        // Remember the state of repeat play
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (mesg != null && mesg.length() > 0)
            showToast(mesg);
    }

    private boolean isNewHtml(String newUrl) {
        // False for a null URL or one equal to lastBadHtml. Example: with lastBadHtml "x",
        // isNewHtml("x") is false and isNewHtml("y") is true.
        boolean newHtml = (newUrl != null && !newUrl.equals(lastBadHtml));
        return newHtml;
    }

    private void showToast(String msg) {
        // Empty messages are skipped, which lets menu callers pass null to change a mode silently.
        if (msg == null || msg.length() <= 0)
            return;
        if (toast == null) {
            toast = Toast.makeText(Radio236761.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void playTrack(int index) {
        // Set the current track
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // Play the track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Start the player
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio236761.this, audioService.getClass());
            // Let the service know what track to play
            playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Refresh the UI
            trackTitleView = null;
            // If the service is not bound yet, binding with the play intent lets
            // onServiceConnected refresh the UI later; otherwise it is refreshed at once.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private void showRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        // Example: called before the menu exists, refreshMenuItem is null, so
        // startProgressWhenReady becomes true and onCreateOptionsMenu starts the spinner later.
        startProgressWhenReady = (refreshMenuItem == null);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button value it
        // receives.
        new AlertDialog.Builder(Radio236761.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Did the user bail out already?
        if (pendingAudioItem == null) {
            return;
        }
        // Show the metadata on the UI thread
        infoTask = null;            // Clear the task so that a new one can begin
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Runs on the main thread: closes the progress dialog, fills the fields, then
                    // opens the info dialog.
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    // Compared by identity with TrackMetadata.empty(), so only that shared
                    // instance counts as no data.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Show the online metadata of the stream
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "News" give "Station",
                            // two line separators, then "News".
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A metadata.online value of 0 shows offline; any other value shows online.
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        // No useful metadata came back
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path has no artist, album or year, so those sections stay hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Now show the metadata
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }

            });
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    // Ringtone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void startSetRingtone(int index, int ringtoneType) {
        // Make sure we have external storage
        boolean canSave = isExternalStorageMounted();
        // Checks in order: storage mounted, playlist, valid index, not a live stream, and for
        // ringtones a phone radio; each failure shows its own toast instead of starting the
        // service.
        if (canSave) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        // getRingtoneTypeLabel accepts only 1, 2 and 4, so ringtoneType must
                        // already be mapped from the request type.
                        Toast.makeText(Radio236761.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean noTelephony = (!hasTelephony() && ringtoneType == 1);
                        if (noTelephony) {
                            Toast.makeText(Radio236761.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent ringtoneIntent = new Intent(Radio236761.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.taltavia.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.taltavia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.taltavia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(Radio236761.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio236761.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio236761.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static String getEventName() {
        // Example: "Radio".toLowerCase() + "_event" gives "radio_event".
        String slug = "Radio";
        String name = slug.toLowerCase() + "_event";
        return name;
    }

    private void reloadPlaylist() {
        Intent plIntent = new Intent("com.taltavia.Radio236761.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio236761_PlaylistManager.class);
        // A placeholder list with the same name, id and order as the static list is handed to the
        // manager before it expands the arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio236761/radio_playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getCurrentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = Radio236761.this.getClass().getName();
        Playlist unloadedPlaylist = expander.build();
        Radio236761_PlaylistManager.setLoadedPlaylist(unloadedPlaylist);
        // The manager gets the four resource array ids and the JSON file name, and is asked to
        // save once expanding finishes.
        plIntent.putExtra("com.taltavia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio236761_track_files);
        plIntent.putExtra("com.taltavia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio236761_track_titles);
        plIntent.putExtra("com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio236761_track_descriptions);
        plIntent.putExtra("com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio236761_track_types);
        plIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236761_playlist.json");
        plIntent.putExtra("com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Radio236761.this.startService(plIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        // Also clears startProgressWhenReady so a menu built later does not start a spinner.
        startProgressWhenReady = false;
    }

    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Missing state reads as 0, so the list starts at the top.
            int listIndex = preferences.getInt(ITEM_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void applyToolbarTheme(int _controlColor) {
        // -1 means no colour was given: the primary colour of the toolbar theme is used if the
        // theme attribute exists, otherwise controlColor keeps its last value.
        if (_controlColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(Radio236761.this, R.attr.toolbar_theme);
            if (theme != 0) {
                _controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio236761.this, theme));
                controlColor = _controlColor;
            }
        }
        else
            controlColor = _controlColor;
        accentToolbarColor = controlColor;

        int theme = ThemeUtils.resolveThemeAttr(Radio236761.this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio236761.this, theme), controlColor);
        }
        // Play, pause and stop are tinted, and the title and time text coloured, with the same
        // control colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is
            // stored as 0.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(ITEM_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // playlist.playbackState must be non-null here, because its name is stored.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            // Accepts the ringtone types 1, 2 and 4; request type 3 must already be mapped to 4,
            // since any other value throws.
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private void savePlaylist() {
        // Create an intent
        Intent plIntent = new Intent("com.taltavia.Radio236761.PlaylistManager.action.SAVE", null, Radio236761.this, Radio236761_PlaylistManager.class);
        plIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236761_playlist.json");
        // The intent carries only the file name; the list itself goes to the manager through
        // setLoadedPlaylist.
        Radio236761_PlaylistManager.setLoadedPlaylist(playlist);
        startService(plIntent);
    }

    /**
     * True only when a service is bound, a playlist is loaded and matches reports the service's
     * list as this one.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null)
            return false;
        boolean playingPlaylist = (playlist.matches(audioService.getPlaylist()));
        return playingPlaylist;
    }

    private static boolean isExternalStorageMounted() {
        // Saving a ringtone copy needs external storage in the MEDIA_MOUNTED state.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private boolean hasTelephony() {
        // Determine whether we can show a ringtone option
        boolean ok = true;
        // Returns true when no TelephonyManager is available; only PHONE_TYPE_NONE hides the
        // ringtone option and blocks setting one.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            ok = false;
        return ok;
    }

}
