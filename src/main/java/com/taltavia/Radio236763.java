/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and track caching through a bound AudioCacheService. On creation
 * the playlist is either built at once from bundled resource arrays or requested from
 * Radio236763_PlaylistManager, whose load, expand and error broadcasts reach
 * PlaylistManagerReceiver; that receiver swaps in the new playlist, syncs it with the service,
 * refreshes the list and saves it. onStart binds both services and registers three local
 * receivers, and onStop saves, cancels CacheSyncTask, unbinds and unregisters, so the two must
 * stay paired. Player broadcasts update the title, elapsed time, blinking and buttons, while
 * context menu groups lead to a track info dialog, setting a sound behind two permission checks,
 * sharing and cache actions.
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
 * Listens for clicks on the control buttons and receives track taps and context menu requests from
 * PlaylistAdapter rows. The activity holds the playlist object shown in the list, and after a
 * service connection or a load this may be the very object the service plays.
 */
public class Radio236763 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;

    /**
     * Returned as the analytics activity type and lowercased by getEventName into "radio_event".
     */
    private static final String ACTIVITY_TYPE = "Radio";

    /**
     * One helper shared by every instance; the only use here is the parent reachability check with
     * the "material" style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Extra keys under which expandPlaylist sends resource array ids for files, titles,
     * descriptions and track types, so the playlist manager reads the arrays itself instead of
     * receiving their contents.
     */
    private static final String FILES_RES_ID = "com.taltavia.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.taltavia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * JSON file the playlist manager loads from, saves to and expands into; the load, save and
     * expand intents and the reload intent built for downloads all name this same file.
     */
    private static final String filename = "Radio236763_playlist.json";

    /** Context menu group for the track info item */
    private static final int TRACK_INFO_REQUEST = 6;

    // Constants used to differentiate between dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for showDialog and removeDialog; preparing the progress dialog is what starts a
     * track info fetch, and removing it lets the next showDialog build and prepare it afresh.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Period in milliseconds between progressUpdater runs, and the first delay after
     * updateNowPlaying schedules it.
     */
    private static final int PLAY_TIME_UPDATE_MILLISECS = 1000;

    /**
     * Used as the SharedPreferences file name that stores the shuffle and repeat modes, not as a
     * scroll value.
     */
    private static final String SCROLL_TO = "com.taltavia.AudioActivity";
    /**
     * Key in the activity's own preferences for the first fully visible row, written by
     * saveScrollPosition and read by restoreScrollPosition.
     */
    private static final String SCROLL_INDEX = "listIndex";

    /**
     * Intent extra with a track index to start playing once the playlist and service are both
     * ready; absent means -1, which disables auto play.
     */
    private static final String INTEND_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Background colour from the toolbar swatch, copied onto the music controls layout.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it survives rotation
     * through the bundle; the Stopped state and now playing updates compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    /** Service for audio playback */
    private AudioService audioService;
    /**
     * Null means not registered; onStart registers only when null and onStop unregisters and nulls
     * it, so each start and stop pair registers exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the cache connection is live; cacheBindRequested is set as soon as bindService is
     * called, and onStop unbinds if either is true so a bind still in flight is also released.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /** Audio cache service (for downloading tracks) */
    private AudioCacheService audioCacheService;

    /**
     * Both receivers follow the same null-means-unregistered rule as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Broadcast manager for local broadcasts within the application */
    private LocalBroadcastManager broadcastManager;

    /** Task for syncing cache items with the playlist */
    private CacheSyncTask cacheTask;

    /** Dialog view for track information */
    private View trackInfoView;

    /** Saved scroll position for track info */
    int trackInfoScrollY;

    /** Saved track title for track info */
    String trackInfoTitle;

    /** Saved album for track info */
    String trackInfoAlbum;

    /** Saved artist for track info */
    String trackInfoArtist;

    /** Saved year for track info */
    String trackInfoYear;

    /** Saved Shoutcast metadata stats */
    String trackInfoShoutcast;

    /** Saved description for track info */
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched: set by the context menu before the progress dialog
     * is shown, read when that dialog is prepared, saved under "GettingTrackInfo" so a rotation
     * restarts the fetch, and cleared once info is shown or the fetch is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri by isNewBadHtml; when they are equal the metadata download
     * is skipped and the item is shown alone. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager rather than being built in place; it
     * decides whether onStop saves the playlist and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * True for a fresh launch that is not from a notification; track 0 is started the first time
     * the playlist and service are both ready, and the flag is then cleared either way.
     */
    private boolean startPlaybackPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null before the options menu exists or when the refresh item was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu starts it; it is also saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and it
     * is saved so the dialog content is rebuilt after rotation.
     */
    boolean showingTrackInfo;

    /** Currently selected playlist */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheController pendingLoad;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate fills it with the app accent colour, which is passed
     * along when the app name is looked up for share text.
     */
    int appThemeColor = -1;

    /** Currently active ringtone menu request ID */
    private int permissionRequestCode = -1;

    /** Currently active ringtone menu audio item index */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Used for toasts in setting modes */
    private Toast toast = null;

    /** Color tinting for player */
    private int textColor = 0xDFFFFFFF;
    /**
     * Computed by applyThemeColor from the toolbar theme's accent colour, falling back to the text
     * colour.
     */
    private int accentTint = 0xDFFFFFFF;

    /**
     * serviceBound is true only while connected, serviceBindRequested from the moment bindService
     * is called; onStart binds only when both are false and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /** Menu states for sound and share options */
    private boolean ringtoneMenuEnabled = false;
    /**
     * With these defaults onTrackContextMenu adds only the track info and share entries.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * shareMenuEnabled gates the share entry in the track context menu, while shareMenuVisible
     * decides whether the toolbar share action is kept in the options menu.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility the blinker applies on its next tick; each tick flips it, so the elapsed time
     * flashes while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;

    /** Track to start playing once the playlist and service are ready */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it reconciles the activity's playlist with the
     * service's, and it can trigger the one-shot automatic start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the result may be null, which is why
            // the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Restore any other state appropriate for the player
            hasTimeDisplay();
            // Brings title, elapsed time and buttons up to date, which only happens when the
            // service is playing this playlist.
            updateNowPlaying();
            // A service already paused on this playlist makes the elapsed time blink, as it does
            // after a Paused broadcast.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service playlist is adopted only if it matches ours; an empty or
                // missing one is replaced by ours in the else branch, and a non-matching one is
                // left playing untouched.
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds a playlist that matches ours, the activity
                    // adopts the service's instance, so index and state changes made by either
                    // side land on one object.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service had nothing to play, so it receives this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // Auto play may only start when the service is stopped, or paused on a different
                // playlist; for example, a service paused on this same playlist is left paused so
                // a user's resume point is not lost.
                boolean alreadyLoaded = playlist.matches(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !alreadyLoaded);
                // An explicit autoPlayTrack takes priority over the plain startPlaybackPending
                // start of track 0, and both flags are cleared even when nothing was started so a
                // later reconnect does not start playback unasked.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }
                if (startPlaybackPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, which the cache sync task and the download, cancel and
     * delete menu actions use directly while it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at the shared cache file and merges this activity's own
            // cache file into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio236763_cache.dat");
            isCacheEnabled();
            // The sync task also needs the playlist, so it starts here or after the playlist
            // loads, whichever happens second.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A pending load belongs to the old connection and is dropped with it.
            pendingLoad = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick toggles the elapsed time view, so while paused it alternates visible and
     * invisible; stopBlinking forces it back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time, reposting itself every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The seek bar branch updates both bar and time; without a seek bar only the time text
            // is set and the repost goes through timeCurrentView.
            int currentPosition;

            if (audioService != null) {
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the time shows "0:00"
                    // instead of a formatted value.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // The runnable reposts itself only while playing, so pausing or stopping ends
                    // the loop without an explicit cancel.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, PLAY_TIME_UPDATE_MILLISECS);
                    }
                    return;
                }
                hasTimeDisplay();
                currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(formatTime(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }

                // Same self-rescheduling rule as the seek bar branch; updateNowPlaying removes any
                // pending copy before posting a new one so two loops never run at once.
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, PLAY_TIME_UPDATE_MILLISECS);
                }
            }
        }
    };

    /**
     * Builds share text from an item's title, then album, artist and year in brackets, then its
     * uri when the item is shareable, all wrapped in the listening_to string. For example title
     * "Song", no album, artist "A", year "1999" gives "Song (A, 1999)"; an item with no title is
     * described by its uri alone, and a null item gives an empty description inside the wrapper.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Only the fields present are joined with ", "; for example album and year without
                // artist give "(Album, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable item carries its uri after the text, separated by one space.
                if (item.isShareable()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                description = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Carries out a ringtone, notification or alarm request for a track, where itemId 1, 2 and 3
     * map to the three RingtoneManager types. The request and index are stored first so the
     * rationale dialog and onRequestPermissionsResult can finish the job later; with the storage
     * permission already granted the sound is set at once and both values are reset to -1.
     */
    private void applyWithStoragePermission(int itemId, int itemIndex) {
        permissionRequestCode = itemId;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        switch (permissionCheck) {
            case PackageManager.PERMISSION_GRANTED:
                // We have permission to store audio, do it
                switch (itemId) {
                    case 1:
                        setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case 2:
                        setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case 3:
                        setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    default:
                        break;
                }
                // Cleared after immediate use so a later permission result cannot repeat the
                // request.
                permissionRequestCode = -1;
                pendingItemIndex = -1;
                break;
            // When the permission is not granted, the request code sent to the system is the same
            // 1, 2 or 3, which onRequestPermissionsResult maps back to a ringtone type.
            default:
                // The permission is currently denied -- request it from the user
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show a dialog explaining why we have to request the permission
                    showConfirmDialog(
                            this.getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int buttonId) {
                                    switch (buttonId) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The stored request code is read when the button is
                                            // pressed, so it must still hold the itemId set above.
                                            ActivityCompat.requestPermissions(Radio236763.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            // Declining or cancelling the explanation drops the
                                            // pending request so no stale index is reused.
                                            permissionRequestCode = -1;
                                            pendingItemIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    permissionRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                    );
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            itemId);
                }
                break;
        }
    }

    /**
     * Clears the pending track info request and shows the track info dialog on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing these first marks the fetch as finished, so cancelling the progress dialog
        // afterwards has nothing to cancel.
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler, so callers may invoke this
            // from a fetch callback on another thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing the progress dialog makes the next request
                    // create and prepare it again, and preparing it is what starts a new fetch.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(item, metadata);
                    // A freshly shown track info starts at the top; only a rotation restores a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * @param order   Playlist playback order (SEQUENTIAL or SHUFFLE)
     * @param message Toast message to show, if any
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        // Both the activity's playlist and the service's are updated because they can be different
        // objects; the mode is then stored under PLAYLIST_MODE, which getPlaylistMode reads before
        // any playlist value. commit writes synchronously.
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.order = order;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist and stores it under REPEAT_MODE;
     * loaded playlists get this stored value through getRepeatMode, so it survives reloads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the track info fields from the item and any Shoutcast metadata.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // TrackMetadata.empty() is compared by reference, so only the sentinel itself skips the
        // stats block; any other metadata object is formatted.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // With a stream song title the title becomes the item title, a blank line and the
            // song; for example "Radio X" and "Artist - Song" give "Radio X", an empty line, then
            // "Artist - Song". Without one it is just the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each from a formatted string resource.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for items shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers switch on the button id; dismissing the
        // dialog without a button goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and this activity's playlist is the one the service
        // plays; in every other case the play button is shown.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private boolean cachedFileExists(String name) {
        // False when the cache service is not bound or the name is empty; otherwise the cache
        // service resolves the name to a path and the file's presence is checked.
        return audioCacheService != null && name != null && name.length() > 0
                && new File(audioCacheService.getFilePath(name)).exists();
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null url other than lastBadHtml; while lastBadHtml is null every
        // non-null url counts as new.
        return (url != null && !url.equals(lastBadHtml));
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Stores the pending request and, after the user confirms, opens the system screen for
     * modifying system settings for this package with request code 50; onActivityResult matches
     * that code and resumes the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Show an explanation to the user asynchronously before opening the settings screen
        showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.taltavia"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Copies the playing position of the service's playlist to a newly loaded playlist and
     * hands the new playlist to the service.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Prepares a freshly loaded playlist for the service by carrying over the service's
        // current track and playback state, then gives it to the service. If the service plays
        // some other playlist that does not match the new one, it returns early and the service
        // keeps its playlist untouched.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureLoaded();
                if (!serviceList.sameAs(playlist)) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it points at the item the
                    // service is actually playing; otherwise the playing item is looked up in the
                    // new list, first as an item and then by uri.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                // For example, the service playing uri U at index 3 while the new
                                // list holds U at index 5 gives index 5 in the new list.
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service has a playlist, even when it is
                // the activity's current list and the index step was skipped.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated mode changes replace its text rather than
            // queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * An argument of -1 means use the toolbar theme's primary colour; if the theme attribute does
     * not resolve, the previous textColor is kept, starting from translucent white. The accent is
     * derived from the same theme, and the text colour tints the play, pause and stop icons
     * (SRC_IN keeps their shapes) and colours the title and time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        accentTint = textColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for ringtones that the device has phone service; the first
     * failing check shows a toast. On success SetRingtoneService receives the item, the playlist
     * folder and the ringtone type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_ITEM", item);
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
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily because onStop does not clear this field while other view
     * fields are re-found after restarts.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private static boolean hasTitleDisplay() {
        return true;
    }

    /**
     * Plays a specific track by index.
     */
    private void playTrack(int selectedTrack) {
        // The playlist's current index moves even if playback cannot start because the adapter has
        // no item there or the service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(selectedTrack);
        }

        // recyclerView must already exist, as it does after onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(selectedTrack) : null) != null && audioService != null) {
            // The service is handed this playlist before the play intent so the index in the
            // intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.taltavia.extra.TRACK_INDEX", selectedTrack);
            startService(intent);

            // Clearing the title view makes updateNowPlaying fetch the now playing text again,
            // since it sets the title only when this field is null.
            trackTitleView = null;

            // Bind the service if not bound
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Sets the track title text view
     */
    private void setTrackTitle(String text) {
        // statusText is recorded even when the view cannot be found, so it is still saved in
        // onSaveInstanceState.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Starts the cache task once the cache service and the playlist are both there, unless it runs.
    private void startCacheTask() {
        // A task that is still pending or running is left alone; only a missing or finished task
        // is replaced.
        if (cacheServiceBound && playlist != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Its callers discard the returned value.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        String stored = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        // Falls back to OFF when nothing is stored; a stored name that is not an enum constant
        // makes valueOf throw IllegalArgumentException.
        return stored != null ? Playlist.RepeatMode.valueOf(stored) : Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other type
     * throws IllegalArgumentException, and the callers pass only these three.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the bundled track arrays. An empty
     * playlist carrying name, source, order, repeat and id is handed over through the static
     * setCurrentPlaylist before the service starts, the arrays go as resource ids, and the result
     * is saved to the JSON file. The refresh animation runs until a PLAYLIST_EXPANDED broadcast,
     * or an ERROR broadcast with status ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        // The playlist manager receives the playlist through setCurrentPlaylist before the service
        // starts, and the track data as resource array ids in the extras.
        Intent intent = new Intent("com.taltavia.Radio236763.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio236763_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio236763/radio_playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current shuffle mode is kept while repeat starts OFF; PlaylistManagerReceiver later
        // applies the stored repeat mode to the expanded list.
        builder.order = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id for both the expanded and the resource-built
        // playlists.
        builder.id = getClass().getName();
        Radio236763_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(FILES_RES_ID, R.array.Radio236763_track_files);
        intent.putExtra(TITLES_RES_ID, R.array.Radio236763_track_titles);
        intent.putExtra(DESCRIPTIONS_RES_ID, R.array.Radio236763_track_descriptions);
        intent.putExtra(TRACK_TYPES_RES_ID, R.array.Radio236763_track_types);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh animation
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list and then runs the same one-shot auto play as the
     * service connection, so whichever of playlist loading and service binding finishes second
     * starts playback.
     */
    protected void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as the track tap and context
            // menu listener; later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio236763));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position as necessary
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean alreadyLoaded = playlist.matches(audioService.getPlaylist());
                // Same rule as the service connection: play only when stopped, or when paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startPlaybackPending) {
                boolean alreadyLoaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyLoaded)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending there is no flag to clear.
                return;
            }

            // Cleared once auto play was considered, whether or not a track was started.
            startPlaybackPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // The file name comes from SCROLL_TO and holds the playlist and repeat modes.
        return this.getSharedPreferences(SCROLL_TO, MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; without it the mode comes from the current playlist, then
     * from the service, and finally defaults to SEQUENTIAL. A stored name that is not an enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        String stored = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.PlaylistOrder playlistMode = stored != null ? Playlist.PlaylistOrder.valueOf(stored) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.order;
            }
            else if (audioService != null) {
                playlistMode = audioService.getPlaylistOrder();
            }
            else {
                playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Restores the saved list scroll position
     */
    private void restoreScrollPosition() {
        // Reads the activity's own preferences; with nothing saved it scrolls to row 0.
        SharedPreferences pref = this.getPreferences(0);
        if (pref != null) {
            int positionY = pref.getInt(SCROLL_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionY);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, as when the list is empty or no row is fully visible, is stored as 0.
            int positionY = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (positionY == RecyclerView.NO_POSITION) positionY = 0;

            // Persist the current scroll position and playlist state
            SharedPreferences pref = this.getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(SCROLL_INDEX, positionY);
                    // The playlist's playback state name and current index are stored alongside
                    // the scroll row.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // Forcing the view visible prevents it staying hidden if the blinker stops mid-cycle.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service's playlist matches this activity's, which is the gate every
        // service broadcast handler and display update checks first.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 apps write system settings without a runtime grant, so the check
        // passes.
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

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Missing telephony service counts as having phone service; only a phone type of NONE
        // rules ringtones out.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With a menu item the animation starts now; otherwise startProgressWhenReady makes
     * onCreateOptionsMenu start it.
     */
    private void startRefreshAnimation() {
        boolean startAnimationWhenCreated;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startAnimationWhenCreated = false;
        }
        else {
            // No menu item yet -- start the animation when the menu is created
            startAnimationWhenCreated = true;
        }
        startProgressWhenReady = startAnimationWhenCreated;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Removing the action view restores the plain refresh icon.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Refreshes title, time and buttons only when the service plays this activity's playlist. The
     * title is replaced only when the view field is null, after playTrack or onStop cleared it, so
     * a title set by a broadcast is not overwritten on every call.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first guarantees one update loop even if this runs several times
                    // while playing.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, PLAY_TIME_UPDATE_MILLISECS);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is handed over statically before the service starts, and the manager writes
        // it to the same JSON file the load reads.
        Intent intent = new Intent("com.taltavia.Radio236763.PlaylistManager.action.SAVE", null,
                this, Radio236763_PlaylistManager.class);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", filename);
        Radio236763_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int selectedTrack) {
        // Negative indexes mean no row and are ignored.
        if (selectedTrack < 0) return;

        playTrack(selectedTrack);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int id) {
        // Entries are only added for a valid track index; the item id of every entry is the track
        // index and the group id names the action, 6 for track info, 1 to 3 for the sounds and 4
        // for sharing, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_REQUEST, id, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set ringtone options
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio236763_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code used when opening the write settings screen; if writing is
            // now allowed and a request is still pending, it continues to the storage permission
            // step, otherwise the pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        applyWithStoragePermission(permissionRequestCode, pendingItemIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands over this activity's playlist and asks the service to play its current
            // index, or index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.taltavia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service as intents; without a bound service the click
                // does nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the service plays this playlist the service steps back itself;
                    // otherwise only the local playlist's index moves and the rows are redrawn,
                    // without starting playback.
                    if (isPlayingPlaylist()) {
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
                    return;
                }
                if (id == R.id.next) {
                    // Same split as previous: the service advances when it plays this list,
                    // otherwise the local index advances with a MANUAL reason.
                    if (isPlayingPlaylist()) {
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
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                    // getPlaylistMode, then stores it and shows a toast.
                    if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step stored and
                    // announced with a toast.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 does not name a track, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog then
        // starts the actual fetch.
        if (groupId == TRACK_INFO_REQUEST) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingAudioItem = selectedItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each sound entry first needs permission to write system settings and then
                // storage permission; without the first, the settings screen is offered and the
                // request resumes in onActivityResult.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String description = describeItem(selectedItem);
                            // describeItem always wraps its text in listening_to, and the app name
                            // is used only when the description comes back empty.
                            String message = description.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appThemeColor))
                                    : description;
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Download and play applies only to downloadable tracks that are not live
                    // streams.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // Separate IdGenerator request codes keep the play and reload
                        // PendingIntents distinct, since PendingIntent reuses an existing one when
                        // the request code and intent are equal.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // The play intent carries the track index, playlist id, manager action
                        // prefix, title and a PendingIntent that reloads the playlist file, and
                        // the cache service fires it once the download is done.
                        Intent playIntent = new Intent("com.taltavia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.taltavia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.taltavia.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio236763_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.taltavia.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio236763_PlaylistManager.buildLoadIntent(this, filename);
                        playIntent.putExtra("com.taltavia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly; otherwise the download
                            // goes through a DOWNLOAD intent with the same auto play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.taltavia.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.taltavia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.taltavia.extra.AUTOPLAY_INTENT", service);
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
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // Plain download without auto play, again by direct call when bound or by
                        // intent when not.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.taltavia.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.taltavia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track, so other rows cannot stop someone else's track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Restarting from the beginning resets the service position for the current
                    // track and the cached position to 0 when the cache is bound; for other tracks
                    // only the cached position is reset, and the rows are redrawn only if
                    // something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Deleting a cached file goes straight to a bound cache service or through
                        // a DELETE intent otherwise.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.taltavia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.taltavia.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up controls and list, restores saved dialog and refresh state, reads auto play extras,
     * then either starts a playlist load, builds the playlist from resources, or waits for a
     * manager already loading; the order matters because the playlist branch may call
     * refreshPlaylistView, which needs recyclerView and layoutManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio236763_activity_title);

        // The radio controls are inflated into the stub; if inflation yields no view the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with an inflated
            // id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appThemeColor == -1) {
            appThemeColor = AppInfo.getAccentColor(this);
        }

        // Restore track info from bundle
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restoring track info covers both an open dialog and a fetch that was in progress
            // when the activity was recreated.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Apply any status text saved during onSaveInstanceState
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh indicator state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 when the launching intent carries no auto play track.
            autoPlayTrack = intent.getIntExtra(INTEND_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto play of track 0 is armed only on a first launch that did not come from a
        // notification, so rotations and notification taps never restart playback.
        startPlaybackPending = (savedInstanceState == null && !fromNotification);

        // When the manager is not already loading, an expandable playlist is requested through a
        // LOAD intent and a fixed one is built here at once; when it is loading, the
        // PLAYLIST_LOADED broadcast will deliver the playlist.
        if (!Radio236763_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio236763_track_types,
                    R.array.Radio236763_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load accepts a saved file up to 86,400,000 ms old, which is 24 hours; 0 is
                // passed instead when track info is showing or being restored.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.taltavia.Radio236763.PlaylistManager.action.LOAD",
                        null, this, Radio236763_PlaylistManager.class);
                loadIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", filename);
                loadIntent.putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            }
            else {
                // Create the playlist from bundled resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio236763/radio_playlist_7";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio236763_track_files,
                        R.array.Radio236763_track_titles, R.array.Radio236763_track_descriptions,
                        R.array.Radio236763_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from stored preferences, while repeat starts OFF for this
                // resource-built playlist.
                tracksBuilder.order = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // Now set up playlist view from playlist
                refreshPlaylistView();
            }
        }
        else {
            // The playlist will be posted back from the playlist manager when loaded
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after a rotation the values restored from
                // the bundle stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio236763_track_types, R.array.Radio236763_track_files);
            }

            // An expansion already under way keeps the refresh animation going across recreation.
            if (Radio236763_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Read from the default display through the window manager service.
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary colour until the toolbar swatch supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // OK and cancel both clear the flag, so a later rotation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling only acts while a fetch is running; once showTrackInfo has
                        // cleared the task, cancel does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed entirely when not
        // visible.
        if (shareMenuVisible) {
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

        // The refresh item is kept only for expandable playlists, and an animation requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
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

    @Override
    public void onDestroy() {
        // Cancel any pending track info fetch task
        if (trackInfoTask != null) {
            // The running fetch is cancelled so its callback does not post dialog work for a
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingAudioItem = null;
        // Dropping the service reference makes the null checks skip service calls from late
        // callbacks.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledResult;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledResult = true;
                break;
            case R.id.refresh:
                // Save the current scroll position
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handledResult = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Repeat menu entries apply only when a playlist exists; otherwise the
                    // superclass gets the item.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledResult = true;
                    break;
                }
                handledResult = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledResult = true;
                    break;
                }
                handledResult = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledResult = true;
                    break;
                }
                handledResult = false;
                break;
            case R.id.share: {
                // Share currently playing item
                String message = "";
                // Share text prefers the service's now playing text unless it is the no_track
                // text, adding the current item's uri when shareable; without a track it describes
                // the playlist's current item, and with nothing at all it uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String playbackText = audioService.getNowPlayingText();
                    if (playbackText != null && playbackText.length() > 0 &&
                            !playbackText.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, playbackText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appThemeColor)) : message;

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                handledResult = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // These return false, so the superclass also receives the shuffle items after the
                // mode is set.
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handledResult = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handledResult = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handledResult = true;
                break;
            default:
                handledResult = false;
                break;
        }
        return handledResult || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so returning to the activity or a refresh restores the same row.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each track info section is shown only when its text is non-empty, with heading, divider
        // and text hidden together otherwise; the title falls back to track_has_no_title.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position of the track info
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Starting the fetch here ties it to the progress dialog being shown; a live stream
            // fetches stream metadata, an asset reads the bundled file, and anything else reads
            // from its uri.
            final AudioItem item = this.pendingAudioItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live uri equal to lastBadHtml skips the download and shows the item
                    // without stats.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingAudioItem = item;
                        CoverLoadTask metadataTask = new CoverLoadTask(new Radio236763TrackDownloadListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // TrackMetadata.empty() is the sentinel that setTrackInfo compares by
                    // reference to skip the stats block.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingAudioItem = item;
                InfoCallback listener = new Radio236763TrackInfoCallback(this, item);
                // Assets are opened relative to the playlist folder; for example folder "audio"
                // and uri "a.mp3" open "audio/a.mp3", while an empty or null folder opens the uri
                // as is.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened the fetch is abandoned and the item's own
                        // details are shown instead.
                        trackInfoTask = null;
                        this.pendingAudioItem = null;
                        if (handler != null) {
                            // Show what is known about the track without the file's metadata
                            handler.post(new Radio236763ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                MetadataTask urlTask = new MetadataTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // and a toast says so.
            // It is posted because this runs while the dialog is being prepared.
            if (handler != null) {
                handler.post(new Radio236763TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1, 2 and 3 are the ringtone, notification and alarm item ids used in
        // applyWithStoragePermission; only a granted first result sets the sound.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear request and index
        permissionRequestCode = -1;
        pendingItemIndex = -1;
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded so the activity can tell a configuration change from a plain pause; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // An in-flight fetch is saved so onCreate can restart it through the progress dialog.
        if (pendingAudioItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        // Track info dialog state, restored after rotation
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to player service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.taltavia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.taltavia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Only set receivers if we haven't already
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltavia.broadcast.STATE_CHANGED");
            filter.addAction("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taltavia.broadcast.POSITION_CHANGED");
            filter.addAction("com.taltavia.broadcast.TRACK_CHANGED");
            filter.addAction("com.taltavia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Registered on every start and released in onStop.
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltavia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taltavia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltavia.Radio236763.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taltavia.Radio236763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taltavia.Radio236763.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taltavia.Radio236763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taltavia.Radio236763.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back on stop unless the manager is already saving.
        if (playlistExpandable && !Radio236763_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so it does not touch the cache service after unbinding.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service if bound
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

        stopBlinking();
        // Stops the self-reposting time updater while the activity is not visible.
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);

        // Clean up references
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' colour unchanged, while the foreground is always
        // applied, with -1 meaning the theme default.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone set and error broadcasts from SetRingtoneService.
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
     * Receives results from the playlist manager: a loaded or expanded playlist replaces the
     * current one, a missing saved playlist triggers an expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taltavia.Radio236763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be read before playlist is swapped below; afterwards matches would compare
                // against the new list instead of the one the service had.
                boolean wasPlaying = false;
                // The service counts as playing this list when it has no playlist or its playlist
                // matches the current one.
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    wasPlaying = true;
                }

                // Stored repeat and shuffle modes override whatever the loaded file carried.
                Playlist.RepeatMode playlistRepeat = getRepeatMode();
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();

                // Load the playlist (can be null)
                Playlist loaded = Radio236763_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = playlistRepeat;
                    playlist.order = playlistMode;
                    // The service's position is copied onto the new list before the view binds it,
                    // so the current row shows correctly.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheTask();
                    // Saving right after loading writes the list back with the stored modes
                    // applied.
                    savePlaylist();
                    // When the service was on the old version of this list, it switches to the new
                    // object so both sides share one instance.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the controls to reflect the state of the audio service
                    hasSeekBar();
                    hasTimeDisplay();
                    updateNowPlaying();
                    // Same restore as the service connection, including blinking when the service
                    // is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.taltavia.Radio236763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt from the bundled track
                // arrays.
                expandPlaylist();
                return;
            }
            // Same handling as a load except that nothing is saved, since the expand request
            // already asked the manager to save afterwards.
            if ("com.taltavia.Radio236763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    wasPlaying = true;
                }

                Playlist.RepeatMode playlistRepeat = getRepeatMode();
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();

                Playlist loaded = Radio236763_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = playlistRepeat;
                    playlist.order = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheTask();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // Stop the refresh animation
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR broadcast gets here; a status of ERROR_EXPANDING ends the refresh
            // animation, and a status name that is not an enum constant makes valueOf throw
            // IllegalArgumentException.
            if (!"com.taltavia.Radio236763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.taltavia.Radio236763.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.taltavia.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts unless this activity's playlist is playing
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.taltavia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.taltavia.extra.STATE");
                intent.getIntExtra("com.taltavia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track title and the pause button and resets progress
                    // to 0.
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
                    // Stopped resets progress and blanks any title except the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update list view (for play and pause icons)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.taltavia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when one exists and always update the time
                // text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                hasTimeDisplay();
                int position = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTitleDisplay();
                String nowPlaying = intent.getStringExtra("com.taltavia.extra.NOW_PLAYING_TEXT");
                // An empty now playing text shows no_track; while the service is stopped and a
                // title is shown, the text is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only the ERROR broadcast reaches the body; its message replaces the title when
            // present.
            if (!"com.taltavia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.taltavia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Syncs cache items with the playlist (marks the playing track, stops tracks that are no
     * longer playing, and checks that downloaded files still exist).
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute; the activity's playlist and services are read
         * through it from the background thread.
         */
        Radio236763 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageAvailable holds whether caching is enabled and networkAvailable whether
                // automatic download is enabled, both from CacheSettings.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    boolean isServicePlaylist = currentPlaylist.matches(player.getPlaylist());
                    // The current item is the service's only when the service plays this playlist;
                    // otherwise AudioItem.empty() is the item every track is compared with.
                    AudioItem currentItem = isServicePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A kept entry loses its keep flag when caching is off or its file
                                // is gone; an unkept DOWNLOADED entry gains the flag when its file
                                // exists and drops back to NONE otherwise.
                                if (cacheItem.keep) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when automatic download is on
                                // and the track is downloadable and not live; playing or streaming
                                // entries that are not the service's current track are marked
                                // STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; when neither, continue leaves its
                            // state as it is.
                            if (isServicePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the keep flag and downloaded file checks run, with the
                    // same outcomes as above.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.keep) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the changed flag; a cancelled task, as after onStop, does not redraw
            // the list.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
