/*
 * Runs playlist loading, expansion and saving as queued requests on one background worker, and
 * reports each result to in-process listeners through local broadcasts. A load reads a named file
 * through a Playlist.PlaylistLoader, checks its age and keeps the result in the static
 * loadedPlaylist. An expand builds a new playlist from that one plus four string-array resources,
 * and may then save it. A save writes loadedPlaylist out. Progress is stored as a PlaylistStatus
 * in shared preferences, which the static isLoading, isSaving and isExpanding helpers read from
 * any context, while cancel requests skip the queue and flag the loader and expander in use.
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

/**
 * Loads, expands and saves playlists in a background service.
 */
public class Radio236767_PlaylistManager extends IntentService {

    /** default load action */
    private static final String ACTION_LOAD     = "com.taltavia.Radio236767.PlaylistManager.action.LOAD";
    /** default save action */
    private static final String      ACTION_SAVE                        = "com.taltavia.Radio236767.PlaylistManager.action.SAVE";
    /**
     * Request actions are matched in onHandleIntent, but ACTION_CANCEL is acted on in
     * onStartCommand instead, so it can reach work that is already running.
     */
    private static final String      ACTION_EXPAND                      = "com.taltavia.Radio236767.PlaylistManager.action.EXPAND";
    private static final String      ACTION_CANCEL                      = "com.taltavia.Radio236767.PlaylistManager.action.CANCEL";
    /**
     * Reply actions sent through the local broadcast manager; the not-loaded and error replies
     * also carry the current status name under EXTRA_STATUS.
     */
    private static final String      ACTION_PLAYLIST_LOADED             = "com.taltavia.Radio236767.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String      ACTION_PLAYLIST_NOT_LOADED         = "com.taltavia.Radio236767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String      ACTION_PLAYLIST_EXPANDED           = "com.taltavia.Radio236767.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String      ACTION_PLAYLIST_SAVED              = "com.taltavia.Radio236767.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String      ACTION_ERROR                       = "com.taltavia.Radio236767.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys are shared by requests and replies; EXTRA_FILENAME, for instance, names the file
     * in a load request and again in the loaded, not-loaded, saved and error replies.
     */
    private static final String      EXTRA_PREFIX                       = "com.taltavia.PlaylistManager.extra.";
    private static final String      EXTRA_STATUS                       = EXTRA_PREFIX + "STATUS";
    private static final String      EXTRA_FILENAME                     = EXTRA_PREFIX + "FILENAME";
    private static final String      EXTRA_MAX_AGE_MILLISECS            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String      EXTRA_PLAYLIST_ID                  = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String      EXTRA_FILES_RES_ID                 = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String      EXTRA_TITLES_RES_ID                = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String      EXTRA_DESCRIPTIONS_RES_ID          = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String      EXTRA_TRACK_TYPES_RES_ID           = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String      EXTRA_SAVE_AFTER_EXPANDING         = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Status is stored here as well as in the field so the static helpers, which have no service
     * instance, can read it through any ContextWrapper.
     */
    private static final String      PREFS_FILE                         = "com.taltavia.Radio236767.PlaylistManager";
    private static final String      PREF_STATUS                        = "STATUS";

    /** playlist store used to load and save playlists */
    private volatile Playlist.PlaylistLoader playlistStore             = null;
    /** expands the loaded playlist from resource arrays */
    private volatile Playlist.PlaylistExpander playlistExpander         = null;

    /** reference to the last loaded playlist */
    private static Playlist loadedPlaylist = null;

    /** indicates that an operation was cancelled */
    private volatile boolean cancelled                                  = false;

    /**
     * Set in onCreate, and all broadcasts go through it, so they depend on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager                      = null;

    /**
     * In-memory copy of the last status passed to setStatus; error and not-loaded replies report
     * it, and onDestroy checks it to leave a save alone.
     */
    private volatile PlaylistStatus status                              = PlaylistStatus.UNKNOWN;

    /**
     * IntentService names its worker thread after this string.
     */
    public Radio236767_PlaylistManager() {
        super("Radio236767_PlaylistManager");
    }

