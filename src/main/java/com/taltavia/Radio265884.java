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
 * The activity itself is the click listener for the transport buttons wired in onCreate and the
 * track-selected and context-menu listener handed to PlaylistAdapter in refreshPlaylistAdapter, so
 * all user input on the list and controls lands in this class.
 */
public class Radio265884 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this activity; here it is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper =
            new AndromoActivity.ActivityHelper();

    /**
     * -1 marks the colour as not yet resolved, so onCreate replaces it with the app accent colour
     * only once; the resolved value is later passed to AppInfo.getAppName when building share
     * text.
     */
    int defaultThemeColor = -1;
    /**
     * Obtained in onCreate; every receiver in this class registers and unregisters through it, so
     * only broadcasts sent inside this app process through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Turns playback service broadcasts into UI changes: state changes switch buttons, time
     * display and blink; position changes move the seek bar and time text; text changes and errors
     * rewrite the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds a playlist matching this screen's,
            // so playback started from some other playlist never moves these controls or
            // overwrites the title.
            if (! isPlaylistPlaying())
            {
                return;
            }

            if ("com.taltavia.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.taltavia.extra.STATE");
                intent.getIntExtra("com.taltavia.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the extra is missing, so
                // the sender must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Playing: refresh the whole control area, show the pause button, and end any
                    // pause blink; the time view is forced visible because the blink may have left
                    // it hidden.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Paused: the elapsed time starts flashing through blinkHandler, while the
                    // play button is shown again.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }
                        break;
                    }

                    // Stopped: onStop nulls seekBar, so it is looked up again before being reset;
                    // the elapsed time goes back to 0:00 and the blink is stopped with the text
                    // left visible.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null && currentTimeView != null)
                        {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it shows something other than the
                        // no-track string, so a screen already saying no track keeps that message
                        // after a stop.
                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && ! statusText.equals(noTrack))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing: the title is taken from the service before audio starts, and the
                    // pause button is shown early (updatePlayPauseButtons(true)) so the user can
                    // interrupt loading; position displays are reset to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null)
                        {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    default:
                        break;
                }
                // After any state change every row is redrawn so per-track state indicators follow
                // the service; this line expects recyclerView to be set, which onCreate does.
                RecyclerView recyclerView = Radio265884.this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.taltavia.broadcast.POSITION_CHANGED".equals(action))
            {
                String title = null;
                if (seekBar != null)
                {
                    // One position value feeds both the seek bar and the formatted time text; when
                    // no seek bar exists only the text is updated, through the same TimeFormatter
                    // call.
                    int position = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    title = TimeFormatter.format(position);
                    setCurrentTimeText(title);
                }
                else
                {
                    int position = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    title = TimeFormatter.format(position);
                    setCurrentTimeText(title);
                }
            }

            else if ("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.taltavia.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text shows the no-track string. When the service
                // is stopped and the title already shows something else, the new text is replaced
                // by an empty title; for example, a stopped service announcing the last song's
                // name leaves the title blank instead of showing it again.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    String noTrack = getString(R.string.no_track);
                    if (statusText != null && ! statusText.equals(noTrack))
                    {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }

            else if ("com.taltavia.broadcast.TRACK_CHANGED".equals(action))
            {}

            else if ("com.taltavia.broadcast.ERROR".equals(action))
            {
                // An error message takes the title slot only when the broadcast carries one; a
                // missing message leaves the current title unchanged.
                String title = intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");
                if (title != null)
                {
                    setTrackTitle(title);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {}
    }

    /**
     * Registered in onStart for the two ringtone service result actions and unregistered in
     * onStop; both actions are accepted without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.taltavia.SetRingtoneService.RINGTONE_SET".equals(action))
            {}

            else if ("com.taltavia.SetRingtoneService.ERROR".equals(action))
            {}
        }
    }

    /**
     * Non-null exactly while registered; onStart tests it to avoid registering twice and onStop
     * clears it after unregistering.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Applies the results of playlist manager requests: a loaded or expanded playlist replaces the
     * current one and is pushed to the service, a missing saved playlist triggers expansion, and
     * expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.taltavia.Radio265884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: true when the service holds no playlist
                // or one matching the old playlist, meaning the service should be switched over to
                // the new object below.
                boolean samePlaylist = false;
                boolean audioServicePlaying =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistMode();
                // The manager passes its result through a static slot; null means nothing arrived,
                // and then the current playlist, adapter and service are left untouched.
                Playlist newPlaylist = Radio265884_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    samePlaylist = audioServicePlaying;
                    playlist = newPlaylist;
                    // Every load takes repeat and order from getRepeatMode and getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // Order matters: the service's current track and state are copied onto the new
                    // playlist first, so the adapter redraw, any deferred auto-play in
                    // refreshPlaylistAdapter, the cache pass and the save all see the carried-over
                    // current index.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    startCacheTask();
                    savePlaylist();
                    // samePlaylist implies audioService is non-null, so this direct call is
                    // guarded by the check made above.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service was left paused on this playlist, the elapsed time resumes
                    // blinking after the reload, since the new playlist arrived without a state
                    // broadcast.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }
                    }
                }
            }

            else if ("com.taltavia.Radio265884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager had no usable saved copy (none, or older than the max age sent with
                // LOAD), so the playlist is rebuilt from resources; the outcome comes back as
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }

            else if ("com.taltavia.Radio265884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {}

            else if ("com.taltavia.Radio265884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED, except that nothing is saved here:
                // expandPlaylist already asked the manager to save after expanding.
                boolean samePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist newPlaylist = Radio265884_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    startCacheTask();
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the spinner from expandPlaylist always
                // ends on this broadcast.
                stopRefreshProgress();
            }

            else if ("com.taltavia.Radio265884.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error has a visible effect (the spinner stops); other statuses
                // are ignored. A status name that is not a PlaylistStatus constant makes valueOf
                // throw.
                String statusName = intent.getStringExtra("com.taltavia.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background pass that reconciles the cache service's entries with the current playlist: drops
     * keep marks whose file vanished, promotes or resets downloaded entries, queues auto-downloads
     * and records which track the service is playing. startCacheTask sets activity before execute;
     * the result says whether any entry changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio265884 activity;

        @Override
        protected final void onCancelled()
        {}

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean haveChanges = false;
            // The playlist is read once at the start; a playlist swapped in while the task runs is
            // picked up only by the next task from startCacheTask.
            Playlist currentPlaylist = activity.playlist;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Both cache settings are read once per pass, so a setting changed mid-pass
                // applies from the next run.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean samePlaylist = currentPlaylist.matches(servicePlaylist);
                    // When the service plays another playlist, currentTrack is a placeholder; its
                    // value does not matter because each use of isCurrentTrack below is combined
                    // with samePlaylist.
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Checked per track so that cancel(true) from onStop ends the loop at the
                        // next track instead of finishing the whole playlist.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            boolean isCurrentTrack = track.matches(currentTrack);
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A kept entry stays kept only if caching is enabled and its
                                // stored file still exists; otherwise the keep flag is cleared.
                                // For example, keep set but caching disabled clears the flag and
                                // records a change.
                                if (cacheItem.keep)
                                {
                                    boolean cacheFile = false;
                                    if (keepCached && activity.cacheService != null)
                                    {
                                        String filePath = cacheItem.filePath;
                                        if (filePath != null && filePath.length() > 0)
                                        {
                                            filePath = activity.cacheService.getFilePath(filePath);
                                            File file = new File(filePath);
                                            if (file.exists())
                                            {
                                                cacheFile = true;
                                            }
                                        }
                                    }
                                    if (cacheFile == false)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        haveChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry that is not yet kept becomes kept when
                                    // caching is enabled and the file exists; otherwise its state
                                    // falls back to NONE. Either way the pass reports a change.
                                    boolean cacheFile = false;
                                    if (keepCached && activity.cacheService != null)
                                    {
                                        String filePath = cacheItem.filePath;
                                        if (filePath != null && filePath.length() > 0)
                                        {
                                            filePath = activity.cacheService.getFilePath(filePath);
                                            File file = new File(filePath);
                                            if (file.exists())
                                            {
                                                cacheFile = true;
                                            }
                                        }
                                    }
                                    if (cacheFile)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    haveChanges = true;
                                }
                                // The state comes from the CacheItem fetched before the updates
                                // above, so the checks below work from the entry as it was at the
                                // start of this track.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && ! track.type.isLive())
                                    {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (! samePlaylist || ! isCurrentTrack))
                                {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current track in this playlist is stale and is
                                    // turned into STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    haveChanges = true;
                                }
                            }
                            // Runs whether or not the URL already had a cache entry: the service's
                            // current track is marked STREAMING, PLAYING or PAUSED from the live
                            // service state.
                            if (samePlaylist && isCurrentTrack)
                            {
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // Neither playing nor paused: the current track's cache state
                                    // is left as it is and no change is counted.
                                    continue;
                                }
                                activity.cacheService.setItemStatus(url, state);
                                haveChanges = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the keep and downloaded checks run; there
                    // is no playing-state marking and no auto-download.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.keep)
                                {
                                    boolean cacheFile = false;
                                    if (keepCached && activity.cacheService != null)
                                    {
                                        String filePath = cacheItem.filePath;
                                        if (filePath != null && filePath.length() > 0)
                                        {
                                            filePath = activity.cacheService.getFilePath(filePath);
                                            File file = new File(filePath);
                                            if (file.exists())
                                            {
                                                cacheFile = true;
                                            }
                                        }
                                    }
                                    if (cacheFile == false)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        haveChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheFile = false;
                                    if (keepCached && activity.cacheService != null)
                                    {
                                        String filePath = cacheItem.filePath;
                                        if (filePath != null && filePath.length() > 0)
                                        {
                                            filePath = activity.cacheService.getFilePath(filePath);
                                            File file = new File(filePath);
                                            if (file.exists())
                                            {
                                                cacheFile = true;
                                            }
                                        }
                                    }
                                    if (cacheFile)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    haveChanges = true;
                                }
                            }
                        }
                    }
                }
            }

            else if (currentPlaylist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return haveChanges;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The boolean was boxed by doInBackground; the redraw happens only for an uncancelled
            // task that changed at least one entry.
            boolean haveChanges = (Boolean) result;
            if (! isCancelled())
            {
                if (haveChanges)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView recyclerView = activity.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

//==================================================================================================
// Constants
//==================================================================================================

    private static final int PERMISSION_RING = 1;
    /**
     * These values are both request codes for requestPermissions and the pendingPermissionType
     * markers; setRingtoneWithPermission and onRequestPermissionsResult map them to ringtone types
     * 1, 2 and 4.
     */
    private static final int PERMISSION_NOTIFY = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone action when it returns.
     */
    private static final int REQ_SET_RINGTONE = 50;

    /**
     * Delay in milliseconds for the progress ticker, so elapsed time and seek bar refresh once per
     * second while the service is playing.
     */
    private static final int REFRESH_UI_INTERVAL = 1000;

    /**
     * Managed dialog ids: the info dialog shows the fetched details, and the getting-info dialog
     * is the cancellable progress shown while they load.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * An item id that carries no track index; onContextItemSelected passes such items straight to
     * the superclass.
     */
    private static final int ITEM_ID_NONE = -1;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Group ids select the action in onContextItemSelected while the item id carries the track
     * index; onTrackContextMenu adds only the metadata, ringtone, notification, alarm and share
     * groups.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_METADATA = 6;
    private static final int GROUP_DOWNLOAD_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

