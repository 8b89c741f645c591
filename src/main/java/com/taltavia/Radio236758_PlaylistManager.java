/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in a private SharedPreferences file, so the static query methods can answer from any
 * ContextWrapper, even when no service instance exists. The static currentPlaylist is shared
 * state: a successful load or expand replaces it before broadcasting, and save and expand read it.
 * Cancel requests are handled in onStartCommand on the main thread, which flags the active loader
 * or expander while the worker is still busy.
 */
package com.taltavia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio236758_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.taltavia.Radio236758.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.taltavia.PlaylistManager.extra.";
    /**
     * Key of the single status entry in the PREFS_FILENAME preferences file; saveStatus writes it
     * and readStatus reads it.
     */
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String PREFS_FILENAME = "com.taltavia.Radio236758.PlaylistManager";
    
    /**
     * Request actions; onHandleIntent handles load, expand and save, while ACTION_CANCEL is acted
     * on in onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extras read from request intents; the four *_RES_ID extras are string-array resource ids
     * used only by ACTION_EXPAND.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Allowed age of a loaded playlist in milliseconds; 0 or a negative value turns the age check
     * off, and a missing extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Broadcast actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Shared by all instances and callers; changed here only after a successful load or expansion,
     * or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by onStartCommand on a cancel request; onHandleIntent checks it after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;
    
    public Radio236758_PlaylistManager()
    {
        super("Radio236758_PlaylistManager"); // "worker thread name used for debug purposes"
    }
    
    /**
     * Lets callers build or match the action strings defined here.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * Sets a max age of 0, which disables the staleness check in loadPlaylist, so a stored
     * playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context packageContext, String filename)
    {
        Intent intent = new Intent(
                Radio236758_PlaylistManager.ACTION_LOAD, null, packageContext,
                Radio236758_PlaylistManager.class);
        intent.putExtra(Radio236758_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio236758_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Reads the persisted status, so the answer is the last status any instance wrote, even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio236758_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // The status is read once, so both comparisons see the same value.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when the key is absent; otherwise the stored text must be a PlaylistStatus
     * name, as saveStatus writes, because valueOf throws IllegalArgumentException for any other
     * string.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefStatus = contextWrapper.getSharedPreferences(
                Radio236758_PlaylistManager.PREFS_FILENAME, MODE_PRIVATE);
        if (prefStatus != null && prefStatus.contains(STATUS_PREF_KEY))
            result = PlaylistStatus.valueOf(
                    prefStatus.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Created once per service instance, so the broadcasts below reach only receivers inside
        // this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Cancels a load that is still active (unless the playlist is being saved)
     * and an expansion that is still active.
     * </p>
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the playlist
     * is young enough; otherwise it returns null, with STALE, NOT_FOUND or ERROR_LOADING set, or
     * with no status set here when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist result = null;
        
        // Stored in the field so onStartCommand and onDestroy can cancel this load from the main
        // thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try
            {
                // The time is taken before load(), so time spent opening does not add to the
                // playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    // Check age of stored or cached playlist
                    final long ageMilliSecs = currentTimeMillis - loader.timestamp;
                    // With maxAgeMilliSecs at 0, as createLoadIntent sets, this test is skipped
                    // and any age is accepted.
                    if (maxAgeMilliSecs > 0L
                            && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
                    {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AudioService gets the playlist here, before onHandleIntent broadcasts
                        // it.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        
        return result;
    }
    
    /**
     * Ends in one of two outcomes: SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast carrying the filename, for a null playlist, a null or empty filename, or an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field while status is SAVING, which keeps onDestroy from
            // cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error broadcast at the end.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        broadcastError(filename, null);
    }
    
    /**
     * Keeps the field and the persisted copy in step; callers set the status before broadcasting
     * so the status extra and the static queries agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences prefStatus = getSharedPreferences(
                Radio236758_PlaylistManager.PREFS_FILENAME, MODE_PRIVATE);
        if (prefStatus != null)
        {
            final SharedPreferences.Editor editor = prefStatus.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra lets receivers tell which failure happened; filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Runs on the worker thread, one request at a time; load, expand and save each set a status
     * first, so the static queries report the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        if (workIntent != null)
        {
            final String action = workIntent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // one day
                // A null or empty filename fails at once without creating a loader.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    
                    // Any cancel seen after the load, from the flag, the loader or the expander,
                    // is reported as CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = loadedPlaylist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    }
                    else
                    {
                        // Stale, missing, unreadable and failed loads end here; the status extra
                        // carries whatever status is set at this point.
                        final Intent intent = new Intent();
                        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // The expanded playlist keeps the id, name, description, category, creator and
                // artwork of this snapshot, and takes its tracks from four string-array resources.
                final Playlist minimalPlaylist = currentPlaylist;
                if (minimalPlaylist != null)
                {
                    final String minimalPlaylistID = minimalPlaylist.id;
                    
                    Playlist expandedPlaylist = null;
                    // A missing resource-id extra gives 0.
                    final int filesResID = workIntent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = workIntent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = workIntent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = workIntent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename does not, and then
                    // savePlaylist reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel already received stops the expansion before any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, minimalPlaylist.id);
                        return;
                    }
                    else if (minimalPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field so a cancel on the main thread can reach it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(minimalPlaylist.id,
                                    minimalPlaylist.name);
                            if (expander != null)
                            {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no string-array resource.
                                final String[] filenames = resources
                                        .getStringArray(filesResID);
                                final String[] titles = resources
                                        .getStringArray(titlesResID);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResID);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResID);
                                expander.description = minimalPlaylist.description;
                                expander.category = minimalPlaylist.category;
                                expander.creator = minimalPlaylist.creator;
                                expander.artwork = minimalPlaylist.artwork;
                                expandedPlaylist = expander.expand(filenames, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel from onStartCommand or onDestroy during expand takes precedence
                    // over a built playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        // Expansion is cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, minimalPlaylistID);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // AudioService receives the new playlist before the broadcast, and
                        // currentPlaylist is replaced before receivers are told.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null)
                        {
                            Intent intent = new Intent();
                            intent.setAction(ACTION_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        
                        // The save runs after the expanded broadcast and sends its own saved or
                        // error broadcast, so one request can produce two broadcasts.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, minimalPlaylistID);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current now; savePlaylist sets SAVING again for a
                // valid request.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Called on the main thread for each start request before it is queued, so a cancel reaches
     * the running job at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // After stopSelf, onDestroy cancels again any loader or expander still running or
            // pending.
            stopSelf();
        }
        
        // The cancel intent is still queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
