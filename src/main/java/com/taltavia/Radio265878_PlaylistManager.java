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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio265878_PlaylistManager extends IntentService {

	/**
	 * A method rather than a literal, so every action and broadcast name built from it starts with
	 * the same prefix. The EXTRA_ keys below use a different, shorter prefix.
	 */
	public static String getPrefix() {
		return "com.taltavia.Radio265878.PlaylistManager.";
	}

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME =
			"com.taltavia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
			"com.taltavia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.taltavia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.taltavia.PlaylistManager.extra.PLAYLIST_ID";

	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Prefs are for persistence of certain pieces of data, between different
	 * invocations of the service.
	 */
	public static final String PREFS =
			"com.taltavia.Radio265878.PlaylistManager";

	public Radio265878_PlaylistManager() {
		super("Radio265878_PlaylistManager");
	}

	/**
	 * SharedPrefs key holding playlist loading status
	 */
	private static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status. The error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static final String ACTION_LOAD = getPrefix() +
		"action.LOAD";
	private static final String ACTION_CANCEL = getPrefix()
			+ "action.CANCEL";
	public static final String ACTION_EXPAND = getPrefix()
			+ "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix()
			+ "action.SAVE";

	private static final String EXTRA_SAVE_AFTER_EXPANDING_PLAYLIST =
			"com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when the
	 * value is positive.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio265878_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Handles a playlist load request. Broadcasts {@link #BROADCAST_PLAYLIST_LOADED}
	 * if successful and {@link #BROADCAST_PLAYLIST_NOT_LOADED} if unsuccessful.
	 * @param intent
	 */
	private void handleActionLoad(final Intent intent) {
		Playlist p = null;
		setStatus(PlaylistStatus.LOADING);
		String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
		// When the extra is absent, a playlist older than 86,400,000 ms (24 × 60 × 60 × 1000)
		// counts as stale.
		long playlistMaxAgeMillis = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS,
				24 * 60 * 60 * 1000); // Older than 1 day => stale
		// A null filename still reaches broadcastError, which then leaves out the filename extra.
		if (playlistFilename == null
				|| playlistFilename.equals("")) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(playlistFilename, null);
			return;
		}
		p = loadPlaylist(playlistFilename, playlistMaxAgeMillis);
		// Cancellation is checked after loading and wins even if a playlist was read, so no LOADED
		// broadcast goes out.
		if (this.cancelled
				|| (playlistLoader != null && playlistLoader.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(playlistFilename, null);
		} else if (p != null) {
			broadcastPlaylistLoaded(p, playlistFilename);
		} else {
			// Covers STALE, NOT_FOUND and ERROR_LOADING. Receivers tell these apart by
			// EXTRA_STATUS.
			broadcastPlaylistNotLoaded(playlistFilename);
		}
	}

	/**
	 * Handles a playlist expand request from an Intent. Broadcasts
	 * {@link #BROADCAST_PLAYLIST_EXPANDED} if successful and optionally saves
	 * the expanded playlist.
	 * @param intent
	 */
	private void handleActionExpand(final Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist p = null;
		// Expanding needs a playlist from an earlier load or expand.
		Playlist pLoaded = getLoadedPlaylist();
		if (pLoaded == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		String playlistId = pLoaded.id;
		
		// Callers must send all four resource ids. A missing one reads as 0, which getStringArray
		// rejects with Resources.NotFoundException.
		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
		// A save needs both the flag and a filename other than "". A null filename passes this
		// test, but savePlaylist then rejects it with ERROR_SAVING.
		final boolean savePlaylistAfterExpanding = (!"".equals(savePlaylistFilename) && intent.getBooleanExtra(
				EXTRA_SAVE_AFTER_EXPANDING_PLAYLIST, false));

		if (this.cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		} else {
			if (pLoaded != null) {
				Resources res = getResources();
				if (res != null) {
					playlistExpander = new Playlist.PlaylistExpander(pLoaded.id, pLoaded.name);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistExpander.description = pLoaded.description;
						playlistExpander.genre = pLoaded.genre;
						playlistExpander.author = pLoaded.author;
						playlistExpander.artwork = pLoaded.artwork;
						p = playlistExpander
								.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
		}
		// Checked again after build, because the expander can be cancelled from the main thread
		// while tracks are being added.
		if ((playlistExpander != null && playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		} else if (p != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService gets the expanded playlist, which also becomes the
			// loaded playlist in broadcastPlaylistExpanded.
			AudioService.onPlaylistExpanded(p);
			broadcastPlaylistExpanded(p);
			if (savePlaylistAfterExpanding) {
				savePlaylist(p, savePlaylistFilename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
	}
	
	/**
	 * Static, so it outlives the service instance and a later EXPAND or SAVE in a new instance
	 * still finds it.
	 */
	private static Playlist loadedPlaylist; 
	/**
	 * Handles a playlist save request from an Intent.
	 * @param intent
	 */
	private void handleActionSave(final Intent intent) {
		setStatus(PlaylistStatus.SAVING);
		final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
		
		// Saves whatever is currently loaded, which is the expanded playlist if an expand has
		// succeeded.
		savePlaylist(getLoadedPlaylist(), savePlaylistFilename);
	}
	
	/**
	 * Saves a Playlist (which should already have been loaded into the service
	 * with a previous action of type {@link #ACTION_LOAD}) to the given file.
	 */
	private void savePlaylist(final Playlist p, String savePlaylistFilename) {
		if (p == null || savePlaylistFilename == null || "".equals(savePlaylistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onDestroy can see it. onDestroy leaves it running while the status
		// is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(p);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, savePlaylistFilename);
			setStatus(PlaylistStatus.SAVED);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylistFilename, null);
			return;
		}
		// Sent only when save completes without an IOException.
		broadcastPlaylistSaved(savePlaylistFilename);
	}

	/**
	 * Sets the status of the service and saves it to shared prefs.
	 * 
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Persisted so the static isLoading, isExpanding and isSaving checks can read it without a
		// running service instance.
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * Broadcasts an Intent of type
	 * {@link #BROADCAST_PLAYLIST_EXPANDED} if the playlist is not null.
	 * @param expandedPlaylist
	 */
	private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent loadResultIntent = new Intent();
			loadResultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist is replaced before the intent is handed to broadcastManager.
			setLoadedPlaylist(expandedPlaylist);
			loadResultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(loadResultIntent);
		}
	}

	/**
	 * Broadcasts an Intent of type
	 * {@link #BROADCAST_PLAYLIST_SAVED}.
	 * @param playlistFilename
	 */
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent saveResultIntent = new Intent();
		saveResultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveResultIntent.putExtra(EXTRA_FILENAME,
				playlistFilename);
		broadcastManager.sendBroadcast(saveResultIntent);
	}

	/**
	 * Broadcasts a loaded playlist. 
	 * @param loadedPlaylist
	 * @param playlistFilename
	 */
	private void broadcastPlaylistLoaded(final Playlist loadedPlaylist,
			final String playlistFilename) {
		if (loadedPlaylist != null) {
			Intent loadResultIntent = new Intent();
			loadResultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(loadedPlaylist);
			loadResultIntent.putExtra(EXTRA_FILENAME,
					playlistFilename);
			loadResultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(loadResultIntent);
		}
	}
	
	/**
	 * Broadcasts that playlist wasn't loaded for some reason. 
	 * @param playlistFilename
	 */
	private void broadcastPlaylistNotLoaded(String playlistFilename) {
		Intent loadResultIntent = new Intent();
		loadResultIntent.setAction(Radio265878_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadResultIntent.putExtra( EXTRA_STATUS, status.name());
		loadResultIntent.putExtra(Radio265878_PlaylistManager.EXTRA_FILENAME,
				playlistFilename);
		broadcastManager.sendBroadcast(loadResultIntent);
	}
	

	/**
	 * Broadcasts an error during playlist loading, playlist expanding or
	 * playlist saving.
	 * 
	 * @param filename
	 *            file being loaded or saved, or null
	 * @param playlistId
	 *            ID of the playlist being expanded, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage failed or was cancelled.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private static final String EXTRA_STATUS =
			"com.taltavia.PlaylistManager.extra.STATUS";
	
	
	/**
	 * @param context
	 * @return if service is currently loading or expanding playlist
	 */
	static boolean isLoading(ContextWrapper context) {
		// Reads the last persisted value, which may have been written by an instance that is no
		// longer running.
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context
	 * @return if service is currently expanding playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context
	 * @return if service is currently saving or expanding playlist
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an expand may be followed by a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads status of the service from shared prefs.
	 * 
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS, MODE_PRIVATE);
		if (prefs == null || !prefs.contains(PREF_STATUS)) {
			return returnStatus;
		} else {
			String statusName = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			returnStatus = PlaylistStatus.valueOf(statusName);
			return returnStatus;
		}
	}

	/**
	 * Saves the status of the service to shared prefs.
	 * 
	 * @param status
	 */
	private void saveStatus(String key,
			PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS,
				MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null)
			return;
		ed.putString(key, status.name());
		// commit writes synchronously on the worker thread, so the status is stored before the
		// next step runs.
		ed.commit();
	}

	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Radio265878_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts depend on this, so they can only be sent after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	/**
	 * Cancels loading.
	 */
	public void onDestroy() {
		// Don't cancel if saving!
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null && (playlistLoader
				.isRunning() || playlistLoader.isPending())) {
			// The loader is cancelled by setting its state directly.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status is.
		if (playlistExpander != null && (playlistExpander
				.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	/**
	 * @param intent: playlist load, expand or save request.
	 * 
	 * Worker thread method for loading, expanding, and saving playlists.
	 * Attempts to load a playlist, specified in an {@link Intent} with
	 * {@link #EXTRA_FILENAME}. If this execution completes without hitting an error,
	 * broadcasts {@link #BROADCAST_PLAYLIST_LOADED}. If the load fails for whatever reason,
	 * then broadcasts {@link #BROADCAST_PLAYLIST_NOT_LOADED}.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// ACTION_CANCEL is acted on in onStartCommand. By the time it reaches this queue,
			// nothing is left to do.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				handleActionLoad(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				handleActionExpand(intent);
			} else if (ACTION_SAVE.equals(action)) {
				handleActionSave(intent);
			} else if (ACTION_CANCEL.equals(action)) {
			} 
		}
	}

	/**
	 * Cancels any running load or expansion when a cancel request arrives,
	 * before it is queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy with an earlier request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf() without a start id asks the service to stop even if intents are still
			// queued.
			stopSelf();
		}
		// The cancel intent is also passed on to the queue and ends up as a no-op in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a {@link Playlist} from the given file. If maxAgeMillis is
	 * positive and the stored playlist is older than that, the status is set
	 * to STALE and nothing is returned.
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus fail = null;
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return p;

		try {
			// Taken before open, so the time spent opening does not add to the age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// Returns null; a failed load sets ERROR_LOADING, a cancelled one leaves the status.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return p;
			}
			
			// Example: a timestamp 1,000 ms before now gives an age of 1,000, which is fresh for a
			// max of 86,400,000. A timestamp in the future gives a negative age and counts as
			// stale.
			final long age = now - playlistLoader.timestamp;

			// A maxAgeMillis of 0 or below skips the age check entirely.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return p;
			} else {
				p = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);				
				AudioService.onPlaylistLoaded(p);
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is a subclass of it.
			fail = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			fail = PlaylistStatus.ERROR_LOADING;
			e.printStackTrace();
		}	
		if (fail != null)
			setStatus(fail);
		return p;
	}


}