//==================================================================================================
// UI fields
//==================================================================================================

    // Track Info dialog
    private View trackInfoView;
    /**
     * True while the info dialog should be on screen; it survives recreation through the saved
     * state, gates the filling in onPrepareDialog, and is cleared by the dialog's OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, read from its scroll view in onSaveInstanceState and
     * reapplied after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The text fields below hold the dialog content built by showTrackInfo and are saved with the
     * instance state, so a recreated dialog shows the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched; onPrepareDialog starts the fetch for it, and
     * showTrackInfo, the progress dialog's cancel and onDestroy clear it. A non-null value in
     * saved state counts as a pending dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, cancelled by the progress dialog's cancel or by onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a live track's URI with this value; a match skips the network fetch and
     * shows info with empty metadata. It is saved and restored under its own key.
     */
    volatile String lastBadHtml;

    // Dialogs
    private int toolbarColor;

    // Action buttons
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * toolbarTextColor tints play, pause and stop and colours the title and time text; iconColor
     * is derived from the theme accent. applyThemeColor sets both from onCreate on.
     */
    private int iconColor = 0xDFFFFFFF;

    // Playlist
    protected RecyclerView recyclerView;
    /**
     * Used to restore the first visible row from preferences and to record it again in
     * saveListState.
     */
    protected LinearLayoutManager layoutManager;
    private ImageButton stopButton;
    /**
     * onStop sets seekBar and trackTitleView to null so that later callers look them up again with
     * findViewById.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    /**
     * Phase of the blink: each tick applies this value to the time view's visibility, then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * The last text given to setTrackTitle, kept even without a title view; it is saved and
     * restored, and compared with the no-track string when playback stops.
     */
    private String statusText;

    // Menu actions
    private boolean needRefreshAction;
    /**
     * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * applies it once the item is created.
     */
    private boolean refreshProgressPending;
    /**
     * Non-null only when the refresh action is in the menu; the spinner methods change its action
     * view.
     */
    private MenuItem refreshMenuItem;

