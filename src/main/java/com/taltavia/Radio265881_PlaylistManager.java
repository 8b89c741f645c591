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
 * 
 * IntentService that handles loading, expanding and saving playlists.
 *
 */
public class Radio265881_PlaylistManager extends IntentService {

	/**
	 * The status of the PlaylistManager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * This Loader is used to read and write playlist files.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * This Expander is used to expand a Playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The flag is TRUE once a CANCEL action has been received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Intents sent from this PlaylistManager will be broadcasted to its Receivers.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Contains intent constants.
	 */
	private static final String ACTION_PREFIX = "com.taltavia.";
	
	/**
	 * This label goes into every action name and the preferences file name. Changing it orphans
	 * the stored status and stops receivers that match the old action strings.
	 */
	public static final String APP_LABEL = "Radio265881";

	/**
	 * Prefix of the extras (they don't contain APP_LABEL).
	 */
	private static final String EXTRA_PREFIX = ACTION_PREFIX + "PlaylistManager.extra.";

	/**
	 * Returns the Intent constant prefix + APP_LABEL + . PlaylistManager.
	 */
	public static String getActionPrefix() {
		
		// This yields "com.taltavia.Radio265881.PlaylistManager.", so
		// ACTION_LOAD ends in ".PlaylistManager.action.LOAD". Extras use EXTRA_PREFIX, which
		// leaves out APP_LABEL.
		return ACTION_PREFIX + APP_LABEL + ".PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The main Playlist being currently handled by this Radio.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Returns this app's currently active Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		
		// Static, so it outlives a destroyed service instance for as long as the process lives. It
		// is written by LOAD and EXPAND and read by EXPAND and SAVE.
		return currentPlaylist;
	}
	
	/**
	 * Saves a new currentPlaylist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		
		currentPlaylist = playlist;
	}


	/**
	 * Returns a loading intent for a playlist with the given filename.
	 * 
	 * @param context    Will be the receiver of this Intent.
	 * @param filename   The relative name of the file to be loaded.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		
		// Create a new Intent to load the playlist:
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio265881_PlaylistManager.class);
		
		// Add data:
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check off. Without this extra, onHandleIntent falls back to a one-day
		// limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);    // 0: no age limit for the file
		
		return intent;
	}


	/**
	 * Loads the XML file from internal storage and returns the Playlist or NULL on error.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		
		Playlist playlist = null;
		
		// Create a new PlaylistLoader:
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		// The reference time is taken before reading, so time spent reading is not counted as file
		// age.
		try {
			// Remember the current UTC time:
			final long tooOldTime = System.currentTimeMillis();
			
			// Start loading the Playlist:
			loader.load(this, filename);   // throws FileNotFoundException / IOException

			// Have we been cancelled?
			if (loader.isCancelled() || loader.hasFailed()) {
				// A failed load reports ERROR_LOADING. A cancelled one stays LOADING here, and
				// onHandleIntent sees the cancelled loader and reports CANCELLED_LOADING.
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Now compare the file's time with the current time:
			final long timeDiffInMilliSecs = tooOldTime - loader.timestamp;

			// Do we have a file age limit?
			if (maxAgeMilliSecs > 0) {
				// If the negative (file in future?) or too large, return an error:
				if (timeDiffInMilliSecs < 0 || timeDiffInMilliSecs > maxAgeMilliSecs) {
					// Example: with a limit of 86,400,000 ms, a file written 25 hours ago gives a
					// difference of 90,000,000 and is STALE. A timestamp later than now gives a
					// negative difference and is also STALE.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			
			// This Playlist's File has the right age, so build a playlist object from it:
			playlist = loader.getPlaylist(this);
			// FRESH is set before AudioService is handed the playlist. The LOADED broadcast
			// follows only after this method returns.
			setStatus(PlaylistStatus.FRESH);
			
			// Hand the loaded Playlist to the AudioService:
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (final FileNotFoundException f) {
			// This catch has to come before IOException, because FileNotFoundException is its
			// subclass and the later catch would be unreachable.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		
		return playlist;
	}

	
	private static final java.lang.String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final java.lang.String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final java.lang.String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final java.lang.String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final java.lang.String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final java.lang.String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final java.lang.String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Creates a blank, anonymous Service.
	 */
	public Radio265881_PlaylistManager() {
		
		super("Radio265881_PlaylistManager");
	}


