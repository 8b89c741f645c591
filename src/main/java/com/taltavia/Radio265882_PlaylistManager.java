/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * Progress and results are written to a private SharedPreferences status, so the static isLoading,
 * isExpanding and isSaving queries can read it from any context without holding the service. The
 * playlist most recently loaded or expanded is kept in a static field that the expand and save
 * actions read, so an expand needs a playlist set by an earlier load, expand or setLoadedPlaylist
 * call. Cancel intents are caught in onStartCommand on the main thread, which sets a flag and
 * cancels the active loader or expander that the worker then checks.
 */
package com.taltavia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import com.taltavia.Playlist.PlaylistExpander;
import com.taltavia.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio265882_PlaylistManager extends IntentService {
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;  // default to 1 day
    /**
     * A maximum age of zero turns off the staleness check in loadPlaylist, which only applies when
     * the limit is above zero.
     */
    private static final long NO_MAX_AGE = 0;
    private static final String EXTRA_PREFIX = "com.taltavia.PlaylistManager.extra.";
    public static final String ACTION_PREFIX = "com.taltavia.Radio265882.PlaylistManager.";
    private static final String PREFS_FILENAME = "com.taltavia.Radio265882.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Volatile because the worker thread replaces it for each load or save while onStartCommand
     * and onDestroy read it on the main thread to cancel it.
     */
    private volatile com.taltavia.Playlist.PlaylistLoader loader;
    private volatile com.taltavia.Playlist.PlaylistExpander expander;
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Shared across service instances and callers; set by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded or setLoadedPlaylist, and read by the expand and save actions.
     */
    private static Playlist loadedPlaylist;
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * In-memory copy of the last status; updateStatus keeps it in step with the stored one, and
     * the error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set once a cancel intent arrives and never cleared, so any later load or expand handled by
     * this same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio265882_PlaylistManager() {
        super("Radio265882_PlaylistManager");
    }

    public static String actionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent for the load action; once started, it reaches onHandleIntent on
     * the worker thread.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio265882_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // no maximum age, so a saved playlist is never treated as stale
        intent.putExtra(EXTRA_MAX_AGE, NO_MAX_AGE);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Falls back to UNKNOWN when no status was stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Counts EXPANDING as loading too, so callers see a busy state while an expand runs; isSaving
     * treats EXPANDING the same way.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when it loaded and is fresh; a stale, failed, missing or cancelled
     * load returns null, with the status set to STALE, ERROR_LOADING or NOT_FOUND, while a
     * cancelled load leaves the status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgePreference) {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }

        try {
            // The clock is read before loading, so the age is measured from when the request began
            // rather than from when the read finished.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                long age = now - this.loader.timestamp;
                // Example: with the default limit of 86,400,000 ms and a timestamp two days old,
                // age is 172,800,000 and the playlist is STALE; a timestamp in the future gives a
                // negative age and is also STALE; a limit of 0 skips both tests.
                if (maxAgePreference > 0 && (age < 0 || age > maxAgePreference)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the new playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (this.loader.hasFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio265882_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Updates the field and the stored copy together, so the static queries and the broadcast
     * status extra agree.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the method
                // returns and before any broadcast that follows it.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, as every broadcast method
        // uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Null or empty input skips the write and ends as ERROR_SAVING with an error broadcast;
     * otherwise the playlist is wrapped in a new loader that replaces the current one, and the
     * SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before sending, so receivers that call getLoadedPlaylist
            // get this playlist; a null playlist sends nothing.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }


    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the loaded playlist with the expanded one, so a later save action writes
            // the expanded version.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name, such as STALE or NOT_FOUND, so receivers can tell why no
        // playlist came back.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers set the status first, since the status extra is read from the field at send time;
     * null filename or id values are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled on teardown unless the status is SAVING, so a
        // save in progress is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent is handled to completion before the next queued one starts, so these actions
        // never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to one day, while createLoadIntent always
                // passes zero.
                long maxAgePreference = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                final Playlist playlist;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgePreference);
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, so a cancel that arrives during the read still discards a
                // playlist that was read successfully and ends as CANCELLED_LOADING.
                if (this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist left by an earlier load or expand, not on
                // anything carried in the intent.
                Playlist playlist = Radio265882_PlaylistManager.getLoadedPlaylist();
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                final Playlist expandedPlaylist;
                // The four array resource ids come from the intent and read as 0 when an extra is
                // absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, so with the flag set the save runs and
                // savePlaylist reports ERROR_SAVING; only an empty filename turns saving off here.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point ends the expand before any resources are
                // read.
                if (this.cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else {
                    // copy the playlist's own fields to the expander
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.title = playlist.title;
                            this.expander.imageUrl = playlist.imageUrl;
                            this.expander.description = playlist.description;
                            this.expander.subtitle = playlist.subtitle;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                }
                // A cancel that arrived during expansion discards the built playlist, so nothing
                // is broadcast as expanded or saved.
                if (this.expander != null && this.expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // The status becomes EXPANDED before AudioService and the broadcast see the
                // playlist, and the save, when requested, runs last with the static playlist
                // already set to the expanded one.
                if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is stored statically; with none stored, savePlaylist
                // reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio265882_PlaylistManager.getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for every start, before the intent is queued, so
        // a cancel reaches the loader or expander while the worker is still busy with an earlier
        // intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on, and its later handling in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