//==================================================================================================
// Application state fields
//==================================================================================================

    // Service connections
    private AudioService audioService;                  // Bound audio service for playback
    /**
     * A bind was requested, set before bindService so a second onStart cannot bind again before
     * onServiceConnected runs; onStop clears it together with cacheBound.
     */
    private AudioCacheService cacheService;        // Bound audio cache service for downloads
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private boolean serviceBound = false;
    /**
     * The same pending-bind guard for the audio service; playTrack also sets it when it binds on
     * its own.
     */
    private boolean serviceBindRequested = false;

    // Service receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * At most one cache pass runs at a time; startCacheTask replaces this only after the previous
     * task finished.
     */
    private CacheSyncTask cacheTask;

    // Playlist
    private int autoPlayTrack = -1;             // Auto-play specified track if >= 0
    /**
     * True only for a fresh launch that did not come from a notification; it is consumed by
     * whichever of refreshPlaylistAdapter or onServiceConnected first has both the playlist and
     * the service.
     */
    private boolean autoPlayPending;
    private AudioCacheController cacheInfo;
    private Playlist playlist;                  // Current playlist for activity
    private boolean retainingConfig;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the tracks need expansion by the playlist manager; it picks the load path in
     * onCreate, enables the refresh action, gates the ad refresh in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Created with the activity, so its posts run on the thread that created the activity, the
     * main thread; fetch callbacks use it to reach the UI.
     */
    private final Handler uiHandler = new Handler();

    // Menu actions
    private boolean shareMenuVisible = true;

    // Dialogs
    private Toast toast2 = null;

    // Ringtones
    private int pendingPermissionType = -1;
    /**
     * Both pending values use -1 for none; they are set before a permission prompt and cleared
     * after the answer or a refusal.
     */
    private int pendingPermissionItem = -1;
    /**
     * Together with the flags below these gate which entries onTrackContextMenu adds and
     * onContextItemSelected accepts.
     */
    private boolean ringtoneAllowed = false;

    // Notification sounds
    private boolean notificationAllowed = false;

    // Alarm sounds
    private boolean alarmAllowed = false;

    // Sharing
    private boolean shareAllowed = true;

    // Screen rotation
    private int lastRotation = -1;