    /**
     * Sets the maximum age to 0, which turns off the age check in loadPlaylist, so the file is
     * accepted however old it is; the 24-hour default in onHandleIntent applies only to intents
     * without this extra.
     */
    static Intent createLoadIntent(final Context context,
                                          final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio236767_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * young enough. Otherwise it returns null, with status set to NOT_FOUND, ERROR_LOADING or
     * STALE, or left as it was when the loader failed or was cancelled without throwing.
     */
    private Playlist loadPlaylist(final String name, final long maxAgeInMilliseconds) {
        Playlist playlist = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before load, so the age is measured from when this request
                // started, not from after a slow read.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, name);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long playlistAgeInMilliseconds = currentTimeMillis - playlistStore.timestamp;
                    // With the 24-hour default of 86,400,000 ms, a file changed 25 hours ago
                    // (90,000,000 ms) is STALE. A negative age from a future timestamp is also
                    // STALE unless the age check is off.
                    if (maxAgeInMilliseconds <= 0
                            || (playlistAgeInMilliseconds >= 0 && playlistAgeInMilliseconds <= maxAgeInMilliseconds)) {
                        // Only a fresh playlist goes to AudioService; onHandleIntent then stores
                        // it in loadedPlaylist unless the request was cancelled meanwhile.
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException error) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Matches the start of every ACTION_* string in this class, so a receiver can recognise any of
     * them by prefix.
     */
    public static String getActionPrefix() {
        return "com.taltavia.Radio236767.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that SAVE writes and EXPAND starts from.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null or empty argument, or an IOException from the store, leads to ERROR_SAVING and an
     * error broadcast; only a completed save yields SAVED and a saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean success = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // A new loader wrapping the playlist replaces any load loader in the field; onDestroy
            // does not cancel it while status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (null != playlistStore) {
                try {
                    playlistStore.save(this, fileName);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (final IOException error) {
                    error.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; outside its initialiser, the field is
     * assigned only here.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * commit writes before returning, so a readStatus call made right after sees the new value;
     * each setStatus caller in this class runs on the worker thread, so the wait does not hold the
     * main thread.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out; every caller sets a failing status just
     * before, so EXTRA_STATUS tells receivers the cause.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading because an expand replaces loadedPlaylist.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, because an expand can end with a save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored; stored values come only from
     * PlaylistStatus.name(), so valueOf maps them back.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while it is pending or running and status is not
        // SAVING, so stopping the service mid-save leaves the save loader alone.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles loading, expanding and saving playlists on the worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService hands queued requests to this method one at a time on its worker thread; a
        // null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is missing: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, computed as an int and widened to long.
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation outranks any result: a load that finished but was cancelled
                    // meanwhile, or an expander still cancelled from an earlier request, reports
                    // CANCELLED_LOADING. Once a CANCEL sets the flag it stays true for this
                    // service instance, so later loads in it also report cancelled.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent response = null;
                            if (playlist != null) {
                                response = new Intent();
                                response.setAction(ACTION_PLAYLIST_LOADED);
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static reference changes only on success, so a failed load
                                // keeps the previous playlist for SAVE and EXPAND.
                                loadedPlaylist = playlist;
                                response.putExtra(EXTRA_FILENAME, filename);
                                response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            }
                            if (response != null) {
                                broadcastManager.sendBroadcast(response);
                            }
                        } else {
                            // EXTRA_STATUS tells the receiver why: NOT_FOUND, STALE,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            final Intent response = new Intent();
                            response.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra(EXTRA_STATUS, status.name());
                            response.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(response);
                        }
                    }
                } else {
                    // A null or empty file name fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the source stays the same for the whole expand even if the static
                // field is replaced.
                final Playlist sourcePlaylist = loadedPlaylist;
                Playlist newPlaylist = null;

                if (sourcePlaylist != null) {
                    final String originalPlaylistId = sourcePlaylist.id;

                    // A missing extra gives id 0; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes the empty-string test, so with the flag set the save
                    // still runs and savePlaylist reports ERROR_SAVING; an empty name turns the
                    // save off.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Captured once so a cancel that came before expanding, already reported here,
                    // is told apart from one during expand, and no second error is broadcast.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // mid-expand; the source's title, author, description and category are
                            // copied in before expanding.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.title = sourcePlaylist.title;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.category = sourcePlaylist.category;
                                newPlaylist = playlistExpander
                                        .expand(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expand is reported even if build returned a playlist, which
                    // is then dropped.
                    if (!cancelledBeforeExpanding && playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which also replaces
                        // loadedPlaylist just below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent response = new Intent();
                            response.setAction(ACTION_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            response.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(response);
                        }
                        // The save runs after the EXPANDED broadcast, so status then moves to
                        // SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelledBeforeExpanding) {
                        // Reached when resources were unavailable or build gave null without a
                        // cancel.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // Nothing has been loaded to expand, so neither file name nor id is known for
                    // the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever loadedPlaylist holds now; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing here, handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // the loader or expander the worker is using right now. The intent is still passed to
        // super and later reaches onHandleIntent, which ignores it.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistStore) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
