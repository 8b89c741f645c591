/*
 * Runs the screen for one radio playlist: it gets the playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService and cache state through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or requested from
 * Radio236765_PlaylistManager, which answers with local broadcasts that replace the playlist, sync
 * it with the service, refresh the adapter and start a CacheSyncTask. User input from buttons, the
 * options menu and the per-track context menu becomes intents sent to the two services. Service
 * broadcasts then update the title, elapsed time, play and pause buttons and the list. Bindings
 * and receivers are made in onStart and released in onStop. Ringtone actions pass through a
 * write-settings step and a storage-permission step before SetRingtoneService is started.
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

public class Radio236765 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * -1 means not set yet; onCreate fills it once from AppInfo.getAccentColor, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int appIconRes = -1;
    /**
     * Shared by every instance; the static initializer at the end of the class creates it, and
     * isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the playlist can be expanded, so the refresh item stays in the options menu; it is
     * saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists, so that
     * onCreateOptionsMenu can show the spinner once the item is there.
     */
    private boolean progressRefreshing;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Whether the track resource arrays describe an expandable playlist; it decides between
     * loading through the playlist manager and building from resources, and whether onStop saves
     * the playlist file.
     */
    private boolean playlistExpandable;
    private static boolean firstRun = true;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True only on a fresh launch that did not come from a notification; the service connection or
     * refreshPlaylistAdapter consumes it once, whichever first sees both the service and the
     * playlist.
     */
    private boolean autoPlayPending;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True while the track info dialog (id 2) is meant to be visible; it is cleared by that
     * dialog's OK button and by cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The fields from here to trackInfoDescription hold the contents of the track info dialog, so
     * onPrepareDialog can refill it after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for the progress dialog (id 3); non-null means a fetch
     * is pending, and it is saved as a parcelable so a recreated activity knows a fetch was under
     * way.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Both pending fields are -1 when no ringtone request is in progress; otherwise they hold the
     * ringtone type 1 to 3 and the track position until a permission step finishes or is
     * cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private boolean retainingInstance;
    private int toolbarColor;
    private String statusText;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int playColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Created once and reused by showToast, so each new message is set on the same Toast object.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Set when a bind to AudioService has been asked for but not yet connected; together with
     * serviceBound it keeps a second bind from being made.
     */
    private boolean serviceBindRequested = false;
    /**
     * These four flags gate both the context menu entries and their handlers; with the values here
     * only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    private CacheSyncTask cacheTask;
    /**
     * The blink phase: the next tick shows the time view when true and hides it when false, then
     * flips the flag.
     */
    private boolean trackInfoBlinkOn = false;
    /**
     * Created with the activity on its thread; dialog changes and error toasts are posted through
     * it so they run after the current callback returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra, or -1; it takes
     * priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Mirrors serviceBindRequested for the cache service binding.
     */
    private boolean cacheBindRequested;
    private AudioCacheController trackInfoReceiverRef;
    /**
     * The uri of a live item compared by isNewHtml; when a live item's uri equals it, no cover
     * task is started. Declared volatile, so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Receives the AudioService binding and reconciles the two playlists: if the service already
     * holds a non-empty matching playlist the activity adopts that instance, and if the service
     * holds none it is given the activity's playlist. After that, pending autoplay is resolved
     * once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference gives the
            // service instance; a different binder type throws ClassCastException here.
            Radio236765.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio236765.this.serviceBound = true;
            Radio236765.this.syncPlayerState();
            // A paused service on this playlist starts the time blink at once, so the paused state
            // shows as soon as the screen connects.
            if (Radio236765.this.audioService != null && Radio236765.this.isPlayingThisPlaylist() && Radio236765.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio236765.this.startTimeBlink();
            }
            if (Radio236765.this.playlist != null && Radio236765.this.audioService != null) {
                final Playlist servicePlaylist = Radio236765.this.audioService.getPlaylist();
                // A null or empty service playlist goes to the else branch, which hands the
                // activity's playlist to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio236765.this.playlist.matches(servicePlaylist)) {
                        // The activity takes the service's instance, so later index and state
                        // changes made by either side are seen by both.
                        Radio236765.this.playlist = servicePlaylist;
                        // Player type 3 and setAutoPlay(false) go with every hand-off to the
                        // service in this class. This matches the PLAYER_TYPE extra of 3 sent in
                        // intents.
                        Radio236765.this.audioService.playerType = 3;
                        Radio236765.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Radio236765.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Radio236765.this.audioService.setPlaylist(Radio236765.this.playlist);
                    Radio236765.this.audioService.playerType = 3;
                    Radio236765.this.audioService.setAutoPlay(false);
                }
                // Computed after the reconciliation, so it reflects the playlist the service now
                // holds.
                final boolean samePlaylist = Radio236765.this.playlist.matches(Radio236765.this.audioService.getPlaylist());
                // Autoplay may start only when the service is stopped, or is paused on another
                // playlist. Example: paused on this same playlist gives false, so a paused track
                // is not restarted by reopening the screen.
                final boolean mayAutoPlay = Radio236765.this.audioService.isStopped() || (Radio236765.this.audioService.isPaused() && !samePlaylist);
                // An explicit track from the launching intent wins over the generic autoplay of
                // track 0.
                if (Radio236765.this.autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        Radio236765.this.playTrack(Radio236765.this.autoPlayTrack);
                    }
                    // Both flags are cleared even when nothing was played, so autoplay is tried at
                    // most once per launch.
                    Radio236765.this.autoPlayTrack = -1;
                    Radio236765.this.autoPlayPending = false;
                    return;
                }
                // Track 0 is played only when no explicit track was requested.
                if (Radio236765.this.autoPlayPending) {
                    if (mayAutoPlay) {
                        Radio236765.this.playTrack(0);
                    }
                    Radio236765.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its value until onDestroy
            // sets it to null.
            Radio236765.this.serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding, points it at the shared cache file, and starts a
     * sync of the list against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            Radio236765.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio236765.this.audioCacheBound = true;
            // setCurrentFile is called before mergeAndDelete, so the per-screen file is handled
            // with the shared file already selected.
            Radio236765.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio236765.this.audioCacheService.mergeAndDelete("Radio236765_cache.dat");
            // Starts only if the playlist has also arrived; otherwise a playlist broadcast starts
            // it later through startCacheTask.
            Radio236765.this.startCacheTask();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Radio236765.this.audioCacheBound = false;
            // Clearing audioCacheBound lets the next onStart bind again.
            Radio236765.this.trackInfoReceiverRef = null;
        }
    };

    // Toggles the elapsed time view on each tick so it blinks while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The blink does nothing until timeCurrentView has been looked up by setTimeText.
            if (Radio236765.this.timeCurrentView != null) {
                if (Radio236765.this.trackInfoBlinkOn) {
                    Radio236765.this.timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    Radio236765.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipping the phase after each change makes the view alternate between visible
                // and invisible on successive ticks.
                Radio236765.this.trackInfoBlinkOn = !Radio236765.this.trackInfoBlinkOn;
            }
        }
    });

    /**
     * Polls the service for the play position and updates the seek bar and time text, then reposts
     * itself one second later only while the service is playing, so the loop stops on its own
     * after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Radio236765.this.audioService != null) {
                if (Radio236765.this.seekBar != null) {
                    final int position = Radio236765.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position; the time text then reads
                    // 0:00.
                    if (position != -1) {
                        Radio236765.this.seekBar.setProgress(position);
                        Radio236765.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio236765.this.seekBar.setProgress(position);
                        Radio236765.this.setTimeText("0:00");
                    }
                    // Posting on the seek bar ties the next tick to that view's queue;
                    // syncPlayerState removes earlier callbacks before it posts again.
                    if (Radio236765.this.audioService.isPlaying()) {
                        Radio236765.this.seekBar.postDelayed(Radio236765.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the loop is posted on the
                // time view instead.
                final int position = Radio236765.this.audioService.getPosition();
                if (position != -1) {
                    Radio236765.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio236765.this.setTimeText("0:00");
                }
                // setTimeText has just looked up timeCurrentView, so that view serves as the
                // poster here.
                if (Radio236765.this.audioService.isPlaying()) {
                    Radio236765.this.timeCurrentView.postDelayed(Radio236765.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Returns "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio236765_activity_title);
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
     * The parent class names come from a string array resource rather than from code.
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
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            final LinearLayout controlsBar = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.toolbarColor);
            }
        }
        // An accentColor of 0xFFFFFFFF makes applyThemeColors take the colour from the toolbar
        // theme instead.
        this.applyThemeColors(accentColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body, so the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the playlist returns an item for the position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, which setAsRingtone checks again for
            // type 1.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the text to share for one item: the title, then artist, album and year in
     * parentheses, then the uri if the item is shareable. Example: title "Song", artist "A", album
     * empty, year "1999", shareable uri "u" gives "Song (A, 1999) u".
     */
    private String buildShareText(final AudioItem item) {
        String shareText = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String name = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = "(";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata = metadata + ", " + album;
                        }
                        if (hasYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                    name = name + " " + metadata;
                }
                // The title is non-empty in this branch, so the length check that follows always
                // adds a space before the uri.
                if (item.isShareable()) {
                    shareText = name;
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                } else {
                    shareText = name;
                }
            } else {
                // Without a title the uri alone is shared, and with neither the text stays empty.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // The built text is always passed through the listening_to format, even when it is empty.
        return this.getString(R.string.listening_to, shareText);
    }

    /**
     * Remembers the type and track, then asks the user to open the system write-settings screen;
     * onActivityResult with request code 50 resumes the flow after the user comes back.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // One listener serves both buttons, so the button is told apart by which: -1 is
                // the positive button and -2 the negative one.
                switch (which) {
                    case -2:
                        Radio236765.this.pendingPermissionType = -1;
                        Radio236765.this.pendingPermissionTrack = -1;
                        break;
                    case -1:
                        // The package: uri opens the write-settings page for this app's package
                        // name.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.taltavia"));
                        Radio236765.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio236765.this.pendingPermissionType = -1;
                        Radio236765.this.pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Radio236765.this.pendingPermissionType = -1;
                Radio236765.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Second step of a ringtone request: makes sure WRITE_EXTERNAL_STORAGE is granted before
     * calling setAsRingtone. The ringtone type (1 to 3) is used as the permission request code, so
     * onRequestPermissionsResult knows which kind to set.
     */
    private void requestRingtonePermission(final int ringtoneType, final int position) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = position;
        // A result other than 0 (PERMISSION_GRANTED) means the permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale should be shown, a dialog explains the request
            // first and asks only if the user accepts.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case -2:
                                Radio236765.this.pendingPermissionType = -1;
                                Radio236765.this.pendingPermissionTrack = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio236765.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio236765.this.pendingPermissionType);
                                break;
                            default:
                                Radio236765.this.pendingPermissionType = -1;
                                Radio236765.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio236765.this.pendingPermissionType = -1;
                        Radio236765.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                // The pending fields stay set here, because onRequestPermissionsResult reads the
                // track from them and clears them afterwards.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
            }
        } else {
            // Maps menu types to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4).
            switch (ringtoneType) {
                case 1:
                    this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The permission was already granted, so nothing is left pending.
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks the conditions for making a track a system sound, then hands the item, folder and
     * RingtoneManager type to SetRingtoneService; its outcome comes back as broadcasts that
     * SetRingtoneReceiver gets. Each failed check shows a long toast and stops.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }
            if (item != null) {
                // Live streams cannot be used as a system sound, so they are rejected before the
                // service starts.
                if (item.type.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    return;
                }
                // Type 1 (TYPE_RINGTONE) needs telephony; notification and alarm sounds do not.
                if (!this.hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.taltavia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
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
     * Takes a RingtoneManager type and returns its display name: 1 is ringtone, 2 is notification
     * sound and 4 is alarm sound. Any other value throws IllegalArgumentException, so menu type 3
     * must be mapped to 4 before it reaches here.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int nameRes;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameRes = R.string.ringtone;
                    break;
                case 2:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return this.getString(nameRes);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        // An item id of -1 carries no position, so the item is left to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the fetch, and showTrackInfo replaces the progress dialog with the result.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                    break;
                }
                break;
            }
            // Groups 1 to 3 first ensure the app may write system settings, then go on to the
            // storage permission step.
            case 1: {
                if (this.ringtoneAllowed) {
                    // With the write permission already granted the flow goes straight to the
                    // storage check; otherwise the settings screen is requested first and the
                    // storage check runs from onActivityResult.
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, position);
                    break;
                }
                break;
            }
            case 2: {
                if (this.notificationSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, position);
                    break;
                }
                break;
            }
            case 3: {
                if (this.alarmSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, position);
                    break;
                }
                break;
            }
            // Shares one item through ACTION_SEND as plain text; with no playlist or no item a
            // toast appears and no intent is sent.
            case 4: {
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem shareItem = this.playlist.getItem(position);
                        if (shareItem != null) {
                            String shareText = this.buildShareText(shareItem);
                            // Falls back to naming the app when the share text is empty.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appIconRes) });
                            }
                            (shareIntent = new Intent("android.intent.action.SEND")).setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    }
                    break;
                }
                break;
            }
            // Download-and-play: builds a pending PLAY intent for AudioService and gives it to the
            // cache service, which is handed it to use after the download. Downloadable, non-live
            // items only.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // being matched to an earlier one and having its extras replaced.
                        final int requestCode = IdGenerator.next();
                        final Playlist tempPlaylist = this.playlist;
                        final String title = item2.title;
                        final Intent intent2 = new Intent("com.taltavia.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("com.taltavia.extra.TRACK_INDEX", position);
                        intent2.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                        if (tempPlaylist != null) {
                            intent2.putExtra("com.taltavia.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        intent2.putExtra("com.taltavia.extra.PLAYLIST_MANAGER_PREFIX", Radio236765_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent2.putExtra("com.taltavia.extra.TITLE", title);
                        }
                        // A second pending intent, with its own request code, reloads the playlist
                        // file; it goes along as an extra so the playlist can be loaded again when
                        // the PLAY intent is used.
                        final Intent loadIntent = Radio236765_PlaylistManager.createLoadIntent(this, "Radio236765_playlist.json");
                        intent2.putExtra("com.taltavia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent2, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise an explicit
                            // DOWNLOAD intent with autoplay set is started, which carries the same
                            // pending intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2.uri, false, true, pendingIntent);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.taltavia.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.taltavia.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.taltavia.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(cacheIntent);
                            }
                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    break;
                }
                break;
            }
            // Download only: like group 11 but without autoplay, and it calls downloadFile
            // directly when the cache service is bound.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item2.uri);
                            break;
                        }
                        final Intent cacheIntent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.taltavia.extra.FROM_URI", item2.uri);
                        cacheIntent.putExtra("com.taltavia.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                        break;
                    }
                    break;
                }
                break;
            }
            // Cancelling a download needs the bound cache service; no intent fallback is sent.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        this.audioCacheService.cancelDownload(item2.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            // Deletes the cached file for the item, directly when bound or through an explicit
            // DELETE intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item2.uri);
                            break;
                        }
                        final Intent cacheIntent = new Intent("com.taltavia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.taltavia.extra.FROM_URI", item2.uri);
                        this.startService(cacheIntent);
                        break;
                    }
                    break;
                }
                break;
            }
            // Resets the saved position of a track to the start. For the track the service is
            // playing from this playlist, the service position is reset too; for any other track
            // only the cache entry is changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean forPlayingPlaylist = false;
                    // The position must be the current index of a playlist that matches the
                    // service's playlist, so the reset never touches another screen's track.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        forPlayingPlaylist = true;
                    }
                    boolean requiresUpdate = false;
                    if (forPlayingPlaylist) {
                        requiresUpdate = true;
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(this.playlist.getUri(position), 0);
                        }
                    }
                    else if (this.audioCacheService != null) {
                        // This branch needs the cache service, so without it nothing changes and
                        // the list is not redrawn.
                        this.audioCacheService.setItemPosition(this.playlist.getUri(position), 0);
                        requiresUpdate = true;
                    }
                    if (requiresUpdate) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                break;
            }
            // Both groups start the track at the given position, as a row tap does.
            case 14:
            case 15: {
                this.playTrack(position);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pauses only when the position is the current track of the playlist the service is
            // playing; otherwise the item does nothing.
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    boolean forPlayingPlaylist = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        forPlayingPlaylist = true;
                    }
                    if (forPlayingPlaylist) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        break;
                    }
                    break;
                }
                break;
            }
            // Stops on the same condition as the pause item above.
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    boolean forPlayingPlaylist = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        forPlayingPlaylist = true;
                    }
                    if (forPlayingPlaylist) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        break;
                    }
                    break;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Reached for every handled group, so the menu system treats the selection as used.
        return true;
    }

    /**
     * Shows a message with OK and Cancel wired to the same click listener, so callers must switch
     * on the button value; dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener)onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so only writable mounted external
     * storage passes.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        // Every result, including code 50, is passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Makes the given position current and asks the service to play it. When the adapter or the
     * service is missing nothing is started, but the playlist's current index has still moved.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter rather than the playlist, so a position the adapter
        // cannot resolve starts nothing.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.taltavia.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes syncPlayerState look it up and write the new
            // now-playing text.
            this.trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected syncs the UI once it connects.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.syncPlayerState();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Looks up the time view on first use and caches it; if the layout has no such view the text
     * is dropped.
     */
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, because the Stopped and
     * NOW_PLAYING_TEXT handling compare against it and it is saved with the instance state.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Plays the playlist's current index, or index 0 when there is no playlist.
                intent.putExtra("com.taltavia.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                final Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            else if (this.playlist != null) {
                // Only the selection moves here; no playback starts, because the service is not on
                // this playlist.
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast with
            // the new state.
            final Playlist.PlaylistOrder order = this.getPlaylistMode();
            if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // repeat mode counts as OFF, so the first tap gives ONE_TRACK.
            final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Passes the playlist through the manager's static holder and starts a SAVE to the screen's
     * JSON file; the PLAYLIST_SAVED broadcast that follows is ignored by the receiver.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.taltavia.Radio236765.PlaylistManager.action.SAVE", null, this, Radio236765_PlaylistManager.class);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236765_playlist.json");
        // The playlist is stored in the static holder before startService, so it is in place when
        // the manager handles the intent.
        Radio236765_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio236765_activity_title);
        // The controls bar is a ViewStub filled with the radio controls layout; if inflation gives
        // no view the stub is hidden.
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
            // layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener) this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener) this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener) this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager) this.layoutManager);
        if (this.appIconRes == -1) {
            this.appIconRes = AppInfo.getAccentColor(this);
        }
        boolean resetPlaylist = false;
        // A non-null bundle means the activity is being recreated, so the dialog contents, status
        // text and refresh flags are put back.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was under way forces a fresh playlist load further down, since maxAge
            // then stays 0.
            resetPlaylist = (resetPlaylist || this.pendingTrackItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The title view is filled right away so the last status shows before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means no explicit autoplay track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true; a launch from the notification or
        // a recreation after rotation gives false, so playback is not restarted.
        this.autoPlayPending = (savedInstanceState == null && !fromNotification);
        // When the manager is not busy, this screen starts getting the playlist itself; when it
        // is, the screen waits for its broadcast.
        if (!Radio236765_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio236765_track_types, R.array.Radio236765_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // maxAge is 86400000 ms (24 hours) unless the track info dialog is showing or a
                // fetch was pending, in which case 0 is passed.
                long maxAge = 0L;
                if (!this.showingTrackInfo && !resetPlaylist) {
                    maxAge = 86400000L;
                }
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
                // one triggers startPlaylistExpand.
                final Intent loadIntent = new Intent("com.taltavia.Radio236765.PlaylistManager.action.LOAD", null, this, Radio236765_PlaylistManager.class);
                loadIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236765_playlist.json");
                loadIntent.putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            }
            else {
                // A playlist that cannot be expanded is built straight from the resource arrays,
                // so no manager round-trip and no refresh action are needed.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio236765/radio_playlist_9";
                final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio236765_track_files, R.array.Radio236765_track_titles, R.array.Radio236765_track_descriptions, R.array.Radio236765_track_types);
                // The order comes from the stored preference and repeat starts OFF; the class name
                // serves as the playlist id, which identifies this screen's playlist.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // On a recreation the saved flags are kept; only a fresh start works them out again.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio236765_track_types, R.array.Radio236765_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already under way shows the spinner, or defers it until the menu
            // exists.
            if (Radio236765_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        final Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // 0xFFFFFFFF tells applyThemeColors to take the play colour from the toolbar theme.
        this.applyThemeColors(0xFFFFFFFF);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // A spinner request that arrived before the menu existed is replayed now that
        // refreshMenuItem is set.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRefreshing) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog fills it each time
                // the dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Radio236765.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio236765.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // No fetch starts here; creation happens once, and onPrepareDialog starts a fetch on
            // every showDialog(3).
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next showDialog(3)
                // builds it afresh and prepares a new fetch.
                progressDialog.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (Radio236765.this.trackInfoTask != null) {
                            Radio236765.this.trackInfoTask.cancel(true);
                            Radio236765.this.trackInfoTask = null;
                            Radio236765.this.pendingTrackItem = null;
                            Radio236765.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be shown or its view was never
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                CharSequence titleValue = null;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleValue = this.trackInfoTitle;
                }
                else {
                    titleValue = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(titleValue);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, shoutcast and description rows follow one pattern: a
            // non-empty value shows heading, divider and text, and an empty or null value sets all
            // three to GONE.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is restored only when there is a description to
                    // scroll.
                    final View view = this.trackInfoView.findViewById(R.id.scrollview);
                    if (view != null) {
                        final ScrollView scrollView = (ScrollView)view;
                        // Posted so the scroll runs after the dialog is laid out; scrolling before
                        // layout would have no content height to scroll within.
                        scrollView.post((Runnable)new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio236765.this.trackInfoScrollY);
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
        else if (id == 3) {
            // The pending item is read into a local because the fetch paths below can set the
            // field to null.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                // Live items use CoverLoadTask; files use AssetTrackInfoTask or MetadataTask; each
                // task is kept in trackInfoTask so cancel and onDestroy can stop it.
                if (pendingTrackItem.type.isLive()) {
                    // A live uri equal to lastBadHtml starts no task; empty metadata is shown at
                    // once instead.
                    if (this.isNewHtml(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final CoverLoadTask liveTask = new CoverLoadTask(new Radio236765_DownloadListener(this, pendingTrackItem));
                        this.trackInfoTask = liveTask;
                        liveTask.execute(new String[] { pendingTrackItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackItem = pendingTrackItem;
                    final InfoCallback callback = new Radio236765_InfoCallback(this, pendingTrackItem);
                    // Assets are opened through the AssetManager as file descriptors rather than
                    // by uri.
                    if (pendingTrackItem.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = pendingTrackItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder is prefixed when set. Example: folder "music"
                            // and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
                            // "a.mp3".
                            final String pathname = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(pathname) });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and the dialog shows
                            // the item's own fields. This is posted, so it runs after this prepare
                            // call returns.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Radio236765_ShowInfoTask(this, pendingTrackItem));
                            }
                        }
                    }
                    else {
                        // Any other item is read by uri through MetadataTask.
                        final MetadataTask metadataTask = new MetadataTask(callback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { pendingTrackItem.uri });
                    }
                }
            }
            else if (this.uiHandler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed right after it appears, and a toast says that no track info came.
                this.uiHandler.post(new Radio236765_ErrorToastTask(this));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Playlist.PlaylistOrder newMode = null;
        Playlist.RepeatMode newRepeatMode = null;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(newRepeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(newRepeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(newRepeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            // The shuffle items set the mode and persist it, but return unhandled.
            case R.id.shuffle_mode_off: {
                newMode = Playlist.PlaylistOrder.SEQUENTIAL;
                this.setPlaylistMode(newMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                newMode = Playlist.PlaylistOrder.SHUFFLE;
                this.setPlaylistMode(newMode, null);
                handled = false;
                break;
            }
            // This screen always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Sends STOP when the service is bound; the item counts as handled either way.
            case R.id.stop: {
                if (this.audioService != null) {
                    handled = true;
                    final Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                    break;
                }
                handled = true;
                break;
            }
            // Builds share text from the best source available: the service's now-playing text
            // plus a shareable uri, else the playlist's current item, else the app name.
            case R.id.share: {
                String shareText = "";
                // The no_track text is the placeholder title, so it is never shared as a track
                // name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] { title });
                    }
                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        shareText = (((shareText.length() > 0) ? (shareText + " ") : shareText) + audioItem.uri);
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track and the playlist has a current index.
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }
                // Example: no service track and no current index leave the text empty, so the app
                // name is shared.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appIconRes) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Saves the scroll position first so the rebuilt list can return to it, then starts
            // expansion and shows the spinner.
            case R.id.refresh: {
                this.saveListState();
                this.startPlaylistExpand();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, so a null read in onCreate means no fetch
        // was under way.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored value is written again.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRefreshing);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Starts the cache task once the cache service and the playlist are both there, unless it runs.
     */
    private void startCacheTask() {
        if (this.audioCacheBound && this.playlist != null
                && (this.cacheTask == null || this.cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // A new task object is made each time because an AsyncTask can be executed only once.
            this.cacheTask = new CacheSyncTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested prevents a second bind while the first connection is still pending.
        // Binding creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.taltavia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound in the same guarded way as the player service.
        if (!this.audioCacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent("com.taltavia.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null, and onStop sets them back to null, so a
        // receiver is never registered twice.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.taltavia.broadcast.STATE_CHANGED");
            filter.addAction("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taltavia.broadcast.POSITION_CHANGED");
            filter.addAction("com.taltavia.broadcast.TRACK_CHANGED");
            filter.addAction("com.taltavia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.taltavia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taltavia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.taltavia.Radio236765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taltavia.Radio236765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taltavia.Radio236765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taltavia.Radio236765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taltavia.Radio236765.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // If the service is not connected yet this does nothing, and onServiceConnected syncs once
        // it connects.
        this.syncPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving.
        if (this.playlistExpandable && !Radio236765_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still waiting to connect is unbound too, so the connection callback does not
        // arrive after the screen stops.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioCacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.audioCacheBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blink and progress loop are stopped, so no view callbacks run while stopped.
        this.stopTimeBlink();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        // Cached views are dropped so the next sync looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Receives the result of a track info fetch. The task and pending item are cleared at once,
     * then the UI work is posted: the progress dialog is removed, the info fields are filled and
     * the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post((Runnable)new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog(3)
                    // creates and prepares it afresh.
                    Radio236765.this.removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    String metadataText = "";
                    // Metadata is used only when present and not the shared empty instance.
                    // Example: item title "Station" with song "Tune" gives "Station", two line
                    // breaks, then "Tune".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            Radio236765.this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        }
                        else {
                            Radio236765.this.trackInfoTitle = item.title;
                        }
                        // An online value of 0 means offline; any other value means online. The
                        // listener, peak, max and bitrate lines follow, one per line.
                        String status = Radio236765.this.getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = Radio236765.this.getString(R.string.metadata_current_listeners, new Object[] {
                                metadata.currentListeners, metadata.uniqueListeners
                        });
                        String peakListeners = Radio236765.this.getString(R.string.metadata_peak_listeners, new Object[] {
                                metadata.peakListeners
                        });
                        String maxListeners = Radio236765.this.getString(R.string.metadata_max_listeners, new Object[] {
                                metadata.maxListeners
                        });
                        String bitrate = Radio236765.this.getString(R.string.metadata_bitrate, new Object[] {
                                metadata.bitrate
                        });
                        metadataText = status + separator
                                + listeners + separator
                                + peakListeners + separator
                                + maxListeners + separator
                                + bitrate;
                    }
                    else {
                        Radio236765.this.trackInfoTitle = item.title;
                        metadataText = "";
                    }
                    Radio236765.this.trackInfoShoutcast = metadataText;
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows for
                    // this result.
                    Radio236765.this.trackInfoArtist = "";
                    Radio236765.this.trackInfoAlbum = "";
                    Radio236765.this.trackInfoYear = "";
                    Radio236765.this.trackInfoDescription = item.description;
                    Radio236765.this.trackInfoScrollY = 0;
                    Radio236765.this.showingTrackInfo = true;
                    Radio236765.this.showDialog(2);
                    Radio236765.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false, so no
     * cover task starts for it.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file the service
     * maps it to exists.
     */
    private boolean isCachedFileAvailable(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Ignores null or empty messages; otherwise shows the text on the reused Toast.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the play colour and tints the play, pause and stop buttons, the title and the time.
     * 0xFFFFFFFF means "use the toolbar theme's primary colour"; any other value is used as is.
     */
    private void applyThemeColors(int accentColor) {
        // If the theme attribute is missing, playColor keeps its previous value.
        if (accentColor == 0xFFFFFFFF) {
            final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.playColor = accentColor;
            }
        }
        else {
            this.playColor = accentColor;
        }
        // The toolbar accent falls back to the play colour unless the toolbar theme supplies an
        // accent.
        this.toolbarAccentColor = this.playColor;
        final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.playColor);
        }
        final ImageView playImageView = (ImageView)this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView)this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.playColor);
        }
        final TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.playColor);
        }
        final ImageView stopImageView = (ImageView)this.findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the refresh spinner as the menu item's action view. Without the menu item yet, it only
     * sets progressRefreshing so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressRefreshing = false;
        }
        else {
            this.progressRefreshing = true;
        }
    }

    /**
     * Clears the spinner and any deferred request, so a later menu build does not bring it back.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressRefreshing = false;
    }

    /**
     * After stopping the timer the time view is made visible, since the blink may have left it
     * hidden.
     */
    private void stopTimeBlink() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The finished list arrives as PLAYLIST_EXPANDED and a failure as an ERROR with
     * ERROR_EXPANDING.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.taltavia.Radio236765.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio236765_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio236765/radio_playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        // The template playlist carries name, order, repeat mode and id; the manager reads it from
        // the static holder, so it must be set before startService.
        Radio236765_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio236765_track_files);
        intent.putExtra("com.taltavia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio236765_track_titles);
        intent.putExtra("com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio236765_track_descriptions);
        intent.putExtra("com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio236765_track_types);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236765_playlist.json");
        // Saving after expansion lets the next LOAD find the expanded list within maxAge.
        intent.putExtra("com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Called last so the spinner appears, or is deferred, once the request is out.
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use and swaps in the playlist afterwards, then restores the
     * saved position. Pending autoplay is consumed here when the playlist arrives after the
     * service connected. It starts only if the service is stopped, or paused on another
     * playlist, and it is cleared either way, so it fires at most once.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            final RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio236765);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter adapter2 = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter2 != null) {
                adapter2.setPlaylist(this.playlist);
            }
        }
        // Scrolling is restored after the adapter has its data, so the saved index points at a
        // real row.
        this.restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final Playlist servicePlaylist = this.audioService.getPlaylist();
                final boolean samePlaylist = this.playlist.matches(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else if (this.autoPlayPending) {
                final Playlist servicePlaylist = this.audioService.getPlaylist();
                final boolean samePlaylist = this.playlist.matches(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * One named preference file holds the shuffle and repeat choices; the list scroll state lives
     * in the activity's own preferences instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.taltavia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be a
     * different object, persists it by enum name, and toasts the message if one is given.
     */
    private void setPlaylistMode(final Playlist.PlaylistOrder newMode, final String message) {
        if (this.playlist != null) {
            this.playlist.order = newMode;
        }
        if (this.audioService != null) {
            final Playlist playlist = this.audioService.getPlaylist();
            if (playlist != null) {
                playlist.order = newMode;
            }
        }
        final SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so getPlaylistMode reads the new value straight
                // after.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and to the local playlist, persists it by enum
     * name, and toasts the message if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        final SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored preference wins; without one the order comes from the local playlist, then from
     * the service, then defaults to SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder order = null;
        final SharedPreferences prefs = this.getPlayerPreferences();
        final String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name must match a PlaylistOrder constant, since valueOf throws
        // IllegalArgumentException for any other string.
        if (modeName != null) {
            order = Playlist.PlaylistOrder.valueOf(modeName);
        }
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.order;
            }
            else if (this.audioService != null) {
                order = this.audioService.getPlaylistOrder();
            }
            else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored; a stored name must match a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPlayerPreferences();
        final String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * the activity's preferences.
     */
    private void saveListState() {
        if (this.layoutManager == null) {
            return;
        }
        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, such as an empty list, so 0 is stored instead.
        if (index == -1) {
            index = 0;
        }
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (this.playlist != null) {
                    // The playback state is stored by enum name.
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that matches this screen's; most UI
     * updates from the service are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows pause and hides play only when playing and the service is on this playlist; in every
     * other case play shows and pause hides.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the service's state to the controls when the service is on this playlist: title,
     * elapsed time, the progress loop, and the play or pause button.
     */
    private void syncPlayerState() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is set only when the view is not cached yet; playTrack clears the
                // cache to force a refresh.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setTimeText("0:00");
                }
                // Earlier callbacks are removed before posting, so repeated syncs keep a single
                // progress loop running.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    static {
        // Creates the helper shared by all instances.
        Radio236765.parentChecker = new AndromoActivity.ActivityHelper();
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * screen's playlist and is synced to the service; a load miss starts expansion; an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.taltavia.Radio236765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it tells whether the service was on
                // the old playlist or had none; in that case the new playlist is handed to the
                // service below.
                boolean playingServicePlaylist = Radio236765.this.audioService != null && (Radio236765.this.audioService.getPlaylist() == null || Radio236765.this.audioService.getPlaylist().matches(Radio236765.this.playlist));
                final Playlist.RepeatMode repeatMode = Radio236765.this.getRepeatMode();
                final Playlist.PlaylistOrder playlistMode = Radio236765.this.getPlaylistMode();
                final Playlist temp = Radio236765_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    Radio236765.this.playlist = temp;
                    // The stored repeat mode and the current order are applied, whatever the loaded
                    // playlist held.
                    Radio236765.this.playlist.repeatMode = repeatMode;
                    Radio236765.this.playlist.order = playlistMode;
                    this.syncServicePlaylist(Radio236765.this.playlist);
                    Radio236765.this.refreshPlaylistAdapter();
                    Radio236765.this.startCacheTask();
                    // Only the loaded case writes the file back; the expand request already asked
                    // the manager to save.
                    Radio236765.this.savePlaylistFile();
                    // Example: the service was playing the old version of this playlist, so it is
                    // given the new instance and keeps playing from it.
                    if (playingServicePlaylist) {
                        Radio236765.this.audioService.setPlaylist(Radio236765.this.playlist);
                        Radio236765.this.audioService.playerType = 3;
                    }
                    Radio236765.this.syncPlayerState();
                    if (Radio236765.this.audioService != null && Radio236765.this.isPlayingThisPlaylist() && Radio236765.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio236765.this.startTimeBlink();
                    }
                }
            }
            else if ("com.taltavia.Radio236765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was found, so it is rebuilt from the resource arrays.
                Radio236765.this.startPlaylistExpand();
            }
            else if ("com.taltavia.Radio236765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without saving; the spinner is hidden whether or
                // not a playlist came back.
                boolean playingServicePlaylist = Radio236765.this.audioService != null && (Radio236765.this.audioService.getPlaylist() == null || Radio236765.this.audioService.getPlaylist().matches(Radio236765.this.playlist));
                final Playlist.RepeatMode repeatMode = Radio236765.this.getRepeatMode();
                final Playlist.PlaylistOrder playlistMode = Radio236765.this.getPlaylistMode();
                final Playlist temp = Radio236765_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    Radio236765.this.playlist = temp;
                    Radio236765.this.playlist.repeatMode = repeatMode;
                    Radio236765.this.playlist.order = playlistMode;
                    this.syncServicePlaylist(Radio236765.this.playlist);
                    Radio236765.this.refreshPlaylistAdapter();
                    Radio236765.this.startCacheTask();
                    if (playingServicePlaylist) {
                        Radio236765.this.audioService.setPlaylist(Radio236765.this.playlist);
                        Radio236765.this.audioService.playerType = 3;
                    }
                }
                Radio236765.this.hideRefreshAction();
            }
            else if (!"com.taltavia.Radio236765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Only ERROR_EXPANDING is acted on; other statuses leave the screen as is. The
                // status string must match a PlaylistStatus constant, since valueOf throws
                // otherwise.
                if ("com.taltavia.Radio236765.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusValue = intent.getStringExtra("com.taltavia.PlaylistManager.extra.STATUS");
                    if (statusValue != null) {
                        final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                        switch (status) {
                            case ERROR_EXPANDING: {
                                Radio236765.this.hideRefreshAction();
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Brings a new playlist in line with what the service is playing, then hands it to the
         * service. Both call sites pass the activity's own playlist, so the parameter and the
         * field are the same object.
         */
        private void syncServicePlaylist(final Playlist playlist) {
            if (Radio236765.this.audioService != null && playlist != null) {
                final Playlist servicePlaylist = Radio236765.this.audioService.getPlaylist();
                // With no service playlist the new one is handed over at once, with no index or
                // state copied.
                if (servicePlaylist != null) {
                    Playlist.ensureLoaded();
                    // Only a different instance needs the current index carried over; the same
                    // instance already has it.
                    if (!servicePlaylist.sameAs(Radio236765.this.playlist)) {
                        if (!servicePlaylist.matches(playlist)) {
                            return;
                        }
                        // The service's index is trusted only when it points at the track the
                        // service is actually on; otherwise the new playlist is searched by item
                        // and then by uri.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), Radio236765.this.audioService.getCurrentItem())) {
                            final AudioItem currentItem = Radio236765.this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        // An index not found (-1) or out of range leaves the new playlist's
                        // current index unchanged.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The playback state is copied so the list can mark the current track
                    // correctly.
                    playlist.playbackState = Radio236765.this.audioService.getPlaybackState();
                }
                // Reached whenever the service exists, so the service always ends up on the
                // activity's playlist, unless the early return fired for a non-matching playlist.
                Radio236765.this.audioService.setPlaylist(playlist);
                Radio236765.this.audioService.playerType = 3;
            }
        }
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts; neither outcome changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.taltavia.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.taltavia.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }

    /**
     * Turns service broadcasts into UI updates: state changes set buttons, blink and time;
     * position and now-playing text update the controls; errors show as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this screen's playlist, so another
            // playlist's playback does not change these controls.
            if (!Radio236765.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.taltavia.broadcast.STATE_CHANGED".equals(action)) {
                final String value = intent.getStringExtra("com.taltavia.extra.STATE");
                intent.getIntExtra("com.taltavia.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // time to 0:00 before playback starts.
                    case Preparing: {
                        if (Radio236765.this.audioService != null) {
                            Radio236765.this.setTrackTitle(Radio236765.this.audioService.getNowPlayingText());
                        }
                        Radio236765.this.updatePlayPauseButtons(true);
                        Radio236765.this.stopTimeBlink();
                        if (Radio236765.this.seekBar != null) {
                            Radio236765.this.seekBar.setProgress(0);
                        }
                        Radio236765.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped resets time and progress, shows play, stops the blink, and blanks
                    // any title other than the no_track placeholder.
                    case Stopped: {
                        if (Radio236765.this.seekBar == null) {
                            Radio236765.this.seekBar = (SeekBar) Radio236765.this.findViewById(R.id.seekbar);
                        }
                        if (Radio236765.this.seekBar != null) {
                            Radio236765.this.seekBar.setProgress(0);
                        }
                        Radio236765.this.setTimeText("0:00");
                        Radio236765.this.updatePlayPauseButtons(false);
                        Radio236765.this.stopTimeBlink();
                        if (Radio236765.this.statusText != null && !Radio236765.this.statusText.equals(Radio236765.this.getString(R.string.no_track))) {
                            Radio236765.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio236765.this.syncPlayerState();
                        Radio236765.this.updatePlayPauseButtons(true);
                        Radio236765.this.stopTimeBlink();
                        break;
                    }
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused: {
                        Radio236765.this.updatePlayPauseButtons(false);
                        Radio236765.this.startTimeBlink();
                        break;
                    }
                }
                // Every state change redraws the list so row indicators follow the playback state.
                final RecyclerView.Adapter adapter = Radio236765.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.taltavia.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is shown on the seek bar when it exists and always as time
                // text.
                if (Radio236765.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    Radio236765.this.seekBar.setProgress(seekPosition);
                    Radio236765.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    Radio236765.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.taltavia.extra.NOW_PLAYING_TEXT");
                String title = "";
                // An empty or missing text shows the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    title = Radio236765.this.getString(R.string.no_track);
                }
                else {
                    title = nowPlayingText;
                    // While stopped, a new text is blanked if a real title is showing, so a
                    // stopped player does not show a track title.
                    if (Radio236765.this.audioService != null && Radio236765.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio236765.this.statusText != null && !Radio236765.this.statusText.equals(Radio236765.this.getString(R.string.no_track))) {
                        title = "";
                    }
                }
                Radio236765.this.setTrackTitle(title);
            }
            else if ("com.taltavia.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.taltavia.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title as is.
                final String errorMessage = intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio236765.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist off the UI thread and brings cache entries in line with the files on disk
     * and with the service's playback. It returns whether any entry changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by startCacheTask before execute; every field the task reads comes through it.
         */
        Radio236765 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist currentPlaylist = (activity).playlist;
            int dataChanged = 0;
            if (currentPlaylist != null && (activity).audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if ((activity).audioService != null) {
                    final boolean playbackPlaylist = currentPlaylist.matches((activity).audioService.getPlaylist());
                    // With another playlist playing the current item is AudioItem.empty(), and
                    // forCurrentItem is only used together with playbackPlaylist.
                    final AudioItem currentItem = (playbackPlaylist ? (activity).audioService.getCurrentItem() : AudioItem.empty());
                    final int count = currentPlaylist.size();
                    dataChanged = 0;
                    // For each cached item, in order: a kept entry loses its flag when caching is
                    // off or its file is gone; a downloaded entry gains the flag if its file
                    // exists and is reset to NONE otherwise; queued items may start downloading;
                    // stale playing states become STOPPED.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean forCurrentItem = item.matches(currentItem);
                            if ((activity).audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = (activity).audioCacheService.getItem(uri);
                                // Example: a kept entry whose file was deleted gets its flag
                                // cleared, and the change is reported for a redraw.
                                if (cacheItem.keep) {
                                    if (!(cacheEnabled && (activity).isCachedFileAvailable(cacheItem.filePath))) {
                                        (activity).audioCacheService.setItemFlag(uri, false);
                                        dataChanged = 1;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry always counts as a change, whichever
                                    // branch runs.
                                    if (cacheEnabled && (activity).isCachedFileAvailable(cacheItem.filePath)) {
                                        (activity).audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        (activity).audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = 1;
                                }
                                final CacheItem.CacheState currentState = cacheItem.state;
                                // Queued items download only with auto-download on and only when
                                // downloadable and not live; this does not count as a change.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        (activity).audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!playbackPlaylist || !forCurrentItem)) {
                                    (activity).audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING mark on any item other than the one
                                    // now playing is replaced with STOPPED.
                                    dataChanged = 1;
                                }
                            }
                            // The item the service is on is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, whether or not it had a cache
                            // entry.
                            if (playbackPlaylist && forCurrentItem) {
                                if ((activity).audioService.isPlaying()) {
                                    if ((activity).audioService.isStreaming()) {
                                        (activity).audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        (activity).audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = 1;
                                }
                                else if ((activity).audioService.isPaused()) {
                                    (activity).audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = 1;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the file and flag checks run, since there is
                    // no playback state to mirror.
                    final int count = currentPlaylist.size();
                    dataChanged = 0;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if ((activity).audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = (activity).audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (!(cacheEnabled && (activity).isCachedFileAvailable(cacheItem.filePath))) {
                                        (activity).audioCacheService.setItemFlag(uri, false);
                                        dataChanged = 1;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && (activity).isCachedFileAvailable(cacheItem.filePath)) {
                                        (activity).audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        (activity).audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = 1;
                                }
                            }
                        }
                    }
                }
            }
            else if (currentPlaylist != null) {
                if ((activity).audioCacheService == null) { }
            }
            // Any change sets dataChanged to 1, so the result is true when at least one entry
            // changed.
            return dataChanged != 0;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Boolean dataChanged) {
            if (!this.isCancelled() && dataChanged && (activity).recyclerView != null) {
                final RecyclerView.Adapter adapter = (activity).recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