//==================================================================================================
// Lifecycle callbacks
//==================================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls, list and saved state, then either asks the playlist manager for a
        // saved or expanded playlist or builds one from resources at once; services are bound
        // later, in onStart.
        super.onCreate(savedInstanceState);

        // Initialize instance fields
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up content view
        setToolbarTitle(R.string.Radio265884_activity_title);
        // The bottom controls come from a stub filled with the radio controls layout; NO_ID as
        // inflated id keeps the id of the inflated layout's root. A failed inflation hides the
        // stub.
        ViewStub playbackControls = (ViewStub) findViewById(R.id.music_controls);
        if (playbackControls != null)
        {
            playbackControls.setLayoutResource(R.layout.radio_controls);
            playbackControls.setInflatedId(View.NO_ID);
            View inflatedControls = playbackControls.inflate();
            if (inflatedControls == null)
            {
                playbackControls.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already known and wired to onClick; a layout
        // lacking one of them just leaves it unwired.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Initialize playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not resize the list itself, so
        // notifyDataSetChanged does not trigger a re-measure of the view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize fields
        if (this.defaultThemeColor == -1)
        {
            this.defaultThemeColor = AppInfo.getAccentColor(this);
        }

        // Restore instance state
        boolean trackInfoPending = false;
        // trackInfoPending becomes true when the info dialog was open or a fetch was in progress;
        // it forces the saved playlist below to be treated as too old.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put straight back into the title view.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get intent values
        boolean listen = false;
        // AutoPlayTrack names a track index to start (-1 for none); fromNotification marks a
        // launch from the playback notification.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            listen = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start gives true; a rotation (saved state present) or a notification
        // tap gives false, so playback already running is not restarted.
        autoPlayPending = (savedInstanceState == null) && ! listen;

        // The manager is already working: no new request is sent, and its broadcast will deliver
        // the playlist. On a fresh create the expandable flag is computed here, otherwise the
        // restored values stand; an expansion in progress shows the spinner.
        if (Radio265884_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio265884_track_types, R.array.Radio265884_track_files);
            }
            if (Radio265884_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio265884_track_types, R.array.Radio265884_track_files);
            // Expandable playlists are requested through LOAD with the saved file name and max
            // age; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, so the playlist
            // field stays null until then.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A saved playlist up to one day old is reused unless track info is being shown
                long maxAgeMillis = (showingTrackInfo || trackInfoPending) ?
                        0L : 86400000L;
                Intent playlistIntent = new Intent(
                        "com.taltavia.Radio265884.PlaylistManager.action.LOAD", null,
                        this, Radio265884_PlaylistManager.class);
                playlistIntent.putExtra(
                        "com.taltavia.PlaylistManager.extra.FILENAME",
                        "Radio265884_playlist.json");
                playlistIntent.putExtra(
                        "com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(playlistIntent);
            }
            else
            {
                // The non-expandable path builds the playlist synchronously from the track
                // resource arrays with the same name, source, order, repeat mode and id that
                // expandPlaylist uses, and shows it at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio265884/radio_playlist_13";
                Playlist.PlaylistExpander expander = builder.withResources(
                        this,
                        R.array.Radio265884_track_files,
                        R.array.Radio265884_track_titles,
                        R.array.Radio265884_track_descriptions,
                        R.array.Radio265884_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }

        // Initialize UI
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad is loaded into its container on every create; onDelayedAdLoad repeats the same
        // call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize screen orientation
        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The current rotation is recorded; a null display leaves lastRotation at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // Initialize toolbar color
        applyThemeColor(-1);
    }

    /**
     * Share is shown as an always-visible action or removed; the refresh item is kept only when
     * needRefreshAction is set, and its reference is stored before a pending spinner is applied,
     * since startRefreshProgress needs the item to exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for actions handled here. Shuffle items set the order but leave handled false,
     * so they also reach the superclass, as does every id not listed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.PlaylistOrder order;
        Playlist.RepeatMode repeatMode;

        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Share text: the service's now-playing text wrapped in the listening-to string,
                // plus the item URI when shareable; otherwise the current playlist item's label;
                // finally the app name. Example: text "Song" with a shareable URI gives the
                // wrapped "Song", a space and the URI.
                String title = "";
                if (audioService != null && audioService.hasTrack())
                {
                    title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, title);
                    }
                    else
                    {
                        title = "";
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null)
                    {
                        if (item1.isShareable())
                        {
                            if (title.length() > 0)
                            {
                                title = title + " ";
                            }
                            title = title + item1.uri;
                        }
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }

                if (title.length() == 0)
                {
                    title = AppInfo.getAppName(this, defaultThemeColor);
                    title = getString(R.string.listening_to, title);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The stop action is sent as a service intent aimed at the bound service's own class.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            // Repeat changes need a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                order = Playlist.PlaylistOrder.SHUFFLE;
                setPlaylistMode(order, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
                setPlaylistMode(order, null);
                handled = false;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The list scroll is saved first so that the rebuilt list can scroll back to it in
            // restoreListScroll.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                String eventLog = getEventName();
                eventLog = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        if (! handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Only screens with expandable playlists refresh their ad when coming back from the
     * background.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdHelper.refresh();
        }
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

    /**
     * Writes every key that onCreate restores. The dialog scroll offset is read live from its
     * scroll view only while the dialog is showing; otherwise the last stored offset is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three receivers, each guarded so repeated starts
     * without a stop never bind or register twice; onStop undoes all of it.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with its START action and player type; BIND_AUTO_CREATE
        // creates it if it is not running, and audioService is set only in onServiceConnected.
        if (! serviceBound && ! serviceBindRequested)
        {
            serviceBindRequested = true;
            String action = "com.taltavia.audio.action.START";
            Intent intent = new Intent(
                    action, null, this, AudioService.class);
            intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection merges cache files and starts
        // the cache pass.
        if (! cacheBound && ! cacheBindRequested)
        {
            cacheBindRequested = true;
            bindService(new Intent("com.taltavia.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.taltavia.broadcast.STATE_CHANGED");
            filter.addAction("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taltavia.broadcast.POSITION_CHANGED");
            filter.addAction("com.taltavia.broadcast.TRACK_CHANGED");
            filter.addAction("com.taltavia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.taltavia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taltavia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.taltavia.Radio265884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taltavia.Radio265884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taltavia.Radio265884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taltavia.Radio265884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taltavia.Radio265884.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Uses whatever service reference is held at this point; onServiceConnected calls this
        // again once the binding completes.
        updatePlaybackUi();
    }

    /**
     * The list position and playlist playback state are written to activity preferences at each
     * pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        this.retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {}

    /**
     * Saves the playlist unless the manager is already saving, cancels the cache pass, unbinds,
     * unregisters, stops timers and drops cached view references; audioService itself is kept
     * until onDestroy.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && ! Radio265884_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The service is unbound once a bind was requested, even before it completed. Clearing
        // both flags lets the next onStart bind again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Blinking and the progress ticker end with the time view left visible, so the next start
        // does not begin on a hidden time display.
        if (blinkHandler != null)
        {
            blinkHandler.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressTicker);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cleared so later lookups find the views again; updatePlaybackUi re-fetches the title
        // when trackTitleView is null.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A running info fetch is cancelled and the pending track dropped before the superclass tears
     * down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A primary colour of -1 leaves the bottom toolbar background unchanged; the text colour goes
     * to applyThemeColor, where -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomToolbar != null)
            {
                bottomToolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio265884_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared helper with the fixed style name it is given here.
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean canReach = false;
        canReach = helper.isParentReachable(this, "material");
        return canReach;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * After the write-settings screen closes, the pending ringtone action continues only if the
     * permission is now granted; otherwise the pending pair is cleared. The superclass sees every
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQ_SET_RINGTONE:
            {
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    this.pendingPermissionItem = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the PERMISSION_* value, mapped to ringtone types 1, 2 and 4; denial does
     * nothing. The pending pair is cleared after every result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_RING:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionItem, 1);
                }
                break;
            }
            case PERMISSION_NOTIFY:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionItem, 2);
                }
                break;
            }
            case PERMISSION_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionItem, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Builds the two managed dialogs; the fetch itself starts in onPrepareDialog, which runs on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // This is a progress dialog to display the Getting Track Info and allow the user to cancel.
                ProgressDialog pd = new ProgressDialog(Radio265884.this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch, drops the pending track and removes the
                        // managed dialog, so the next request builds a fresh one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. OK and cancel both clear
                // showingTrackInfo so a recreation does not reopen the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info);
                builder = builder.setView(trackInfoView);

                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });

                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the stored strings, or starts the fetch when the progress dialog
     * is about to show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each section appears only when its text is non-empty; its heading and separator
                // line are hidden with it. An empty title shows the no-title string instead.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title.setText(trackInfoTitle);
                        }
                        else
                        {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null)
                        {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);

                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null)
                        {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);

                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null)
                        {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null)
                        {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The saved scroll is applied through post so it runs after the view
                            // has been laid out with the new description; only this section
                            // restores the scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                Runnable scroller = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(scroller);
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null)
                        {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Live tracks are fetched by CoverLoadTask unless their URI equals lastBadHtml, in
            // which case info shows at once with empty metadata. Other tracks use
            // AssetTrackInfoTask for assets and MetadataTask for remote URIs.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null)
                {
                    if (trackItem.type.isLive())
                    {
                        if (isNewHtml(trackItem.uri))
                        {
                            pendingTrackItem = trackItem;
                            CoverLoadTask.DownloadListener listener =
                                    new CoverDownloadListener(this, trackItem);
                            CoverLoadTask shoutcastTask = new CoverLoadTask(listener);
                            infoTask = shoutcastTask;
                            String url = trackItem.uri;
                            shoutcastTask.execute(new String[]{url});
                        }
                        else
                        {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = trackItem;
                        InfoCallback listener = new Radio265884TrackInfoCallback(this, trackItem);
                        if (trackItem.isAsset())
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                // Asset names get the playlist folder as prefix: folder "music"
                                // and URI "a.mp3" open "music/a.mp3"; an empty or missing folder
                                // uses the URI as is.
                                String name = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder))
                                {
                                    name = folder + "/" + name;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException exc)
                            {
                                // When the asset cannot be opened, the dialog still appears,
                                // filled from the track item alone by the posted runnable.
                                exc.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(
                                            new Radio265884ShowTrackInfoRunnable(this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            MetadataTask metadataTask = new MetadataTask(listener);
                            infoTask = metadataTask;
                            String url = trackItem.uri;
                            metadataTask.execute(new String[]{url});
                        }
                    }
                }
                else
                {
                    // With no pending item, for example after a cancel, the progress dialog is
                    // removed and a toast says that no track info came.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new TrackInfoFailedRunnable(this));
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * A negative index is ignored; any other index is played through playTrack.
     */
    @Override
    public void onTrackSelected(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);

        String eventLog = getEventName();
        eventLog = getActivityTitleForAnalytics();
    }

    /**
     * Play, pause and stop go to the service as intents; prev and next move the service when it
     * plays this playlist and otherwise only move the local current index; the indicators toggle
     * shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // The service first gets this playlist, then a play intent with the playlist's
                // current index (0 without a playlist).
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    String eventLog = getEventName();
                    eventLog = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Without this playlist in the service, prev and next only shift the highlighted
                // track and redraw the list; nothing starts playing.
                if (isPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView recyclerView = this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView recyclerView = this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                String message = "";
                Playlist.PlaylistOrder order;
                // The toggle reads the stored mode from getPlaylistMode, not the playlist field,
                // and shows a toast for the new state.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    order = Playlist.PlaylistOrder.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(order, message);
                }
                else
                {
                    order = Playlist.PlaylistOrder.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(order, message);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's mode, or OFF when there is none.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message = "";
                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * No menu items for a missing playlist or an invalid index. Every item carries the track index
     * as its item id and the action as its group; the ringtone entry also needs telephony.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null)
        {
            return;
        }

        if (playlist.isValidIndex(trackIndex) == false)
        {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_METADATA, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isTelephonyAvailable())
        {
            menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches context menu actions by group id, using the item id as the track index; groups
     * not handled here go to the superclass, handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track index from onTrackContextMenu. ITEM_ID_NONE belongs
        // to other menus.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == ITEM_ID_NONE)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            // Ringtone, notification and alarm share one path: with write-settings access the
            // storage-permission step runs, otherwise the user is first sent to the system
            // settings screen; both keep the type and index pending.
            case GROUP_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(PERMISSION_RING, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_RING, trackIndex);
                    }
                }
                break;
            }

            case GROUP_NOTIFICATION:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(PERMISSION_NOTIFY, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_NOTIFY, trackIndex);
                    }
                }
                break;
            }

            case GROUP_ALARM:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(PERMISSION_ALARM, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_ALARM, trackIndex);
                    }
                }
                break;
            }

            case GROUP_METADATA:
            {
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Setting the pending item before showDialog is required: onPrepareDialog
                        // starts the fetch for whatever pendingTrackItem holds.
                        pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case GROUP_SHARE:
            {
                if (shareAllowed)
                {
                    String subject = "";
                    AudioItem item = null;
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            // Share text comes from buildTrackLabel, with the app name in the
                            // listening-to string as fallback for an empty label.
                            subject = buildTrackLabel(item);
                            if (subject.length() == 0)
                            {
                                subject = AppInfo.getAppName(this, defaultThemeColor);
                                subject = getString(R.string.listening_to, subject);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case GROUP_DOWNLOAD:
            {
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Only downloadable, non-live items are downloaded; the bound service is
                        // called directly, otherwise a DOWNLOAD intent without auto-play goes to
                        // the cache service.
                        if (item.isDownloadable() && ! item.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(item.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.taltavia.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.taltavia.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.taltavia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }

            case GROUP_DOWNLOAD_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        if (item.isDownloadable() && ! item.type.isLive())
                        {
                            // Download-and-play wraps an AudioService PLAY intent, with index,
                            // playlist id, manager prefix, title and a nested reload intent for
                            // the saved playlist, in a PendingIntent the cache service fires after
                            // the download. Each PendingIntent gets a fresh IdGenerator request
                            // code so they do not replace each other.
                            int requestId = IdGenerator.next();
                            Playlist audioPlaylist = playlist;
                            String audioTitle = item.title;

                            Intent startIntent = new Intent(
                                    "com.taltavia.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            startIntent.putExtra("com.taltavia.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                            if (audioPlaylist != null)
                            {
                                startIntent.putExtra("com.taltavia.extra.PLAYLIST_ID", audioPlaylist.id);
                            }
                            startIntent.putExtra(
                                    "com.taltavia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio265884_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && ! audioTitle.isEmpty())
                            {
                                startIntent.putExtra("com.taltavia.extra.TITLE", audioTitle);
                            }
                            Intent loadIntent = Radio265884_PlaylistManager.createLoadIntent(
                                    this, "Radio265884_playlist.json");
                            PendingIntent playlistIntent = PendingIntent.getService(
                                    this, IdGenerator.next(), loadIntent, 0);
                            startIntent.putExtra("com.taltavia.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestId, startIntent, 0);
                            if (pendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadPlayIntent = new Intent(
                                            "com.taltavia.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadPlayIntent.putExtra("com.taltavia.extra.FROM_URI", item.uri);
                                    downloadPlayIntent.putExtra("com.taltavia.extra.AUTOPLAY", true);
                                    downloadPlayIntent.putExtra("com.taltavia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadPlayIntent);
                                }
                                String eventLog = getEventName();
                                eventLog = getActivityTitleForAnalytics();
                            }
                            else
                            {
                                String error = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            case GROUP_CANCEL_DOWNLOAD:
            {
                AudioItem item = null;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null)
                {
                    item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case GROUP_DELETE:
            {
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Deletion calls the bound service directly, or sends a DELETE intent to
                        // the cache service when it is not bound.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent(
                                    "com.taltavia.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.taltavia.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            case GROUP_RESET:
            {
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    // For the service's current track in this playlist, playback position and
                    // cached position are both reset; for any other track only the cached position
                    // is zeroed, and only when the cache service is bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                        {
                            String url = playlist.getUri(trackIndex);
                            cacheService.setItemPosition(url, 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        String url = playlist.getUri(trackIndex);
                        cacheService.setItemPosition(url, 0);
                        reset = true;
                    }
                    if (reset)
                    {
                        RecyclerView recyclerView = this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case GROUP_PLAY:
            case 15:
            {
                playTrack(trackIndex);
                String eventLog = getEventName();
                eventLog = getActivityTitleForAnalytics();
                break;
            }

            case GROUP_STOP:
            {
                // Stop and pause act only when the chosen row is the service's current track in
                // this same playlist; other rows are ignored.
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case GROUP_PAUSE:
            {
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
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

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards; a fresh shell playlist with the same name, order and id is placed in the manager
     * first. The spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent(
                "com.taltavia.Radio265884.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio265884_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio265884/radio_playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio265884_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra(
                "com.taltavia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio265884_track_files);
        playlistIntent.putExtra(
                "com.taltavia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio265884_track_titles);
        playlistIntent.putExtra(
                "com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio265884_track_descriptions);
        playlistIntent.putExtra(
                "com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio265884_track_types);
        playlistIntent.putExtra(
                "com.taltavia.PlaylistManager.extra.FILENAME",
                "Radio265884_playlist.json");
        playlistIntent.putExtra(
                "com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, restores the saved
     * scroll, then runs any pending auto-play once the service is bound.
     */
    private void refreshPlaylistAdapter()
    {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter =
                    new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            R.layout.audio_list_row_radio265884);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            // An explicit track from the intent wins over plain auto-play. The condition reads as
            // stopped || (paused && not this playlist), since && binds tighter than ||.
            if (autoPlayTrack >= 0)
            {
                boolean adaptMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && ! adaptMatch)
                {
                    // Example: AutoPlayTrack 2 with the service stopped plays track 2; the request
                    // is dropped afterwards either way. autoPlayPending is cleared only in this
                    // service-bound branch, so without a service onServiceConnected handles it.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean adaptMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && ! adaptMatch)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row saved under listIndex in activity preferences, or to row 0 when none was
     * saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            String key = "listIndex";
            int position = preferences.getInt(key, 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Acts only when the service plays this playlist. The title is re-fetched only when
     * trackTitleView is null, as after onStop or playTrack; a position of -1 shows 0:00; while
     * playing, the ticker is removed before reposting so only one tick is pending.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaylistPlaying())
        {
            boolean loaded = audioService.hasTrack() ? true : false;
            if (loaded)
            {
                if (trackTitleView == null)
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                String elapsed = "0:00";
                if (position != -1)
                {
                    elapsed = TimeFormatter.format(position);
                }
                setCurrentTimeText(elapsed);

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.removeCallbacks(progressTicker);
                        currentTimeView.postDelayed(progressTicker, REFRESH_UI_INTERVAL);
                    }
                }
            }
            else
            {
                String time = "0:00";
                setCurrentTimeText(time);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the first fully visible row (0 when none), plus the playlist's playback state and
     * current index, in activity preferences; commit writes them synchronously.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    String key = "listIndex";
                    editor.putInt(key, index);
                    if (playlist != null)
                    {
                        String key1 = "playerState";
                        editor.putString(key1, playlist.playbackState.name());
                        key1 = "currentTrack";
                        editor.putInt(key1, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts it, since the
     * manager reads it from there.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent(
                "com.taltavia.Radio265884.PlaylistManager.action.SAVE", null,
                this, Radio265884_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.taltavia.PlaylistManager.extra.FILENAME",
                "Radio265884_playlist.json");
        Radio265884_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    // Hands the given playlist to the audio service, carrying over the current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or playlist. A service holding no playlist simply
        // receives the new one with no state carried over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // Compared with the playlist field, which every caller has already set to
                // newPlaylist. A service playlist that does not match the new one is left in
                // place, and the method returns without handing anything over.
                if (! servicePlaylist.sameAs(playlist))
                {
                    if (! servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item, then
                    // by URI. Example: current URI at index 5 of the new list gives 5; no match
                    // gives -1 and the index stays unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            ! AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the bound service, refreshes the controls, resumes the blink for a paused matching
     * playlist, reconciles playlists and runs any deferred auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null)
            {
                if (isPlaylistPlaying())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioItems = audioService.getPlaylist();
                // An empty service gets this playlist without auto-play; a matching one is adopted
                // instead, so activity, adapter and service share one object and the list shows
                // the service's current track.
                if (audioItems == null || audioItems.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(audioItems))
                {
                    playlist = audioItems;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    RecyclerView recyclerView = Radio265884.this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(audioItems);
                    }
                }
                // Auto-play is deferred to this point when the service was not yet bound. An
                // explicit track comes first, and both flags are cleared either way.
                boolean adaptMatch = playlist.matches(audioService.getPlaylist());
                // Idle means stopped, or paused on another playlist. The same test as in
                // refreshPlaylistAdapter, with both auto-play flags cleared either way.
                boolean idle = audioService.isStopped() ||
                        audioService.isPaused() && ! adaptMatch;
                if (autoPlayTrack >= 0)
                {
                    if (idle)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (idle)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Sets the shared cache file, merges and deletes this activity's own cache file into it, then
     * starts a cache pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio265884_cache.dat");
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    // Starts the cache task once the cache service and the playlist are both there, unless it runs.
    private void startCacheTask()
    {
        // Example: a running task blocks a new one; a finished one is replaced by a new instance,
        // since an AsyncTask runs only once.
        if (cacheBound && playlist != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * With -1 the text colour comes from the toolbar theme's primary colour, otherwise the given
     * colour is used; if no toolbar theme resolves, the previous colour stays. iconColor comes
     * from the theme accent, with the text colour as default.
     */
    private void applyThemeColor(int themeColor)
    {
        if (themeColor == -1)
        {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                Context context = ThemeUtils.getThemedContext(this, themeResId);
                int defaultThemeColor = ThemeUtils.getPrimaryColor(context);
                this.toolbarTextColor = defaultThemeColor;
            }
        }
        else
        {
            this.toolbarTextColor = themeColor;
        }

        int baseColor = this.toolbarTextColor;
        this.iconColor = baseColor;

        int defaultThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (defaultThemeResId != 0)
        {
            Context defaultThemedContext = ThemeUtils.getThemedContext(this, defaultThemeResId);
            int defaultColor = this.toolbarTextColor;
            int defaultThemeColor = ThemeUtils.getAccentColor(defaultThemedContext, defaultColor);
            this.iconColor = defaultThemeColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.toolbarTextColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * May be called from fetch callbacks, so the work is posted to uiHandler; the task and pending
     * item are cleared at once so cancel and onDestroy find nothing left running.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata)
    {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (uiHandler != null)
        {
            Runnable remover = new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // Metadata counts only when it is not the shared empty instance (compared by
                    // reference). The song title is appended after two line separators; station
                    // lines for online status, listeners, peak, max and bitrate follow.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String eol = System.getProperty("line.separator");
                        String description = metadata.getSongTitle();
                        if (description.length() > 0)
                        {
                            trackInfoTitle = trackItem.title + eol + eol + description;
                        }
                        else
                        {
                            trackInfoTitle = trackItem.title;
                        }
                        shoutcastInfo += getString(metadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastInfo += eol + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastInfo += eol + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        shoutcastInfo += eol + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        shoutcastInfo += eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }
            };
            uiHandler.post(remover);
        }
    }

    /**
     * Example: called before the menu exists, the request stays pending and onCreateOptionsMenu
     * applies it; with the item present the spinner shows at once and nothing is left pending.
     */
    private void startRefreshProgress()
    {
        this.refreshProgressPending = true;
        if (refreshMenuItem != null)
        {
            refreshProgressPending = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * Clears the spinner and any pending request, so a later menu creation will not bring it back.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        this.refreshProgressPending = false;
    }

    /**
     * Reads the service position and updates seek bar and time text, then reposts itself every
     * interval while the service is playing; it stops on its own once playback is no longer
     * playing.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        String time = "0:00";
                        setCurrentTimeText(time);
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, REFRESH_UI_INTERVAL);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    }
                    else
                    {
                        String time = "0:00";
                        setCurrentTimeText(time);
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressTicker, REFRESH_UI_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * The time view is looked up on first use, so the text can be set before onCreate's own
     * lookups ran.
     */
    private void setCurrentTimeText(String dateText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(dateText);
        }
    }

    // Toggles the elapsed time display while blinking
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // With blinkVisible starting false, the first tick hides the time and the next shows
            // it again, alternating until blinkHandler is stopped.
            if (currentTimeView != null)
            {
                if (blinkVisible == true)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)"; a
     * shareable item adds a space and its URI; without a title the URI alone is used. The result
     * always goes through the listening-to string.
     */
    private String buildTrackLabel(AudioItem trackItem)
    {
        String label = "";
        if (trackItem != null)
        {
            if (trackItem.title != null && trackItem.title.length() > 0)
            {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear)
                {
                    label = trackItem.title + " (";
                    if (haveArtist)
                    {
                        label += artist;
                        if (haveAlbum)
                        {
                            label += (", " + album);
                        }
                        if (haveYear)
                        {
                            label += (", " + year);
                        }
                    }
                    else if (haveAlbum)
                    {
                        label += album;
                        if (haveYear)
                        {
                            label += (", " + year);
                        }
                    }
                    else if (haveYear)
                    {
                        label += year;
                    }
                    label += ")";
                }
                else
                {
                    label = trackItem.title;
                }
                if (trackItem.isShareable())
                {
                    if (label.length() > 0)
                    {
                        label += " ";
                    }
                    label += trackItem.uri;
                }
            }
            else if (trackItem.uri != null && trackItem.uri.length() > 0)
            {
                label = trackItem.uri;
            }
        }
        String playing = getString(R.string.listening_to, label);
        return playing;
    }

    /**
     * statusText is set before the view lookup, so saved state and the no-track checks see the
     * text even when no title view exists.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * A playing request becomes false unless the service plays this playlist; exactly one of play
     * and pause is visible whenever both buttons exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing)
        {
            playing = isPlaylistPlaying();
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist's current index, then starts playback only if the adapter has an item
     * there and the service is known; otherwise only the index moves.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView recyclerView = this.recyclerView;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (playlistAdapter != null)
        {
            trackItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (trackItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                this.trackTitleView = null;
                // If the service is not bound yet, the play intent itself is used to bind, and
                // onServiceConnected refreshes the controls.
                if (! serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, the playlist or item is missing,
     * the track is live, or a ringtone is requested without telephony; otherwise
     * SetRingtoneService gets the item, folder and type (1 ringtone, 2 notification, 4 alarm).
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String error = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    else if (! isTelephonyAvailable() && ringtoneType == 1)
                    {
                        String error = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.taltavia.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.taltavia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.taltavia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            String error = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pending pair is stored first so the permission callbacks can resume it. With storage
     * permission granted the action runs at once; otherwise a rationale dialog or a direct request
     * follows, using the PERMISSION_* value as request code.
     */
    private void setRingtoneWithPermission(int permissionType, int trackIndex)
    {
        this.pendingPermissionType = permissionType;
        this.pendingPermissionItem = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") ==
                PackageManager.PERMISSION_GRANTED)
        {
            switch (permissionType)
            {
                case PERMISSION_RING:
                {
                    setRingtoneFromItem(trackIndex, 1);
                    break;
                }
                case PERMISSION_NOTIFY:
                {
                    setRingtoneFromItem(trackIndex, 2);
                    break;
                }
                case PERMISSION_ALARM:
                {
                    setRingtoneFromItem(trackIndex, 4);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionItem = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            String message = getString(R.string.file_save_permission_request);
            showPermissionDialog(
                    message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(
                                            Radio265884.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingPermissionType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
        }
    }

    /**
     * Shows an explanation; OK opens the system write-settings screen for this package and the
     * result returns through REQ_SET_RINGTONE, while Cancel or dismiss clears the pending pair.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex)
    {
        this.pendingPermissionType = permissionType;
        this.pendingPermissionItem = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                                Intent intent = new Intent(action);
                                Uri data = Uri.parse("package:com.taltavia");
                                intent.setData(data);
                                startActivityForResult(intent, REQ_SET_RINGTONE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder = builder.setMessage(message);
        builder = builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder = builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder = builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The order is set on this playlist and on the service's playlist, which may be the same
     * object, and stored under PLAYLIST_MODE; a null or empty message (the menu path) shows no
     * toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message)
    {
        if (playlist != null)
        {
            playlist.order = order;
        }

        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.order = order;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                String key1 = "PLAYLIST_MODE";
                editor.putString(key1, order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter, the local playlist directly, and REPEAT_MODE
     * is stored for later loads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                String key = "REPEAT_MODE";
                editor.putString(key, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

//==================================================================================================
// Private methods
//==================================================================================================

    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime write-settings check, so this reports true.
        boolean writable = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            writable = Settings.System.canWrite(this);
        }
        return writable;
    }

    /**
     * Only a fully mounted storage state counts.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId = 0;
        switch (ringtoneType)
        {
            case 1:
            {
                resourceId = R.string.ringtone;
                break;
            }
            case 2:
            {
                resourceId = R.string.notification_sound;
                break;
            }
            case 4:
            {
                resourceId =  R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resourceId);
    }

    /**
     * A missing telephony manager counts as available; only PHONE_TYPE_NONE reports no telephony.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast2 == null)
            {
                toast2 = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast2 != null)
            {
                toast2.setText(message);
                toast2.show();
            }
        }
    }

    /**
     * Example: lastBadHtml null and URI "x" gives true; a null URI always gives false.
     */
    private boolean isNewHtml(String responseHtml)
    {
        return responseHtml != null && ! responseHtml.equals(lastBadHtml);
    }

    /**
     * Means the service holds a matching playlist, not that audio is sounding; it is also true
     * while paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * A named preferences file separate from the activity preferences used for list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.taltavia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved mode wins, then the playlist's order, then the service's, then SEQUENTIAL; an
     * unknown saved name makes valueOf throw.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder order = null;
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedOrder != null)
        {
            order = Playlist.PlaylistOrder.valueOf(savedOrder);
        }
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.order;
            }
            else if (audioService != null)
            {
                order = audioService.getPlaylistOrder();
            }
            else
            {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Only the saved preference counts; without one the mode is OFF, whatever the playlist holds.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        if (savedMode != null)
        {
            return Playlist.RepeatMode.valueOf(savedMode);
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Lower-cases the fixed prefix and adds the suffix, giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

}
