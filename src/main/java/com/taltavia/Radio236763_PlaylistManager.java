/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from the current one plus four string-array resources
 * and may then call savePlaylist, and SAVE writes the current playlist. The static currentPlaylist
 * carries results between these commands. Every status change passes through setStatus, which
 * stores its name in private SharedPreferences so the static isLoading/isExpanding/isSaving
 * queries work without a service instance. ACTION_CANCEL is handled in onStartCommand so that it
 * can reach work that is already running.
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

public class Radio236763_PlaylistManager extends IntentService {
	
    private static final String LOG_TAG = "com.taltavia.Radio236763.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.taltavia.PlaylistManager";

    /**
     * Commands and broadcasts share this prefix; for example, the load command becomes LOG_TAG +
     * ".action.LOAD".
     */
    private static final String ACTION_PREFIX = LOG_TAG + ".";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * These broadcasts are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED
    		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED
			= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED
			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED
			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public  static final String ACTION_ERROR
    		= ACTION_PREFIX + "broadcast.ERROR";
    
    public static final String EXTRA_FILENAME
    		= EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS
    		= EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
    		= EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID
    		= EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS_NAME
    		= EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_TITLES_RESOURCE_ID
    		= EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RESOURCE_ID
    		= EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID
    		= EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID
    		= EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    

    /**
     * readStatus and saveStatus must use this same file name and key, or the static queries fall
     * back to UNKNOWN.
     */
    static final String SHAREDPREF_NAME = LOG_TAG;
    static final String SHAREDPREF_STATUS_KEY = "STATUS";
	
	/**
	 * This field is static, so it is shared by every service instance and by callers. LOAD and
	 * EXPAND write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Gets the current playlist.
	 * 
	 * @return
	 * returns the setting set via method setCurrentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */																																	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * broadcastManager is assigned in onCreate, and every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, which is why they are volatile.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Only ACTION_CANCEL sets this flag, and no code here clears it, so it stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;
    /**
     * status mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * Static method for creating the Intent for the ACTION_LOAD command.
	 * This method is preferable to building your own Intent for loading,
	 * because this method sets all the required extra arguments.
	 * 
	 * @param context
	 * the Context in which to create the Intent
	 * @param filename
	 * the name of the playlist file to be loaded
	 * 
	 * @return
	 * returns the Intent to use for carrying out the ACTION_LOAD
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// The explicit component class makes sure the intent reaches this service.
		Intent intent = new Intent(Radio236763_PlaylistManager.ACTION_LOAD,
				null, context, Radio236763_PlaylistManager.class);
		intent.putExtra(Radio236763_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any
		// age is accepted. An intent without this extra defaults to one day instead.
		intent.putExtra(Radio236763_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    public Radio236763_PlaylistManager() {
        super("Radio236763_PlaylistManager");
    }
    
    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the cache age
     * is acceptable. In every other case it returns null, with the status set to explain why.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMillisecs) {
    	playlistLoader = new PlaylistLoader();
    	
   	    Playlist loadedPlaylist = null;
   	    
   	    if (playlistLoader == null) {
	   	    return loadedPlaylist;
   	   	}

   		try {

   			// The time is captured before loading, so the age is measured from when the request
   			// started.
   			long currentTime = System.currentTimeMillis();

   	    	playlistLoader.load(this, filename);
    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
   				// For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms old,
   				// cacheAge exceeds the limit and the status becomes STALE with a null result. A
   				// future timestamp gives a negative age and is also stale.
   				long cacheAge = currentTime - playlistLoader.timestamp;
   				if (maxCacheAgeMillisecs > 0L && (cacheAge < 0L
   						|| cacheAge > maxCacheAgeMillisecs)) {
   					setStatus(PlaylistStatus.STALE);
   				}
   				else {
    				// This is the only path that returns a non-null playlist, and it also passes
    				// that playlist to AudioService.
    				loadedPlaylist = playlistLoader.getPlaylist(this);
   					setStatus(PlaylistStatus.FRESH);
   					AudioService.onPlaylistLoaded(loadedPlaylist);
   				}
   			}
   			else if (playlistLoader.hasFailed()) {
   				setStatus(PlaylistStatus.ERROR_LOADING);
   			}
   		}
    	catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
   		
   		return loadedPlaylist;
    }
    
    public static String getActionPrefix() {
    	return Radio236763_PlaylistManager.ACTION_PREFIX;
    }
    
    /**
     * Both failure paths report ERROR_SAVING through broadcastError. Replacing playlistLoader here
     * is why onDestroy checks for SAVING before cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
		}
    	playlistLoader = new PlaylistLoader(playlist);
    	
	    if (playlistLoader == null) {
		   	    return;
	   	}

   		try {

       		playlistLoader.save(this, filename);
       		setStatus(PlaylistStatus.SAVED);
       		broadcastPlaylistSaved(filename);
   		}
   		catch (IOException ioe) {
   			ioe.printStackTrace();
   			setStatus(PlaylistStatus.ERROR_SAVING);
   			broadcastError(filename, null);
   		}
    }
    

   /**
    * The in-memory field is updated first, then the status is persisted so other components can
    * read it through readStatus.
    */
   private void setStatus(PlaylistStatus status) {
	   	this.status = status;
	   	saveStatus(SHAREDPREF_STATUS_KEY, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
	       
	   	Intent intent = new Intent();
	   	intent.setAction(Radio236763_PlaylistManager.ACTION_PLAYLIST_SAVED);
	   	intent.addCategory(Intent.CATEGORY_DEFAULT);
	   	intent.putExtra(Radio236763_PlaylistManager.EXTRA_FILENAME, filename);    
	   	broadcastManager.sendBroadcast(intent);
   }
	    
    private void saveStatus(String key, PlaylistStatus status) {
		// commit writes synchronously on the worker thread, so the new status is visible to
		// readers once it returns.
		SharedPreferences sharedPREF = getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);

			if (sharedPREF != null) {
    			SharedPreferences.Editor editor = sharedPREF.edit();
    			if (editor != null) {
    				editor.putString(key, status.name());
    				editor.commit();
    			}
    		}
	}
	
