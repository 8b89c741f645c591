/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and cancels them from onStartCommand on the main thread. Each request records a PlaylistStatus
 * through setStatus, which keeps it in a field and in shared preferences so the static isLoading,
 * isExpanding and isSaving checks can read it from any ContextWrapper. A LOAD reads a file into
 * the static loadedPlaylist, an EXPAND replaces it with a playlist built from four resource string
 * arrays, and a SAVE writes whatever loadedPlaylist holds. EXPAND and SAVE therefore depend on an
 * earlier load or setLoadedPlaylist, and every outcome goes out as a local broadcast.
 */
package com.taltavia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;

/**
 * Playlist manager IntentService.
 * Handles action LOAD, EXPAND, SAVE, CANCEL passed via intents to execute
 * respectively actions:
 * <ul>
 * <li>load a playlist from a file, unless it is older than the requested maximum age,</li>
 * <li>populate the loaded playlist with the track files, titles, descriptions and types
 * read from resource arrays, optionally saving it afterwards,</li>
 * <li>save the loaded playlist to a file,</li>
 * <li>cancel current action.</li>
 * </ul>
 * Results are sent as local broadcasts and the current status is stored in shared preferences.
 */
public class Radio236761_PlaylistManager extends IntentService {
    /**
     * Evaluates to "com.taltavia.Radio236761.PlaylistManager."; request actions append
     * "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL", and broadcasts append
     * "broadcast." plus an event name.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    /**
     * Used only as the shared preferences file name by saveStatus and readStatus, not as an action
     * prefix.
     */
    private static final String ACTION_PREFIX_PREF = "com.taltavia.Radio236761.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.taltavia.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Preference key under which saveStatus stores the enum name and readStatus looks it up.
     */
    private static final String PLAYLIST_STATUS = "STATUS"; 
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the running work.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Last status set by this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so after it every later LOAD
     * on this instance ends as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the playlist outlives a destroyed service instance and is shared by the static
     * accessors and every instance in the process.
     */
    private static Playlist loadedPlaylist; 
    
    public Radio236761_PlaylistManager() {
        super("Radio236761_PlaylistManager");
    }
    
    /**
     * Returns the loaded playlist or null; a null return with no status change means the loader
     * was cancelled or failed, leaving the status at the LOADING set by onHandleIntent.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so time spent loading does not add to the
                // playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
                    return playlist;
                }
                final long age = now - playlistLoader.timestamp;
                // A maxAgeMillis of 0 or less skips the check; otherwise a timestamp in the future
                // also counts as stale. Example: maxAgeMillis 86400000 and a timestamp 90000000 ms
                // before now give age 90000000, which exceeds the limit, so STALE is set and null
                // returned.
                if (( maxAgeMillis > 0 ) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (java.io.FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio236761_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public static String getActionPrefix() {
        return "com.taltavia.Radio236761" + ".PlaylistManager.";
    }
    
    static void setLoadedPlaylist(final Playlist aLoadedPlaylist) {
        loadedPlaylist = aLoadedPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast, without attempting to write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the given playlist and is stored in the field, so a cancel from
        // onStartCommand can reach it while it writes.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (java.io.IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Every status change goes through here so the field and the persisted preference hold the
     * same value.
     */
    private void setStatus(final PlaylistStatus previousStatus) {
        status = previousStatus;
        saveStatus(PLAYLIST_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent mIntent = new Intent();
        mIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(mIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus aStatus) {
        final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX_PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, aStatus.name());
                // commit blocks the worker thread until the status is written to storage.
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Callers set the status first, since the broadcast carries the current status as the error
     * cause; filename and playlistId are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent mIntent = new Intent();
        mIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            mIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            mIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(mIntent);
    }
        
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper context) {
    	PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) ||
        		(currentStatus == PlaylistStatus.EXPANDING));
    }
        
    static boolean isSaving(final ContextWrapper context) {
    	PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) ||
        		(currentStatus == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX_PREF, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PLAYLIST_STATUS))) {
            status = PlaylistStatus.valueOf( prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()) );
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a running save is not marked
        // cancelled; a pending or running load, and likewise the expander, is cancelled when the
        // service is destroyed.
        if ((status != PlaylistStatus.SAVING) && 
            (playlistLoader != null) &&
        	((playlistLoader.isPending()) ||
        	(playlistLoader.isRunning()))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day (86400000 ms) counts as stale;
                // createLoadIntent always sends 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                if ((filename != null) && !("".equals(filename))) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel during the load yields
                    // CANCELLED_LOADING rather than the loaded or not-loaded broadcast.
                    if (cancelled ||
                        ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())
                       ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                	if (loadedPlaylist != null) {
                		if (loadedPlaylist != null) {
                			final Intent mIntent = new Intent();
                			mIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                			mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// Stored before the broadcast is sent, so receivers calling
                			// getLoadedPlaylist see the new playlist.
                			Radio236761_PlaylistManager.loadedPlaylist = loadedPlaylist;
                			mIntent.putExtra(EXTRA_FILENAME, filename);
                			mIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                			localBroadcastManager.sendBroadcast(mIntent);
                			return;
            			}
                	} else {
            			// Reached on a stale file, a missing file, a read error or a loader
            			// failure; EXTRA_STATUS tells these apart, with a failure carrying
            			// LOADING.
            			final Intent mIntent = new Intent();
            			mIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            			mIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			mIntent.putExtra(EXTRA_STATUS, status.name());
            			mIntent.putExtra(EXTRA_FILENAME, filename);
            			localBroadcastManager.sendBroadcast(mIntent);
    					return;
    				}
                } else {
                    // A null or empty filename is an error without any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = Radio236761_PlaylistManager.loadedPlaylist;
                // EXPAND needs an earlier successful LOAD or setLoadedPlaylist in this process.
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = loadedPlaylist.id;
                Playlist playlist = null;
                // Each resource id extra defaults to 0 when absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, so saving is attempted and savePlaylist
                // then reports ERROR_SAVING; only an empty string turns saving off.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // when cancelled, the cancel is reported and the expand ends here
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander expander = playlistExpander;
                            // Copying the loaded playlist's playback state lets the expanded
                            // playlist keep the same current track, repeat mode, order and
                            // position.
                            expander.currentTrack = loadedPlaylist.currentTrack;
                            expander.repeatMode = loadedPlaylist.repeatMode;
                            expander.order = loadedPlaylist.order;
                            expander.position = loadedPlaylist.position;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel that arrived during expand or build.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The expanded
                    // one replaces loadedPlaylist below.
                    AudioService.onPlaylistExpanded(playlist);
                	if (playlist != null) {
            			final Intent mIntent = new Intent();
            			mIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            			mIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			Radio236761_PlaylistManager.loadedPlaylist = playlist;
            			mIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			localBroadcastManager.sendBroadcast(mIntent);
        			}
                    // Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                    // before any PLAYLIST_SAVED or error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds, which after an EXPAND is the expanded
                // playlist.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // action handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int intArg1, final int intArg2) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect while an earlier request is still running on the worker thread.
            if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued like any other, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, intArg1, intArg2);
    }
}
