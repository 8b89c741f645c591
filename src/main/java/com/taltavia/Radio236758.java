/*
 * Runs a radio-style audio list screen. It shows a playlist in a RecyclerView with play, pause and
 * stop controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloads. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio236758_PlaylistManager, which answers with local broadcasts.
 * PlaylistManagerReceiver then installs that playlist, syncs it into the service, refreshes the
 * adapter and starts PlaylistCacheTask. Services are bound and receivers registered in onStart and
 * released in onStop, while AudioServiceReceiver keeps title, time, seek bar and play/pause
 * buttons in step with the service. Row context-menu actions use the row position as item id and
 * the action as group id, covering track info dialogs, sharing, downloads and a
 * settings-then-storage permission chain for setting sounds.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
 * The activity passes itself to PlaylistAdapter in updateAdapter, so it receives both row taps
 * (onTrackSelected) and row context-menu requests (onTrackContextMenu), and it is the click
 * listener for the control buttons wired in onCreate.
 */
public class Radio236758 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Dialog ids for showDialog and removeDialog; they form their own numbering, apart from the
     * permission request codes below even where the values overlap.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes 1 to 3 go both to ActivityCompat.requestPermissions and into
     * pendingPermissionRequest; each maps to one RingtoneManager type in requestRingtonePermission
     * and again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult looks for this value, and it stays apart from 1 to 3 so the settings result
     * and the runtime permission results never mix.
     */
    private static final int MY_PERMISSIONS_REQUEST_SET_SYSTEM = 50;

    // context menu group ids
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    /**
     * onTrackContextMenu adds only groups 6, 1, 2, 3 and 4; onContextItemSelected reads the group
     * id as the action to take and the item id as the playlist position of the row.
     */
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_DOWNLOADED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    private static boolean enabled = true;

    // checks if parent activities are reachable
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Last toolbar colour passed to onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Text last put in the title view; saved as StatusText so onCreate can restore the title, and
     * compared with the no_track string before the title is cleared.
     */
    private String statusText;

    // audio service connection
    private AudioService audioService;

    // broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;

    // audio cache service connection
    private boolean cacheServiceBound;
    /**
     * cacheServiceBinding is set while bindService is pending, so onStart does not bind a second
     * time and onStop still unbinds a connection that has not reported yet.
     */
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * startCacheTask creates a new task only when none exists or the last one is FINISHED, and
     * onStop cancels and drops it.
     */
    private PlaylistCacheTask cacheTask;

    // track info dialog
    View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read from its ScrollView in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; setTrackInfo fills them, and they are saved and
     * restored across recreation so the dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, saved as
     * GettingTrackInfo so the fetch restarts after recreation, and cleared once the result is
     * shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel a running fetch.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose uri equals this value skips the cover lookup in onPrepareDialog; being
     * volatile, a write from one thread is seen by reads on others.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through Radio236758_PlaylistManager rather than straight from
     * resources; it drives saving in onStop, the refresh menu item and the ad refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; whichever of
     * updateAdapter and onServiceConnected sees both first consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // the refresh menu item, which may show a progress indicator
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a spinner request made before the menu existed, and
     * onCreateOptionsMenu applies it; needRefreshAction decides whether the refresh item stays in
     * the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; saved across recreation and used in onCreate to
     * choose the max age passed with the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * May be replaced by the service's matching instance in onServiceConnected or by the manager's
     * in PlaylistManagerReceiver, so references to it taken earlier can go stale.
     */
    private Playlist playlist;
    private AudioCacheController pendingCacheTask;

    // buttons and views
    private SeekBar seekBar;
    /**
     * View references are looked up lazily where used; onStop sets the title and seek bar
     * references to null so they are found again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Color.WHITE has the int value -1, so the accentColor == -1 check in onCreate is true on
     * first creation and replaces this with AppInfo.getAccentColor.
     */
    int accentColor = Color.WHITE;

    // manage permission requests
    private int pendingPermissionRequest = -1;
    /**
     * The request code and playlist position travel together through the permission chain; -1 in
     * both means nothing is pending, and the decline, cancel and result paths reset both.
     */
    private int pendingPermissionItem = -1;

    private PlayerType playerType = PlayerType.STREAM;

    // reusable toast
    private Toast toast = null;

    /**
     * Color.WHITE minus 0x20000000 is 0xDFFFFFFF, white with alpha lowered from 0xFF to 0xDF;
     * these stay the colours until applyToolbarColor finds theme colours.
     */
    private int toolbarIconColor = Color.WHITE - 0x20000000;
    private int toolbarTextColor = Color.WHITE - 0x20000000;

    /**
     * serviceBound is set in onServiceConnected and serviceBinding when bindService is called;
     * onStart binds only if neither is set, and onStop unbinds if either is.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches: the ringtone, notification and alarm entries are added to the context menu
     * and acted on only when their flag is true; shareActionEnabled keeps or removes the share
     * item of the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the blink; each BlinkTimer tick applies it to the time view and then flips it.
     */
    boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it from background callbacks run on the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; it takes precedence over
     * autoPlayPending and is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService: on connect it takes the service from the binder, shares or
     * adopts a playlist, and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the ServiceBinder the audio service returns from binding; the
            // service itself is read from its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before any playlist swap below, so it compares the service against the
            // activity's own playlist.
            updatePlaybackUi();

            // paused on the current track: blink the time
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // use the service's playlist if it is the same one
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance puts activity and service on one object,
                        // so index and state changes made by either show up in the list.
                        playlist = servicePlaylist;
                        // The value 3 is written to playerType here and sent as the PLAYER_TYPE
                        // extra everywhere in this class.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Computed after the swap above, so it is true whenever the service just got or
                // kept our playlist; only a service holding some other list can make it false.
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play happens when the service is stopped, or
                // when it is paused on another playlist. Example: paused on this same playlist
                // gives false, so a paused track is not restarted.
                final boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit AutoPlayTrack wins and also clears autoPlayPending, so track 0 is
                // not started afterwards.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Otherwise a fresh launch starts track 0; the flag is cleared either way so a
                // later reconnect does not start it again.
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is not cleared here, so code guarded only by audioService != null can
            // still reach the last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; startCacheTask needs cacheServiceBound, so the cache task
     * first starts here or when a playlist arrives, whichever comes second.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Both cache file calls come before startCacheTask, so the task's hasItem and getItem
            // lookups run after them.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio236758_cache.dat");
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick shows or hides the time view, giving a blink while paused; stopBlinking ends it
     * with the view forced visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Does nothing once the service reference is gone; it reschedules itself only while
            // the service reports playing, so a pause or stop ends the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio236758.this.progressRunnable, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio236758.this.progressRunnable, 1000L);
                }
            }
        }
    };

    // builds the "listening to" text for a track
    private String buildTrackTitle(AudioItem item) {
        // Always returns the listening_to string formatted with the built text, even when that
        // text is empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details in parentheses follow the title, joined by a comma and space. Example:
                // title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)";
                // artist empty, album "LP", year "1999" gives "Song (LP, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Shareable items get a space and the item uri appended; others use the title
                // alone.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri is the text; with neither, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of setting a sound: makes sure WRITE_EXTERNAL_STORAGE is held and then calls
     * setRingtone with the type for requestCode. Code and position are stored first because a
     * permission request ends in onRequestPermissionsResult, which reads them back.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;

        // checkSelfPermission returns 0, which is PERMISSION_GRANTED, when the permission is held;
        // any other value starts the request path.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // After an earlier refusal a confirm dialog explains first, and only its OK button
            // goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // explain why we want this permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // showConfirmDialog wires OK and Cancel to this one listener, so
                                // which tells them apart; only BUTTON_POSITIVE keeps the pending
                                // pair for the coming result.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, which was set from requestCode at
                                        // the top of the method.
                                        ActivityCompat.requestPermissions(Radio236758.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        return;
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
                return;
            }
            // No explanation needed, so the request goes straight out; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }

        // Permission already held: codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM; any other code does nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The sound has been requested or nothing applied, so no request is pending any more.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    // posts a message to the handler to show the track info dialog
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog so onCreateDialog builds it
                    // afresh next time; the fields are filled before showDialog so onPrepareDialog
                    // reads the new values.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    // A newly shown dialog starts at the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be the
     * same object or another, stores it as PLAYLIST_MODE for getPlaylistMode, and toasts the
     * message if any; a null message changes the mode silently.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }

        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes the preference before returning, so a getPlaylistMode call right
                // after sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for the repeat mode: the service is told through setRepeatMode, the activity's
     * playlist gets the field, and REPEAT_MODE is stored for getRepeatMode, which
     * PlaylistManagerReceiver applies to each loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // fills the track info fields from the item and its stream metadata
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // TrackMetadata.empty() is compared by reference, so only that instance counts as no
        // metadata. With a song title the dialog title becomes the item title, a blank line, then
        // the song, e.g. "Station", empty line, "Tune".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // The station block is five lines joined by the platform line separator: online or
            // offline, current and unique listeners, peak, maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked in both branches, so their dialog sections stay
        // hidden unless these fields were restored with text.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener that must check its which argument; the cancel listener
     * covers dismissing by back press or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause replaces play only when playing and the service's playlist is ours, so playback of
     * another list leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlayingThisPlaylist();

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

    // starts the cache task once the cache service and the playlist are both there, unless it runs
    private void startCacheTask() {
        if (cacheServiceBound && playlist != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // A new AsyncTask for each run, since an AsyncTask instance can execute only once.
            cacheTask = new PlaylistCacheTask();
            // The task reads the activity's fields directly from its background thread through
            // this reference.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * False for a null or empty name or without a cache service; otherwise checks whether the
     * service's path for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Settings step on devices where canWriteSettings is false: after confirmation it opens the
     * system write-settings screen for this app with request code 50, and onActivityResult
     * continues with requestRingtonePermission using the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.taltavia"));
                                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_SET_SYSTEM);
                                return;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    // hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // sameAs is checked against the playlist field; both callers set that field to
                // newPlaylist first, so this asks whether the service already holds this very
                // object.
                if (!servicePlaylist.sameAs(playlist)) {
                    // A service on an unrelated playlist keeps it, and nothing is handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item the service is
                    // playing; otherwise that item is looked up in the new list, first as an
                    // object, then by uri. Example: index -1 and a current item whose uri sits at
                    // position 2 of the new list gives 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not valid in the new list leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the new list shows the service's play, pause or
                // stop state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // show a toast, reusing it
    private void showToast(String message) {
        // One Toast instance is reused, so a new message replaces the visible text.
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
     * -1 means take the icon colour from the toolbar theme; Color.WHITE is also -1, so a white
     * argument takes this path too. If the theme attribute resolves to 0 the previous icon colour
     * stays, initially translucent white.
     */
    private void applyToolbarColor(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarIconColor = iconColor;
            }
        } else {
            toolbarIconColor = iconColor;
        }
        // The text colour starts as the icon colour and is replaced by the theme accent when a
        // toolbar theme exists, with the icon colour passed as the second argument.
        toolbarTextColor = toolbarIconColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    toolbarIconColor);
        }

        // SRC_IN keeps each icon's shape and paints it in the icon colour; the title and time
        // texts also take the icon colour, not toolbarTextColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarIconColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarIconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a sound: checks storage, playlist, item, live type and telephony in
     * turn, then hands item, folder and type to SetRingtoneService; each failed check ends in a
     * long toast.
     */
    private void setRingtone(int itemId, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        // a live stream cannot be used as a ringtone
                        final String details = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, details, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed without one.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work runs in SetRingtoneService, and its outcome is broadcast as
                    // RINGTONE_SET or ERROR to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.taltavia.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final String details = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
        Toast.makeText(this, details, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up only while the cached reference is null.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    // start playing a given track
    private void playTrack(int trackIndex) {
        // The index is set before the adapter check, so the list shows the selection even when
        // nothing can be played yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Needs an adapter row at that index and a service reference; otherwise nothing is sent.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action name comes from the service, and the index travels in TRACK_INDEX.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.taltavia.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // force retitle
            trackTitleView = null;

            // A service not yet bound is bound with the same intent, and updatePlaybackUi then
            // runs from onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound: refresh now; the null title view makes updatePlaybackUi read the now
            // playing text again.
            updatePlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // return a friendly name for a given ringtone type
    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to name strings; any other type throws
        // IllegalArgumentException.
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // ask the playlist manager to expand the track list into a playlist
    private void expandPlaylist() {
        // Starts the manager's EXPAND action for the resource track arrays with the result saved
        // to Radio236758_playlist.json; the new list comes back through the PLAYLIST_EXPANDED
        // broadcast.
        final Intent intent = new Intent("com.taltavia.Radio236758.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio236758_PlaylistManager.class);

        // A playlist with the stored order, repeat OFF and the class name as id is made the
        // manager's current playlist before the intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio236758/radio_playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio236758_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.taltavia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio236758_track_files);
        intent.putExtra("com.taltavia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio236758_track_titles);
        intent.putExtra("com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio236758_track_descriptions);
        intent.putExtra("com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio236758_track_types);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236758_playlist.json");
        intent.putExtra("com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show the user we are expanding the list
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use with this activity as context and both listeners, otherwise
     * swaps its playlist; then scrolls to the saved position and runs any pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio236758));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play also needs the service; with no service yet the flags stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Same rule as in onServiceConnected: stopped, or paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing more to do without a pending start.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences under a fixed name, shared with any code opening the same name; the
     * list-position methods use getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.taltavia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; valueOf throws IllegalArgumentException if the stored name is
     * not a constant. Fallbacks are the activity's playlist order, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder mode = null;

        final SharedPreferences prefs = getPrefs();
        final String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.PlaylistOrder.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                // The playlist's order is returned as is, even if it is null.
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The stored REPEAT_MODE, or OFF when none is stored; an unknown name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        final String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or row 0 when none is
     * stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
            // visible, which is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playback state name and current index are stored with it under
                    // playerState and currentTrack.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // stop blinking and show the current time
    private void stopBlinking() {
        // The timer may stop on the hidden phase, so the time view is forced visible afterwards.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gate for the receivers and controls: true only when the service's playlist matches ours.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; below it the write-settings step is skipped by
     * returning true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the seek bar and time text back to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, reported by devices
     * without a voice radio, counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Environment.MEDIA_MOUNTED is the string "mounted", so only writable mounted storage passes.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With a menu item, its action view becomes the refresh_progress layout, showing a spinner in
     * place of the icon.
     */
    private void showRefreshAction() {
        boolean showProgress;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            showProgress = false;
        } else {
            // the menu is not ready yet, so show progress once it is
            showProgress = true;
        }

        startProgressWhenReady = showProgress;
    }

    /**
     * Clears the action view and drops any deferred spinner request.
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
     * Refreshes title, time and buttons only while the service plays our playlist; otherwise
     * everything is left as it is.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only while the view reference is null, which playTrack and
                // onStop force so a new track gets its text.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int trackTime = audioService.getPosition();
                setCurrentTime(trackTime != -1 ? TimeFormatter.format(trackTime) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps a single progressRunnable chain; two chains would each
                    // reschedule and update twice a second.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Makes the playlist the manager's current one and starts SAVE to Radio236758_playlist.json;
     * completion is broadcast as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.taltavia.Radio236758.PlaylistManager.action.SAVE", null,
                this, Radio236758_PlaylistManager.class);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236758_playlist.json");
        Radio236758_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored; any other tapped row is played.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int id) {
        // The row position is the item id of every entry and the index onContextItemSelected uses
        // later; an invalid position leaves the menu empty. The ringtone entry also needs
        // telephony.
        if (playlist != null && playlist.isValidIndex(id)) {
            final AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets a header and the sound and share entries, but no track
                // info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio236758_activity_title);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: if writing is now allowed and a request is
        // pending, the storage step follows; otherwise the request is forgotten.
        if (requestCode == MY_PERMISSIONS_REQUEST_SET_SYSTEM) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Play hands our playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.taltavia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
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
            // Prev and next drive the service while it plays our list; otherwise they only move
            // the list's current index and redraw, without playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // cycle from sequential to shuffle and back
            if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // cycle from no repeat to repeat one to repeat all and back
            final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The current mode comes from the playlist, not from preferences; a null playlist or
            // mode counts as OFF.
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int id = menuItem.getItemId();

        // Item ids are playlist positions, so -1 names no row and goes to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();
        // Only the progress dialog is shown here; the fetch itself starts in onPrepareDialog.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(id);
                if (item != null) {
                    // save the selected item in case of rotation
                    pendingTrackItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound entry takes two steps: write settings when canWriteSettings is false,
            // then storage through requestRingtonePermission. Example on API 23 without write
            // access: settings screen, onActivityResult with 50, storage request,
            // onRequestPermissionsResult, then setRingtone.
            case CONTEXT_MENU_SET_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, id);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM_SOUND: {
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, id);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // The buildTrackTitle text is shared when non-empty, else the
                            // listening_to text with the app name.
                            final String text = buildTrackTitle(item);
                            final String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    // Only downloadable, non-live items are handled; others are ignored without
                    // feedback.
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // download the file and play it from the audio service once it is downloaded
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = item.title;

                        // The cache service fires this PLAY intent after the download, so it
                        // carries everything AudioService needs on its own: track index, player
                        // type, playlist id, manager prefix, title and a PendingIntent that
                        // reloads the playlist file.
                        Intent playIntent = new Intent("com.taltavia.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.taltavia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.taltavia.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio236758_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.taltavia.extra.TITLE", title);
                        }

                        // enables reloading the playlist if the app gets killed
                        final Intent playlistManagerIntent = Radio236758_PlaylistManager.createLoadIntent(this,
                                "Radio236758_playlist.json");
                        playIntent.putExtra("com.taltavia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                final Intent intent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taltavia.extra.FROM_URI", item.uri);
                                intent.putExtra("com.taltavia.extra.AUTOPLAY", true);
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
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Plain download: directly on a bound cache service, else through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taltavia.extra.FROM_URI", item.uri);
                            intent.putExtra("com.taltavia.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both play entries simply play the row and count it for analytics.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_DOWNLOADED: {
                playTrack(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                // Pause and stop act only on the service's current track of our playlist; on any
                // other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case CONTEXT_MENU_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // For the current track the service resets its position and the cache entry is
                    // set to 0; for other rows only the cache entry is set, which needs the cache
                    // service. The list redraws only if one of these ran.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(id), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUri(id), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        // Deletes through the bound cache service, or else through a DELETE
                        // intent.
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.taltavia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taltavia.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Every handled group reports true, even when a check above made it do nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio236758_activity_title);
        // The controls live in a ViewStub filled with radio_controls; setInflatedId(-1), which is
        // View.NO_ID, lets the inflated root keep the id from that layout. The buttons are looked
        // up only after inflation so views from it can be found.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);

            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler; it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog state, refresh flags and title saved in onSaveInstanceState;
        // restoringTrackInfo becomes true when either dialog was up.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // we were getting track info
                restoringTrackInfo = true;
            }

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
        } else {
            restoringTrackInfo = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start; an intent with fromNotification true does not
            // auto-start track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Track 0 auto-plays only on a fresh start not coming from a notification; a recreation
        // never restarts playback this way.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, its broadcast will bring the playlist,
        // so no new request is made.
        if (!Radio236758_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable track lists are loaded from the saved JSON file through the manager;
            // others are built here at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio236758_track_types,
                    R.array.Radio236758_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // while restoring track info, do not let the cached playlist expire
                final long maxAgeMillisecs = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

                Intent loadPlaylist = new Intent("com.taltavia.Radio236758.PlaylistManager.action.LOAD",
                        null, this, Radio236758_PlaylistManager.class);
                loadPlaylist.putExtra("com.taltavia.PlaylistManager.extra.FILENAME",
                        "Radio236758_playlist.json");
                loadPlaylist.putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
                // The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
                // triggers expandPlaylist.
                startService(loadPlaylist);
            } else {
                // Built synchronously from the four resource arrays with repeat OFF, then shown at
                // once through updateAdapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio236758/radio_playlist_3";
                expander = expander.withResources(this, R.array.Radio236758_track_files,
                        R.array.Radio236758_track_titles, R.array.Radio236758_track_descriptions,
                        R.array.Radio236758_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // playlist and audioService are both still null here, so without a stored mode
                // this falls back to SEQUENTIAL.
                expander.order = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                updateAdapter();
            }
        } else {
            // Manager busy on a fresh start: expandability is recomputed; on recreation the
            // restored flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio236758_track_types,
                        R.array.Radio236758_track_files);
            }

            // The spinner shows while an expansion runs; PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // error hides it.
            if (Radio236758_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(3);

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the toolbar colours from the theme until onToolbarSwatchReady supplies others.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        // Managed dialogs are created once per id until removeDialog; onPrepareDialog fills them
        // on every show.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item,
                        // so a recreation does not restart it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while needRefreshAction is set; its reference lets
        // showRefreshAction and hideRefreshAction swap the spinner, and a request made before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops a running fetch and drops the service reference, which onStop leaves in place.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // update the playlist, saving the list position
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one they fall through to the superclass.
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
            case R.id.share: {
                // share the playing track, or if stopped, the current track in the list
                String text = "";
                // Prefers the service's now playing text, skipping it when it equals the no_track
                // string, and appends the current item's uri when shareable. Example: text "Song"
                // and a shareable item give the listening_to text for "Song", a space, then the
                // uri.
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, status);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the list's current item is used.
                    text = buildTrackTitle(playlist.getCurrentItem());
                }

                // Empty text falls back to the app name in the listening_to text.
                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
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

        // Items not marked handled above also go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position saved here is what restoreListPosition scrolls back to.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before every show of a managed dialog: for track info it fills the kept view from
        // the trackInfo fields, for getting track info it starts the fetch.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a line and a text; all three are shown when the field
                // has text and hidden together when it is null or empty.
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        // scroll to the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns early so the scroll is posted only when a description is shown.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With a pending item a fetch starts and is stored in trackInfoTask so the dialog's
            // cancel and onDestroy can stop it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live items go through CoverLoadTask unless their uri equals lastBadHtml, in
                // which case the dialog opens at once with empty metadata.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        CoverLoadTask coverLoadTask = new CoverLoadTask(new ItemLoadCallback(this, item));
                        trackInfoTask = coverLoadTask;
                        coverLoadTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                // Other items report to Radio236758TrackInfoCallback; assets are read through an
                // asset file descriptor, any other uri through MetadataTask.
                pendingTrackItem = item;
                InfoCallback callback = new Radio236758TrackInfoCallback(this, item);
                // Assets are opened through the asset manager. The path is the playlist folder
                // plus "/" plus the uri, or the uri alone when the folder is null or empty or there
                // is no playlist yet.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
                    trackInfoTask = assetTrackInfoTask;
                    try {
                        final String uri = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        final String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, for example when it is stored compressed or missing.
                        assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException exception) {
                        // On failure the fetch state is cleared and the info is shown through
                        // Radio236758ShowTrackInfoRunnable on the handler.
                        exception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio236758ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(callback);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }

            // nothing to show: the progress dialog is removed and a toast says so
            if (handler != null) {
                handler.post(new Radio236758TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestRingtonePermission; grantResults[0] == 0 means
        // PERMISSION_GRANTED, and an empty array, as when the request is interrupted, counts as
        // denied. The pending pair is cleared whatever the code.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed only for manager-backed lists.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate; GettingTrackInfo is written only while a fetch is
        // pending, so its absence restores null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog shows; otherwise the key is
        // left out and onCreate defaults to 0.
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
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind the audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;

            final Intent intent = new Intent("com.taltavia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("com.taltavia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null; onStop unregisters and nulls them,
        // so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.taltavia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.taltavia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.taltavia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.taltavia.Radio236758.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.taltavia.Radio236758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.taltavia.Radio236758.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.taltavia.Radio236758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.taltavia.Radio236758.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService is cleared only in onDestroy, so after a restart this can refresh from the
        // previous reference before the new connection arrives; on first start it does nothing.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save the playlist when leaving the activity
        if (playlistExpandable && !Radio236758_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache service is unbound below, so its task is stopped first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or still binding, since a pending bind also holds the connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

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

        // Stops the per-second updates and the blink while the activity is not visible.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        stopBlinking();

        // Cached views are dropped so they are found again, and the null title view makes
        // updatePlaybackUi re-read the title.
        trackTitleView = null;
        seekBar = null;

        // Any spinner and deferred spinner request are dropped.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // -1 means no toolbar colour; otherwise it becomes the music controls background. The
        // status bar colour then goes to applyToolbarColor, where -1 means use the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.taltavia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.taltavia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's loaded, not loaded, expanded and error broadcasts registered in
     * onStart; saved broadcasts take no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.taltavia.Radio236758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the loaded playlist to the service only if it has none or the same one
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                // updateService was computed from the old playlist before it is replaced; example:
                // a service holding some other list gives false, leaving that list in the service.
                // The stored repeat mode and order then override the loaded file's.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder order = getPlaylistMode();
                final Playlist loadedPlaylist = Radio236758_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // Order matters: the service sync and adapter refresh use the new list,
                    // startCacheTask needs the playlist set, and the list is saved back with the
                    // applied modes.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    startCacheTask();
                    savePlaylist();
                    // updateService can be true only when audioService was non-null, so this call
                    // has a service.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused track of this list starts the time blinking, as on connect.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.taltavia.Radio236758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // request an expanded playlist instead
                expandPlaylist();
                return;
            }

            // Same installation as for a loaded list, without the save; the spinner is hidden even
            // when no playlist came back.
            if ("com.taltavia.Radio236758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder order = getPlaylistMode();
                final Playlist expandedPlaylist = Radio236758_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    startCacheTask();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }

            // Only ERROR broadcasts reach the switch; valueOf throws IllegalArgumentException for
            // an unknown status name, and an expansion error hides the spinner.
            if (!"com.taltavia.Radio236758.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.taltavia.Radio236758.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.taltavia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's state, position, now playing text and errors in the controls, ignoring
     * every broadcast while the service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.taltavia.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.taltavia.extra.STATE");
                intent.getIntExtra("com.taltavia.extra.PLAYER_TYPE", 0);
                // Preparing: new title, pause shown, progress reset. Stopped: progress reset, play
                // shown, title cleared unless it is no_track. Playing: full refresh including the
                // progress chain. Paused: play shown and the time blinks.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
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

                // Every state change redraws the rows so each can show its state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // SEEK_POSITION defaults to 0 when absent; it is shown as time, and on the seek bar
            // when there is one.
            if ("com.taltavia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int trackTime = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackTime);
                    setCurrentTime(TimeFormatter.format(trackTime));
                    return;
                }
                int trackTime = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(trackTime));
                return;
            }

            // An empty text shows no_track; a new text arriving while stopped with a real title
            // showing blanks the title instead.
            if ("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.taltavia.extra.NOW_PLAYING_TEXT");
                if (status != null && status.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
                return;
            }

            // Error messages replace the title; TRACK_CHANGED is received but takes no action
            // here.
            if (!"com.taltavia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.taltavia.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // brings the cache states of the playlist items up to date
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by startCacheTask before execute; the background run reads the activity's fields
         * through it.
         */
        Radio236758 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean updateNeeded = false;
            // Without a cache service nothing is checked and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                // With a service, states of the playing track are also updated; without one only
                // keep flags and downloaded states are reconciled.
                if (activity.audioService != null) {
                    final boolean playlistActive = currentPlaylist.matches(activity.audioService.getPlaylist());
                    // currentTrack matters only when playlistActive is true: one later use
                    // requires the list active, the other treats an inactive list as not current.
                    final AudioItem activeItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean currentTrack = audioItem.matches(activeItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A kept entry loses its flag when caching is off or its file is
                                // gone.
                                if (cacheItem.keep) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // requested again; otherwise a PLAYING or STREAMING entry that is
                                // not the active track becomes STOPPED. Example: track 3 was
                                // streaming and the service moved to track 4, so 3 is set to
                                // STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !currentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                            // The active track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when neither, it is left as is.
                            if (playlistActive && currentTrack) {
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                updateNeeded = true;
                            }
                        }
                    }
                } else {
                    // Same reconciliation without service state; entries needing no change are
                    // skipped with continue, so only real changes set updateNeeded.
                    final int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return updateNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread; redraws the list only if something changed and the task was
            // not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
