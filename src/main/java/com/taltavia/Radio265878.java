/*
 * Runs a radio playlist screen on Android. It lists tracks from a Playlist in a RecyclerView,
 * drives playback through a bound AudioService, and handles downloads and cache state through a
 * bound AudioCacheService. onCreate builds the playlist in one of two ways: synchronously from
 * string-array resources, or asynchronously through Radio265878_PlaylistManager, whose results
 * come back as local broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers three local receivers, and onStop unbinds and unregisters them, so
 * broadcast-driven UI updates arrive only between those two callbacks. The fields playlist,
 * audioService and audioCacheService are shared by the click handlers, the receivers, the service
 * connections and the background CacheStatusTask, and auto-play on launch is decided by whichever
 * of setupPlaylistView and the playback connection runs once both the playlist and the service
 * exist.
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
 * The activity is its own click listener for the play, pause and stop buttons. setupPlaylistView
 * also passes it to PlaylistAdapter as the track-selection listener and as the context-menu
 * listener, so row taps arrive in onTrackSelected and long presses in onTrackContextMenu.
 */
public class Radio265878 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; in this class it is only used by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    /**
     * -1 is the "not resolved yet" marker. onCreate replaces it with the app accent colour, and
     * the share fallback text passes it to AppInfo.getAppName.
     */
    int accentColor;
    
    /**
     * True only for a fresh launch that did not come from a notification. It is consumed by the
     * first auto-play attempt, in either setupPlaylistView or the playback connection, and then
     * cleared, so recreating the activity never restarts playback.
     */
    private boolean playOnStart;
    /**
     * Ringtone type waiting on a permission: 1 is ringtone, 2 is notification sound, 3 is alarm
     * sound. It doubles as the permission request code, and -1 means nothing is pending.
     */
    private int pendingRequestCode;
    /**
     * Playlist position of the track waiting to become a sound. It is reset to -1 together with
     * pendingRequestCode on every denial, cancel or completion.
     */
    private int pendingRequestArg;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text put in the track title view. It is saved and restored across recreation, and it is
     * compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One reused Toast, created lazily by showToast, so each new shuffle or repeat message
     * replaces the text of the same toast.
     */
    private Toast toast;
    /**
     * Colour for the control icons and texts. It starts at the given default and is replaced in
     * applyThemeColors from either the toolbar theme or the toolbar swatch.
     */
    private int themeTextColor;
    private int themeTintColor;
    /**
     * serviceBindPending is set as soon as bindService is called, and serviceBound is set only in
     * onServiceConnected. onStop unbinds when either flag is set, so a bind still in flight is
     * released as well.
     */
    private boolean serviceBound;
    private boolean serviceBindPending;
    private int toolbarColor;
    private AudioService audioService;
    /**
     * Same pair of flags as for the playback service, tracking the bind to AudioCacheService.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one task is running at a time: startCacheTask replaces it only when it is null or
     * finished, and onStop cancels it.
     */
    private CacheStatusTask cacheTask;
    private AudioCacheController pendingTask;

    /**
     * These three flags start false and the share flag starts true. Each flag gates both the entry
     * that onTrackContextMenu adds and the handling in onContextItemSelected.
     */
    private boolean ringtoneOptionEnabled;
    private boolean notificationOptionEnabled;
    private boolean alarmOptionEnabled;
    private boolean shareOptionEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuVisible;
    
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The menu's refresh item. It is null before the menu exists and whenever the refresh item was
     * removed, in which case showRefreshAction only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before refreshMenuItem existed. onCreateOptionsMenu
     * then applies it once the item exists, and it is saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true when the
     * playlist can be expanded.
     */
    private boolean needRefreshAction;
    
    /**
     * Current phase of the blink. The blinker flips it on every tick to alternate the time view
     * between visible and invisible while playback is paused.
     */
    private boolean trackInfoBlinkVisible;
    /**
     * Content view of the track-info dialog (id 2). It is kept so that onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity.
     * Results from the track-info lookups are posted through it so the dialog work runs on that
     * thread.
     */
    private final Handler mainHandler;
    /**
     * True while the track-info dialog is shown. Its OK and cancel handlers clear it, and it is
     * saved so the dialog contents can be refilled after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. showTrackInfoDialog sets them,
     * onPrepareDialog reads them, and they survive recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is pending or running; null means no lookup. onPrepareDialog for
     * dialog 3 starts the lookup from it, and it is saved so a lookup in progress is restarted
     * after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that isNewHtml treats as already seen: a live track with this uri skips the cover lookup
     * and shows empty metadata. The field is volatile so a write made on one thread is seen by
     * reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is loaded through the playlist manager instead of straight from
     * resources. onStop then saves it, and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int initialRotation;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is tried
     * once, ahead of playOnStart, and then reset to -1.
     */
    private int pendingAutoPlayTrack;

    /**
     * Sets the -1 "unset" markers and the default option flags before onCreate runs. The Handler
     * is created here, so it belongs to the thread that builds the activity.
     */
    public Radio265878() {
        accentColor = -1;
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        toast = null;
        themeTextColor = 0xdfffffff;
        themeTintColor = 0xdfffffff;
        serviceBound = false;
        serviceBindPending = false;
        ringtoneOptionEnabled = false;
        notificationOptionEnabled = false;
        alarmOptionEnabled = false;
        shareOptionEnabled = true;
        shareMenuVisible = true;
        trackInfoBlinkVisible = false;
        mainHandler = new Handler();
        initialRotation = -1;
        pendingAutoPlayTrack = -1;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265878_activity_title);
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
        // Passes the literal "material" and this activity to the shared helper, which gives the
        // answer.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for a track. With a title it gives "title (album, artist, year)",
     * followed by a space and the uri when the item is shareable. Without a title it gives just
     * the uri. For example, title "Song", no album, artist "Band" and year "1999" give "Song
     * (Band, 1999)". A null item gives an empty track text, and the result is always passed
     * through the listening_to format string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription;
        
        trackDescription = "";
        
        if (null != audioItem) {
            final String title;
            
            title = audioItem.title;
            if  (null != title && title.length() > 0) {
                final String album;
                final String artist;
                final String year;
                final boolean hasAlbum;
                final boolean hasArtist;
                final boolean hasYear;
                
                album  = audioItem.album;
                artist = audioItem.artist;
                year   = audioItem.year;
                
                // A field counts as present only when it is non-null and non-empty, so empty
                // strings are treated exactly like missing ones.
                hasAlbum  = ((null != album)  && (album.length()  > 0));
                hasArtist = ((null != artist) && (artist.length() > 0));
                hasYear   = ((null != year)   && (year.length()   > 0));
                
                trackDescription = title;
                // The parentheses appear only when at least one field is present, and ", " goes
                // only between fields that are present, so no empty or doubled separators are
                // produced.
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";
                    
                    if (hasAlbum) {
                        trackDescription += album;
                        
                        if (hasArtist) {
                            trackDescription += ", ";
                            trackDescription += artist;
                        }
                        
                        if (hasYear) {
                            trackDescription += ", ";
                            trackDescription += year;
                        }
                    } else if (hasArtist) {
                        trackDescription += artist;
                        
                        if (hasYear) {
                            trackDescription += ", ";
                            trackDescription += year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }
                    
                    trackDescription += ")";
                }
                
                // Shareable items get their uri added so the recipient can open the stream. The
                // space is added only when some text came before it.
                if (audioItem.isShareable()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.uri;
                }
            } else {
                // Title is missing, so use the path only
                final String path;
                
                path = audioItem.uri;
                // With no title, a null or empty uri leaves the track text empty.
                if (null != path && path.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, trackDescription);
    }
    
    /**
     * Records the sound type and position first, so that the dialog callbacks and
     * onRequestPermissionsResult can find them later. It then takes one of three paths: storage
     * permission already granted, so the sound is set at once; permission missing with a rationale
     * to show, so a confirm dialog comes first; or permission missing without a rationale, so it
     * is requested straight away. In the last two paths the type is also the request code.
     */
    private void setSoundWithPermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingRequestArg  = index;
        
        // A non-zero result indicates a permission has been denied or not yet granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            // After an earlier denial the user first sees the reason for the request. Only a
            // positive answer goes on to the system request; a negative answer or a cancel clears
            // the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog and explain why we need this permission now
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                boolean requestPermission;
                                
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        requestPermission = true;
                                        break;
                                        
                                    default:
                                        requestPermission = false;
                                        break;
                                }
                                if (requestPermission) {
                                    // Request permission
                                    ActivityCompat.requestPermissions(Radio265878.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingRequestArg  = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg  = -1;
                            }
                        });
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Same mapping as onRequestPermissionsResult: 1 is TYPE_RINGTONE, 2 is
                // TYPE_NOTIFICATION, 3 is TYPE_ALARM. Any other type does nothing.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                    
                default:
                    break;
            }
            // The request is done once the sound has been handed on, so the pending values go back
            // to -1 and a later settings result cannot replay it.
            pendingRequestCode = -1;
            pendingRequestArg  = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside tap goes to the cancel listener instead, so callers must reset their pending
     * state in both listeners.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder alertBuilder;

        alertBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        alertBuilder.create().show();
    }
    
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Since
     * the user may or may not have granted access there, canWriteSettings is checked again. If it
     * passes and a request is still pending, the flow goes on to the storage permission step, so
     * setting a sound needs both grants, one after the other.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The pending values are -1 when the flow was already cancelled, and then nothing
                // resumes.
                if (-1 != pendingRequestCode && -1 != pendingRequestArg) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // The permission request was denied
                pendingRequestCode = -1;
                pendingRequestArg  = -1;
            }
        }
        
        // Every other request code is passed on unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Click handler for the button elements
     */
    @Override
    public void onClick(final View view) {
        if (null != view) {
            final int viewId;
            
            viewId = view.getId();
            if (viewId == R.id.play) {
                // Without a bound service the play, pause and stop buttons do nothing.
                if (null != audioService) {
                    final Intent intent;

                    // The playlist is set on the service before the PLAY intent is delivered, so
                    // the index in the intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // The action string and class both come from the service, so the intent is
                    // built for whatever action that service answers to.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.taltavia.extra.TRACK_INDEX", ((null != playlist) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, the service steps the track itself.
                // Otherwise only the local index moves and the list is redrawn, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter;

                    adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter;

                    adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                final Playlist.PlaylistOrder newMode;

                // Reads the stored mode: SEQUENTIAL switches to SHUFFLE, and any other stored mode
                // switches to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    newMode = Playlist.PlaylistOrder.SHUFFLE;
                    setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newMode = Playlist.PlaylistOrder.SEQUENTIAL;
                    setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode oldMode;

                // With no playlist or no repeat mode, the mode counts as OFF, so the first tap
                // gives ONE_TRACK. The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF.
                oldMode = ((null != playlist) && (null != playlist.repeatMode)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (oldMode) {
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
     * Context menu click handler
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int position;
        
        position = menuItem.getItemId();
        if (-1 == position) {
            return super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 are the three sound types. Where system settings are not writable,
                // the write-settings screen comes first and onActivityResult resumes the request
                // from there. Otherwise the request goes straight to the storage permission step.
                case 1:
                {
                    if (ringtoneOptionEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                
                case 2:
                {
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                
                case 3:
                {
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                
                // Shares a text/plain message built by describeTrack for the long-pressed row. An
                // empty result is replaced by a "listening to" line with the app name. Nothing is
                // sent when the playlist or the item is missing; a toast explains which one.
                case 4:
                {
                    if (shareOptionEnabled) {
                        Intent intent;

                        intent = null;

                        if (null != playlist) {
                            final AudioItem audioItem;

                            audioItem = playlist.getItem(position);
                            if (null != audioItem) {
                                String trackName;

                                trackName = describeTrack(audioItem);
                                if (0 == trackName.length()) {
                                    trackName = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                final String error;

                                error = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // No playlist
                            final String error;

                            error = getString(R.string.error_no_playlist);
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }

                        if (null != intent) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                
                // Only records the track and shows the progress dialog. onPrepareDialog for id 3
                // then starts the actual lookup from pendingTrackInfoItem.
                case 6:
                {
                    // Track info
                    if (null != playlist) {
                        final AudioItem track;
                        
                        track = playlist.getItem(position);
                        if (null != track) {
                            pendingTrackInfoItem = track;
                            
                            showDialog(3);
                        }
                    }
                    break;
                }
                
                // Downloads a track and plays it when the download finishes. Live or
                // non-downloadable tracks are ignored. The PLAY intent carries everything the
                // service needs to rebuild the context after the activity is gone: the track
                // index, the playlist id, the manager prefix, the title, and a pending intent that
                // reloads the saved playlist.
                case 11:
                {
                    // Download, then play when the download is complete
                    if (null != playlist) {
                        final AudioItem track;
                        
                        track = playlist.getItem(position);
                        if ((null != track) && track.isDownloadable() && (!track.type.isLive())) {
                            final int pendingIntentId;

                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents that differ only in extras match each other by
                            // default, and separate request codes keep this one from being merged
                            // with the load intent or with earlier downloads.
                            pendingIntentId = IdGenerator.next();

                            // The cache service starts playback with this intent once the download is done
                            final Intent playIntent;

                            playIntent = new Intent("com.taltavia.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);

                            final Playlist    currentPlaylist;
                            final String      trackPath;
                            final String      trackTitle;

                            currentPlaylist  = playlist;
                            trackPath        = track.uri;
                            trackTitle       = track.title;

                            if (null != currentPlaylist) {
                                playIntent.putExtra("com.taltavia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.taltavia.extra.PLAYLIST_MANAGER_PREFIX", Radio265878_PlaylistManager.getPrefix());

                            if ((null != trackTitle) && (!trackTitle.isEmpty())) {
                                playIntent.putExtra("com.taltavia.extra.TITLE", trackTitle);
                            }

                            // Intent for the playlist manager to reload the playlist
                            final Intent loadIntent;

                            loadIntent = Radio265878_PlaylistManager.createLoadIntent(this, "Radio265878_playlist.json");

                            // The reload step is wrapped in a service PendingIntent so the cache
                            // or playback service can fire it later without this activity.
                            playIntent.putExtra("com.taltavia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            final PendingIntent pendingIntent;

                            pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                            if (null != pendingIntent) {
                                // A bound cache service gets the request directly. Otherwise the
                                // service is started with a DOWNLOAD intent that carries the same
                                // autoplay PendingIntent, so both routes end in the same playback.
                                if (null != audioCacheService) {
                                    audioCacheService.download(trackPath, false, true, pendingIntent);
                                } else {
                                    // The cache service is not running, so start it with the download request
                                    final Intent startCacheIntent;

                                    startCacheIntent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startCacheIntent.putExtra("com.taltavia.extra.FROM_URI", trackPath);
                                    startCacheIntent.putExtra("com.taltavia.extra.AUTOPLAY", true);
                                    startCacheIntent.putExtra("com.taltavia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startCacheIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Plain download without autoplay. Like group 11, it skips live and
                // non-downloadable tracks and falls back to a started-service intent when the
                // cache service is not bound.
                case 12:
                {
                    // Download
                    if (null != playlist) {
                        final AudioItem track;
                        
                        track = playlist.getItem(position);
                        if ((null != track) && track.isDownloadable() && (!track.type.isLive())) {
                            if (null != audioCacheService) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                final Intent intent;

                                intent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taltavia.extra.FROM_URI", track.uri);
                                intent.putExtra("com.taltavia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13:
                {
                    // Stop download
                    if ((null != playlist) && (null != audioCacheService)) {
                        final AudioItem track;

                        track = playlist.getItem(position);
                        if (null != track) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }

                // Both groups start the long-pressed row through playTrack.
                case 14:
                case 15:
                {
                    // Play
                    playTrack(position);
                    
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                {
                    // Pause
                    if ((null != audioService) && (null != playlist)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case 17:
                {
                    // Stop
                    if ((null != audioService) && (null != playlist)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                
                // Resets the saved playback position of a track to 0. For the service's current
                // track the live player position is reset too. For other rows only the position
                // stored by the cache service is cleared. The list is redrawn only if something
                // changed.
                case 18:
                {
                    // Clear the saved position
                    if ((null != audioService) && (null != playlist)) {
                        boolean done = false;
                        
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (null != audioCacheService) {
                                audioCacheService.setItemPosition(playlist.getUri(position), 0);
                            }
                            done = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setItemPosition(playlist.getUri(position), 0);
                            done = true;
                        }
                        
                        if (done) {
                            final RecyclerView.Adapter adapter;

                            adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                
                // Deletes the cached copy, either through the bound cache service or by starting
                // it with a DELETE intent.
                case 19:
                {
                    // Delete the downloaded file
                    if (null != playlist) {
                        final AudioItem track;
                        
                        track = playlist.getItem(position);
                        if (null != track) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                final Intent intent;

                                intent = new Intent("com.taltavia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taltavia.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                
                default:
                {
                    return super.onContextItemSelected(menuItem);
                }
            }
            
            return true;
        }
    }
    
    /**
     * Overrides the AndromoActivity method, and initializes the activity.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean            trackInfoPending;
        long               loadDelayMillisecs;
        final Intent       intent;
        Playlist.PlaylistExpander playlistExpander;

        loadDelayMillisecs = 0;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Activity title
        setToolbarTitle(R.string.Radio265878_activity_title);

        // Player buttons
        ViewStub stub;

        // Replaces the stub with the radio_controls layout. With NO_ID as the inflated id, the
        // inflated view keeps the id given in that layout, which is the id onToolbarSwatchReady
        // later looks up.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            boolean inflated;

            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            inflated = (stub.inflate() != null);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (!inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already set, the same lazy pattern
        // updatePlayButtons uses.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Resolved only once per instance, because the constructor's -1 marker is replaced here.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restores what onSaveInstanceState wrote, under the same keys. trackInfoPending becomes
        // true when the info dialog was showing or a lookup was running. That flag later chooses
        // the manager load age.
        if (null != savedInstanceState) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must match the literal used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrackInfoItem) {
                trackInfoPending = true;
            }

            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The status text is put back into the title view right away, so the last message
            // stays visible after a rotation.
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        intent = getIntent();

        // When launched from a notification, playback is not started automatically
        if (null != intent) {
            final boolean fromNotification;

            // Read even when state is restored, so an auto-play request in the intent is only used
            // up once it has been tried.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification     = intent.getBooleanExtra("fromNotification", false);

            // Auto-play is wanted only for a fresh start (no saved state) that was not launched
            // from a notification.
            playOnStart =        (       (null == savedInstanceState)
                    &&                  (!fromNotification));
        } else {
            playOnStart = (null == savedInstanceState);
        }

        // When the manager is not already loading, the playlist is either requested from the
        // manager or built here. An expandable list is loaded asynchronously and arrives through
        // the PLAYLIST_LOADED broadcast. A fixed list is built from resources immediately and
        // shown.
        if ((!Radio265878_PlaylistManager.isLoading(this))) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio265878_track_types, R.array.Radio265878_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if ((!showingTrackInfo) && (!trackInfoPending)) {
                    // The maximum age passed to the manager is 0 while the info dialog is showing
                    // or pending, and 24 hours otherwise.
                    loadDelayMillisecs = 1000 * 60 * 60 * 24;    //  24 hours
                }
                final Intent playlistIntent;

                playlistIntent = new Intent("com.taltavia.Radio265878.PlaylistManager.action.LOAD", null, this, Radio265878_PlaylistManager.class);
                playlistIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265878_playlist.json");
                playlistIntent.putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", loadDelayMillisecs);
                startService(playlistIntent);
            } else {
                // Not expandable, use resources playlist
                playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio265878/radio_playlist_1";
                playlistExpander = playlistExpander.withResources(this, R.array.Radio265878_track_files,
                                                                                    R.array.Radio265878_track_titles,
                                                                                    R.array.Radio265878_track_descriptions,
                                                                                    R.array.Radio265878_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.order = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();

                playlist = playlistExpander.build();

                setupPlaylistView();
            }
        } else {
            // With saved state, the restored refresh flags are kept. Only a fresh start works them
            // out again while the manager is busy.
            if (null == savedInstanceState) {
                // The playlist is still loading, so the refresh action is needed if it is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio265878_track_types, R.array.Radio265878_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, the refresh progress is shown, or deferred until the
            // menu exists.
            if (Radio265878_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Hardware volume keys adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        final LinearLayout adLayout;

        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the ad into the content ad layout as soon as the view is ready; onDelayedAdLoad
        // repeats the same call.
        AdHelper.loadAd(this, adLayout);

        {
            final Display display;

            // The rotation at creation time is stored in initialRotation. A null display leaves it
            // at -1.
            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (null != display) {
                initialRotation = display.getRotation();
            }
        }

        // -1 tells applyThemeColors to take the text colour from the toolbar theme, because the
        // toolbar swatch is not known yet.
        applyThemeColors(-1);
    }

    /**
     * Create a new dialog if one is requested but has not been created yet
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
            Dialog dialog;

        switch (id) {
            case 2:
                {
                    AlertDialog.Builder alertDialogBuilder;
                    LayoutInflater       layoutInflater;

                    layoutInflater = LayoutInflater.from(this);
                    // Inflated with no parent because the AlertDialog hosts the view; the
                    // reference is kept so onPrepareDialog can fill the fields.
                    trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                    alertDialogBuilder = new AlertDialog.Builder(this)
                                                .setTitle(R.string.audio_context_menu_track_info)
                                                .setView(trackInfoView)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Clearing the flag keeps a closed dialog from being
                                                        // saved as showing and reopened after recreation.
                                                        showingTrackInfo = false;
                                                    }
                                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    public void onCancel(DialogInterface dialog) {
                                                        showingTrackInfo = false;
                                                    }
                                                });
                    dialog = alertDialogBuilder.create();

                break;
            }
            
            case 3:
            {
                final ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and forgets the track, so neither a later
                        // save nor onPrepareDialog restarts it. removeDialog drops the cached
                        // instance so the next show builds a fresh one.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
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
     * Overrides the AndromoActivity method, and inflates the activity's option
     * menu using a predefined menu layout
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater;
        
        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            final MenuItem shareMenuItem;

            shareMenuItem = menu.findItem(R.id.share);
            if (null != shareMenuItem) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareMenuItem) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            // Forgetting the item keeps showRefreshAction from touching a removed menu entry.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * @see AndromoActivity#onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad() {
        // After the superclass's delayed ad handling, the ad is loaded again into the same layout
        // as in onCreate.
        super.onDelayedAdLoad();

        final LinearLayout adLayout;

        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }
    
    @Override
    public void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }
    
    /**
     * Overrides the AndromoActivity method, and executes specific actions when the option
     * menu is used
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        
        handled = false;
        
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // The goto-current-track item only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            
            case R.id.refresh: {
                // The scroll position is saved before expanding, so restoreScrollPosition can
                // return to the same row once the new list arrives.
                saveListPosition();
                loadPlaylistFromManager();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                
                break;
            }
            
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                
                handled = false;
                break;
            }
            
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                
                handled = false;
                break;
            }
            
            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            
            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            
            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        
            case R.id.stop: {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
            
            // Builds the share text from the service when it has a track: its now-playing text,
            // plus the current item's uri if that item is shareable. Otherwise it uses
            // describeTrack on the playlist's current item. If both give nothing, a "listening to"
            // line with the app name is used.
            case R.id.share: {
                final Intent sendIntent;
                String trackName;
                
                trackName = "";
                
                if ((null != audioService) && audioService.hasTrack()) {
                    final String nowPlaying;
                    
                    nowPlaying = audioService.getNowPlayingText();
                    
                    // A now-playing text equal to the no_track placeholder is not shared.
                    if ((null != nowPlaying) && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }
                    
                    AudioItem audioItem;
                    
                    audioItem = audioService.getCurrentItem();
                    if ((null != audioItem) && audioItem.isShareable()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += audioItem.uri;
                    }
                } else if ((null != playlist) && playlist.getCurrentIndex() != -1) {
                    trackName = describeTrack(playlist.getCurrentItem());
                }
                
                if (0 == trackName.length()) {
                    trackName = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(sendIntent);
                
                handled = true;
                break;
            }

            default:
                break;
        }
        
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        
        return handled;
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, because the activity may be destroyed
        // afterwards without another chance.
        super.onPause();

        // Save position in list
        saveListPosition();

        retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (null != trackInfoView)) {
                final TextView titleView;

                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleView) {
                    // An empty title gets the "no title" text instead of a blank line.
                    titleView.setText(((null != trackInfoTitle) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeading;
                final View artistLine;
                final TextView artistText;

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine    = trackInfoView.findViewById(R.id.artist_line);
                artistText    = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, shoutcast, description) follows the same
                // rule: a heading, a divider line and a text view that are all shown when the
                // field is non-empty and all hidden otherwise, so no empty headings remain.
                if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading;
                final View albumLine;
                final TextView albumText;

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine    = trackInfoView.findViewById(R.id.album_line);
                albumText    = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading;
                final View yearLine;
                final TextView yearText;

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine    = trackInfoView.findViewById(R.id.year_line);
                yearText    = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading;
                final View shoutcastLine;
                final TextView shoutcastText;

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText    = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading;
                final View descriptionLine;
                final TextView descriptionText;

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                descriptionText    = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the info dialog
                        final ScrollView scrollView;

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // Posted because the text has not been laid out yet, and scrolling
                            // before layout would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem;

            pendingItem = pendingTrackInfoItem;
            if (null != pendingItem) {
                // Live tracks get a cover and stream lookup, unless their uri equals lastBadHtml;
                // in that case empty metadata is shown at once.
                if (pendingItem.type.isLive()) {
                    if (isNewHtml(pendingItem.uri)) {
                        final CoverLoadTask coverLoadTask;

                        pendingTrackInfoItem = pendingItem;

                        coverLoadTask = new CoverLoadTask(new Radio265878DownloadListener(this, pendingItem));
                        trackInfoTask = coverLoadTask;
                        coverLoadTask.execute(pendingItem.uri);
                    } else {
                        showTrackInfoDialog(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    final InfoCallback metadataResultHandler;

                    pendingTrackInfoItem = pendingItem;

                    metadataResultHandler = new Radio265878InfoCallback(this, pendingItem);

                    // Asset tracks are opened as a file descriptor and read by AssetTrackInfoTask.
                    // All other non-live tracks go to MetadataTask with their uri. Both report to
                    // the same Radio265878InfoCallback.
                    if (pendingItem.isAsset()) {
                        final AssetTrackInfoTask assetTask;

                        assetTask = new AssetTrackInfoTask(metadataResultHandler);
                        trackInfoTask = assetTask;
                        try {
                            String assetFile;

                            assetFile = pendingItem.uri;

                            // A playlist folder is put in front of the asset name, so folder
                            // "music" and uri "a.mp3" open "music/a.mp3". A null or empty folder
                            // leaves the uri as it is.
                            final String folder = (null != playlist) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when it is missing or stored compressed.
                            assetTask.execute(getAssets().openFd(assetFile));
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the lookup state is cleared, and the fallback runnable is
                            // posted rather than run, because the dialog is still being prepared.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (null != mainHandler) {
                                mainHandler.post(new Radio265878TrackRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        final MetadataTask metadataTask;

                        metadataTask = new MetadataTask(metadataResultHandler);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(pendingItem.uri);
                    }
                }
            } else {
                // No track is waiting for a lookup, so the progress dialog is closed and a toast
                // says that no track info came. The removal is posted because the dialog is still
                // being prepared.
                if (null != mainHandler) {
                    mainHandler.post(new Radio265878ToastRunnable(this));
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        pendingRequestCode = -1;
        pendingRequestArg  = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Ads are refreshed on restart only for a manager-loaded playlist.
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != pendingTrackInfoItem) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (null != trackInfoView) {
                final View scrollView;

                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle",       trackInfoTitle);
        outState.putString("TrackInfoAlbum",       trackInfoAlbum);
        outState.putString("TrackInfoArtist",      trackInfoArtist);
        outState.putString("TrackInfoYear",        trackInfoYear);
        outState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction",   needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText",           statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Get preferences
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindPending) {
                serviceBindPending = true;

                final Intent intent;

                // The START action and player-type extra travel with the bind intent.
                // BIND_AUTO_CREATE creates the service if it is not running.
                intent = new Intent("com.taltavia.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent("com.taltavia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (null == audioServiceReceiver) {
            final IntentFilter filter;

            // Playback state, now-playing text, position, track-change and error broadcasts all go
            // to AudioServiceReceiver, but only while registered, that is between onStart and
            // onStop.
            filter = new IntentFilter("com.taltavia.broadcast.STATE_CHANGED");

            filter.addAction("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taltavia.broadcast.POSITION_CHANGED");
            filter.addAction("com.taltavia.broadcast.TRACK_CHANGED");
            filter.addAction("com.taltavia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Ringtone results from SetRingtoneService come back through these two actions.
        if (null == ringtoneReceiver) {
            IntentFilter  filter;
            filter = new IntentFilter("com.taltavia.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.taltavia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (null == playlistReceiver) {
            IntentFilter filter;

            // All five playlist-manager outcomes go to PlaylistManagerReceiver, which installs
            // loaded or expanded playlists and ends the refresh progress.
            filter = new IntentFilter("com.taltavia.Radio265878.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.taltavia.Radio265878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taltavia.Radio265878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taltavia.Radio265878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taltavia.Radio265878.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (null != playlistReceiver) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        updatePlaybackUi();
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // Save any changes made to the expandable playlist
        if (playlistExpandable && (!Radio265878_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (serviceBound || serviceBindPending) {
            // Unbinding while only a bind is pending also releases that bind, so a connection made
            // later cannot leak past onStop.
            unbindService(playbackConnection);
            serviceBound       = false;
            serviceBindPending = false;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        if (null != currentTimeView) {
            // Stops the one-second progress loop that updatePlaybackUi started on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        // Clearing these views makes the next updatePlaybackUi reload the title from the service,
        // because it sets the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar        = null;
        
        hideRefreshAction();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int titleColor, final int statusColor) {
        if (-1 != titleColor) {
            toolbarColor = titleColor;
            final LinearLayout musicControlsLayout;

            // Looked up by the stub's id, which the inflated controls keep because the stub was
            // inflated with NO_ID.
            musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControlsLayout) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Sets the application content view. This simply sets the layout parameter
     * of the application
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Returns false for a null path or for the uri in lastBadHtml. For example, with lastBadHtml
     * "x", the path "x" is not new and the path "y" is.
     */
    private boolean isNewHtml(final String path) {
        return ((null != path) && (!path.equals(lastBadHtml)));
    }

    /**
     * Stores the pending type and position, then asks for confirmation. Only the positive button
     * opens the write-settings screen for the package, with request code 50, and onActivityResult
     * continues from there. Negative or cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingRequestArg  = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean requestPermission;
                        
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                requestPermission = true;
                                break;
                                
                            default:
                                requestPermission = false;
                                break;
                        }
                        if (requestPermission) {
                            // Open the write settings screen for this app
                            final Intent settingsIntent;

                            settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            settingsIntent.setData(Uri.parse("package:com.taltavia"));

                            startActivityForResult(settingsIntent, 50);
                        } else {
                            pendingRequestCode = -1;
                            pendingRequestArg  = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg  = -1;
                    }
                });
    }

    /**
     * Applies the order to the local playlist and to the service's playlist (they may be the same
     * object) and stores its name under PLAYLIST_MODE. getPlaylistMode then returns it on every
     * later read. commit writes synchronously. A null or empty message skips the toast, which the
     * menu items rely on.
     */
    private void setPlaylistMode(final Playlist.PlaylistOrder order, final String message) {
        final Playlist audioServicePlaylist;
        final SharedPreferences         preferences;

        if (null != playlist) {
            playlist.order = order;
        }

        if (null != audioService) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }

        if (null != audioServicePlaylist) {
            audioServicePlaylist.order = order;
        }

        preferences = getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor;

            editor  = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (null != message) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Same pattern as setPlaylistMode: the service gets the mode through its setter, the local
     * playlist gets the field, and the name is stored under REPEAT_MODE, which
     * getDefaultRepeatMode reads back when a manager playlist is installed.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        final SharedPreferences preferences;

        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        preferences = getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor;

            editor  = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != message) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }
    
    /**
     * Called when a lookup finishes. It clears the lookup state right away, so a save that happens
     * before the dialog opens does not restart the lookup. The dialog work is posted to
     * mainHandler, so it runs on the activity's thread whatever thread the caller is on.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask        = null;
        pendingTrackInfoItem = null;
        
        if (null != mainHandler) {
            mainHandler.post(new Runnable() {
                public void run() {
                    String year;
                    String album;
                    String artist;
                    String shoutcastInfo;
                    String title;
                    
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one.
                    removeDialog(3);
                    
                    year          = "";
                    album         = "";
                    artist        = "";
                    title         = "";
                    shoutcastInfo = "";
                    
                    // Compared by identity with TrackMetadata.empty(), the marker for "no
                    // metadata", which the lookups pass when nothing was found.
                    if ((null != metadata) && (metadata != TrackMetadata.empty())) {
                        final String newLine;

                        newLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title, the station title and the song are separated by a
                            // blank line, for example "Jazz FM", then an empty line, then "Tune".
                            // Without one, only the track title is shown.
                            title = audioItem.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each formatted from a string resource.
                        shoutcastInfo =  getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = audioItem.title;
                    }
                    trackInfoTitle       = title;
                    trackInfoShoutcast   = shoutcastInfo;
                    // Artist, album and year stay empty here, so onPrepareDialog hides those
                    // sections, and the scroll offset is reset for the new content.
                    trackInfoArtist      = artist;
                    trackInfoAlbum       = album;
                    trackInfoYear        = year;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY     = 0;
                    showingTrackInfo     = true;
                    
                    showDialog(2);
                    
                    isNewHtml(audioItem.uri);
                }

            });
        }
    }
    
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCacheEnabled();
        }
    }
    
    
    /**
     * Needs mounted external storage, a valid playlist index and a non-live track. The ringtone
     * type also needs phone service. If all checks pass, SetRingtoneService is started with the
     * item, the playlist folder and the type; otherwise a toast gives the first failing reason.
     * Results return through the SetRingtoneService local broadcasts.
     */
    private void setRingtone(final int position, final int type) {
        if (isExternalStorageMounted()) {
            AudioItem currentItem;
            String    errorMessage;
            
            currentItem  = null;
            errorMessage = null;
            
            if (null != playlist) {
                if (playlist.isValidIndex(position)) {
                    currentItem = playlist.getItem(position);
                }
                
                if (null != currentItem) {
                    if (!currentItem.type.isLive()) {
                        // Ringtones can only be set on devices with phone service
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent;
                            
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.taltavia.SetRingtoneService.RINGTONE_TYPE", type);
                            
                            startService(intent);
                        } else {
                            errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                    } else {
                        errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                    }
                } else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                errorMessage = getString(R.string.error_no_playlist);
            }
            
            if (null != errorMessage) {
                final Toast toast;
                
                toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps the three RingtoneManager types to labels for error messages. setRingtone calls it only
     * with those three types, and any other value throws.
     */
    private String getRingtoneTypeLabel(final int type) {
        final int labelId;
        
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
                
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(labelId);
    }
    /**
     * Reuses one toast and only changes its text, so a new message takes the place of the one
     * shown. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if ((null != message) && (message.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * The time view is looked up lazily and cached, and it is cleared in onStop.
     */
    private void setTimeText(final String timeText) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (null != currentTimeView) {
            currentTimeView.setText(timeText);
        }
    }
    private void setTrackTitle(final String trackTitle) {
        // Recorded even when the view is missing, so onSaveInstanceState still keeps the latest
        // text.
        statusText = trackTitle;
        
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (null != trackTitleView) {
            trackTitleView.setText(trackTitle);
        }
    }
    /**
     * Gives "radio_event": the fixed name lower-cased, followed by "_event".
     */
    private static String buildEventName() {
        String  applicationName;
        String  eventName;
        
        applicationName = "Radio";
        
        eventName = applicationName.toLowerCase() + "_event";
        
        return eventName;
    }
    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The manager's loaded playlist is first replaced by a new list from the expander,
     * with name, order, repeat OFF and id set but no resources. The refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void loadPlaylistFromManager() {
        final Intent    managerIntent;
        Playlist.PlaylistExpander expander;
        
        managerIntent = new Intent("com.taltavia.Radio265878.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265878_PlaylistManager.class);
        
        expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio265878/radio_playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        
        Radio265878_PlaylistManager.setLoadedPlaylist(expander.build());
        
        managerIntent.putExtra("com.taltavia.PlaylistManager.extra.FILES_RES_ID",          R.array.Radio265878_track_files);
        managerIntent.putExtra("com.taltavia.PlaylistManager.extra.TITLES_RES_ID",         R.array.Radio265878_track_titles);
        managerIntent.putExtra("com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",   R.array.Radio265878_track_descriptions);
        managerIntent.putExtra("com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID",    R.array.Radio265878_track_types);
        managerIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME",              "Radio265878_playlist.json");
        managerIntent.putExtra("com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);
        
        startService(managerIntent);
        
        showRefreshAction();
    }
    
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action;

            action = intent.getAction();

            // LOADED and EXPANDED both install the manager's playlist with the stored repeat mode
            // and the stored order. Only LOADED saves it again and refreshes the playback
            // controls. Only EXPANDED ends the refresh progress.
            if ("com.taltavia.Radio265878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSamePlaylist is computed against the old playlist, before the field is
                // replaced. It is true when the service holds no playlist or holds the old one,
                // and only then is the new list handed to the service.
                boolean    isSamePlaylist;
                Playlist.RepeatMode      repeatMode;
                Playlist.PlaylistOrder   order;
                Playlist   loadedPlaylist;

                isSamePlaylist = (null != audioService)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                repeatMode = getDefaultRepeatMode();
                order      = getPlaylistMode();
                loadedPlaylist = Radio265878_PlaylistManager.getLoadedPlaylist();

                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    // The stored repeat mode and order replace whatever the loaded file carried,
                    // so the user's last choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncWithServicePlaylist(playlist);

                    setupPlaylistView();
                    startCacheTask();

                    // Writes the list back through the manager, so the order and repeat mode just
                    // applied are saved.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();

                    // A service paused on this playlist restarts the blinking of the time display
                    // on the new list.
                    if ((null != audioService) && isCurrentPlaylistPlaying()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }

                    isCacheEnabled();
                }
            } else if ("com.taltavia.Radio265878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from resources through the
                // manager's expand action.
                loadPlaylistFromManager();
            } else if ("com.taltavia.Radio265878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean           isSamePlaylist;
                Playlist.RepeatMode      repeatMode;
                Playlist.PlaylistOrder   order;
                Playlist   loadedPlaylist;

                isSamePlaylist = (null != audioService)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                repeatMode = getDefaultRepeatMode();
                order      = getPlaylistMode();
                loadedPlaylist = Radio265878_PlaylistManager.getLoadedPlaylist();

                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncWithServicePlaylist(playlist);

                    setupPlaylistView();
                    startCacheTask();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }
                // The refresh progress ends after an expansion even when the manager returned no
                // playlist.
                hideRefreshAction();
            } else if (!"com.taltavia.Radio265878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.taltavia.Radio265878.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status;

                status = intent.getStringExtra("com.taltavia.PlaylistManager.extra.STATUS");
                if (null != status) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives the new playlist the current position and playback state of the playlist
     * held by the audio service, then hands it to the service.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if ((null != audioService) && (null != newPlaylist)) {
            final Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.ensureLoaded();
                // Callers assign the new playlist to the field before calling, so the index is
                // copied only when the service holds a different object. When it already holds
                // the new object, only the playback state below is copied.
                if (servicePlaylist != newPlaylist) {
                    // A service playing some other list keeps its own playlist untouched; the new
                    // list is not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int foundPos;

                    // Starts from the service's current index. If that index is -1, or the item
                    // there is not the service's current item, the item is searched in the new
                    // list, first by item and then by uri. For example, if the service is on
                    // "b.mp3" but its index points elsewhere, the index becomes the position of
                    // "b.mp3" in the new list. Nothing found leaves -1, which isValidIndex
                    // rejects, so the index is not changed.
                    foundPos = servicePlaylist.getCurrentIndex();
                    if ((-1 == foundPos) || !AudioItem.isSameTrack(servicePlaylist.getItem(foundPos), audioService.getCurrentItem())) {
                        final AudioItem audioServiceItem;

                        audioServiceItem = audioService.getCurrentItem();
                        if (null != audioServiceItem) {
                            foundPos = newPlaylist.indexOf(audioServiceItem);
                            if (-1 == foundPos) {
                                foundPos = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            foundPos = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(foundPos)) {
                        newPlaylist.setCurrentIndex(foundPos);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also runs when the service had no playlist, so it always ends up holding the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
     * the saved scroll row. Auto-play is tried once the service is bound: a pending AutoPlayTrack
     * index takes precedence over playOnStart, and both are used up after one attempt. Without a
     * service nothing is tried here; the playback connection makes the same decision when it
     * connects.
     */
    private void setupPlaylistView() {
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            final PlaylistAdapter adapter;

            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265878);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter;

            adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((null != playlist) && (null != audioService)) {
            if (pendingAutoPlayTrack >= 0) {
                final boolean isSamePlaylist;

                isSamePlaylist = playlist.matches(audioService.getPlaylist());

                // Playback starts only while the service is stopped, or is paused on a different
                // playlist. A service that is already playing, or is paused on this list, is left
                // alone.
                if (audioService.isStopped() || (audioService.isPaused() && (!isSamePlaylist))) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            } else if (playOnStart) {
                final boolean isSamePlaylist;

                isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!isSamePlaylist))) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }

            playOnStart = false;
        }
    }
    /**
     * Named preferences shared under one file name for the stored shuffle and repeat modes. List
     * position uses this activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.taltavia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListPosition; with nothing saved it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences;

        preferences = getPreferences(MODE_PRIVATE);
        if (null != preferences) {
            final int listIndex;

            listIndex = preferences.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index.
     * When no row is fully visible (for example an empty list, or a row taller than the screen), 0
     * is saved.
     */
    private void saveListPosition() {
        int listIndex;

        if (null != layoutManager) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == listIndex) {
                listIndex = 0;
            }

            final SharedPreferences preferences;

            preferences = getPreferences(MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor;

                editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);

                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether the service is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((null != audioService) &&
                (null != playlist) &&
                playlist.matches(audioService.getPlaylist()));
    }
    
    /**
     * Before Android M no runtime grant exists for system settings, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result;
        
        result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        
        return result;
    }
    
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager;
        
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as phone service present; only PHONE_TYPE_NONE
        // counts as absent.
        return ((null == telephonyManager) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
    private static boolean isExternalStorageMounted() {
        final String state;

        state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Swaps a progress view into the refresh item. When the menu does not exist yet, the request
     * is recorded instead and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }
    private void hideRefreshAction() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Also cancels a deferred request, so a menu created later does not show stale progress.
        refreshProgressPending = false;
    }

    /**
     * Passes the path through the cache service's file mapping and checks that the file exists. It
     * gives false without a cache service and for a null or empty path.
     */
    private boolean isCachedFilePresent(final String path) {
        return (null != audioCacheService) && (null != path) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    // Fixed feature switches of this player
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    // Starts the cache task once the cache service and the playlist are both there, unless it runs.
    private void startCacheTask() {
        // Called from the cache connection and from the playlist receiver, so the task starts on
        // whichever of the two arrives second.
        if (cacheBound && (null != playlist)
                && ((null == cacheTask) || (cacheTask.getStatus() == AsyncTask.Status.FINISHED))) {
            cacheTask = new CacheStatusTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Returns the repeat mode stored by setRepeatMode, or OFF when none was stored.
     * RepeatMode.valueOf throws for a stored name that is not a constant.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        final String storedMode;

        storedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        return (null != storedMode) ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    private void stopBlinking() {
        if ((null != blinker) && (null != currentTimeView)) {
            blinker.stop();
            // Makes the time view visible again, so stopping during the hidden phase of a blink
            // does not leave the time hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (null != blinker) {
            blinker.start();
        }
    }

    /**
     * Zeroes the seek bar, if one exists in the layout, and the time text.
     */
    private void resetProgress() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }
    
    /**
     * Broadcasts are ignored while the service's playlist is not this one, so another screen's
     * playback never changes these controls. After each state change the list is redrawn to show
     * the new row states.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action;

            action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.taltavia.broadcast.STATE_CHANGED".equals(action)) {
                final String            extraState;
                final AudioService.PlaybackState playbackState;

                extraState = intent.getStringExtra("com.taltavia.extra.STATE");

                intent.getIntExtra("com.taltavia.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws when the state extra is missing or unknown.
                playbackState = AudioService.PlaybackState.valueOf(extraState);
                switch (playbackState) {
                    case Preparing:
                    {
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetProgress();

                        updatePlayButtons(false);
                        stopBlinking();

                        // A stop clears the title unless it already shows the no_track
                        // placeholder.
                        if ((null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        isSeekEnabled();
                        isTimeDisplayEnabled();
                        // Playing refreshes the full UI, which also restarts the one-second
                        // progress loop.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                final RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.taltavia.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text follows the position.
                if (null != seekBar) {
                    final int position;

                    position = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    final int position;

                    isTimeDisplayEnabled();
                    position = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if ("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;

                isNowPlayingEnabled();
                text = intent.getStringExtra("com.taltavia.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. A real text that arrives while the service is
                // stopped and a title is already shown blanks the title instead.
                if ((null == text) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((null != audioService) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if (!"com.taltavia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.taltavia.broadcast.ERROR".equals(action)) {
                final String message;

                message = intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");

                if (null != message) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Refreshes the controls from the service, but only when the service holds this playlist. The
     * title is reloaded only when trackTitleView is null, that is after onStart or playTrack
     * cleared it. While playing, the one-second progress loop is restarted: removing the old
     * callback first keeps exactly one loop running.
     */
    private void updatePlaybackUi() {
        if ((null != audioService) && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition;

                currentPosition = audioService.getPosition();
                // The service reports -1 when it has no position, and that case shows 0:00.
                setTimeText(-1 != currentPosition ? TimeFormatter.format(currentPosition) : "0:00");

                if (audioService.isPlaying()) {
                    if (null != currentTimeView) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            final boolean isPlaying;

            isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);

        }
    }
    /**
     * Shows pause and hides play only when the service is playing this playlist; in every other
     * case play is shown and pause hidden. The stop button is not touched.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        final boolean isPlayingRequestedPlaylist;

        isPlayingRequestedPlaylist = (isPlaying && isCurrentPlaylistPlaying());

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            if (isPlayingRequestedPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            if (isPlayingRequestedPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Saves the playlist using the playlist manager.
     */
    private void savePlaylist() {
        final Intent intent;

        intent = new Intent("com.taltavia.Radio265878.PlaylistManager.action.SAVE", null, this, Radio265878_PlaylistManager.class);
        intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio265878_playlist.json");

        Radio265878_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Works out the text colour: the toolbar theme's primary colour when statusColor is -1 and the
     * theme attribute resolves, otherwise the given colour. When the attribute does not resolve,
     * the previous colour is kept. The tint takes the theme's accent colour, with the text colour
     * as fallback. The text colour is then applied to the three icons, the title and the time.
     */
    private void applyThemeColors(final int statusColor) {
        if (statusColor == -1) {
            int typeResource;

            typeResource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (0 != typeResource) {
                themeTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, typeResource));
            }
        } else {
            themeTextColor = statusColor;
        }
        themeTintColor = themeTextColor;

        int typeResource;

        typeResource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (0 != typeResource) {
            themeTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, typeResource), themeTextColor);
        }

        final ImageView playIcon;
        final ImageView pauseIcon;
        final TextView titleText;
        final TextView timeText;
        final ImageView stopIcon;

        playIcon = (ImageView)findViewById(R.id.play);
        if (null != playIcon) {
            playIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        pauseIcon = (ImageView)findViewById(R.id.pause);
        if (null != pauseIcon) {
            pauseIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        titleText = (TextView)findViewById(R.id.track_title);
        if (null != titleText) {
            titleText.setTextColor(themeTextColor);
        }

        timeText = (TextView) findViewById(R.id.time_current);
        if (null != timeText) {
            timeText.setTextColor(themeTextColor);
        }

        stopIcon = (ImageView)findViewById(R.id.stop);
        if (null != stopIcon) {
            stopIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Chooses the order in this sequence: the stored preference, then the current playlist's
     * order, then the service's order, then SEQUENTIAL. Once a mode is stored, the fallbacks are
     * no longer reached. PlaylistOrder.valueOf throws for an unknown stored name.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder order;

        String storedMode;

        storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        order = (null != storedMode) ? Playlist.PlaylistOrder.valueOf(storedMode) : null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Moves the local selection first, even without a service. Playback starts only when the
     * adapter has an item at that position and the service exists. The service receives this
     * playlist with autoplay off and a PLAY intent for the index. If the service is not yet bound,
     * it is bound with the same intent, and the connection then refreshes the UI.
     */
    private void playTrack(final int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter ;
        AudioItem   currentItem;

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        currentItem = ((null != adapter) ? (AudioItem) adapter.getItem(position) : null);
        if ((null != currentItem) && (null != audioService)) {
            final Intent intent;

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.taltavia.extra.TRACK_INDEX", position);

            startService(intent);

            // Reset title, so we get an updated UI
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    /**
     * Updates the position once and reschedules itself every 1000 ms while the service is playing.
     * It stops rescheduling when playback stops. The loop runs on the seek bar when there is one,
     * otherwise on the time view, and a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int currentPosition;

                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition;

                    isTimeDisplayEnabled();
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(formatTime(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * On connect it takes the service reference from the binder and refreshes the controls. If the
     * service already holds a non-empty list matching this one, the activity adopts the service's
     * copy, so the rows show the live playback state. Otherwise it hands its own list to the
     * service. It then makes the same one-time auto-play decision as setupPlaylistView, which
     * covers the case where the playlist arrived before the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName service, final IBinder binder) {
            final ServiceBinder typedBinder;

            typedBinder = (ServiceBinder) binder;
            audioService = (AudioService) typedBinder.serviceReference.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            updatePlaybackUi();

            if ((null != audioService) && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if ((null != playlist) && (null != audioService)) {
                final Playlist audioServicePlaylist;

                audioServicePlaylist = audioService.getPlaylist();
                if ((null != audioServicePlaylist) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        final PlaylistAdapter adapter;

                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }

                isCacheEnabled();

                final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Same rule as in setupPlaylistView: start only when the service is stopped, or is
                // paused on a different list.
                final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && (!isSamePlaylist));
                if (pendingAutoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    playOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName service) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared "audio_cache.dat" file and passes the older
     * per-activity file name to mergeAndDelete, then starts the cache task if the playlist is
     * already there.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName service, final IBinder binder) {
            final ServiceBinder typedBinder;

            typedBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) typedBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            final String oldFilename;

            oldFilename = "Radio265878_cache.dat";

            audioCacheService.mergeAndDelete(oldFilename);

            isCacheEnabled();
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(final ComponentName service) {
            cacheBound = false;
            pendingTask = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick of the BlinkTimer flips the time view between visible and invisible. startBlinking
     * and stopBlinking run it while playback of this list is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                if (trackInfoBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                trackInfoBlinkVisible = !trackInfoBlinkVisible;
            }
        }
    });

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action;

            action = intent.getAction();
            if (!"com.taltavia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.taltavia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if ((null != playlist) && playlist.isValidIndex(position)) {
            final AudioItem audioItem;

            audioItem = playlist.getItem(position);

            if (null != audioItem) {
                contextMenu.setHeaderTitle(audioItem.title);

                contextMenu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneOptionEnabled && hasPhoneService()) {
                contextMenu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationOptionEnabled) {
                contextMenu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmOptionEnabled) {
                contextMenu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareOptionEnabled) {
                contextMenu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Brings the cache state of the playlist's items up to date with the files on disk
     * and the current playback state.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute. doInBackground reads the activity's fields from
         * the background thread.
         */
        Radio265878 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Compares each playlist item with its cache record. A kept file that is gone loses
            // its keep flag. A downloaded file that is present gains the keep flag, and one that
            // is gone drops back to NONE. Queued items are downloaded when auto-download is on.
            // Playing or streaming records that are not current become STOPPED. Each pass of the
            // loop checks isCancelled, so onStop ends it early.
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((null != currentPlaylist) && (null != activity.audioCacheService)) {
                final boolean storageReadable = CacheSettings.isCacheEnabled();
                final boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                if (null != activity.audioService) {
                    final boolean samePlaylist = currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() stands in for
                    // the current item. Either way, an item is treated as current below only
                    // together with samePlaylist.
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = currentPlaylist.size();

                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (null != item) {
                            final String path = item.uri;
                            final boolean isCurrent = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(path)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.keep) {
                                    if (!(storageReadable && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState status = cacheItem.state;
                                if (canDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item is marked STREAMING, PLAYING or PAUSED by
                            // the service's live state. A stopped current item is skipped and its
                            // record is left as it is.
                            if (samePlaylist && isCurrent) {
                                final CacheItem.CacheState playingStatus;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(path, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the files are reconciled; no playing states
                    // are changed.
                    final int count = currentPlaylist.size();

                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (null != item) {
                            final String path = item.uri;
                            if (activity.audioCacheService.hasItem(path)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.keep) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;

            // The list is redrawn only when a record changed and the task was not cancelled. A
            // cancelled task after onStop must not touch the views.
            if (!isCancelled() && changed && (null != activity.recyclerView)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
