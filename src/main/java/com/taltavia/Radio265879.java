/*
 * Shows a radio playlist with play, pause and stop controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks downloaded copies of tracks. The playlist is
 * either built at once from resource arrays or, when expandable, loaded from a saved JSON file by
 * Radio265879_PlaylistManager, which answers by local broadcast; a failed load starts an expansion
 * instead. onStart binds both services and registers three local receivers, and onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters, so the service and receiver fields
 * are only live between those two calls. Broadcasts from the audio service drive the title, time
 * text, seek bar, play/pause buttons and a blinking paused time, while row context menus set
 * ringtones, share, download, control playback and open a track info dialog.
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
 * Streaming Audio Player Activity
 */
public class Radio265879 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean initialized = true;

    /**
     * One helper shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper mActivityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Id handed to showDialog for the track info dialog; onCreateDialog builds its view and
     * onPrepareDialog fills it from the trackInfo fields each time it is shown.
     */
    private static final int Radio265879_DIALOG_TRACK_INFO = 2;

    /**
     * Id of the indeterminate progress dialog. Preparing this dialog is what starts the lookup for
     * pendingTrackInfoItem, and showTrackInfo removes it once a result is ready.
     */
    private static final int Radio265879_DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * stored ringtone, notification or alarm request.
     */
    private static final int Radio265879_ACTION_MANAGE_WRITE_SETTINGS_REQUEST = 50;

    /**
     * These three codes serve as the permission request code and as the selector in
     * saveAudioWithPermission and onRequestPermissionsResult, so each must map to one
     * RingtoneManager type in both switches.
     */
    private static final int Radio265879_WRITE_TO_EXTERNAL_STORAGE_RINGTONE_REQUEST = 1;

    private static final int Radio265879_WRITE_TO_EXTERNAL_STORAGE_NOTIFICATION_SOUND_REQUEST = 2;

    private static final int Radio265879_WRITE_TO_EXTERNAL_STORAGE_ALARM_SOUND_REQUEST = 3;

    /**
     * Context menu group ids: each menu item's group names the action and its item id carries the
     * track index. onTrackContextMenu adds groups 1, 2, 3, 4 and 6, and onContextItemSelected
     * switches on all of them.
     */
    private static final int Radio265879_MENU_GROUP_RINGTONE = 1;

    private static final int Radio265879_MENU_GROUP_NOTIFICATION_SOUND = 2;

    private static final int Radio265879_MENU_GROUP_ALARM_SOUND = 3;

    private static final int Radio265879_MENU_GROUP_SHARE = 4;

    private static final int Radio265879_MENU_GROUP_TRACK_INFO = 6;

    private static final int Radio265879_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

    private static final int Radio265879_MENU_GROUP_DOWNLOAD = 12;

    private static final int Radio265879_MENU_GROUP_CANCEL_DOWNLOAD = 13;

    private static final int Radio265879_MENU_GROUP_PLAY = 14;

    private static final int Radio265879_MENU_GROUP_PLAY_STREAM = 15;

    private static final int Radio265879_MENU_GROUP_CONTROL_PAUSE = 16;

    private static final int Radio265879_MENU_GROUP_CONTROL_STOP = 17;

    private static final int Radio265879_MENU_GROUP_CONTROL_TOGGLE_QUEUED = 18;

    private static final int Radio265879_MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * Background color for the music controls, taken from onToolbarSwatchReady when it reports a
     * color other than -1.
     */
    private int toolbarSwatchColor;

    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" so the title survives
     * recreation, and the receiver compares it with the no_track string to tell a real title from
     * the placeholder.
     */
    private String statusText;

    // Media player service
    private AudioService audioService;

    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps the receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheServiceBound turns true in onServiceConnected, while cacheServiceStarting turns true
     * when the bind is issued; onStop clears both, and startCacheSyncTask needs the first.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;

    /**
     * Null until the cache connection arrives. Download and delete actions fall back to
     * startService intents for AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Taken in onCreate; onStart and onStop register and unregister all three receivers through
     * it, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync runs at a time: startCacheSyncTask replaces this only when it is null or
     * finished, and onStop cancels and clears it.
     */
    private Radio265879.CacheSyncTask cacheSyncTask;

    /**
     * Inflated anew each time onCreateDialog builds the track info dialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Texts and scroll offset shown by the track info dialog. setTrackInfo writes them,
     * onSaveInstanceState stores each under its own key and onCreate reads them back so a reopened
     * dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is under way. Set by the track info menu action, read in
     * onPrepareDialog, saved as "GettingTrackInfo", and cleared by showTrackInfo, the progress
     * dialog's cancel, a failed asset open and onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup task currently running for the track info dialog; cancelled when the progress dialog
     * is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in needMoreBadTrackInfo, and kept across recreation under
     * "LastBad7Html". It is volatile because lookup callbacks may touch it from other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable playlist. It picks loading over
     * building in onCreate, gates saving in onStop and ad refresh in onRestart, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Auto-play on start flag.
     */
    private boolean autoPlayOnStart;

    /**
     * Retaining this instance across configuration changes flag.
     */
    private boolean retainingInstance;

    /**
     * Recycler view object.
     * (Initialized early in onCreate())
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager object.
     * (Initialized early in onCreate())
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item; null before the menu exists and whenever needRefreshAction removed
     * it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a busy request made before the menu existed, so onCreateOptionsMenu can show the
     * progress view once the item is there.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open. Its OK and cancel handlers clear it, it is saved
     * across recreation, and onCreate uses it to pick the saved playlist's maximum age.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own object when
     * both match, so index and state changes are then seen by both sides.
     */
    private Playlist playlist;

    private AudioCacheController cacheConnectionState;

    /**
     * The player views below are looked up lazily through findViewById and cached; onStop clears
     * seekBar and trackTitleView so the next lookup runs again.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * -1 means not yet read; onCreate fills it from AppInfo.
     */
    int defaultColor = -1;

    /**
     * -1 means nothing is pending. The pair keeps the request code and track index across the
     * permission dialog, the system permission prompt and the write-settings screen, and each path
     * resets both to -1 when it ends.
     */
    private int pendingRequestCode = -1;

    private int pendingRequestArg = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so a new message replaces the shown text instead of queueing another
     * toast behind it.
     */
    private Toast toast = null;

    /**
     * Starts at a fixed value; applyThemeColors replaces it with the given color or the theme's
     * primary color and tints the player controls with it.
     */
    private int toolbarColor = -536870913;

    /**
     * Accent color derived from the toolbar theme in applyThemeColors, with toolbarColor as the
     * fallback passed to getAccentColor.
     */
    private int toolbarColorAlt = -536870913;

    // Service settings and runtime values
    private boolean serviceBound = false;

    /**
     * Set when a bind is issued and before onServiceConnected arrives, so onStart does not bind a
     * second time; onStop clears it after unbinding.
     */
    private boolean serviceStarting = false;

    // Menu state
    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    // Blink state of the current time text
    private boolean titleVisible = false;

    /**
     * Created with the thread that constructs the activity, the main thread, so work posted from
     * lookup callbacks runs where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    // Used to load the first track and auto-play it
    private int autoPlayTrack = -1;

    /**
     * Callbacks for the AudioService binding. On connect the service object is taken from the
     * binder, the playlists of activity and service are aligned, and a pending autoplay is run
     * once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The later null checks on audioService cover a null result from the binder's
            // reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlist is aligned, so buttons and time reflect what
            // the service was already doing.
            updatePlaybackUi();
            // If there is an audio track playing, blink it if it's paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the lists match, the activity adopts the service's object; the adapter
                    // is pointed at it too so rows show the service's current index and state.
                    if (playlist.matches(servicePlaylist)) {
                        // The service is already playing this playlist, so use the service's object
                        playlist = servicePlaylist;
                        // The service's own autoplay is turned off so that only autoPlayTrack and
                        // autoPlayOnStart below decide whether playback starts.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Make sure the adapter has the right list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If the service is not playing a playlist, set it to
                    // the playlist currently being used by this activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack wins over autoPlayOnStart, and both are cleared so autoplay runs
                // at most once. If the playlist is still loading when the service connects, both
                // flags stay set and setupPlaylistAdapter does the autoplay when the list arrives.
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !isServicePlaylist). Example: paused on
                // another playlist gives true and this list starts; paused on this same playlist
                // gives false, so the user's paused track is left alone.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isServicePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value, and the null
            // checks elsewhere do not see this disconnect.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the AudioCacheService binding: on connect it selects the cache file, merges
     * the temporary file into it and starts a sync of the playlist's cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The main file is selected first so the merge that follows writes the temporary
            // file's entries into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // If there is a temp cache file, merge it into the main one and delete
            audioCacheService.mergeAndDelete("Radio265879_cache.dat");
            // The sync also needs the playlist; if it has not loaded yet, the PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED handler starts the sync later.
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * Each tick sets the time text from titleVisible and then flips it. Starting from false, the
     * first tick hides the text, the second shows it, and so on until stopBlinking makes it
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // Updates the seek bar and the time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The updater reposts itself every 1000 ms only while the service reports
                    // playing, so a pause or stop ends the loop after one more run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio265879.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Without a seek bar the loop is posted on the time view instead; updatePlaybackUi
                // and onStop remove it from that view.
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio265879.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)"; a live stream appends a space and its uri; a track without a title uses
     * its uri; a null track yields the listening_to format with an empty string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // Add artist, album, and year if available
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and the parts found are joined with ", ".
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // If it's a live stream, append the stream address
                if (track.type.isLive()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
                nowPlayingText = trackTitle;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        }
        // The result always passes through the listening_to format, so callers checking for an
        // empty result get the formatted text even when no title or uri was found.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    // Sets the track as ringtone, notification or alarm sound once storage write permission is available
    private void saveAudioWithPermission(final int requestCode, final int trackIndex) {
        // Stored before any check, so both the rationale dialog and the direct request find the
        // code and index they need.
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = trackIndex;
        // Check for external storage write permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains the need first; OK
            // starts the system prompt with the stored code, Cancel or dismissal clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask for permission and explain why it is needed
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog passes this listener to both buttons, so the
                                // which argument is what separates OK from Cancel here.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        ActivityCompat.requestPermissions(Radio265879.this,
                                                new String[]{permission}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
                return;
            }
            // Permission has not been granted yet. Request it directly.
            String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // The result arrives in onRequestPermissionsResult, which reads the track index from
            // pendingRequestArg rather than from this call.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return;
        }

        // Permission is already held, so the request code picks the RingtoneManager type directly
        // and the pending pair is cleared afterwards.
        switch (requestCode) {
            case Radio265879_WRITE_TO_EXTERNAL_STORAGE_RINGTONE_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case Radio265879_WRITE_TO_EXTERNAL_STORAGE_NOTIFICATION_SOUND_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case Radio265879_WRITE_TO_EXTERNAL_STORAGE_ALARM_SOUND_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Called with a lookup result; the dialog work is posted to the main-thread handler. Task and
     * pending item are cleared first, so a later onSaveInstanceState does not store a finished
     * lookup as still pending.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Radio265879_DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, metadata);
                    // A fresh result starts the dialog scrolled to the top; only a restored dialog
                    // uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Radio265879_DIALOG_TRACK_INFO);
                    needMoreBadTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Writes the order to the activity's list, to the service's list (which may be the same
     * object) and to preferences, so getPlaylistMode returns it even when no player is using this
     * playlist.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.order = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // Update the version of the playlist on the service
            servicePlaylist.order = shuffleMode;
        }
        // Save the shuffle mode in Prefs for if the player isn't active or isn't using this playlist
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getPlaylistMode called right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode rather
     * than a field on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the repeat mode in Prefs for if the player isn't active or isn't using this playlist
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Fills the dialog texts from the playlist item and, when real metadata came back, adds stream
     * status lines. TrackMetadata.empty() is compared by identity, so that object yields the plain
     * branch.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Tune" give "Station", two line
            // separators, then "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            // The stream text joins five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // Just use what's in the playlist, and leave the other metadata fields blank
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked here, so onPrepareDialog hides those three sections
        // for any info set through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Builds an OK/Cancel dialog; one listener serves both buttons and must switch on which, and
     * the cancel listener covers back-press or outside-tap dismissal.
     */
    private void showConfirmDialog(final String message,
            DialogInterface.OnClickListener confirmButtonListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).
                setPositiveButton(android.R.string.ok, confirmButtonListener).
                setNegativeButton(android.R.string.cancel, confirmButtonListener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist.
     * Example: the service plays another list, so showPause is false and play stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the cache service
     * resolves the name to a path and the file's existence decides.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri passes.
     */
    private boolean needMoreBadTrackInfo(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Opens the system screen for writing settings for this package. onActivityResult rechecks
     * canWriteSettings on return and retries saveAudioWithPermission with the stored code and
     * index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package so the settings screen
                                // opens on its own entry.
                                intent.setData(Uri.parse("package:com.taltavia"));
                                startActivityForResult(intent, Radio265879_ACTION_MANAGE_WRITE_SETTINGS_REQUEST);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    // Starts the cache sync once the cache service and the playlist are both there, unless it runs
    private void startCacheSyncTask() {
        // An AsyncTask instance can execute once, so a finished task is replaced with a new one
        // while a running task is left to finish.
        if (cacheServiceBound && playlist != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services straight from these activity fields in
            // the background.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Both callers assign newPlaylist to the playlist field first, so this compares
                // the service's list with the new list object itself. The same object skips the
                // repositioning below.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when it still points at the service's
                    // current item; otherwise the new list is searched by item and then by uri.
                    // Example: index 3 now holds a different track, so the playing track is looked
                    // up in the new list.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores as "playerState".
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service receives the new list whether or not it had one before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means no color was given, so the toolbar theme's primary color is used; if the
     * theme attribute does not resolve, toolbarColor keeps its previous value. Play, pause and
     * stop icons are tinted and the title and time text colored with it.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = themeColor;
            }
        } else {
            toolbarColor = themeColor;
        }
        toolbarColorAlt = toolbarColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The accent color comes from the same toolbar theme, with toolbarColor passed as the
            // fallback.
            toolbarColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }
        // Player buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        // Track title and time
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony hardware when the type is a ringtone. Each failure shows a long toast; passing all
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephonyHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service reports back with the RINGTONE_SET or ERROR broadcast that
                    // SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.taltavia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist to the track and asks the service to play it by index. If the service is
     * not bound yet, the same intent is used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate, so it is non-null by the time a track can be picked.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.taltavia.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text, since it sets the title only when this view is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is kept even if the view is missing, so a saved and restored title is not lost.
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
     * Defaults to OFF when nothing is saved; valueOf throws IllegalArgumentException if the stored
     * name is no longer a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager an empty playlist carrying name, order, repeat mode and id, then asks it
     * to expand from the four resource arrays and save the result. PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides the busy indicator shown here.
     */
    private void expandPlaylist() {
        // Expand the current playlist asynchronously
        Intent intent = new Intent(
                "com.taltavia.Radio265879.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio265879_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio265879/radio_playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager takes the list from setCurrentPlaylist, so it is set before the expand
        // intent is started.
        Radio265879_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio265879_track_files);
        intent.putExtra("com.taltavia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio265879_track_titles);
        intent.putExtra("com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio265879_track_descriptions);
        intent.putExtra("com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio265879_track_types);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265879_playlist.json");
        intent.putExtra("com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and later swaps its playlist, then restores the scroll
     * position. If the service is already connected, a pending autoplay runs here, with the same
     * rules as onServiceConnected.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265879));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither autoplay flag set there is nothing more to do; otherwise
                // autoPlayOnStart is cleared after one attempt so later list reloads do not
                // restart playback.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Shared preferences file holding the playlist and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.taltavia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: saved preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. A saved name that is not a PlaylistOrder constant makes valueOf throw.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder playlistMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            playlistMode = Playlist.PlaylistOrder.valueOf(savedMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.order;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistOrder();
            } else {
                playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int visibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItemPosition == -1) {
                visibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleItemPosition);
                    if (playlist != null) {
                        // playlist.playbackState must be non-null here; its name() is what gets
                        // stored.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the timer and forces the time text visible, so stopping during a hidden phase does not
     * leave it invisible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service holds a playlist that matches this one; receivers and buttons use
     * it to ignore another playlist's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android M no special grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules the
     * ringtone entries out.
     */
    private boolean hasTelephonyHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu present the refresh item shows the progress layout now; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            // The menu isn't ready yet, so show the progress once it is
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Restores the refresh item's normal look and drops any deferred busy request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only when the service plays this playlist. The title is fetched only when the cached
     * view is null, and the progress loop is removed before reposting so two loops never run on
     * the view.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist before the save intent
     * starts, since the manager reads the list from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.taltavia.Radio265879.PlaylistManager.action.SAVE", null,
                this, Radio265879_PlaylistManager.class);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265879_playlist.json");
        Radio265879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative ids are ignored; any other id is passed to playTrack as the track index.
     */
    @Override
    public final void onTrackSelected(int trackId) {
        if (trackId < 0) {
            return;
        }
        playTrack(trackId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu with the track index as item id. The info entry needs a non-null item,
     * and the ringtone entry also needs telephony hardware.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int trackId) {
        if (playlist != null && playlist.isValidIndex(trackId)) {
            AudioItem audioItem = playlist.getItem(trackId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(Radio265879_MENU_GROUP_TRACK_INFO, trackId, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephonyHardware()) {
                menu.add(Radio265879_MENU_GROUP_RINGTONE, trackId, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(Radio265879_MENU_GROUP_NOTIFICATION_SOUND, trackId, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(Radio265879_MENU_GROUP_ALARM_SOUND, trackId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Radio265879_MENU_GROUP_SHARE, trackId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265879_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent activities come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return mActivityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen: if writing is now allowed and both
     * pending values are set, the stored request resumes; otherwise the pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == Radio265879_ACTION_MANAGE_WRITE_SETTINGS_REQUEST) {
            // Returning from the system settings write access screen, redo the requested action
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    saveAudioWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index (0 without a playlist), pause and stop send the service's
     * actions, and prev and next go to the service when it plays this list or else move this
     * list's own index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.taltavia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved or current
                // order rather than the button's look.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (getRepeatMode()) {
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
     * The item id is the track index and the group picks the action. A valid index returns true
     * even when the chosen action's conditions fail; unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackId = item.getItemId();
        if (trackId != -1) {
            int groupId = item.getGroupId();
            if (groupId != Radio265879_MENU_GROUP_TRACK_INFO) {
                switch (groupId) {
                    case Radio265879_MENU_GROUP_RINGTONE:
                        if (ringtoneEnabled) {
                            // Sound actions need both the system write-settings grant and storage
                            // permission; without the first, the request goes through the settings
                            // screen and resumes in onActivityResult.
                            if (canWriteSettings()) {
                                saveAudioWithPermission(Radio265879_WRITE_TO_EXTERNAL_STORAGE_RINGTONE_REQUEST, trackId);
                            } else {
                                requestWriteSettingsPermission(Radio265879_WRITE_TO_EXTERNAL_STORAGE_RINGTONE_REQUEST, trackId);
                            }
                        }
                        break;
                    case Radio265879_MENU_GROUP_NOTIFICATION_SOUND:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                saveAudioWithPermission(Radio265879_WRITE_TO_EXTERNAL_STORAGE_NOTIFICATION_SOUND_REQUEST, trackId);
                            } else {
                                requestWriteSettingsPermission(Radio265879_WRITE_TO_EXTERNAL_STORAGE_NOTIFICATION_SOUND_REQUEST, trackId);
                            }
                        }
                        break;
                    case Radio265879_MENU_GROUP_ALARM_SOUND:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                saveAudioWithPermission(Radio265879_WRITE_TO_EXTERNAL_STORAGE_ALARM_SOUND_REQUEST, trackId);
                            } else {
                                requestWriteSettingsPermission(Radio265879_WRITE_TO_EXTERNAL_STORAGE_ALARM_SOUND_REQUEST, trackId);
                            }
                        }
                        break;
                    case Radio265879_MENU_GROUP_SHARE:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackId);
                                if (audioItem != null) {
                                    String nowPlayingText = buildNowPlayingText(audioItem);
                                    // buildNowPlayingText's result is non-empty because of the
                                    // listening_to format, so the app name branch is reached only
                                    // if that format yields an empty string.
                                    String textToShare = nowPlayingText.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultColor)) : nowPlayingText;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case Radio265879_MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                // Separate ids from IdGenerator give the play and playlist-load
                                // PendingIntents distinct request codes, so Android keeps them as
                                // separate intents instead of reusing one.
                                int pendingActionId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                Intent streamIntent = new Intent("com.taltavia.audio.action.PLAY",
                                        null, this, AudioService.class);
                                streamIntent.putExtra("com.taltavia.extra.TRACK_INDEX", trackId);
                                streamIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    streamIntent.putExtra("com.taltavia.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                streamIntent.putExtra("com.taltavia.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio265879_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    streamIntent.putExtra("com.taltavia.extra.TITLE", trackTitle);
                                }
                                Intent playlistIntent = Radio265879_PlaylistManager.createLoadIntent(this,
                                        "Radio265879_playlist.json");
                                // The playlist load intent travels with the play intent, so the
                                // playlist file can be loaded again when the download finishes and
                                // playback starts.
                                streamIntent.putExtra("com.taltavia.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                                PendingIntent trackPlayIntent = PendingIntent.getService(this, pendingActionId, streamIntent, 0);
                                if (trackPlayIntent != null) {
                                    // With the cache service bound the download is queued
                                    // directly; otherwise an AudioCacheService intent carries the
                                    // uri, the autoplay flag and the play intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, trackPlayIntent);
                                    } else {
                                        // Queue the command for the cache service
                                        Intent downloadIntent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.taltavia.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.taltavia.extra.AUTOPLAY_INTENT", trackPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case Radio265879_MENU_GROUP_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackId);
                            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.taltavia.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.taltavia.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.downloadFile(trackItem.uri);
                                }
                            }
                        }
                        break;
                    case Radio265879_MENU_GROUP_CANCEL_DOWNLOAD:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem trackItem = playlist.getItem(trackId);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                            }
                        }
                        break;
                    case Radio265879_MENU_GROUP_PLAY:
                    case Radio265879_MENU_GROUP_PLAY_STREAM:
                        playTrack(trackId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case Radio265879_MENU_GROUP_CONTROL_PAUSE:
                        if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case Radio265879_MENU_GROUP_CONTROL_STOP:
                        if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // For the current track of the active list, the player's position is reset as
                    // well; for other tracks only the cached position is set to 0, and the rows
                    // are redrawn when something changed.
                    case Radio265879_MENU_GROUP_CONTROL_TOGGLE_QUEUED:
                        if (audioService != null && playlist != null) {
                            boolean isNew = false;
                            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemPosition(playlist.getUri(trackId), 0);
                                }
                                isNew = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getUri(trackId), 0);
                                isNew = true;
                            }
                            if (isNew) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case Radio265879_MENU_GROUP_DELETE_CACHED_FILE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackId);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.taltavia.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                } else {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackId);
                if (trackItem != null) {
                    pendingTrackInfoItem = trackItem;
                    showDialog(Radio265879_DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen, restores saved state, reads the autoplay flags and then either starts
     * loading the saved playlist or builds it from resources right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio265879_activity_title);

        // The controls layout is inflated before the play, pause and stop lookups below, which
        // would otherwise find nothing.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                // Hide the stub container
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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

        // The list and its layout manager are set up before setupPlaylistAdapter can run in the
        // non-expandable branch.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }

        boolean wasShowingTrackInfo = false;
        // Restore state members from saved instance
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys here must match those written in onSaveInstanceState, or restored values
            // come back null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Now playing text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the autoplay flags from the starting intent
        Intent startingIntent = getIntent();
        boolean fromNotification = false;
        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay on start is set only for a fresh creation not opened from a notification;
        // recreation and notification taps leave playback as it is.
        autoPlayOnStart = savedInstanceState == null && !fromNotification ? true : false;

        // When the manager is not already loading, expandability is read from the resource arrays
        // to choose between loading the saved file and building the list now.
        if (!Radio265879_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio265879_track_types, R.array.Radio265879_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Don't reject an older saved playlist while restoring the track info dialog
                long maxAge = 0;
                if ((!showingTrackInfo) && (!wasShowingTrackInfo)) {
                    // 86,400,000 ms is 24 hours; this maximum age goes to the manager, while 0 is
                    // sent when a track info dialog is being restored.
                    maxAge = 86400000L;
                }

                // Try to load the saved playlist first
                Intent intent = new Intent("com.taltavia.Radio265879.PlaylistManager.action.LOAD",
                        null, this, Radio265879_PlaylistManager.class);
                intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME",
                        "Radio265879_playlist.json");
                intent.putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
                // the receiver expand the playlist.
                startService(intent);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved order, repeat off and the class name as id, and the adapter is
                // set at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio265879/radio_playlist_4";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio265879_track_files,
                        R.array.Radio265879_track_titles, R.array.Radio265879_track_descriptions,
                        R.array.Radio265879_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            // The manager is already loading; a fresh creation recomputes the flags, while
            // recreation keeps the restored ones.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio265879_track_types, R.array.Radio265879_track_files);
            }
            if (Radio265879_PlaylistManager.isExpanding(this)) {
                // Playlist is expanding, update UI to show "busy"
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply default theme colors
        applyThemeColors(-1);
    }

    /**
     * The info dialog's OK and cancel both clear showingTrackInfo. Cancelling the progress dialog
     * cancels the running lookup and clears the pending item, then removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case Radio265879_DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
                        })
                        .create();
                break;
            case Radio265879_DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(Radio265879_DIALOG_GETTING_TRACK_INFO);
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

    /**
     * The share item is forced onto the toolbar when visible. The refresh item is kept only when
     * needRefreshAction is set, and a deferred busy request is replayed once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding, so restoreListPosition can return to it
     * when the new list arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share what is playing now, otherwise the selected track
                String statusTextToShare = "";
                // Share prefers the service's now-playing text unless it is empty or the no_track
                // string, adding the uri for a live track; without a service track it uses the
                // playlist's current item, and with neither it shares the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        statusTextToShare = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.type.isLive()) {
                        if (statusTextToShare.length() > 0) {
                            statusTextToShare += " ";
                        }
                        statusTextToShare += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusTextToShare = buildNowPlayingText(playlist.getCurrentItem());
                }
                String textToShare = statusTextToShare.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor))
                        : statusTextToShare;
                Intent sIntent = new Intent(Intent.ACTION_SEND);
                sIntent.setType("text/plain");
                sIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(sIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on each pause so a later creation or reload can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown only when its text
     * is non-empty and hidden otherwise. For the progress dialog, the lookup for
     * pendingTrackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == Radio265879_DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would be clipped to zero.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == Radio265879_DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams query the stream address with CoverLoadTask while
                // needMoreBadTrackInfo allows it; otherwise the dialog opens at once with empty
                // metadata.
                if (audioItem.type.isLive()) {
                    if (needMoreBadTrackInfo(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        CoverLoadTask coverLoadTask = new CoverLoadTask(new TrackLoadListener(this, audioItem));
                        trackInfoTask = coverLoadTask;
                        coverLoadTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = audioItem;
                InfoCallback result = new Radio265879TrackInfoCallback(this, audioItem);
                // Asset tracks are read from the APK's assets through an AssetFileDescriptor;
                // other tracks are looked up by uri with MetadataTask. Both report through the
                // callback object built above.
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTrackTask = new AssetTrackInfoTask(result);
                    trackInfoTask = assetTrackTask;
                    try {
                        String name = audioItem.uri;
                        String parent = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder, or no playlist yet, gives "a.mp3".
                        String path = parent != null && !"".equals(parent) ? parent + "/" + name : name;
                        assetTrackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // The dialog is posted so it opens after the current showDialog call has
                        // finished, with the item's own fields.
                        if (handler != null) {
                            handler.post(new TrackInfoFallback(this, audioItem));
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(result);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, so there is nothing to look up; close the progress dialog and say
            // that no track info came.
            if (handler != null) {
                handler.post(new Radio265879TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track index comes from pendingRequestArg stored before the prompt. The pending pair is
     * cleared whatever the result, so a denial drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Radio265879_WRITE_TO_EXTERNAL_STORAGE_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case Radio265879_WRITE_TO_EXTERNAL_STORAGE_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case Radio265879_WRITE_TO_EXTERNAL_STORAGE_ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for an expandable playlist.
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the open dialog at save time; the track info texts and menu
     * flags are stored under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save dialog state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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

        // Now playing text
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services unless already bound or binding, registers the three
     * local receivers once each, and refreshes the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind before onServiceConnected arrives. It is reset only
        // in onStop.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // Launch and bind the service
            Intent intent = new Intent("com.taltavia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound with its START action; its connection callback selects the
        // cache file and starts the sync.
        if (!cacheServiceBound && !cacheServiceStarting) {
            cacheServiceStarting = true;
            bindService(new Intent("com.taltavia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltavia.broadcast.STATE_CHANGED");
            filter.addAction("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taltavia.broadcast.POSITION_CHANGED");
            filter.addAction("com.taltavia.broadcast.TRACK_CHANGED");
            filter.addAction("com.taltavia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltavia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taltavia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltavia.Radio265879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taltavia.Radio265879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taltavia.Radio265879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taltavia.Radio265879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taltavia.Radio265879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the sync, unbinds both
     * services, unregisters the receivers, and ends the progress loop and blinking before dropping
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist to a file
        if (playlistExpandable && !Radio265879_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound || cacheServiceStarting) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
        }

        // Local broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stop the progress update loop and the blinking, then clear the views
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged; the given default color, or
     * the theme color when it is -1, is then applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int defaultColor) {
        if (darkMutedColor != -1) {
            toolbarSwatchColor = darkMutedColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's two outcome broadcasts, set and error.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taltavia.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.taltavia.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's outcomes: loaded or expanded lists replace the activity's
     * playlist, a failed load starts an expansion, and an expand error hides the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taltavia.Radio265879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service after loading only if it has no playlist or the same one
                boolean playlistReplacedDuringPlayback = true;
                // Checked before the playlist is replaced: true when the service exists and has no
                // playlist or one matching the old list. Example: the service plays another list,
                // so it keeps that list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistReplacedDuringPlayback = false;
                }
                // The saved modes are read before the swap and applied to the loaded list, so the
                // user's preferences win over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio265879_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    startCacheSyncTask();
                    // The loaded list, now carrying the saved modes and the service's position, is
                    // written back to the file.
                    savePlaylist();
                    if (playlistReplacedDuringPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.taltavia.Radio265879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Failed to load saved playlist, so expand the playlist
                expandPlaylist();
                return;
            }
            // Same handling as a load, but without saving, since the expand request asked the
            // manager to save; the busy indicator is hidden afterwards.
            if ("com.taltavia.Radio265879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistReplacedDuringPlayback = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistReplacedDuringPlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio265879_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    startCacheSyncTask();
                    if (playlistReplacedDuringPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only ERROR_EXPANDING needs handling here, hiding the busy indicator; other error
            // types leave the screen as it is.
            if (!"com.taltavia.Radio265879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.taltavia.Radio265879.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.taltavia.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus errorType = PlaylistStatus.valueOf(statusStr);
                    switch (errorType) {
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
     * Receives status broadcasts for the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, ignoring all of them while the service is not
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return; // We're not listening
            }
            if ("com.taltavia.broadcast.STATE_CHANGED".equals(action)) {
                // Audio player state changed
                String stateStr = intent.getStringExtra("com.taltavia.extra.STATE");
                intent.getIntExtra("com.taltavia.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows the no_track
                        // string, which keeps that placeholder visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show the new playing,
                // paused or stopped state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.taltavia.broadcast.POSITION_CHANGED".equals(action)) {
                // Current song's position changed
                if (seekBar != null) {
                    // Seek positions default to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.taltavia.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; a text arriving while
                // stopped with a real title on screen is blanked instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = ""; // We were stopped after error
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED is registered but causes no update here; ERROR puts the message in the
            // title.
            if (!"com.taltavia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.taltavia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {

        Radio265879 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateTracks = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isCurrentTrack is acted on only together with isActive, so a track of a list
                    // the service is not playing is never marked as playing.
                    boolean isActive = currentPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem audioItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalPlaylistItems = currentPlaylist.size();
                    updateTracks = false;
                    for (int i = 0; i < totalPlaylistItems && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.matches(audioItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A kept item loses its keep flag when auto cache is off or its
                                // file is gone. A downloaded item not kept becomes kept if its
                                // file exists and auto cache is on, else its state falls back to
                                // NONE.
                                if (cacheItem.keep) {
                                    if (!(autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updateTracks = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateTracks = true;
                                }
                                CacheItem.CacheState downloadStatus = cacheItem.state;
                                // Queued items download when auto download is on; a PLAYING or
                                // STREAMING state left on a track that is no longer current
                                // becomes STOPPED.
                                if (autoDownloadEnabled && downloadStatus == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((downloadStatus == CacheItem.CacheState.PLAYING || downloadStatus == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateTracks = true;
                                }
                            }
                            // The current track of the active list gets STREAMING, PLAYING or
                            // PAUSED from the service; when the service is neither playing nor
                            // paused the track is skipped without a change.
                            if (isActive && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playState);
                                updateTracks = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the keep flag and downloaded states are
                    // reconciled, with the same rules as above.
                    int totalPlaylistItems = currentPlaylist.size();
                    updateTracks = false;
                    for (int i = 0; i < totalPlaylistItems && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateTracks = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return updateTracks;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled, something changed and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
