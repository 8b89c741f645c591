/*
 * Runs playlist work on the IntentService worker thread. Load intents read a file through a
 * Playlist.PlaylistLoader and may reject it as stale. Expand intents rebuild the current playlist
 * from four string-array resources, and save intents write it back. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it through any context. Results go out as
 * local broadcasts, and the loaded or expanded playlist is kept in a static field that lasts
 * between intents. Cancel intents are caught in onStartCommand on the main thread, which sets
 * flags that the worker checks after its long steps.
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

/*
 * PlaylistManager
 * Handles loading, expanding and saving of playlist files.
 * The current status is stored in the shared preferences and every result
 * is sent as a local broadcast.
 */

public class Radio236765_PlaylistManager extends IntentService {

	/**
	 * Prefix for both the intent actions and the broadcast actions below; PREFS_FILE is also
	 * derived from it, so changing it moves the stored status to a different preferences file.
	 */
	private static final String ACTION_PREFIX = "com.taltavia.Radio236765.PlaylistManager.";
	/**
	 * Extra keys use their own prefix, which lacks the Radio236765 segment found in ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.taltavia.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Read as a long; createLoadIntent puts 0L, and a load intent without this extra falls back to
	 * one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// Actions for local broadcasts
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Drops the trailing dot, e.g. "com.taltavia.Radio236765.PlaylistManager".
	 */
	private static final String PREFS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * Key under which the status enum's name() is stored; loadStatus turns it back with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Mirror of the persisted status for this instance; broadcastError and the not-loaded
	 * broadcast report its name, and onDestroy reads it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * which cancel it by setting its state; volatile makes the newest loader visible there.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by onStartCommand for a cancel intent and never cleared, so once true every later
	 * load in this instance ends in CANCELLED_LOADING and every later expand in
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives single intents and service instances in the same process;
	 * it is set by setCurrentPlaylist, a successful load or a successful expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio236765_PlaylistManager() {
		super("Radio236765_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts are sent through this instance, so they reach only receivers registered
		// in this process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/*
		 * A save in progress is left to finish; otherwise a busy loader
		 * gets cancelled.
		 */
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			// Only a loader that is still pending or running is marked cancelled; a finished one
			// keeps its state.
			if (playlistFile.isPending() || playlistFile.isRunning())
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * Utility functions
	 */
	public static String getActionPrefix() {return ACTION_PREFIX;}
	
	/**
	 * Reads the persisted status rather than the field, so it works without a service instance;
	 * EXPANDING counts as saving here and as loading in isLoading.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	
	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 
														Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
							prefs.getString(PREF_STATUS, 
											PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Every status change goes through here, so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}
	
	private void saveStatus(String what, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE, 
														Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(what, status.name());
				// commit() writes synchronously, so a loadStatus call right after this sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	/*
	 * Internal-consumer methods
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
												Radio236765_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off in loadPlaylist, so the file loads however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/*
	 * Internal methods
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Returns null on cancel, failure, staleness, a missing file or an I/O error; the status
		// records which, except after a cancel or failure flag, where it stays LOADING.
		Playlist playlist = null;
		
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				boolean playlistSeemsStale;
				// The time is taken before load(), so age is measured against the moment loading
				// began.
				long pathPoint = System.currentTimeMillis();
				
				/*
				 * Try to open the playlist file, but be aware of the loader's
				 * flags in case the operation has already been cancelled.
				 */
				playlistFile.load(this, filename);
				// The main thread may cancel the loader while load() runs. The flags are checked
				// before the timestamp is trusted.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
					return playlist; // Cancelled or failed
				// Example: a start of 10,000 ms and a file timestamp of 4,000 give a staleness of
				// 6,000, which is stale with a max age of 5,000; with 0 the check is skipped. A
				// negative staleness, meaning a timestamp after the start, also counts as stale.
				long staleness = pathPoint - playlistFile.timestamp;
				playlistSeemsStale = (maxAgeMilliseconds > 0L &&
							(staleness < 0L || staleness > maxAgeMilliseconds)); 
				if (playlistSeemsStale) {
					/*
					 * A playlist that fails the staleness check is not loaded.
					 */
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// AudioService is told of the playlist here, before onHandleIntent decides whether
				// to broadcast it or report a cancel.
				playlist = this.playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				if (!playlistSeemsStale)
					AudioService.onPlaylistLoaded(playlist);
			} catch (java.io.FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status; FileNotFoundException has to be
				// caught before the broader IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty arguments fail at once with ERROR_SAVING and an error broadcast, without
		// touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before the loader is replaced, so onDestroy, seeing this status, leaves
		// the save to finish.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null)
			return;
				
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// Reached only after an IOException, since success returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null)
			return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			Playlist playlist;
			
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to 1000*60*60*24 = 86,400,000 ms, one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
											  1000 * 60 * 60 * 24);
			// The status goes LOADING then ERROR_LOADING, so watchers may briefly see LOADING even
			// for an empty name.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		
			playlist = loadPlaylist(filename, maxAge);
			
			// Results are broadcast only if none of three cancel signals is set: the service flag,
			// the loader's state, or that of an expander left from an earlier expand.
			if (!cancelled &&
					(playlistFile == null || 
							!playlistFile.isCancelled()) &&
					(playlistExpander == null ||
							!playlistExpander.isCancelled())) {
				/*
				 * Broadcast results
				 */
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced only on success, so a failed load keeps the
					// previous one.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
							              playlist.id);
					localBroadcastManager.sendBroadcast(loadedIntent);
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn the reason from the status name, for example STALE or
					// NOT_FOUND.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
				}
				return;
			}
			