	/**
	 * Returns true if we had a past playlist expansion attempt and that was in progress.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		
		// This reads the persisted status, so it also reflects an earlier service instance,
		// including one killed mid-run.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	

	private static final java.lang.String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	
	public static final java.lang.String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Returns TRUE if we have a past load attempt and it was in progress.
	 */
	static boolean isLoading(final ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, and isSaving() counts it as saving too.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	
	private static final java.lang.String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final java.lang.String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Returns true if this PlaylistManager is currently saving.
	 */
	static boolean isSaving(final ContextWrapper context) {
		
		// Regular saves are indicated by Status, but when saves happen automatically after Expanding, another status is used:
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	private static final java.lang.String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";


	/**
	 * Reads the last PlaylistStatus from the preferences file of the PlaylistManager.
	 */
	static private PlaylistStatus readStatus(final ContextWrapper context) {
		
		// Return UNKNOWN if the status isn't available.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Try to load our past status:
		final SharedPreferences statusPreferences = context.getSharedPreferences(ACTION_PREFIX + APP_LABEL + ".PlaylistManager", Context.MODE_PRIVATE);
		if (statusPreferences != null) {

			// If the preferences exist, then get the stored status:
			if (statusPreferences.contains("STATUS")) {
				
				// Make sure the value converts to a PlaylistStatus:
				final String stored = statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf() throws if the stored text is not a constant name. saveStatus() only
				// ever writes name(), so renaming a constant breaks reading values stored earlier.
				status = PlaylistStatus.valueOf(stored);
			}
		}
		
		return status;
	}


	@Override
	public void onCreate() {
		
		super.onCreate();

		// Create the Broadcaster:
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {

		// Stop any loading:
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				// Loading is stopped only when not SAVING, so a write that is in progress runs to
				// completion.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Stop any expansion:
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		
		// onHandleIntent() is called on the worker Thread of this IntentService.

		if (intent != null) {
			final String action = intent.getAction();
			
			// Load playlists from internal storage:
			if (ACTION_LOAD.equals(action)) {
				// Save a "loading" status:
				setStatus(PlaylistStatus.LOADING);
				
				// Extract this Intent's extras for the Playlist loading:
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This applies only when the sender
				// set no age extra.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// An empty or null filename fails before any file access. The ERROR broadcast then
				// has no filename extra.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
		
				// Load the playlist:
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// If we have been cancelled, or if the Loader or Expander was cancelled, then return a CANCELLED signal.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					// Cancellation is checked before the null result, so a cancelled load sends
					// ERROR, not NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If the Playlist we got is valid, then broadcast it:
				if (playlist != null) {
					if (playlist != null) {
						// Send an Intent back to our Activity indicating whether we succeeded or failed:
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Save this new currentPlaylist, and put the filename in the Intent
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					return;
				}

				// If our Playlist wasn't loaded:
				if (playlist == null) {
					// Send an Intent back to our Activity indicating whether we succeeded or failed:
					final Intent broadcastIntent = new Intent();
					// The status extra is whatever loadPlaylist() left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Put the status and original filename in the Intent
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			// Next, expand Playlists to full playlists:
			else if (ACTION_EXPAND.equals(action)) {
				// Save an "expanding" status:
				setStatus(PlaylistStatus.EXPANDING);

				// Retrieve the main playlist to be expanded:
				final Playlist playlist = currentPlaylist;
				// The ID is captured before expanding so that error broadcasts can name the
				// playlist even when expansion yields nothing.
				final String originalPlaylistID = (playlist != null) ? playlist.id : null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Extract the resource IDs of the arrays containing all its AudioItems:
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// Each of the four ID extras must be supplied. 0 is not a valid resource ID, so
				// getStringArray() throws Resources.NotFoundException.
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// Also extract the flag for saving our playlist:
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename disables the flag. A null filename still reads it, and
				// savePlaylist() then reports ERROR_SAVING.
				final boolean saveOnceCompleted = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				
				// Make sure we haven't been cancelled:
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					// If we have a valid playlist then expand it:
					if (playlist != null) {
						// Create a Resources object to access the AudioItem arrays:
						final Resources resources = getResources();
						if (resources != null) {
							// Create a PlaylistExpander:
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// Now retrieve all four resource arrays for the playlist:
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								
								// Copy this Playlist's properties to the Expander:
								expander.creator = playlist.creator;
								expander.annotation = playlist.annotation;
								expander.info = playlist.info;
								expander.image = playlist.image;
								
								// Now expand our playlist from the resource arrays and finish it:
								expanded = expander.expand(
										filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
				}
				
				// Has the expansion been cancelled?:
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistID);
					return;
				}

				// If our Playlist was EXPANDED:
				if (expanded != null) {
					// AudioService receives the expanded playlist, which also becomes
					// currentPlaylist.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Hand the expanded Playlist to the AudioService:
					AudioService.onPlaylistExpanded(expanded);

					// Send an Intent back to our Activity indicating whether we succeeded or failed:
					if (expanded != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Update the currentPlaylist:
						setCurrentPlaylist(expanded);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// Now, save the Playlist if applicable:
					if (saveOnceCompleted) {
						// Saving runs only after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVING and SAVED.
						savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistID);
				}
			}
			// Save Playlists to internal storage:
			else if (ACTION_SAVE.equals(action)) {
				// Save an "saving" status:
				setStatus(PlaylistStatus.SAVING);
				
				// Extract the playlist and the filename:
				final Playlist playlist = currentPlaylist;
				// With no current playlist or no filename, savePlaylist() reports ERROR_SAVING.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the given playlist:
				savePlaylist(playlist, filename);
			}
			// Cancel LOADING, EXPANDING or SAVING process on Thread:
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, cancelling is handled in onStartCommand():
			}
		}
	}


	/**
	 * Saves the given Playlist to the given filename.
	 * 
	 * @param playlist   The given Playlist to be saved.
	 * @param filename  The filename without its path info.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// Did we receive good data?
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			// Save a "saving" status:
			setStatus(PlaylistStatus.SAVING);
	
			// Create a Loader:
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				// The loader built from the playlist is kept in the field, so onDestroy() sees the
				// SAVING status and leaves it running.
				loader.save(this, filename);   // throws IOException

				// We've finished saving the playlist:
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
				// will set the Status below.
			}
		}

		// Save an "error" status for our savePlaylist() (helper) call:
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for bad input and for a failed write alike. The filename may be null here.
		broadcastError(filename, null);
	}


	/**
	 * Sets our PlaylistManager status to the given value.
	 */
	private void setStatus(final PlaylistStatus status) {
		
		// This field is volatile because onStartCommand() and onDestroy() read it from the main
		// thread. The preferences copy serves the static is...() checks.
		this.status = status;

		// Save the status, both in memory and in the preferences:
		saveStatus("STATUS", status);
	}


	/**
	 * Sends an Intent to our Activity that the playlist has been saved.
	 * 
	 * @param filename  The optional filename sent to this PlaylistManager.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		
		// Send an Intent back to our Activity indicating that this playlist has been saved:
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}


	/**
	 * Writes the last PlaylistStatus to the preferences file of the PlaylistManager.
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		
		// Try to store the status:
		final SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX + APP_LABEL + ".PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {

			// If we were able to open the Preferences file for writing:
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Save the PlaylistStatus as a String:
				editor.putString(key, value.name());
				// commit() writes synchronously on the worker thread, so readStatus() sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}


	/**
	 * Broadcasts an error together with the current status.
	 * 
	 * @param filename     The optional input filename sent to the PlaylistManager.
	 * @param playlistName The optional ID of the Playlist.
	 */
	private void broadcastError(final String filename, final String playlistName) {
		
		// Send an Intent back to our Activity to indicate that an error has occurred:
		final Intent broadcastIntent = new Intent();
		// The status extra holds the value set just before each call, which tells the error kinds
		// apart.
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Include the error and the optional filename:
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		// Include the error and the optional PlaylistID:
		if (playlistName != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}


	/**
	 * Handles the CANCEL action of this IntentService.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		// onHandleIntent() is always called only after this method has returned:
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel anything that might be active:
			if (ACTION_CANCEL.equals(action)) {
				// This is only ever set to true, so it lasts for this service instance. A new
				// instance starts with false.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel the expansion:
				if (expander != null) {
					// The worker thread may be inside expand() right now, which is why the
					// expander and loader fields are volatile.
					expander.cancel();
				}
				
				// Stop the Service as quickly as possible:
				stopSelf();
			}
		}

		// The super call still queues the CANCEL intent, which then reaches the empty CANCEL
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
