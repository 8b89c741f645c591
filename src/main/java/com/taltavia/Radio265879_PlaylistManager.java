/*
 * Runs playlist load, expand and save requests as an IntentService, so request intents are handled
 * one at a time on a worker thread, while cancel intents are acted on at once from onStartCommand.
 * Each step records a PlaylistStatus both in the status field and in private shared preferences,
 * so static helpers such as isLoading can read progress through any ContextWrapper. Outcomes are
 * announced through LocalBroadcastManager with actions under ACTION_PREFIX. A successful load or
 * expansion becomes the static current playlist and is passed to AudioService. Expanding works
 * from the current playlist, so a load or setCurrentPlaylist must come first, and a save can
 * follow an expansion when the intent asks for it.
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

public class Radio265879_PlaylistManager extends IntentService {

	private static final String COMPONENT_NAME = Radio265879_PlaylistManager.class.getSimpleName();
	
	private static final String ACTION_PREFIX = "com.taltavia.Radio265879.PlaylistManager." ;
	
	private static final String SHARED_PREFS_FILENAME = "com.taltavia.Radio265879.PlaylistManager" ;
	
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" ;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" ;
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" ;
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" ;
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR" ;
	
	/**
	 * Requests read by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand, and its queued
	 * copy does nothing in onHandleIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
	
	private static final String DATA_PREFIX = "com.taltavia.PlaylistManager." ;
	
	/**
	 * Extra keys use DATA_PREFIX, not ACTION_PREFIX, so senders and receivers must take keys from
	 * these constants rather than rebuild them.
	 */
	private static final String EXTRA_FILENAME = DATA_PREFIX + "extra.FILENAME" ;
	private static final String EXTRA_MAX_AGE_MS = DATA_PREFIX + "extra.MAX_AGE_MILLISECS" ;
	private static final String EXTRA_STATUS = DATA_PREFIX + "extra.STATUS" ;
	private static final String EXTRA_PLAYLIST_ID = DATA_PREFIX + "extra.PLAYLIST_ID" ;
	
	/**
	 * String-array resource ids, each read with default 0, whose four arrays are handed together
	 * to the expander.
	 */
	private static final String EXTRA_FILES_RESID = DATA_PREFIX + "extra.FILES_RES_ID" ;
	private static final String EXTRA_TITLES_RESID = DATA_PREFIX + "extra.TITLES_RES_ID" ;
	private static final String EXTRA_DESCS_RESID = DATA_PREFIX + "extra.DESCRIPTIONS_RES_ID" ;
	private static final String EXTRA_TYPES_RESID = DATA_PREFIX + "extra.TRACK_TYPES_RES_ID" ;
	private static final String EXTRA_SAVE_AFTER_EXPANDING = DATA_PREFIX + "extra.SAVE_AFTER_EXPANDING" ;
	
	/**
	 * 1000 x 60 x 60 x 24 = 86,400,000 ms. This value is used only when a load intent has no
	 * EXTRA_MAX_AGE_MS, and createLoadIntent always sets that extra to 0.
	 */
	private static final long DEFAULT_MAX_AGE_MS = 1000L * 60L * 60L * 24L ; 	// a day

	/**
	 * These are volatile because onStartCommand and onDestroy cancel them on the main thread while
	 * onHandleIntent uses them on the worker thread. savePlaylist also replaces loader with a
	 * saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader ;
	private volatile Playlist.PlaylistExpander expander ;

	private LocalBroadcastManager broadcaster ;
	
	/**
	 * Broadcasts copy this status's name, so each path sets it before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;

	/**
	 * Static, so it outlives a service instance and is shared with getCurrentPlaylist callers. It
	 * is written by setCurrentPlaylist and by the loaded and expanded broadcasts.
	 */
	static private Playlist currentPlaylist ;
	
	/**
	 * Set by a cancel intent and checked by load and expand after their work.
	 */
	private volatile boolean cancelled ;
	
	// ---------------------------------------------------------------------

	public static String getActionPrefix() { return ACTION_PREFIX; }

	// ---------------------------------------------------------------------
	
	public Radio265879_PlaylistManager() { 
		// IntentService uses this name for its worker thread.
		super(COMPONENT_NAME) ; 
	}

	// ---------------------------------------------------------------------
	
	static Intent createLoadIntent( Context c, String playlistFilename ) {
		
		Intent result = new Intent( ACTION_LOAD, null, c, Radio265879_PlaylistManager.class) ;
		
		result.putExtra( EXTRA_FILENAME,  playlistFilename ) ;
		// A max age of 0 skips the staleness test in loadPlaylist, so any readable saved playlist
		// counts as fresh.
		result.putExtra( EXTRA_MAX_AGE_MS, 0l ) ;

		return result ;
		
	}
	
	// ---------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast method can use it.
		broadcaster = LocalBroadcastManager.getInstance( this ) ; 
	}
	
	// ----------------------------------------------------------------------

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	// ----------------------------------------------------------------------
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents in turn, so a cancel handled only in onHandleIntent would
		// wait behind the running load or expand. Acting here sets the flags the worker checks.
		boolean cancel = intent != null && ACTION_CANCEL.equals( intent.getAction() ) ;
		if( cancel ) {
			cancelled = true ;
			if( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
			if( expander != null ) expander.cancel() ;
			stopSelf() ;
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// ---------------------------------------------------------------------

	@Override
	public void onDestroy() {
		if( status != PlaylistStatus.SAVING ) {	// a save in progress is left to finish
			if( loader != null && ( loader.isPending() || loader.isRunning() ) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
			}
		}
		// A running or pending expansion is cancelled whatever the status.
		if( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel() ;
		}
		super.onDestroy();
	}

	// ---------------------------------------------------------------------

	private void setStatus( PlaylistStatus status ) {
		this.status = status ;
		persistStatus( SHARED_PREFS_KEY_STATUS, status ) ;
	}

	// ---------------------------------------------------------------------

	private void persistStatus( String key, PlaylistStatus status ) {
		SharedPreferences prefs = getSharedPreferences( SHARED_PREFS_FILENAME, Context.MODE_PRIVATE ) ;
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit() ;
			if( editor != null ) {
				editor.putString( key, status.name() ) ;
				// commit writes before returning, so readStatus sees the new status as soon as
				// setStatus ends.
				editor.commit() ;
			}
		}
	}
		
	// ---------------------------------------------------------------------

	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus currentStatus = readStatus( context ) ;
		// EXPANDING counts as loading here and as saving in isSaving.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING ;
	}
	
	// ---------------------------------------------------------------------

	static boolean isExpanding( ContextWrapper context ) { return readStatus( context ) == PlaylistStatus.EXPANDING ; }
	
	// ----------------------------------------------------------------------------

	static boolean isSaving( ContextWrapper context ) {
		PlaylistStatus currentStatus = readStatus( context ) ;
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING ;
	}
	
	// ---------------------------------------------------------------------

	private static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN ;
		SharedPreferences prefs = context.getSharedPreferences( SHARED_PREFS_FILENAME, Context.MODE_PRIVATE ) ;
		// With no stored key the result stays UNKNOWN. Stored values are enum names written by
		// persistStatus, which valueOf maps back.
		if( prefs != null && prefs.contains( SHARED_PREFS_KEY_STATUS ) ) {
			result = PlaylistStatus.valueOf( prefs.getString( SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) ) ;
		}
		return result ;
	}
	
	// ---------------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		
		long maxPlaylistAgeMs ;
		String filename ;
		
		if( intent != null ) {
			
			String action = intent.getAction() ;

			if( ACTION_LOAD.equals( action ) ) {
				// LOADING is stored first. loadPlaylist replaces it with FRESH, STALE, NOT_FOUND
				// or ERROR_LOADING, and leaves it as it is when the loader is cancelled or fails.
				setStatus( PlaylistStatus.LOADING ) ;
				filename = intent.getStringExtra( EXTRA_FILENAME ) ;
				maxPlaylistAgeMs = intent.getLongExtra( EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS ) ;
				if( filename != null && ! "".equals( filename ) ) {
					Playlist result = loadPlaylist( filename, maxPlaylistAgeMs ) ;
					// A cancel wins over any result, even a loaded one, and is reported as
					// CANCELLED_LOADING through the error broadcast.
					if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
						broadcastError( filename, null ) ;
						return ;
					}
					if( result != null ) {
						broadcastPlaylistLoaded( filename, result ) ;
					} else {
						// The not-loaded broadcast carries the status left by loadPlaylist, so
						// receivers can tell STALE from NOT_FOUND or a read error.
						broadcastPlaylistNotLoaded( filename ) ;
					}
				} else {
					// A null or empty filename is an error and never creates a loader.
					setStatus( PlaylistStatus.ERROR_LOADING ) ;
					broadcastError( filename, null ) ;
				}
			} else if( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING ) ;
				Playlist expanded = null ;
				// Expansion extends the static current playlist; with none set it fails at once
				// with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist ;
				if( playlist == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
					broadcastError( null, null ) ;
					return ;
				}
				String playlistId = playlist != null ? playlist.id : null ;
				boolean save = false ;
				int filesResId = intent.getIntExtra( EXTRA_FILES_RESID, 0 ) ;
				int titlesResId = intent.getIntExtra( EXTRA_TITLES_RESID, 0 ) ;
				int descsResId = intent.getIntExtra( EXTRA_DESCS_RESID, 0 ) ;
				int typesResId = intent.getIntExtra( EXTRA_TYPES_RESID, 0 ) ;
				String filename2 = intent.getStringExtra( EXTRA_FILENAME ) ;
				// A save after expansion needs the boolean extra and a filename that is not empty.
				// savePlaylist makes the final filename checks.
				save = ! "".equals( filename2 ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ;
				// A cancel that arrives before expansion starts ends here with
				// CANCELLED_EXPANDING.
				if( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
					broadcastError( null, playlist != null ? playlist.id : null ) ;
					return ;
				} else if( playlist != null ) {
					Resources res = getResources() ;
					if( res != null ) {
						// Each request gets a new expander in the field, so cancel and onDestroy
						// reach the current one.
						expander = new Playlist.PlaylistExpander( playlist.id, playlist.name ) ;
						if( expander != null ) {
							String[] filenames = res.getStringArray( filesResId ) ;
							String[] titles = res.getStringArray( titlesResId ) ;
							String[] descriptions = res.getStringArray( descsResId ) ;
							String[] types = res.getStringArray( typesResId ) ;
							expander.fileBase = playlist.fileBase ;
							expander.descriptionBase = playlist.descriptionBase ;
							expander.titleBase = playlist.titleBase ;
							expander.typeBase = playlist.typeBase ;
							expanded = expander.expand( filenames, titles, descriptions, types ).build() ; 
						}
					}
				}
				// A cancel that arrives while expand runs is reported as CANCELLED_EXPANDING, and
				// any built playlist is dropped.
				if( expander != null && expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
					broadcastError( null, playlistId ) ;
					return;
				}
				if( expanded != null ) {
					// The order is: status EXPANDED, AudioService notified, then the broadcast,
					// which makes the playlist current. An optional save follows, which moves the
					// status on to SAVING and then to SAVED or ERROR_SAVING.
					setStatus( PlaylistStatus.EXPANDED ) ;
					AudioService.onPlaylistExpanded( expanded ) ;
					if( expanded != null ) broadcastPlaylistExpanded( expanded ) ;
					if( save ) {
						savePlaylist( expanded, filename2 ) ;
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
					broadcastError( null, playlistId ) ;
				}
			} else if( ACTION_SAVE.equals( action ) ) {
				// Saves the current playlist as it stands. A null playlist or a missing filename
				// ends in ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING ) ;
				Playlist playlist = currentPlaylist ;
				filename = intent.getStringExtra( EXTRA_FILENAME ) ;
				savePlaylist( playlist, filename ) ;
			} else if( ACTION_CANCEL.equals( action ) ) {
				// cancelling is handled in onStartCommand
			}
		}
		
	}

	// ---------------------------------------------------------------------

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist ;
	}
	
	// ---------------------------------------------------------------------

	private Playlist loadPlaylist( String filename, long maxPlaylistAgeMs ) {
		Playlist result = null ;
		loader = new Playlist.PlaylistLoader() ;
		if(	loader != null ) {
			try {
				// now is read before load runs, so the time spent loading does not add to the age.
				long now = System.currentTimeMillis() ;
				loader.load( this, filename ) ;
				// A cancelled or failed load returns null and leaves the status unchanged.
				if( loader.isCancelled() || loader.hasFailed() ) return null ;
				// Example: now 10,000 and timestamp 4,000 give an age of 6,000. With a max age of
				// 5,000 the playlist is STALE and null is returned. A timestamp later than now
				// gives a negative age, which is also STALE.
				long age = now - loader.timestamp ;
				if( maxPlaylistAgeMs > 0 && ( age < 0 || age > maxPlaylistAgeMs ) ) {
					setStatus( PlaylistStatus.STALE ) ;
				} else {
					// A fresh playlist is built, marked FRESH and passed to AudioService before
					// the loaded broadcast.
					result = loader.getPlaylist(this) ;
					setStatus( PlaylistStatus.FRESH ) ;
					AudioService.onPlaylistLoaded( result ) ;
				}
			} catch( FileNotFoundException fnf ) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND ) ;
			} catch( IOException ioe ) {
				ioe.printStackTrace() ;
				setStatus( PlaylistStatus.ERROR_LOADING ) ;
			}
		}
		return result ;
	}

	// ---------------------------------------------------------------------

	private void savePlaylist( Playlist playlist, String filename ) {
		boolean broadcastSuccess = false ;
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to the error branch below.
		if( playlist != null && filename != null && ! "".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING ) ;
			// The loader field now holds this saving loader, which onDestroy leaves running while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist ) ;
			if( loader == null ) return ;
			try {
				loader.save( this, filename ) ;
				broadcastSuccess = true ;
				setStatus( PlaylistStatus.SAVED ) ;
				broadcastPlaylistSaved( filename ) ;
			} catch( IOException ioe ) {
				ioe.printStackTrace() ;
			}
		}
		if( ! broadcastSuccess ) {
			setStatus( PlaylistStatus.ERROR_SAVING ) ;
			broadcastError( filename, null ) ;
		}
	}

	// ---------------------------------------------------------------------

	private void broadcastPlaylistLoaded( String filename, Playlist playlist ) {
		if( playlist != null ) {
			Intent intent = new Intent() ;
			intent.setAction( BROADCAST_PLAYLIST_LOADED ) ;
			intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
			// currentPlaylist is assigned before sendBroadcast is called, so getCurrentPlaylist
			// already returns it at that point.
			currentPlaylist = playlist ;
			// Receivers get the filename and playlist id, and they read the playlist itself
			// through getCurrentPlaylist.
			intent.putExtra( EXTRA_FILENAME, filename ) ;
			intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id ) ;
			broadcaster.sendBroadcast( intent ) ;

		}
	}

	// ---------------------------------------------------------------------

	private void broadcastPlaylistNotLoaded( String filename ) {
		Intent intent = new Intent() ;
		intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED ) ;
		intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		// The status name tells receivers why nothing was loaded.
		intent.putExtra( EXTRA_STATUS, status.name() ) ;
		intent.putExtra( EXTRA_FILENAME, filename ) ;
		broadcaster.sendBroadcast( intent ) ;		
	}

	// ---------------------------------------------------------------------

	private void broadcastPlaylistExpanded( Playlist playlist ) {
		if( playlist != null ) {
			Intent intent = new Intent() ;
			intent.setAction( BROADCAST_PLAYLIST_EXPANDED ) ;
			intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
			// As with a load, the expanded playlist becomes current before receivers are told.
			currentPlaylist = playlist ;
			intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id ) ;
			broadcaster.sendBroadcast( intent ) ;
		}
	}
	
	// ---------------------------------------------------------------------

	private void broadcastPlaylistSaved( String filename ) {
		Intent intent = new Intent() ;
		intent.setAction( BROADCAST_PLAYLIST_SAVED ) ;
		intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		intent.putExtra( EXTRA_FILENAME, filename ) ;
		broadcaster.sendBroadcast( intent ) ;
	}

	// ---------------------------------------------------------------------

	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent() ;
		intent.setAction( BROADCAST_ERROR ) ;
		intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		// Status is always included. Filename and playlist id are added only when non-null, so
		// receivers must allow for either to be absent.
		intent.putExtra( EXTRA_STATUS, status.name() ) ;
		if( filename != null ) intent.putExtra( EXTRA_FILENAME, filename ) ;
		if( playlistId != null ) intent.putExtra( EXTRA_PLAYLIST_ID, playlistId ) ;
		broadcaster.sendBroadcast( intent ) ;
	}

	// ---------------------------------------------------------------------

}
