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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio265883_PlaylistManager extends IntentService {
    /**
     * PREFIX is exposed through getPrefix() so that receivers can build the broadcast action
     * names, e.g. PREFIX + "broadcast.PLAYLIST_LOADED".
     */
    private static final String PREFIX = "com.taltavia.Radio265883.PlaylistManager.";
    private static final String PREFS_NAME = "com.taltavia.Radio265883.PlaylistManager";
    private static final String ACTION_PREF = PREFIX + "action.";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_INTENT = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED_INTENT = PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED_INTENT = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_INTENT = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR_INTENT = PREFIX + "broadcast.ERROR";
    private static final String ACTION_LOAD = ACTION_PREF + "LOAD"; // Action to load a playlist
    private static final String ACTION_SAVE = ACTION_PREF + "SAVE"; // Action to save the current playlist
    private static final String ACTION_EXPAND = ACTION_PREF + "EXPAND"; // Action to expand the current playlist
    private static final String ACTION_CANCEL = ACTION_PREF + "CANCEL"; // Action to cancel loading, saving or expanding
    /**
     * Extra keys use this prefix, not PREFIX, because it lacks the "Radio265883." part. Senders
     * and receivers must build keys like EXTRA_PREF + "FILENAME" from this constant.
     */
    private static final String EXTRA_PREF = "com.taltavia.PlaylistManager.extra.";

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled; // set to true when this service should be stopped
    private volatile Playlist.PlaylistLoader loader; // is set while the service is loading or saving a playlist
    private volatile Playlist.PlaylistExpander expander; // is set while the service is expanding a playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // the current status of this service
    /**
     * The playlist is static so that it outlives this service instance and can be read by other
     * classes through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist = null; // not null when a valid playlist has been obtained
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;

    public Radio265883_PlaylistManager() {
        super("Radio265883_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 loads the file however old it is. Load intents without this extra get a
     * one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio265883_PlaylistManager.class);
        intent.putExtra(EXTRA_PREF + "FILENAME", playlistFileName);
        intent.putExtra(EXTRA_PREF + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file.
     *
     * @param filename      the name of the file where this playlist is to be found
     * @param maxAgeMillisecs use the list only if it was saved less than maxAge ago; pass in 0 to use the list no matter how old it is
     * @return a valid Playlist object or null if unable to load the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age counts up to the request time. For
                // example, with a max age of 86,400,000 and a file modified 3,600,000 ms earlier,
                // the age is 3,600,000 and the list is FRESH.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here and returns null, so the caller
                // decides what to report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a file time after now, is rejected unless
                    // maxAgeMillisecs <= 0.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The list could be loaded but was too old ==> signal it
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is not reported as an error here. The caller sends
                // PLAYLIST_NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field feeds the broadcasts, and the stored copy lets other components call isLoading()
     * and the related checks without a reference to this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Broadcasts an intent to signal that the playlist has been correctly saved.
     *
     * @param fileName the name of the file containing the playlist
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREF + "FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves this property somewhere so that other classes can access it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows and receivers calling readStatus see it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        // There was an error; signal it to the world through a broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREF + "STATUS", status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PREF + "FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREF + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This also returns true while EXPANDING, as isSaving does.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the last status of the playlist manager from the common shared preferences.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            String sStatus = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sStatus);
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
        // A running save is left alone so the file write can finish, while running loads and
        // expansions are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // This service has been asked to load a playlist from the filesystem
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_PREF + "FILENAME");
                // Default max age: 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREF + "MAX_AGE_MILLISECS", (24*60*60*1000));
                Playlist playlist;
                String savedPlaylistId = null;
                // An empty or missing file name is not passed to the loader and ends in the error
                // broadcast below.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    } else if (playlist != null) {
                        // We have loaded the playlist. Set it in this static variable and notify
                        broadcastLoaded(fileName, playlist);
                        // The early returns skip the error broadcast. Only the cancelled and
                        // empty-name paths reach it.
                        return;
                    } else {
                        broadcastNotLoaded(fileName);
                        return;
                    }
                }

                // There was an error loading the file; signal it to the world through a broadcast
                broadcastError(fileName, savedPlaylistId);

            } else if (ACTION_EXPAND.equals(action)) {
                // This service has been asked to expand the current list of files
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                // The id is captured up front so every error broadcast of this expansion can name
                // the playlist.
                String savedPlaylistId = (playlist != null) ? playlist.id : null;
                if (playlist != null) {
                    // All four resource ids must be supplied, because the default of 0 is not a
                    // valid id and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_PREF + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREF + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREF + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREF + "TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra(EXTRA_PREF + "FILENAME");
                    // An empty file name disables the save. A null name does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREF + "SAVE_AFTER_EXPANDING", false));
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.folderName = playlist.folderName;
                                currentExpander.fileName = playlist.fileName;
                                currentExpander.folderPath = playlist.folderPath;
                                currentExpander.extension = playlist.extension;
                                expanded = currentExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel arriving during build() wins over any result, so a built list is
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    } else if (expanded != null) {
                        // Expanding succeeded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and broadcastExpanded
                        // makes the expanded one the current playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            broadcastExpanded(expanded);
                        }

                        // Check if the user has requested this expanded playlist to be saved
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so listeners see
                            // EXPANDED first, then SAVED or ERROR.
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    }
                } else {
                    // There is no current playlist to be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, savedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This service has been asked to save the current playlist
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_PREF + "FILENAME");
                // Saves the static current playlist. If it is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // This service has been asked to be stopped: ignore the intent, as it has already been processed at the Service level
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * expander while onHandleIntent is still busy. cancelled stays true for the rest of this
     * instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if this service has been asked to be cancelled permanently
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This service has been asked to stop processing: tell the loader and the expander and stop this service
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts an intent to signal that the playlist have been correctly loaded.
     *
     * @param fileName the name of the file containing the playlist
     * @param playlist the output playlist that has been correctly loaded
     */
    private void broadcastLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED_INTENT);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before the broadcast so receivers calling
            // getCurrentPlaylist() get the new list.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PREF + "FILENAME", fileName);
            intent.putExtra(EXTRA_PREF + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts an intent to signal that the playlist could NOT be loaded.
     *
     * @param fileName the name of the file containing the playlist
     */
    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells why the load failed, e.g. STALE or NOT_FOUND.
        intent.putExtra(EXTRA_PREF + "STATUS", status.name());
        intent.putExtra(EXTRA_PREF + "FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an intent to signal that the playlist have been correctly expanded (but NOT saved).
     *
     * @param playlist the output playlist that has been expanded
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED_INTENT);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PREF + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Saves the passed playlist to the requested file and, if succeeded, broadcasts an intent to signal this fact to the world.
     *
     * @param playlist the playlist to save; an error is signalled if null
     * @param fileName the name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // While SAVING, onDestroy does not cancel the loader, but a CANCEL intent still does.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }
}
