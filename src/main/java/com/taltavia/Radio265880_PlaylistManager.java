/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Successful loads and expansions are also
 * passed to AudioService. Every status change goes both to a volatile field and to private
 * SharedPreferences, so the static isExpanding-style helpers can read it without a service
 * instance. The static currentPlaylist links the actions: a successful LOAD stores it, EXPAND
 * reads and replaces it, and SAVE writes it, so EXPAND and SAVE need a prior LOAD or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, where it can flag a
 * loader or expander that is still running.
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

public class Radio265880_PlaylistManager extends IntentService {
	
	public static final String ACTION_PREFIX =
			"com.taltavia.Radio265880.PlaylistManager.";
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String ACTION_PLAYLIST_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR =
			BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String ACTION_PLAYLIST_SAVED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	// Extras use a prefix without the "Radio265880." part
	private static final String EXTRA_PREFIX =
			"com.taltavia.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus keeps it equal to the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The main thread cancels loader and expander while the worker thread uses them; savePlaylist
	 * also reuses loader for its save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the loaded playlist outlives any one service instance and is visible to the
	 * static getters. It is null until a load succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Radio265880_PlaylistManager() {
		super("Radio265880_PlaylistManager");
	}
	
	
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without that extra
	 * falls back to 24 hours in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Radio265880_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns null when the file is missing, unreadable, stale, failed or cancelled. Each case
	 * except a cancelled loader sets a matching status; a cancelled loader leaves LOADING for
	 * onHandleIntent to replace with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the age
					// exceeds the limit and the result is STALE. A timestamp in the future gives a
					// negative age and is also stale, while maxAgeMillis 0 accepts any age.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the stored status rather than the field, so any component holding a ContextWrapper can
	 * ask without reaching the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus checkStatus = readStatus(contextWrapper);
		return checkStatus == PlaylistStatus.LOADING || checkStatus == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
	 * error broadcast. The playlist is wrapped in a new loader only to reuse its save routine.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,  null);
	}
	
	
	/**
	 * commit writes synchronously, so once this returns, readStatus from another component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(final String field, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.taltavia.Radio265880.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored and readStatus turns it back with valueOf, so renaming a
				// PlaylistStatus constant makes valueOf throw IllegalArgumentException for an old
				// name already stored.
				editor.putString(field, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell failures apart by EXTRA_STATUS, for example ERROR_SAVING versus
	 * CANCELLED_EXPANDING; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errIntent = new Intent();
		errIntent.setAction(Radio265880_PlaylistManager.ACTION_ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra(Radio265880_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) errIntent.putExtra(Radio265880_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) errIntent.putExtra(Radio265880_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(Radio265880_PlaylistManager.ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Radio265880_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.taltavia.Radio265880.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio265880_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Radio265880_PlaylistManager.EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAge = intent.getLongExtra(Radio265880_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A CANCEL that arrived during load wins over the load result: it is reported
					// as CANCELLED_LOADING even when a playlist came back.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						Intent loadedIntent = null;
						
						if (playlist != null) {
							loadedIntent = new Intent();
							loadedIntent.setAction(Radio265880_PlaylistManager.ACTION_PLAYLIST_LOADED);
							
							if (playlist != null) {
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored only on success, so a failed load keeps the previous
								// playlist for a later EXPAND or SAVE.
								currentPlaylist = playlist;
								loadedIntent.putExtra(Radio265880_PlaylistManager.EXTRA_FILENAME, filename);
								loadedIntent.putExtra(Radio265880_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							}
						} else {
							loadedIntent = new Intent();
							loadedIntent.setAction(Radio265880_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
							// receivers learn why nothing was loaded.
							loadedIntent.putExtra(Radio265880_PlaylistManager.EXTRA_STATUS, status.name());
							loadedIntent.putExtra(Radio265880_PlaylistManager.EXTRA_FILENAME, filename);
						}
						if (loadedIntent != null) broadcastManager.sendBroadcast(loadedIntent);
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Radio265880_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Without a playlist from an earlier LOAD or setCurrentPlaylist, the outer else
				// reports ERROR_EXPANDING with a null id.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					
					// All four ids default to 0 when absent, and getStringArray then throws
					// Resources.NotFoundException, so callers must pass every id.
					int filesResId = intent.getIntExtra(Radio265880_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Radio265880_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Radio265880_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Radio265880_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio265880_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set savePlaylist
					// still runs and ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(Radio265880_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist extendedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The constructor takes only id and name, so the remaining metadata is
							// copied from the source playlist before expanding.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								extendedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building because ACTION_CANCEL can cancel the expander from
					// the main thread while expand runs.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported before expanding.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (extendedPlaylist != null) {
							// The order is status, then AudioService, then the broadcast, then an
							// optional save that moves status on to SAVING and then SAVED or
							// ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(extendedPlaylist);
							if (extendedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(Radio265880_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one, so a later SAVE
								// writes the expanded version.
								currentPlaylist = extendedPlaylist;
								expandedIntent.putExtra(Radio265880_PlaylistManager.EXTRA_PLAYLIST_ID, extendedPlaylist.id);
								
								broadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding) savePlaylist(extendedPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Radio265880_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Radio265880_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Radio265880_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the playlist being saved, so it is not cancelled
		// here and the save is left alone.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