    /**
     * The status name tells receivers which failure occurred; the filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
	       
	   	Intent intent = new Intent();
	   	intent.setAction(Radio236763_PlaylistManager.ACTION_ERROR);
	   	intent.addCategory(Intent.CATEGORY_DEFAULT);    
	   	intent.putExtra(Radio236763_PlaylistManager.EXTRA_STATUS_NAME,
	   					status.name());
	   	if (filename != null) {
	   		intent.putExtra(Radio236763_PlaylistManager.EXTRA_FILENAME,
	   						filename);
	   	}
	   	if (playlistId != null) {
	   		intent.putExtra(Radio236763_PlaylistManager.EXTRA_PLAYLIST_ID,
	   						playlistId);
	   	}
	   	broadcastManager.sendBroadcast(intent);
    }
	
    /**
     * isExpanding, isLoading and isSaving read the persisted status, so they need only a Context.
     * During EXPANDING, all three return true.
     */
    static boolean isExpanding(ContextWrapper context) {
    	boolean result = false;

    	if (readStatus(context) == PlaylistStatus.EXPANDING) {
    		result = true;
    	}

    	return result;
    }

    static boolean isLoading(ContextWrapper context) {
    	boolean result = false;

    	PlaylistStatus status = readStatus(context);
    	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
    		result = true;
    	}

