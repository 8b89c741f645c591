/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, controls playback through a
 * bound AudioService, and keeps download records in step through a bound AudioCacheService. The
 * playlist comes from Radio265881_PlaylistManager. onCreate either asks the manager to load a
 * saved playlist or builds one from resource arrays. The manager's broadcasts then reach
 * PlaylistManagerReceiver, which adopts the playlist, hands it to the audio service, fills the
 * list and starts CacheSyncTask. onStart binds both services and registers the local broadcast
 * receivers, and onStop undoes both. Most methods share the playlist, audioService and
 * cacheService fields, and each null-checks them because services and playlist arrive in no fixed
 * order.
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
 * The activity is its own click listener for the control buttons and its own track-selected and
 * context-menu listener for PlaylistAdapter, so setupRecycler passes this three times when it
 * builds the adapter.
 */
public class Radio265881 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * playlistFolder and playlistName are joined with "/" to name the playlist in both builder
     * paths: expandPlaylistFromFiles and the non-expandable branch of onCreate.
     */
    private final static String playlistFolder = "Radio265881";
    private final static String playlistName = "radio_playlist_8";

    /*** Context ***/

	private final static String AnalyticsActivityType = "Radio";

	/*** Constants ***/

    private static final int STREAM_PLAYER_TYPE = 3;

    /**
     * Ids for the deprecated showDialog mechanism. DIALOG_WORKING is the progress dialog whose
     * onPrepareDialog starts the info fetch, and DIALOG_TRACK_INFO shows what the fetch produced.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WORKING = 3;

    /**
     * Request codes 1 to 3 are also stored in pendingRingtoneType, and they match the switch cases
     * in requestRingtonePermission and onRequestPermissionsResult; changing one value means
     * changing every switch that tests it.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Used only as the startActivityForResult code for the system write-settings screen, and
     * checked again in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * In onContextItemSelected the group id chooses the action and the item id carries the track
     * position. onTrackContextMenu adds only the track info, ringtone, notification, alarm and
     * share groups.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int CACHE_AND_PLAY_GROUP_ID = 11;
    private static final int CACHE_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int AUTOCACHE_PLAY_GROUP_ID = 14;
    private static final int PLAY_STREAM_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int REWIND_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

	/*** Static member variables ***/

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private static boolean ready = true;

	/*** Member variables ***/

    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A value of -1 means not yet chosen; onCreate replaces it with the app accent colour, which
	 * is later passed to AppInfo.getAppName for the fallback share text.
	 */
	int themeColor = -1;

	/**
	 * Set from the default display's rotation in onCreate, and stays -1 if no display is returned.
	 */
	private int rotation = -1;

    /**
     * One Toast is kept and reused, so a second message replaces the text of the first instead of
     * queueing another toast.
     */
    private Toast toast = null;

	/**
	 * Mirrors the last text given to setTrackTitle, even when the view is absent. It is saved
	 * across recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * applyToolbarColors overwrites these two when a colour is resolved; otherwise they keep their
	 * initial values.
	 */
	private int toolbarColor = -0x20000001;
    private int textColor = -0x20000001;
    private int barColor;
    /**
     * A value of -1 in either field means no ringtone request is waiting. Both are set before a
     * permission flow begins, read when its result returns, and reset on every way the flow can
     * end.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

	/**
	 * Nothing in this class sets these three to true, so as initialised the ringtone, notification
	 * and alarm entries are neither added to the context menu nor acted on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the toolbar or removed.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick, so the time label alternates between shown and hidden while
     * paused.
     */
    private boolean titleBlinkVisible = false;

	/*** Member objects ***/

    protected RecyclerView recycler;

    /**
     * Non-null only after onCreateOptionsMenu has run with needRefresh set. startRefreshProgress
     * uses a null value to defer the spinner until the menu exists.
     */
    private MenuItem refreshItem;

    /**
     * The playlist this screen shows. It is null until it is built from resources or delivered by
     * the playlist manager, and it can be swapped for the service's own matching object in
     * onServiceConnected.
     */
    private Playlist playlist;

    // UI
    private ImageButton playButton;
    /**
     * The views are looked up lazily by id. A null trackTitleView also tells syncPlayerUi that the
     * title must be reloaded from the service, and onStop clears trackTitleView and progressBar
     * for that reason.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    // Audio service
    private AudioService audioService;
    /**
     * The same connection object is passed to bindService and unbindService, which Android
     * requires in order to match the two calls.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection();

    /**
     * A non-null receiver means it is registered. onStart registers only null ones, and onStop
     * unregisters and nulls each, so a start/stop pair never registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Toggles the visibility of the current time text
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        // Started when playback pauses and stopped, with the label forced visible, on every other
        // state, so the label blinks only while paused.
        @Override
        public void run()
        {
            // Sets the visibility from the current flag and then inverts the flag, so consecutive
            // ticks show and hide the time label in turn. Nothing happens before the label has
            // been looked up.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Download manager
    private AudioCacheController trackLoader;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    /**
     * Binding completes asynchronously. The task is started from here as well as from the playlist
     * receivers, because either the service or the playlist may arrive last.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder is cast to ServiceBinder and its serviceReference is dereferenced, so
            // this connection only works with services that return that binder type.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, and then this activity's own cache file
            // name is passed to mergeAndDelete. The cache task starts only after both calls.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio265881_cache.dat");
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flags are cleared; cacheService keeps its last reference. With cacheBound
            // false, startCacheTask will not start another task.
            cacheBound = false;
            trackLoader = null;
        }
    };

    // Starts the cache task once the cache service and the playlist are both there, unless it runs
    private void startCacheTask()
    {
        // A task runs only when the cache service is bound, a playlist exists and no earlier task
        // is pending or running. Each AsyncTask instance can execute only once, so a finished one
        // is replaced by a new instance.
        if (cacheBound && playlist != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            // The task is an inner class that reads playlist, audioService, cacheService and
            // recycler through this explicit reference to the activity.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    protected LinearLayoutManager layoutManager;

    // BroadcastManger
    private LocalBroadcastManager broadcastManager;

    // Configuration data
    private boolean serviceBound = false;
    /**
     * The Pending flags are set before bindService and cleared in onStop. They stop onStart from
     * binding a second time while a connection is still on its way.
     */
    private boolean serviceBindPending = false;
    private boolean cacheBound;
    private boolean cacheBindPending;
    private boolean retainingConfig;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays. It is true for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefresh;
    /**
     * Records that the refresh spinner was asked for before the menu item existed. It is saved
     * across recreation and acted on in onCreateOptionsMenu.
     */
    private boolean refreshProgressPending;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel handlers and saved, so onCreate can tell that info was on screen.
     */
    boolean showingTrackInfo;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * setupRecycler and onServiceConnected first has both playlist and service acts on it and
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Tells whether the playlist is built by expanding file entries through the playlist manager.
     * It controls saving in onStop, the refresh option and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;

    // Track info dialog variables
    private View trackInfoView;
    /**
     * The vertical scroll of the description in the info dialog. It is reset to 0 for new info,
     * saved only while the dialog is showing, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * A track index from the launching intent's AutoPlayTrack extra; -1 means none. When present
     * it takes priority over autoPlayPending, which would play index 0.
     */
    private int autoPlayIndex = -1;
    /**
     * These strings are filled when track info is ready and rendered by onPrepareDialog. Each is
     * saved and restored, so a rotated dialog shows the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; null when no fetch is in flight. If it survives in
     * saved state, onCreate treats track info as still pending.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URI by isNewHtml, and saved and restored across recreation under
     * its own key.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity, so it posts to the main thread. Callbacks from background tasks
     * go through it before they touch dialogs.
     */
    private final Handler handler = new Handler();

    /*** Static methods ***/

    private static String getAnalyticsEventName()
    {
        // With AnalyticsActivityType "Radio" this returns "radio_event".
        return AnalyticsActivityType.toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted()
    {
        // True only for the exact MEDIA_MOUNTED state, so storage mounted read-only also counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*** Member methods ***/

    private void applyToolbarColors(int backgroundColor)
    {
        // If the color is default, take the primary color from the toolbar theme
        if (backgroundColor == -1) {
            int toolbarStyleResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarStyleResourceId != 0) {
                backgroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleResourceId));
                this.toolbarColor = backgroundColor;
            }

        } else {
            this.toolbarColor = backgroundColor;
        }

        // The accent colour of the toolbar theme, falling back to toolbarColor, goes into
        // textColor. The controls below are tinted with toolbarColor instead.
        textColor = this.toolbarColor;
        int themeResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), this.toolbarColor);
        }

        // Apply the color to the control bar's controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
            trackTitleTextView.setTextColor(this.toolbarColor);

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
            timeTextView.setTextColor(this.toolbarColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Joins the non-empty parts in the order title, album, artist, year, and puts the URI last for
     * shareable items. For example, title Song, album A, no artist, year 1999 gives "Song (A,
     * 1999)". Without a title only the URI is used; with neither, an empty string goes into the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean bHaveAlbum = false;
                boolean bHaveArtist = false;
                boolean bHaveYear = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                if (album != null && album.length() > 0)
                    bHaveAlbum = true;
                if (artist != null && artist.length() > 0)
                    bHaveArtist = true;
                if (year != null && year.length() > 0)
                    bHaveYear = true;

                // Append album, artist and/or year
                if (bHaveAlbum || bHaveArtist || bHaveYear) {
                    title += " (";
                    if (bHaveAlbum) {
                        title += album;
                        if (bHaveArtist)
                            title += ", " + artist;
                        if (bHaveYear)
                            title += ", " + year;
                    } else if (bHaveArtist) {
                        title += artist;
                        if (bHaveYear)
                            title += ", " + year;
                    } else if (bHaveYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Shareable items get their URI appended after a space, so the shared text carries
                // a link to the track.
                if (item.isShareable()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                nowPlayingText = title;

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so this returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

	/**
	 * The result of expansion comes back as an ACTION_PLAYLIST_EXPANDED or ACTION_PLAYLIST_ERROR
	 * broadcast, and both of those paths stop the spinner started here.
	 */
	private void expandPlaylistFromFiles()
    {
        // Show progress indicator
        startRefreshProgress();

        // Start the playlist manager to expand the playlist from the file list
        final String filename = playlistFolder + "/" + playlistName;
        Intent serviceIntent = new Intent("com.taltavia.Radio265881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265881_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = filename;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is also the id used by the resource-built playlist in onCreate, so both
        // ways of building yield the same id.
        builder.id = getClass().getName(); // Use class name as ID to distinguish this playlist from all others
        Playlist currentPlaylist = builder.build();
        // The freshly built, still empty playlist is registered with the manager before the EXPAND
        // intent is sent. The intent carries only resource ids and the file name.
        Radio265881_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        serviceIntent.putExtra("com.taltavia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265881_track_files);
        serviceIntent.putExtra("com.taltavia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265881_track_titles);
        serviceIntent.putExtra("com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265881_track_descriptions);
        serviceIntent.putExtra("com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265881_track_types);
        serviceIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265881_playlist.json");
        serviceIntent.putExtra("com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
    }

    /**
     * Precedence: the saved preference, then the current playlist's order, then the service's
     * order, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not an
     * enum constant.
     */
    private Playlist.PlaylistOrder getPlaylistMode()
    {
        // Get the correct shuffle mode
        Playlist.PlaylistOrder defaultShuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            defaultShuffleMode = Playlist.PlaylistOrder.valueOf(savedMode);
        if (defaultShuffleMode == null) {
            if (playlist != null) {
                defaultShuffleMode = playlist.order;

            } else if (audioService != null) {
                defaultShuffleMode = audioService.getPlaylistOrder();

            } else {
                defaultShuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return defaultShuffleMode;
    }

    /**
     * Unlike the shuffle mode, there is no fallback to the playlist or the service: with no saved
     * preference the result is always OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * A fixed file name not taken from this class, unlike getPreferences() used for the list
     * position.
     */
    private SharedPreferences getPrefs()
    {
        // The name of this preference file does not depend on the class. Both the repeat mode and
        // the shuffle mode are stored here.
        return getSharedPreferences("com.taltavia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Maps a RingtoneManager type to its label resource. Any other value throws, and every call
     * here passes one of the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resourceId);
    }

    private boolean isNewHtml(String url)
    {
        // Returns false for a null URI or for the URI held in lastBadHtml. For a live stream that
        // makes onPrepareDialog show empty metadata instead of starting a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as phone-capable; only PHONE_TYPE_NONE
        // makes this false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is bound, a playlist exists and the two playlists match.
        // Broadcast handling and the prev/next buttons rely on this.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The playlist index is moved even when the service is not bound, but a play request goes out
     * only when an item exists at that adapter position and audioService is set.
     */
    private void playTrackAt(final int position)
    {
        // Set the current track index in the playlist
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Get the selected track from the adapter
        AudioItem item = null;
        // The item is read through the adapter, so a position the adapter cannot resolve plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);

        if (item != null) {
            // Resume, play or restart previously stopped track
            if (audioService != null) {
                // The service gets this playlist and the stream player type before the play
                // intent, so the TRACK_INDEX extra refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = STREAM_PLAYER_TYPE;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", position);
                startService(playIntent);

                // We want the service to play this track now and not wait until bindService() connects
                trackTitleView = null;

                // Bind the audio service if not already bound
                if (!serviceBound) {
                    // audioService can still be set while serviceBound is false after a
                    // disconnect; in that case the service is bound again and the UI syncs once it
                    // connects.
                    serviceBindPending = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

                } else {
                    // Bind is already established, so sync the UI now
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * There are three outcomes: show a rationale dialog and ask again, ask straight away, or act
     * at once when storage permission is already granted. The saved fields let
     * onRequestPermissionsResult finish the request later.
     */
    private void requestRingtonePermission(final int requestCode, final int position)
    {
        // Save the request code and selected track index to fields in case the activity is recreated
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        // Request WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Inform user why we need the permission, then try again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code comes from the field, which holds the
                                        // requestCode given to this method, so the answer reaches
                                        // the matching case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio265881.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Declining, or any button other than OK, abandons the
                                        // request so that a later result cannot act on a stale
                                        // track index.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // The user has never been prompted for this permission, so request it now
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Permission was granted, so get on with it
            switch (requestCode) {
                // Maps each request code to its RingtoneManager type. An unknown code sets
                // nothing, but the pending fields are still cleared.
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Always shows the explanation dialog first. OK opens the system write-settings screen, and
     * when that screen returns, onActivityResult continues with requestRingtonePermission using
     * the saved fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        // Save the request code and selected track index to fields in case the activity is recreated
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        // Request WRITE_SETTINGS permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for the package named by this
                                // literal through a package: URI.
                                intent.setData(Uri.parse("package:" + "com.taltavia"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void restoreListPosition()
    {
        // getPreferences(0) is the file private to this activity, which is different from the
        // shared file in getPrefs. With no saved value the list scrolls to index 0.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Called after a load and from onStop. The playlist object is handed to the manager and the
     * SAVE intent names only the JSON file to write.
     */
    private void savePlaylist()
    {
        // Put the current playlist in the manager field
        // This prevents the manager reinitializing the playlist if it is still stored in memory
        Intent intent = new Intent("com.taltavia.Radio265881.PlaylistManager.action.SAVE", null, this, Radio265881_PlaylistManager.class);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265881_playlist.json");

        Radio265881_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	private void saveListPosition()
    {
        if (layoutManager != null) {
            // -1 means no row is fully visible, so 0 is stored instead. With rows 3 to 9 on screen
            // and row 3 cut off, 4 is saved.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1)
                firstVisibleItemIndex = 0;

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Position is index of first visible item
                    editor.putInt("listIndex", firstVisibleItemIndex);

                    if (playlist != null) {
                        // The playback state and current index are saved with the position, but
                        // only when a playlist exists. commit writes synchronously before onPause
                        // returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(final String currentTimeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Updates the service, the playlist and the preference in that order. The menu passes a null
     * message so the change is silent, and the repeat button passes a toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save the repeat mode for next time
        SharedPreferences preferences = null;
        preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                final String key = "REPEAT_MODE";
                editor.putString(key, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The checks run in order, and each failure shows a toast and returns: storage mounted,
     * playlist present, valid index, not a live stream, and phone capability for the ringtone type
     * only.
     */
    private void setRingtoneOrSound(final int position, final int ringtoneType)
    {
        // Check storage availability
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected item from the playlist
        AudioItem item = null;
        if (playlist.isValidIndex(position))
            item = playlist.getItem(position);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Check that the selected audio track is not a live stream
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start SetRingtoneService to set the ringtone/sound
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.taltavia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Sets the order on the activity's playlist and separately on the service's playlist object,
     * because they can be different objects, then stores it so getPlaylistMode prefers it.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message)
    {
        // Update the playlist
        if (playlist != null)
            playlist.order = order;

        // Update the service playlist
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.order = order;

        // Save the shuffle mode for next time
        SharedPreferences preferences = null;
        preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setTrackTitle(final String trackTitle)
    {
        // statusText is updated even when the view cannot be found, so the saved state still has
        // the latest text.
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private void setupRecycler()
    {
        // Nothing happens before onCreate has found the RecyclerView.
        if (recycler == null)
            return;

        // Create the adapter or give the existing one the current playlist
        if (recycler.getAdapter() == null) {
            // The first call creates the adapter; later calls only hand the current playlist to
            // it.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265881));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Autoplay, if requested
        if (playlist != null && audioService != null) {
            // Autoplay needs both the playlist and the service; otherwise the flags stay untouched
            // for onServiceConnected. A play happens when the service is stopped, or paused on a
            // different playlist. Paused on this same playlist, nothing plays, but the request is
            // still cleared.
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrackAt(autoPlayIndex);
                autoPlayIndex = -1;

            } else {
                if (!autoPlayPending)
                    return;

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called from the stream-status listener and for a stream that failed before. Clearing the
     * task and the pending item first means onSaveInstanceState will not store a fetch that has
     * already finished. The dialog work is posted to the handler, which was created with the
     * activity on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_WORKING);

                    // Update fields with the item info
                    String newLine = System.getProperty("line.separator");
                    String shoutcastText = "";

                    // Metadata other than null or the empty instance adds the song title under the
                    // station title, for example "Station", a blank line, then "Tune", and builds
                    // the multi-line status text for trackInfoShoutcast.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // rows for this info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll is reset so the new description opens at the top, and showDialog
                    // then runs onPrepareDialog, which fills the views from these fields.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    String url = item.uri;
                    isNewHtml(url);
                }
            });
        }
    }

    private void startRefreshProgress()
    {
        // Until onCreateOptionsMenu creates refreshItem, the request is only remembered; that
        // method calls here again once the item exists.
        if (refreshItem == null) {
            // Set the flag to start progress when available
            refreshProgressPending = true;

        } else {
            // Start progress immediately and clear the flag
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        }
    }

    private void stopRefreshProgress()
    {
        // Clears the pending flag as well, so a spinner that was deferred is not shown later.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshProgressPending = false;
    }

    private void syncPlayerUi()
    {
        // Nothing happens until the service is bound and playing this playlist, so a call made
        // from onStart before binding changes nothing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // Update the track info if not already present
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Get the current time from the service and display it
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none to report, and the label shows 0:00.
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));

                } else {
                    setCurrentTimeText("0:00");
                }

                // Set up the progress updater
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single progressUpdater chain, however often
                    // this method is called.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }

            } else {
                // No track loaded
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only when the service is playing and the playlist is this one; in every
        // other case the play button is shown.
        boolean playing = false;
        if (isPlaying && isPlayingThisPlaylist())
            playing = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives newPlaylist to the service while keeping the playing position. If the service already
     * has a playlist of different content, the method returns without touching the service.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            // Compare playlists
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Both callers pass the playlist field as newPlaylist, so this compares the
                // service's object with the new one.
                if (!servicePlaylist.sameAs(playlist)) {
                    // Playlist objects are different, but are the tracks the same?
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // They are, so we can update the new playlist with the current position
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is reused when it still points at the service's
                    // current item. Otherwise the item is looked up in the new playlist, first by
                    // item and then by URI. For example, if the current item sits at 7 in the new
                    // list, index 7 is set.
                    if (currentTrackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // Service playlist index is invalid or current item has changed, so look up current audio service item in the new playlist and use that index
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                }

                // Resume playing in the current state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Use the new playlist with the existing audio service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = STREAM_PLAYER_TYPE;
        }
    }

    /*** Overridden Classes ***/

    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null) {
                // Get current position and update the time and seekbar
                if (progressBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 goes straight into the seek bar, while the label shows
                    // 0:00.
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    } else {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);

                } else {
                    // Update time only
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

	/**
	 * Runs in the background to bring the cache service's records in line with the playlist, the
	 * files on disk and, when bound, the audio service's state. It returns whether any record
	 * changed, and the list is redrawn on the main thread only in that case.
	 */
	final class CacheSyncTask extends AsyncTask
    {
        Radio265881 activity;

        @Override
        protected final Object doInBackground(Object[] parms)
        {
            boolean bUpdated = false;
            final Playlist currentPlaylist = activity.playlist;
            // With no playlist or no cache service there is nothing to reconcile, and false is
            // returned.
            if (currentPlaylist == null || activity.cacheService == null) {
                return bUpdated;
            }

            // Retrieve the items from the current playlist and find the corresponding items in the download data set
            final boolean isCacheEnabled = CacheSettings.isCacheEnabled();
            final boolean isDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                // If the service is running, check the current item's status
                boolean isPlayingThisList = currentPlaylist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem;
                // For another playlist the empty item stands in for the current one, so no row
                // counts as current.
                if (isPlayingThisList) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                final int N = currentPlaylist.size();
                // Cancellation is checked before each item, so cancel(true) from onStop stops the
                // loop at the next item.
                for (int i = 0; i < N && !isCancelled(); i++) {
                    AudioItem playlistItem = currentPlaylist.getItem(i);
                    if (playlistItem == null)
                        continue;

                    final String itemUri = playlistItem.uri;
                    boolean isCurrentItem = playlistItem.matches(currentItem);

                    if (activity.cacheService.hasItem(itemUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                        // If this item is kept, drop the flag if required
                        if (cacheItem.keep) {
                            // Clear the flag if the cached file no longer exists
                            boolean isCacheFilePresent = false;
                            if (isCacheEnabled && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                String filePath = activity.cacheService.getFilePath(cacheItem.filePath);
                                File file = new File(filePath);
                                if (file.exists())
                                    isCacheFilePresent = true;
                            }

                            if (!isCacheFilePresent) {
                                activity.cacheService.setItemFlag(itemUri, false);
                                bUpdated = true;
                            }

                        } else {
                            // A downloaded item whose file exists is marked kept; one whose file
                            // is gone goes back to NONE. Either way the pass counts as a change.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Reset the status if the cached file no longer exists
                                boolean isCacheFilePresent = false;
                                if (isCacheEnabled && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String filePath = activity.cacheService.getFilePath(cacheItem.filePath);
                                    File file = new File(filePath);
                                    if (file.exists())
                                        isCacheFilePresent = true;
                                }

                                if (isCacheFilePresent) {
                                    activity.cacheService.setItemFlag(itemUri, true);

                                } else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);

                                }

                                bUpdated = true;
                            }
                        }

                        // If this file is queued, start the download when downloads are enabled
                        CacheItem.CacheState state = cacheItem.state;

                        // Queued items start downloading only when auto-download is enabled and
                        // the item is downloadable and not live.
                        if (isDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                            if (playlistItem.isDownloadable() && !playlistItem.type.isLive())
                                activity.cacheService.downloadFile(playlistItem.uri);

                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // An item still recorded as playing or streaming that is no longer the
                            // service's current item is set to STOPPED.
                            if (!isPlayingThisList || !isCurrentItem) {
                                // It was playing and isn't anymore, so change its status
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                bUpdated = true;
                            }
                        }
                    }

                    // Now update the current item's status on the basis of the audio service's state if present on this list
                    if (isPlayingThisList && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                            }
                            bUpdated = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                            bUpdated = true;
                        }
                    }
                }

            } else {
                // If the audio service is not running, then just fix the download status of previously downloaded files
                final int N = currentPlaylist.size();
                // Without a bound audio service only the file-presence checks run, and playing
                // states are left as they are.
                for (int i = 0; i < N && !isCancelled(); i++) {
                    AudioItem playlistItem = currentPlaylist.getItem(i);
                    if (playlistItem == null)
                        continue;

                    final String itemUri = playlistItem.uri;

                    if (activity.cacheService.hasItem(itemUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                        // If this item is kept, drop the flag if required
                        if (cacheItem.keep) {
                            // Clear the flag if the cached file no longer exists
                            boolean isCacheFilePresent = false;
                            if (isCacheEnabled && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                String filePath = activity.cacheService.getFilePath(cacheItem.filePath);
                                File file = new File(filePath);
                                if (file.exists())
                                    isCacheFilePresent = true;
                            }

                            if (!isCacheFilePresent) {
                                activity.cacheService.setItemFlag(itemUri, false);
                                bUpdated = true;
                            }

                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Reset the status if the cached file no longer exists
                                boolean isCacheFilePresent = false;
                                if (isCacheEnabled && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String filePath = activity.cacheService.getFilePath(cacheItem.filePath);
                                    File file = new File(filePath);
                                    if (file.exists())
                                        isCacheFilePresent = true;
                                }

                                if (isCacheFilePresent) {
                                    activity.cacheService.setItemFlag(itemUri, true);

                                } else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);

                                }

                                bUpdated = true;
                            }
                        }
                    }
                }
            }

            return bUpdated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Refresh the view
            Boolean bUpdated = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and at least one record
            // changed.
            if (!isCancelled()) {
                if (bUpdated) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // AudioServiceReceiver constants
    final static String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    /**
     * onStart registers all five actions on the local broadcast manager, so only broadcasts sent
     * inside this app process arrive.
     */
    final static String ACTION_POSITION_CHANGED = "com.taltavia.broadcast.POSITION_CHANGED";
    final static String ACTION_STATE_CHANGED = "com.taltavia.broadcast.STATE_CHANGED";
    final static String ACTION_TRACK_CHANGED = "com.taltavia.broadcast.TRACK_CHANGED";
    final static String ACTION_ERROR = "com.taltavia.broadcast.ERROR";

    /**
     * Each broadcast is dropped unless the service is playing this playlist, so another list's
     * playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handle action
            final String action = intent.getAction();

            // Ignore intent if not for this activity
            if (!isPlayingThisPlaylist())
                return;

            if (ACTION_STATE_CHANGED.equals(action)) {
                // Get the state from the intent
                final String stateName = intent.getStringExtra("com.taltavia.extra.STATE");
                intent.getIntExtra("com.taltavia.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name, so the sender must use
                // PlaybackState constant names.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the pause button early, stops the blink and resets the time
                    // to 0:00 while the new track loads.
                    case Preparing: {
                        // Set the title text
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Pausing hides the pause button and starts the blink; the time label keeps
                    // its last value.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        // Reset the progress bar
                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared when stopped, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default: {
                        // Nothing to do
                        break;
                    }
                }

                // Update the adapter
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                // Display the current playback position
                if (progressBar != null) {
                    // SEEK_POSITION defaults to 0, so a broadcast without it shows 0:00 and a seek
                    // bar at the start.
                    int currentPosition = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));

                } else {
                    int currentPosition = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                return;

            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Update the track title text
                String nowPlayingText = intent.getStringExtra("com.taltavia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, other text is replaced
                // with an empty string unless the title already shows no_track, for example when
                // stale text arrives after stopping.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);

                } else {
                    // If the audio service is stopped, suppress now playing text changes with the exception of "Not playing" messages
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if (ACTION_TRACK_CHANGED.equals(action)) {
                // We don't care about this broadcast

            } else if (ACTION_ERROR.equals(action)) {
                // Error text goes into the title line and is also kept in statusText.
                String message = intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
            String action = intent.getAction();
            if ("com.taltavia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.taltavia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // PlaylistManagerReceiver constants
    final static String ACTION_PLAYLIST_LOADED = "com.taltavia.Radio265881.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String ACTION_PLAYLIST_NOT_LOADED = "com.taltavia.Radio265881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String ACTION_PLAYLIST_SAVED = "com.taltavia.Radio265881.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String ACTION_PLAYLIST_EXPANDED = "com.taltavia.Radio265881.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String ACTION_PLAYLIST_ERROR = "com.taltavia.Radio265881.PlaylistManager.broadcast.ERROR";

    /**
     * Handles the manager's answers. A loaded or expanded playlist becomes the shown playlist; a
     * playlist that could not be loaded leads to expansion from the resource files; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handle action
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // resumePlayer is worked out before the playlist field changes, so it compares the
                // service's playlist with the previous one. With no service, or a service on
                // another list, it is false.
                boolean resumePlayer = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    resumePlayer = false;

                // Refresh the playlist from the manager, then update the UI
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistMode();

                Playlist currentPlaylist = Radio265881_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Repeat and order are taken from getRepeatMode and getPlaylistMode on every
                    // load, whatever the saved file held.
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    // Updating the service before setupRecycler lets the autoplay checks there see
                    // the service with the new playlist.
                    updateServicePlaylist(playlist);

                    setupRecycler();
                    startCacheTask();

                    // Save the playlist now that the playlist manager has initialized it
                    savePlaylist();

                    if (resumePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = STREAM_PLAYER_TYPE;
                    }

                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // The blink is restarted here because a paused state that arrived before
                        // this playlist was known was dropped by AudioServiceReceiver.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }

            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // Expand playlist from file list as previous saved playlist wasn't loaded
                expandPlaylistFromFiles();

            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean resumePlayer = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    resumePlayer = false;

                // Refresh the playlist from the manager, then update the UI
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistMode();

                Playlist currentPlaylist = Radio265881_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Same adoption as the loaded case, except that nothing is saved here;
                    // expandPlaylistFromFiles already asks the manager to save after expanding.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    updateServicePlaylist(playlist);

                    setupRecycler();
                    startCacheTask();

                    if (resumePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = STREAM_PLAYER_TYPE;
                    }
                }

                // Stop the refresh progress indicator
                stopRefreshProgress();

            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {

            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.taltavia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if STATUS holds a name that is not a PlaylistStatus constant.
                    // Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /*** Overridden methods from parent classes ***/

	@Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Radio265881_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return AnalyticsActivityType;
	}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // false here means the colour of the control bar and toolbar comes from
        // onToolbarSwatchReady and applyToolbarColors.
        return false;
    }

    @Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string resource array.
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
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
	protected void setContentView()
	{
		// The views that onCreate looks up, including the music_controls stub and the recycler,
		// come from this layout.
		setContentView(R.layout.audio_main);
	}

	/*** Event handlers ***/

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, which RecyclerView reports for rows no longer in place, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS: {
                // Check whether the user allowed us to write settings
                if (canWriteSettings()) {
                    // Request ringtone/sound permission if pending request code and position is available
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }

                } else {
                    // Reset the pending request code and position
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int overlay)
    {
        // Set the music controls color from the swatch
        if (background != -1) {
            barColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(barColor);
        }

        // Set the toolbar color from the swatch or theme
        applyToolbarColors(overlay);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            final int id = view.getId();

            // Play needs a bound service and plays the playlist's current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = STREAM_PLAYER_TYPE;

                    // Get the current track index
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }

                    // Play the currently selected audio file
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.taltavia.extra.TRACK_INDEX", position);
                    intent.putExtra("com.taltavia.extra.PLAYER_TYPE", STREAM_PLAYER_TYPE);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // While the service plays this list, prev and next are sent to it; otherwise only
                // the playlist cursor moves and the list is redrawn without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, so a saved preference wins over the playlist's
                // own order field.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null)
                    repeatMode = playlist.repeatMode;
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // starting from OFF when there is no playlist or repeat mode.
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
    }

    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int position)
    {
        // Nothing is added for an invalid index. Each entry uses the track position as its item
        // id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            	// The track info entry appears only when the item exists; the generic header is
            	// used otherwise.
            	contextMenu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
            	contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items
            if (ringtoneAllowed && isPhoneCapable())
                contextMenu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                contextMenu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                contextMenu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextMenu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

	/**
	 * The menu item id is the track position and the group id is the action;
	 * onTrackContextMenu sets both. An id of -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();
		if (position != -1) {
            Intent intent;
            Intent shareIntent = null;

            switch (menuItem.getGroupId()) {
				case TRACK_INFO_GROUP_ID: {
                    // Display info for selected item
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The item is stored before showDialog, because onPrepareDialog for
                            // DIALOG_WORKING reads it to choose and start the fetch.
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_WORKING);
                        }
                    }
					
					break;
				}

				case RINGTONE_GROUP_ID: {
                    if (!ringtoneAllowed)
                        break;

                    // Write-settings access is needed before the storage permission is asked for.
                    // Without it the settings screen goes first, and onActivityResult resumes the
                    // flow with the saved code.
                    if (canWriteSettings()) {
                        // Request ringtone permission
                        requestRingtonePermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);

                    } else {
                        // Request android.permission.WRITE_SETTINGS
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    }

					break;
				}
				
				case NOTIFICATION_SOUND_GROUP_ID: {
                    if (!notificationSoundAllowed)
                        break;

                    if (canWriteSettings()) {
                        // Request notification sound permission
                        requestRingtonePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);

                    } else {
                        // Request android.permission.WRITE_SETTINGS
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
					break;
				}
				
                case ALARM_SOUND_GROUP_ID: {
                    if (!alarmSoundAllowed)
                        break;

                    if (canWriteSettings()) {
                        // Request alarm sound permission
                        requestRingtonePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);

                    } else {
                        // Request android.permission.WRITE_SETTINGS
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    }
                    break;
                }

                case SHARE_GROUP_ID: {
                    if (!shareAllowed)
                        break;

                    // Get the selected item from the playlist
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Create the share intent
                            String nowPlayingText = buildNowPlayingText(item);
                            // buildNowPlayingText always wraps its text in listening_to, so the
                            // app-name fallback applies only if that formatted string comes out
                            // empty.
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);

                    break;
                }

                case CACHE_AND_PLAY_GROUP_ID: {
                    // Download the audio file and play it when done
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            // Two separate IdGenerator codes give the play and load PendingIntents
                            // different request codes, so Android keeps them as distinct
                            // PendingIntents.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.taltavia.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", STREAM_PLAYER_TYPE);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.taltavia.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.taltavia.extra.PLAYLIST_MANAGER_PREFIX", Radio265881_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.taltavia.extra.TITLE", title);
                            // The play intent carries a PendingIntent that loads the saved
                            // playlist JSON, along with the playlist id and manager prefix, so the
                            // cache service can start playback once the download completes.
                            Intent loadIntent = Radio265881_PlaylistManager.createLoadIntent(this, "Radio265881_playlist.json");
                            playIntent.putExtra("com.taltavia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the download is asked for directly;
                                // otherwise a DOWNLOAD intent carries the same URI and autoplay
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.taltavia.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.taltavia.extra.AUTOPLAY", true);
                                    intent.putExtra("com.taltavia.extra.AUTOPLAY_INTENT", autoplayIntent);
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

                case CACHE_GROUP_ID: {
                    // Cache the audio file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Live streams and non-downloadable items are skipped without a message.
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri);
                            } else {
                                intent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taltavia.extra.FROM_URI", item.uri);
                                intent.putExtra("com.taltavia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case CANCEL_DOWNLOAD_GROUP_ID: {
                    // Cancel download of file
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }

                // Both groups simply play the chosen position through playTrackAt.
                case AUTOCACHE_PLAY_GROUP_ID:
                case PLAY_STREAM_GROUP_ID: {
                    // Select the item and resume playback
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case PAUSE_GROUP_ID: {
                    // Pause the current track
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this playlist and the
                        // menu's position is its current track.
                        boolean isSameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isSameTrack) {

                            audioService.playerType = STREAM_PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case STOP_GROUP_ID: {
                    // Stop the current track
                    if (audioService != null && playlist != null) {
                        boolean isSameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isSameTrack) {

                            audioService.playerType = STREAM_PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }

                case REWIND_GROUP_ID: {
                    // Rewind to the beginning of this track
                    boolean bHaveSelection = false;
                    if (audioService != null && playlist != null) {
                        boolean isSameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        // For the current track the service position is reset along with the
                        // cached position. For another track only the cached position is set to 0,
                        // which needs a bound cache service.
                        if (isSameTrack) {

                            audioService.playerType = STREAM_PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (cacheService != null)
                                cacheService.setItemPosition(playlist.getUri(position), 0);
                            bHaveSelection = true;

                        } else if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(position), 0);
                            bHaveSelection = true;
                        }

                        if (bHaveSelection) {
                            // Update the adapter
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case DELETE_GROUP_ID: {
                    // Delete the cached file
                    if (playlist != null) {
                        // Deleting goes to the bound cache service, or else is sent as a DELETE
                        // intent with the item URI.
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                intent = new Intent("com.taltavia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taltavia.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(menuItem);
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        // Init common options
        setToolbarTitle(R.string.Radio265881_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the root id from their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Initialize the control buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Create the recycler
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize is used because adapter changes do not alter the RecyclerView's own
        // size.
        recycler.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getAccentColor(this);

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Handle restored instance
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch interrupted by recreation counts as pending, which affects the load age
            // below; the fetch itself starts again only if DIALOG_WORKING is shown again.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restore the progress indicator if required
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get data from intent if present
        Intent intent = getIntent();
        boolean handledByNotification = false;
        if (intent != null) {
            // -1, the default, means no specific track was requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            // Check if we were launched from a notification
            handledByNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playing the list on startup
        autoPlayPending = false;
        // Autoplay is armed only on a fresh launch that did not come from a notification, so
        // rotation or returning from the notification never restarts playback.
        if (savedInstanceState == null && !handledByNotification)
            autoPlayPending = true;

        // Initialize or restore the playlist
        if (!Radio265881_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio265881_track_types, R.array.Radio265881_track_files);
            if (playlistExpandable) {
                // The playlist can be expanded, so offer a refresh
                needRefresh = true;

                // First ensure that the playlist manager loads the saved state if it's not in memory
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || trackInfoPending)
                    maxAgeMilliseconds = 0;

                Intent playlistIntent = new Intent("com.taltavia.Radio265881.PlaylistManager.action.LOAD", null, this, Radio265881_PlaylistManager.class);
                playlistIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265881_playlist.json");
                playlistIntent.putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
                startService(playlistIntent);

            } else {
                // Build the playlist from the resource arrays
                final String filename = playlistFolder + "/" + playlistName;
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = filename;
                // Non-expandable playlists are built at once from the four resource arrays, with
                // no manager round trip, and the list is set up straight away.
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio265881_track_files, R.array.Radio265881_track_titles, R.array.Radio265881_track_descriptions, R.array.Radio265881_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                setupRecycler();
            }

        } else {
            if (savedInstanceState == null) {
                // We are loading the playlist for the first time
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio265881_track_types, R.array.Radio265881_track_files);
                needRefresh = playlistExpandable;
            }
            // During an expansion still in progress the spinner is shown again, or deferred until
            // the menu exists.
            if (Radio265881_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume buttons adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load a banner ad into the ad container
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are loaded into the contentAdLayout container now and again from onDelayedAdLoad.
        AdHelper.loadAd(this, adContainer);

        // Remember the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Set the default theme colors and apply them
        applyToolbarColors(-1);
    }

	@Override
	protected Dialog onCreateDialog(int dialogID)
	{
        Dialog dialog = null;

		switch (dialogID) {
			case DIALOG_TRACK_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
		        dialog = new AlertDialog.Builder(this)
		                .setTitle(R.string.audio_context_menu_track_info)
		                .setView(trackInfoView)
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                    // OK and cancel both clear showingTrackInfo, so saved state no longer
		                    // asks for the dialog after it is closed.
		                    public void onClick(DialogInterface dialog, int id) {
		                    	showingTrackInfo = false;
		                    }
		                })
		                .setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	            @Override
		    	            public void onCancel(DialogInterface dialog)
		    	            {
		                    	showingTrackInfo = false;
		    	            }
		                })
		                .create();
		        
				break;
			}

            case DIALOG_WORKING: {
        		ProgressDialog progressDialog = new ProgressDialog(this);
        		dialog = progressDialog;
        		progressDialog.setMessage(getString(R.string.getting_track_info));
        		progressDialog.setIndeterminate(true);
        		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	            @Override
    	            public void onCancel(DialogInterface dialog)
    	            {
    	            	// Cancel the running track info task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                	        // Remove the dialog
                            removeDialog(DIALOG_WORKING);
                        }
                    }
    	        });
                break;
            }

			default:
                dialog = super.onCreateDialog(dialogID);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareAction set, share is always shown as a toolbar icon; otherwise the item is
        // removed from the menu.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (needRefresh) {
            // Enable the refresh button and progressBar
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
                startRefreshProgress();

        } else {
            // Hide the refresh button and progressbar
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load a banner ad into the ad container
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);
    }

    @Override
	public void onDestroy()
	{
        // The fetch is cancelled and the pending item cleared before super.onDestroy. The service
        // reference is dropped without unbinding, since onStop has already unbound.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean handled = false;
		switch (item.getItemId()) {
            // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
            // these items after the mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat items count as handled only when a playlist exists; otherwise they
                // fall through to super.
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

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

			case R.id.refresh: {
                // Refresh the playlist
                saveListPosition();
                expandPlaylistFromFiles();
                handled = true;

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				break;
			}

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";
                // The share text comes from the service's now-playing text when it has a track,
                // otherwise from the playlist's current item, and finally from the app name. The
                // no_track text counts as empty.
                if (audioService != null && audioService.hasTrack()) {
                    // Get the service's now playing text
                    nowPlayingText = audioService.getNowPlayingText();

                    // Build the Now Playing text that is used when sharing a link
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    else
                        nowPlayingText = "";

                    // Add the track's URL if available
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }

                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        // Build the Now Playing text that is used when sharing a link
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Create a share action that shares the now playing text as plain text
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                android.content.Intent shareIntent = new android.content.Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

			default:
				break;
		}

		if (handled) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause()
	{
        // Saving the list position on each pause lets restoreListPosition scroll back after
        // recreation or reload.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
	}

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleText = "";
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText = trackInfoTitle;
                    else
                        titleText = getString(R.string.track_has_no_title);
                    titleTextView.setText(titleText);
                }

                View headingView = null;
                View lineView = null;
                TextView textView = null;

                // Modify the view according to the artist
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; scrolling earlier would have no room to move.
                            scrollView.post(new Runnable() {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }

        } else if (dialogId == DIALOG_WORKING) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream's URI is fetched with CoverLoadTask unless isNewHtml rejects it,
                // in which case the dialog gets empty metadata and shows the station title and
                // description.
                if (item.type.isLive()) {
                    // Live stream
                    String url = item.uri;
                    if (isNewHtml(url)) {
                        // The item is stored again so that, if the activity is recreated before
                        // the task ends, onSaveInstanceState keeps it.
                        pendingTrackInfoItem = item;

                        CoverLoadTask trackInfoTask = new CoverLoadTask(new Radio265881TrackDownloadListener(this, item));
                        this.trackInfoTask = trackInfoTask;

                        trackInfoTask.execute(new String[]{url});

                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }

                } else {
                    // Static stream
                    pendingTrackInfoItem = item;
                    InfoCallback audioMetadataCallback = new Radio265881TrackInfoCallback(this, item);

                    // Assets are opened as file descriptors under the playlist folder. For
                    // example, folder music and URI a.mp3 give music/a.mp3; an empty or null
                    // folder uses the URI alone.
                    if (item.isAsset()) {
                        AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(audioMetadataCallback);
                        this.trackInfoTask = trackInfoTask;

                        // Get the asset
                        try {
                            // Get the asset file path
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // info that does not need the file is posted for display.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Show the info that is available without the asset
                            if (handler != null) {
                                handler.post(new Radio265881ShowTrackInfoRunnable(this, item));
                            }
                        }

                    } else {
                        // Items that are neither live nor assets have their metadata read from the
                        // URI by MetadataTask.
                        MetadataTask trackInfoTask = new MetadataTask(audioMetadataCallback);
                        this.trackInfoTask = trackInfoTask;

                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }

            } else {
                // Nothing to fetch, so remove the progress dialog and say that no track info came
                if (handler != null) {
                    // With no pending item the error runnable is posted, which, as its name says,
                    // clears the progress dialog.
                    handler.post(new Radio265881TrackInfoErrorRunnable(this));
                }
            }
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        boolean allow;

        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                // Only one permission is asked for, so only the first result counts. An empty
                // array, as when the request is interrupted, counts as a refusal.
                allow = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (allow)
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                allow = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (allow)
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                allow = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (allow)
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared after every result, including codes handled by super, so
        // a stale index cannot be reused.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
	}

    @Override
    protected void onRestart()
	{
        // Refresh ads
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable)
            AdHelper.refresh();
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
        super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is set here and cleared in onPause; the object returned is whatever the
		// superclass supplies.
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is in flight, so a finished fetch leaves no pending item for
        // the next instance.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog is showing. Otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	public void onStart()
	{
        super.onStart();

        // Retrieve the audio player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind and start the audio service if not bound
        if (!serviceBound && !serviceBindPending) {
            // Bind the Audio Service to this activity
            serviceBindPending = true;
            Intent intent = new Intent("com.taltavia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.taltavia.extra.PLAYER_TYPE", STREAM_PLAYER_TYPE);
		    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            // The cache service is bound in the same way, and its connection starts the cache task
            // when a playlist already exists.
            bindService(new Intent("com.taltavia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Regsiter receiver for audio service messages broadcast to the activity's receiver
        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Regsiter receiver for SetRingtoneService messages
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.taltavia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taltavia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Regsiter receiver for playlist manager messages broadcast to the activity's receiver
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Set up the UI
        syncPlayerUi();
    }

    @Override
	public void onStop()
	{
		super.onStop();

        // Expandable playlists are saved when the activity stops, unless the manager is already
        // saving.
        if (playlistExpandable) {
            if (!Radio265881_PlaylistManager.isSaving(this)) {
                // Save the playlist
                savePlaylist();
            }
        }

		// Cancel pending tasks
		if (cacheTask != null) {
			// cancel(true) makes the loop in doInBackground stop at its next item, and
			// onPostExecute will not refresh the list.
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // Unbind the service
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
        }

        // Unregister service receivers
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

        // Disassociate from views
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (titleBlinker != null)
            titleBlinker.stop();
        trackTitleView = null;
        progressBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /*** Private classes ***/

    private class AudioServiceConnection implements ServiceConnection
    {
        /*** ServiceConnection interface implementation ***/

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Get the service from the iBinder
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The service is stored before syncPlayerUi runs, because that method and
            // isPlayingThisPlaylist read audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update the UI
            syncPlayerUi();

            // Handle state if bound to currently playing service
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // If the service has an empty playlist, set the playlist
                // Otherwise, use the existing playlist
                boolean mustSetService = true;
                Playlist currentPlaylist = audioService.getPlaylist();
                // A non-empty service playlist is never replaced here. When its tracks match, the
                // activity and adapter take over that object, so index and state are shared. A
                // null or empty service playlist gets the activity's playlist.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = STREAM_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                    mustSetService = false;
                }

                if (mustSetService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = STREAM_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // Now autoplay, if requested
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Stopped, or paused on a different playlist, allows autoplay; a service paused on
                // this list is left alone.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
                if (autoPlayIndex >= 0) {
                    // As in setupRecycler, this autoplay checks the service state first.
                    // The index from the launching intent takes priority over autoPlayPending, and
                    // both are cleared so setupRecycler will not repeat them.
                    if (mayAutoPlay)
                        playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    if (mayAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only serviceBound is cleared; audioService keeps its reference, so playTrackAt can
            // still send play intents and will bind again.
            serviceBound = false;
        }
    }
}
