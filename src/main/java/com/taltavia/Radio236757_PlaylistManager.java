/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by local broadcast. Each status change is stored both in a
 * volatile field and in SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks can read it from any ContextWrapper without a service instance. Cancel intents are
 * handled in onStartCommand on the main thread, where they set a flag and mark the current loader
 * or expander cancelled; onHandleIntent checks these after its work returns. The static
 * loadedPlaylist carries state between intents: a successful LOAD or EXPAND replaces it, and
 * EXPAND and SAVE act on it.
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

public class Radio236757_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; it is set before the LOADED or EXPANDED
	 * broadcast goes out.
	 */
	private static Playlist loadedPlaylist; // Playlist loaded or expanded by this IntentService
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled; // set to true when an onStartCommand() is called with the action set to cancel
	/**
	 * Replaced by each load and each save, and marked cancelled from the main thread by
	 * onStartCommand or onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Created anew for each EXPAND so that a cancel can reach the expansion that is running.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Assigned in onCreate; every broadcast goes through it, so results stay inside the app.
	 */
	private LocalBroadcastManager broadcastManager;

	// Actions handled by the service
	private static final String ACTION_LOAD =
		"com.taltavia.Radio236757.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.taltavia.Radio236757.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.taltavia.Radio236757.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.taltavia.Radio236757.PlaylistManager.action.CANCEL";

	// Broadcast messages sent by the service
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.taltavia.Radio236757.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.taltavia.Radio236757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.taltavia.Radio236757.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.taltavia.Radio236757.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.taltavia.Radio236757.PlaylistManager.broadcast.ERROR";

	// Extra information that may be passed in with the intent
	private static final String EXTRA_FILENAME =
		"com.taltavia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
		"com.taltavia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.taltavia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.taltavia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.taltavia.PlaylistManager.extra.STATUS";

	// Other constants used internally
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24l * 60l * 60l * 1000l;
	/**
	 * Any value of 0 or below switches off the age test in loadPlaylist, which requires
	 * maxAgeMillisecs > 0.
	 */
	static final long UNCAPPED_MAX_AGE_MILLISECS = 0;
	/**
	 * SharedPreferences file that holds the persisted status under the STATUS key.
	 */
	private static final String SETTINGS_NAME =
		"com.taltavia.Radio236757.PlaylistManager";
	private static final String STATUS =
		"STATUS";

	/**
	 * Every action and broadcast name above starts with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return "com.taltavia.Radio236757.PlaylistManager.";
	}

	/**
	 * Returns an intent addressed to this service; with a max age of 0, cached playlist data of
	 * any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio236757_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, UNCAPPED_MAX_AGE_MILLISECS); // Don't cap
			// the maximum age of the playlist data
		return intent;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so EXPANDING counts as loading here and also counts as saving in
	 * isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when there is no preferences object or no stored key; a stored string that
	 * is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = 
			contextWrapper.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, 
				PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio236757_PlaylistManager() {
		super("Radio236757_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If SAVING, we don't want to stop the save operation
		if (status != PlaylistStatus.SAVING && playlistStore != null
			&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status is, including SAVING.
		if (playlistExpander != null && (playlistExpander.isPending()
			|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread; a null intent and an unknown action do nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String actionString = intent.getAction();
			if (ACTION_LOAD.equals(actionString)) {
				setStatus(PlaylistStatus.LOADING);
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty path sets ERROR_LOADING and broadcasts an error without touching
				// the loader.
				if (filePath != null && !"".equals(filePath)) {
					Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, so a playlist that
					// loaded just before a cancel is thrown away and CANCELLED_LOADING is reported
					// with the path.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else {
						if (playlist != null) {
							String playlistId = null;
							if (playlist != null) {
								playlistId = playlist.id;

								// Tell listeners that the playlist has been loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio236757_PlaylistManager.setLoadedPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Tell listeners that the playlist could not be loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING if the loader failed without
							// throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			} else if (ACTION_EXPAND.equals(actionString)) {
				// Expansion acts on the last loaded or expanded playlist; if there is none, the
				// error broadcast carries neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					// The caller must supply all four string-array resource ids, because each one
					// is resolved through getResources below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = 
						((!"".equals(filename)) &&
						(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					Playlist expandedPlaylist;
					// This cancel came before expansion began, so no expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = 
									new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (playlistExpander != null) {
									String[] files = 
										resources.getStringArray(filesResId);
									String[] titles = 
										resources.getStringArray(titlesResId);
									String[] descriptions = 
										resources.getStringArray(descriptionsResId);
									String[] trackTypes = 
										resources.getStringArray(trackTypesResId);
									// The expander copies the source playlist's output type,
									// default type, encoding and station type, and expand takes
									// the four arrays in parallel.
									Playlist.PlaylistExpander expander = playlistExpander;
									expander.audioOutputType = playlist.audioOutputType;
									expander.defaultType = playlist.defaultType;
									expander.inputEncoding = playlist.inputEncoding;
									expander.stationType = playlist.stationType;
									expandedPlaylist = expander.expand(
											files, titles,
											descriptions, trackTypes).build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
					// Checked in order: cancelled before start, cancelled during expansion,
					// success, then any other failure.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the cancel came before expanding
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the loaded playlist is replaced and before
						// listeners get the broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						String newPlaylistId = null;
						
						if (expandedPlaylist != null) {
							newPlaylistId = expandedPlaylist.id;

							// Tell listeners that the playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// A later SAVE intent then writes this expanded playlist.
							Radio236757_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs on this same worker thread after the EXPANDED broadcast, and
						// moves the status to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(actionString)) {
				// Writes the shared loaded playlist; if no playlist is loaded or no filename is
				// given, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(actionString)) {
				// All interruption happens through onStartCommand() (cancel the
				// load and/or expand)
			}
		}
	}

	/**
	 * Creates a new loader on each call and keeps it in playlistStore so a cancel can reach it.
	 * Example: with the 24-hour default, a timestamp 25 hours old is STALE, and a timestamp in the
	 * future (negative age) is STALE too.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before load, so the age is measured from the start of the request, not
				// from its end.
				final long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filePath);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Cannot load the playlist
					playlist = null;
				} else {
					final long ageMillisecs = currentTime - playlistStore.timestamp;
					if ((maxAgeMillisecs > 0)
						&& (ageMillisecs < 0
						|| ageMillisecs > maxAgeMillisecs)) {
						// The playlist is too old
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// Load the playlist
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		} else {
			playlist = null;
		}
		return playlist;
	}

	/**
	 * Puts the playlist in a new loader kept in playlistStore, which onDestroy leaves running
	 * while the status is SAVING. Any failed precondition or IOException falls through to
	 * ERROR_SAVING, and a null filename is then left out of the broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Tell listeners that the save has been completed
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, /* existingPlaylistId = */ null);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; the cancel intent still goes to super and reaches onHandleIntent, where it
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if one of the requests is to cancel the loading or expanding
		// process
		if (intent != null) {
			final String actionString = intent.getAction();
			if (ACTION_CANCEL.equals(actionString)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// work again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every change is written at once with commit, so the static status readers see it right away.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		persistStatus(STATUS, status);
	}

	/**
	 * The status name tells receivers which failure it was; the filename and id extras are left
	 * out when they are null.
	 */
	private void broadcastError(String filename, String existingPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (existingPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, existingPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, 
			Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
}
