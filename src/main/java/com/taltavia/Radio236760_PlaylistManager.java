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
 * Service that loads, expands and saves the playlist in the background.
 */
public class Radio236760_PlaylistManager extends IntentService {
	
	/**
	 * Action that indicates this service should load the playlist.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/**
	 * Action that indicates this service should expand the playlist.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	/**
	 * Action that indicates this service should save the playlist.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Action that indicates this service should cancel its tasks.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Action that indicates the playlist was loaded.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Action that indicates the playlist was not loaded.
	 */
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Action that indicates the playlist was expanded.
	 */
	protected static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Action that indicates the playlist was saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Action that indicates that an error occurred.
	 */
	private static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Extra specifying the filename to use.
	 */
	private static final String EXTRA_FILENAME =
		"com.taltavia.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra specifying the maximum age for the playlist cache.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra specifying whether to save the playlist after expansion.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra specifying the ID of the playlist.
	 */
	protected static final String EXTRA_PLAYLIST_ID =
		"com.taltavia.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra specifying the resource ID of the files array to expand.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.taltavia.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Extra specifying the resource ID of the titles array to expand.
	 */
	private static final String EXTRA_TITLES_RES_ID =
		"com.taltavia.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra specifying the resource ID of the descriptions array to expand.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra specifying the resource ID of the track types array to expand.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra carrying the status of this playlist manager.
	 */
	protected static final String EXTRA_STATUS =
		"com.taltavia.PlaylistManager.extra.STATUS";
	
	/**
	 * Name of the SharedPreferences file for this class.
	 */
	private static final String PREFS_NAME = "com.taltavia.Radio236760.PlaylistManager";
	
	/**
	 * Key for the status SharedPreference.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Status of this playlist manager.
	 */
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader used for loading and saving. Cancelled by onDestroy()
	 * and onStartCommand().
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Indicates whether the user cancelled this service.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Expander. Cancelled by onDestroy() and onStartCommand().
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Broadcast manager for this context.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
     * Constructs a new {@link Radio236760_PlaylistManager} instance.
     */
    public Radio236760_PlaylistManager() {
        // The name passed to IntentService becomes the name of its worker thread, where
        // onHandleIntent runs one intent at a time.
        super("Radio236760_PlaylistManager");
    }
    
    /**
     * Gets an intent to load a playlist.
     * 
     * @param context A context
     * @param filename The name of the playlist file
     * @return An intent that causes this service to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio236760_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A maximum age of 0 turns off the age check in loadPlaylist, so this intent accepts a
    	// cached playlist of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	return intent;
    }
    
	/**
	 * Loads the specified playlist file.
	 * @param filename	The filename of the current playlist
	 * @param maxAgeMillis	The maximum age of the current playlist
	 * @return	The loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long currentTimeMillis = 0;
		long ageMillis = 0;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is measured from the time taken before loading. A negative age, from
					// a timestamp in the future, counts as stale unless the age check is off.
					ageMillis = currentTimeMillis - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and an age of 90000000, the status
					// becomes STALE and null is returned.
					if (maxAgeMillis <= 0 || 
							(ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Get the string used to prefix action names.
	 * 
	 * @return A string used to prefix action names.
	 */
	public static String getActionPrefix() {
		// Used by static field initializers, so it must stay static and must not depend on
		// instance state.
		return "com.taltavia.Radio236760.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.
	 * @param playlist	The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio236760_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to the specified file.
	 * @param playlist	The playlist to save
	 * @param filename	The name of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast playlist save
					broadcastPlaylistSaved(filename);
					// Returning here keeps the error path below for failures only.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast error
		broadcastError(filename, null);
	}
	
	/**
	 * Sets and stores the status of this playlist manager.
	 * @param newStatus	The new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds this instance's broadcasts. The stored copy lets the static is...()
		// checks read the status from any context.
		status = newStatus;
		saveStatus(PREFS_KEY_STATUS, newStatus);
	}
	
	/*
	 * Methods for broadcasting
	 */
	