			// A cancel overrides whatever status loadPlaylist set, even FRESH after a full load.
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// A local snapshot of the static field, so the later steps all use one playlist even
			// if the field is reassigned meanwhile.
			Playlist currPlaylist = currentPlaylist;
			if (currPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The source id is kept for the error broadcasts sent after expansion.
			String currentPlaylistID = currPlaylist.id;
			
			// Each of the four extras must name a string-array resource; a missing extra reads as
			// 0.
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
													 0);
			
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving; a null one does not, and savePlaylist then ends
			// with ERROR_SAVING.
			boolean saveAfterExpanding = ("".equals(saveFilename) ? false : 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlaylist.id);
				return;
			} else if (currPlaylist != null) {
				/*
				 * Actually expand the playlist
				 */
				Resources res = this.getResources();
				if (res != null) {
					String[] filesArray;
					String[] titlesArray;
					String[] descriptionsArray;
					String[] trackTypesArray;
					playlistExpander = new Playlist.PlaylistExpander(
												   currPlaylist.id, 
												   currPlaylist.name);
					if (playlistExpander != null) {
						// The four arrays are handed to expand together; their lengths are not
						// compared here.
						filesArray = res.getStringArray(filesResID);
						titlesArray = res.getStringArray(titlesResID);
						descriptionsArray = res.getStringArray(descriptionsResID);
						trackTypesArray = res.getStringArray(trackTypesResID);
						// The new expander gets id and name through its constructor, and creator,
						// info, annotation and image are copied from the snapshot before expand
						// runs.
						Playlist.PlaylistExpander expander = 
											playlistExpander;
						expander.creator = 
								currPlaylist.creator;
						expander.info = 
								currPlaylist.info;
						expander.annotation =
								currPlaylist.annotation;
						expander.image =
								currPlaylist.image;
						playlist = expander.expand(filesArray, 
									                titlesArray, 
									                descriptionsArray, 
									                trackTypesArray).build();
					}
				}
			}
			/*
			 * Now broadcast results
			 */
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistID);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears of the new playlist before the broadcast and before the
				// optional save.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(expandedIntent);
				}
				// Saving runs within the same intent, so its SAVING and then SAVED or ERROR_SAVING
				// statuses follow EXPANDED.
				if (saveAfterExpanding)
					savePlaylist(playlist, saveFilename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistID);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; a null current playlist or an empty filename ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist, 
			  intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			/*
			 * Already handled: onStartCommand() set the cancellation flag.
			 */
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
		// while the worker is still busy with an earlier intent; super still queues the cancel
		// intent, which then reaches the empty branch in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// stopSelf() asks the service to stop, and onDestroy also cancels any loader or
			// expander that is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
