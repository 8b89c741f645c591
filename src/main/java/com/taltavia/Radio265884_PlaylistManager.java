/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action.
 * LOAD reads a file through a Playlist.PlaylistLoader with an optional age limit. EXPAND builds a
 * larger playlist from four string-array resources, starting from the static current playlist.
 * SAVE writes that current playlist to a file. After construction the status changes only through
 * setStatus, which also stores it in SharedPreferences so other components can read it through the
 * static isLoading, isSaving and isExpanding checks. A CANCEL intent takes effect in
 * onStartCommand, on the calling thread, by marking the running loader and expander.
 */
package com.taltavia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Queued intents reach onHandleIntent one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread. status, loader, expander and cancelled are
 * volatile, so a write on one thread is seen on the other.
 */
public class Radio265884_PlaylistManager extends IntentService {

    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a CANCEL intent and never cleared in this class, so once it is set, every later LOAD
     * or EXPAND on this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    public Radio265884_PlaylistManager()
    {
        super("Radio265884_PlaylistManager");
        // Not written to preferences here, so readStatus sees a stored value only after setStatus
        // has run.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent result = new Intent(Radio265884_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio265884_PlaylistManager.class);
        result.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", playlistFilename);
        // A maximum age of 0 turns off the age check in loadPlaylist, so a saved playlist of any
        // age is accepted. A LOAD intent without this extra defaults to one day instead.
        result.putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Loads the playlist from the given file; a playlist older than maxAgeMillisecs
     * (when positive) is reported as stale and not returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader)
        {
            PlaylistStatus newStatus;
            try
            {
                // The clock is read before load runs, so age is measured from the start of this
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader leaves the status untouched and returns null, and
                // onHandleIntent then asks the loader whether it was cancelled.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms and a file stamped two days
                    // before now, age is 172,800,000 and the playlist is STALE. A stamp later than
                    // now gives a negative age, which is also STALE. A limit of 0 or less accepts
                    // any age.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                }
                // Returning here skips the status update below, so that update runs only after an
                // exception.
                return result;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }

        return result;
    }

    /**
     * Every action and broadcast name here starts with this prefix, while the extras use the
     * shorter com.taltavia.PlaylistManager.extra. prefix.
     */
    public static String getActionPrefix()
    {
        return "com.taltavia.Radio265884.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist feedback)
    {
        currentPlaylist = feedback;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING, and so does an
     * IOException from save. Success reports SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        if (null != playlist && null != playlistFilename && !"".equals(playlistFilename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and CANCEL act on this saving loader.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader)
            {
                return;
            }
            try
            {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or after an IOException, because the success path returns
        // early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Stores each change so other components can query it through the static checks.
     * broadcastError and the PLAYLIST_NOT_LOADED extra read the field, so the status must be set
     * before those broadcasts are sent.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String playlistFilename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio265884_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", playlistFilename);
        localBroadcastManager.sendBroadcast((broadcastIntent));
    }

    private void saveStatus(String name, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences("com.taltavia.Radio265884.PlaylistManager", Context.MODE_PRIVATE);
        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                editor.putString(name, value.name());
                // commit writes synchronously, so the stored status is up to date before the
                // worker takes its next step.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the error status first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio265884_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.taltavia.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
        {
            broadcastIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", filename);
        }

        if (null != playlistId)
        {
            broadcastIntent.putExtra("com.taltavia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus value = readStatus(contextWrapper);
        return (value == PlaylistStatus.LOADING) || (value == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus value = readStatus(contextWrapper);
        return (value == PlaylistStatus.SAVING) || (value == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the stored status rather than an instance field, so it works from any ContextWrapper
     * and needs no running service. Returns UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.taltavia.Radio265884.PlaylistManager", Context.MODE_PRIVATE);
        if ((null != preferences) && preferences.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here, so it is ready before any intent reaches onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left to finish. Otherwise a pending or running loader is
        // marked CANCELLED. A live expander is cancelled in both cases.
        if (status != PlaylistStatus.SAVING)
        {
            if ((null != loader) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((null != expander) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent)
        {
            final String action = intent.getAction();
            if ((Radio265884_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.taltavia.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent. createLoadIntent always supplies
                // 0, which turns the limit off.
                long maxAgeMillisecs = intent.getLongExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // The status is already LOADING, and this case replaces it with ERROR_LOADING
                // before the broadcast.
                if (null == playlistFilename || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist that did load is
                // dropped if a CANCEL arrived in the meantime.
                if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                else if (null != playlist)
                {
                    Intent broadcastIntent;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio265884_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is set before sending, so receivers that call
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", playlistFilename);
                    broadcastIntent.putExtra("com.taltavia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast((broadcastIntent));
                    return;
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio265884_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells why nothing came back: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                    // when the loader failed without throwing.
                    broadcastIntent.putExtra("com.taltavia.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", playlistFilename);
                    localBroadcastManager.sendBroadcast((broadcastIntent));
                    return;
                }
            }
            else if ((Radio265884_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // EXPAND needs a current playlist from an earlier LOAD, EXPAND or
                // setCurrentPlaylist. Without one it reports ERROR_EXPANDING.
                if ((null == playlist))
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // Missing resource IDs default to 0, which is not a valid resource ID, so all four
                // extras must be supplied.
                int fileNamesResourceId = intent.getIntExtra("com.taltavia.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("com.taltavia.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra("com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra("com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String playlistFilename = intent.getStringExtra("com.taltavia.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test. If the flag is set, savePlaylist
                // then rejects the null filename and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(playlistFilename)) && intent.getBooleanExtra("com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (null != playlist)
                {
                    Resources resources = getResources();
                    if (null != resources)
                    {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (null != expander)
                        {
                            // All four arrays are read in full and passed together to expand, and
                            // build then produces the new Playlist.
                            String[] sourceFiles = resources.getStringArray(fileNamesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.currentTrack = playlist.currentTrack;
                            expander.order = playlist.order;
                            expander.position = playlist.position;
                            expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = expander.expand(sourceFiles, titles, descriptions, trackTypes).build();
                        }
                    }

                }

                // A cancellation during expansion takes precedence over a built result, which is
                // then discarded.
                if (null != expander && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (null != expandedPlaylist)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the PLAYLIST_EXPANDED
                    // broadcast and before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (null != expandedPlaylist)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio265884_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.taltavia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after EXPANDED is broadcast, so the status then moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }

                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((Radio265884_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
            {
                // SAVE writes whichever playlist is current, and a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String playlistFilename = intent.getStringExtra("com.taltavia.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistFilename);
            }
            else if ((Radio265884_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets a CANCEL
     * reach a LOAD or EXPAND already running on the worker instead of waiting behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if ((null != intent) && (Radio265884_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if (null != loader)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander)
            {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy. The CANCEL
            // intent is still handed to super below, and its branch in onHandleIntent does
            // nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