	/**
	 * Broadcast that the specified filename was saved.
	 * @param filename	The filename of the playlist that was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		// Set the action for a successful save
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		
		// Set the category of the intent
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add extra data to the intent
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Saves the status of this playlist manager.
	 * @param key	The SharedPreferences key indicating what value to save
	 * @param status	The most recent status of this playlist manager
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		
    		if (prefsEditor != null) {
    			prefsEditor.putString(key, status.name());
    			// commit() writes synchronously, so a status read right after setStatus sees the
    			// new value.
    			prefsEditor.commit();
    		}
    	}
	}
	
	/**
	 * Broadcast the specified error.
	 * @param filename The filename of the playlist on which the error occurred (if any)
	 * @param playlistId The ID of the playlist that caused the error (if any)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		// Set the action for an error
		intent.setAction(BROADCAST_ERROR);
		
		// Set the category of the intent
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add extra data to the intent
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns whether the playlist is currently loading or expanding.
	 * @param context The calling context
	 * @return Whether the playlist is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the status of the playlist manager.
	 * @param context The calling context
	 * @return The status of the playlist manager
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
        if (prefs != null) {
        	if (prefs.contains(PREFS_KEY_STATUS)) {
        		// valueOf throws IllegalArgumentException if the stored name matches no
        		// PlaylistStatus constant, so stored names must keep matching the constants.
        		status = PlaylistStatus.valueOf(
        				prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        
        return status;
	}
    
    @Override
	public void onCreate() {
		super.onCreate();
		
		// Must run before any intent is handled, because every broadcast method uses
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// A loader that is neither loading nor saving is left as it is.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Cancel expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Returns without a status change or broadcast when there is no intent.
		if (intent == null) return;
		
		String action = intent.getAction();
		
		Playlist playlist = null;
		String filename = "";
		String playlistId = "";
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the default limit is 86400000 ms, which is 24 hours.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation from any source reports CANCELLED_LOADING, overwriting FRESH even
				// when a playlist was loaded. In that case currentPlaylist is not replaced.
				if (!cancelled && 
						(loader == null || !loader.isCancelled()) && 
						(expander == null || !expander.isCancelled()) ) {
					
					if (playlist != null) {
						
						if (playlist != null) {
							Intent newIntent = new Intent();
							// Set the action for a successful load
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							// Set the category of the intent
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before broadcasting, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							// Add extra data to the intent
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							// Broadcast
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						Intent newIntent = new Intent();
						// Set the action for a failed load
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						// Set the category of the intent
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Add extra data to the intent
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						// Broadcast
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {		
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				playlistId = sourcePlaylist.id;
				// Resource IDs default to 0, and getStringArray(0) throws
				// Resources.NotFoundException, so all four array extras must be supplied.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename counts as present here. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean hasFilename = (!"".equals(filename));
				boolean saveAfterExpanding = 
						(hasFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// cancelled is never reset, so after a cancel every later expand handled by this
				// instance ends here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.creator = sourcePlaylist.creator;
							currentExpander.info = sourcePlaylist.info;
							currentExpander.location = sourcePlaylist.location;
							currentExpander.image = sourcePlaylist.image;
							playlist = currentExpander.
									expand(files, titles, descriptions, trackTypes).
									build();
						}
					}
				}
				
				// An expander cancelled during expand() takes precedence over any playlist it
				// returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent newIntent = new Intent();
						// Set the action for a successful expansion
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						// Set the category of the intent
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before broadcasting so receivers reading getCurrentPlaylist get
						// the expanded playlist.
						currentPlaylist = playlist;
						// Add extra data to the intent
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Broadcast
						broadcastManager.sendBroadcast(newIntent);
					}
					
					// On success, the status goes from EXPANDED to SAVING and then to SAVED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// With no current playlist, the save reports ERROR_SAVING.
			playlist = currentPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent may still be running
				// on the worker thread. This is why cancelled, loader and expander are volatile.
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels anything still running.
				stopSelf();
			}
		}
		
		// The super call queues the intent for onHandleIntent. Without it, no action would be
		// handled at all.
		return super.onStartCommand(intent, flags, startId);
	}

}