    	return result;
    }

    static boolean isSaving(ContextWrapper context) {
    	boolean result = false;

    	PlaylistStatus status = readStatus(context);
    	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
    		result = true;
    	}

    	return result;
    }
	 
    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
   		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPREF = context.getSharedPreferences(SHAREDPREF_NAME
				, Context.MODE_PRIVATE);

			if (sharedPREF != null && sharedPREF.contains(SHAREDPREF_STATUS_KEY)) {
				String valueOfStatus = sharedPREF.getString(SHAREDPREF_STATUS_KEY
						, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(valueOfStatus);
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
    	// The loader is left alone while a save is in progress so the write can finish. A pending
    	// or running expander is always cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order the intents were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
       	if (intent != null) {
    		final String action = intent.getAction();
            
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// defaults to one day
    			final long maxCacheAgeMillisecs = intent.getLongExtra
    					(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			
    			// A null or empty filename fails early with ERROR_LOADING, and no loader is
    			// created.
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    	    		broadcastError(filename, null);
    				return;
    			}
    			
    			Playlist loadedPlaylist = loadPlaylist(filename, maxCacheAgeMillisecs);
    			    			
    			// Cancellation takes precedence over the result. The expander check also covers an
    			// expander left over from an earlier EXPAND on this instance.
    			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
    					|| (playlistExpander != null && playlistExpander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    			}
    			else if (loadedPlaylist != null) {
    				if (loadedPlaylist != null) {
    			   	    Intent responseIntent = new Intent();
    		    	   	responseIntent.setAction
    		    	   			(ACTION_PLAYLIST_LOADED);
    		    	   	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);    
    		    	   	// currentPlaylist is set before sending the broadcast, so receivers can
    		    	   	// fetch the playlist through getCurrentPlaylist.
    		    	   	setCurrentPlaylist(loadedPlaylist);
    		    	   	responseIntent.putExtra(EXTRA_FILENAME, filename);    
    		    	   	responseIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);    
    		    	   	broadcastManager.sendBroadcast(responseIntent);
    			    }
    			}
    			else {
    		    	   	Intent responseIntent = new Intent();
    		    	   	responseIntent.setAction
    		    	   			(ACTION_PLAYLIST_NOT_LOADED);
    		    	   	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);    
    		    	   	// The status name separates STALE, NOT_FOUND, ERROR_LOADING, and LOADING
    		    	   	// left by a cancelled loader.
    		    	   	responseIntent.putExtra(EXTRA_STATUS_NAME, status.name());
    		    	   	responseIntent.putExtra(EXTRA_FILENAME, filename);    
    		    	   	broadcastManager.sendBroadcast(responseIntent);
    			}

            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);

           	   	Playlist basePlaylist = getCurrentPlaylist();
           	   	String playlistId = basePlaylist != null ? basePlaylist.id : null;
            	// All four resource ids are required: a missing extra defaults to 0, which is not
            	// a valid resource id, so getStringArray throws Resources.NotFoundException.
            	final int titlesResId = intent.getIntExtra
        		(EXTRA_TITLES_RESOURCE_ID, 0);
            	final int filesResId = intent.getIntExtra
            			(EXTRA_FILES_RESOURCE_ID, 0);
            	final int descriptionsResId = intent.getIntExtra
        		(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
            	final int trackTypesResId = intent.getIntExtra
            			(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A save is requested only when the flag is set and the filename is not the empty
            	// string.
            	final boolean saveToCache = !"".equals(filename)
            			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	Playlist playlist = null;

            	// The cancel flag is checked before any expansion work starts.
            	if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);    				
    				return;
    			}
            	else if (basePlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
            	else {
                	Resources resources = getResources();
                	if (resources != null) {
                    	// The expander takes the id and name in its constructor and the other
                    	// metadata from the base playlist. It then expands the four arrays, which
                    	// are passed in parallel.
                    	playlistExpander =
                    			new PlaylistExpander(basePlaylist.id, basePlaylist.name);
                	
                    	if (playlistExpander != null) {
                        	String[] filenames = resources.getStringArray(filesResId);
                        	String[] titles =  resources.getStringArray(titlesResId);
                        	String[] descriptions =  resources.getStringArray(descriptionsResId);
                        	String[] trackTypes =  resources.getStringArray(trackTypesResId);
                        	
                        	playlistExpander.description = basePlaylist.description;
                        	playlistExpander.author = basePlaylist.author;
                        	playlistExpander.imageUrl = basePlaylist.imageUrl;
                        	playlistExpander.category = basePlaylist.category;
                        	playlist = playlistExpander.expand(filenames, titles, descriptions,
                        			trackTypes).build();
                    	}
                	}
            	}

            	// A cancellation during expand wins over any playlist produced.
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);    				
    			}
    			else if (playlist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				// AudioService receives the expanded playlist, which also becomes the current
    				// playlist below.
    				AudioService.onPlaylistExpanded(playlist);
    				
    	   	    	if (playlist != null) {
    	   	    		Intent responseIntent = new Intent();
    		    	   	responseIntent.setAction
    		    	   			(ACTION_PLAYLIST_EXPANDED);
    		    	   	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);    
    		    	   	setCurrentPlaylist(playlist);    		    	   	
    		    	   	responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);    
    		    	   	broadcastManager.sendBroadcast(responseIntent);
    		       	}
    		       	
    	   	    	// The save runs after the broadcast, so the final persisted status becomes
    	   	    	// SAVED or ERROR_SAVING rather than EXPANDED.
    	   	    	if (saveToCache) {
    		       		savePlaylist(playlist, filename);
    		       	}
    			}
    			else {
           	   		setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    			}

            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
        	} else if (ACTION_SAVE.equals(action)) {
        		// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
        		// ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	if (intent != null) {
    		final String action = intent.getAction();    
            
    		// onStartCommand runs on the main thread before the intent is queued, so cancelling
    		// here reaches a loader or expander that is busy on the worker thread. stopSelf then
    		// leads to onDestroy, which cancels again.
    		if (ACTION_CANCEL.equals(action)) {
           	   	cancelled = true;
           	   	if (playlistLoader != null) {
           	   		playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
           	   	}
           	   	if (playlistExpander != null) {
           	   		playlistExpander.cancel();
           	   	}
           	   	stopSelf();
            }
    	}

    	// super queues the intent for onHandleIntent, including CANCEL, which then falls into the
    	// empty branch there.
    	int result = super.onStartCommand(intent, flags, startId);

    	return result;
    }
}
