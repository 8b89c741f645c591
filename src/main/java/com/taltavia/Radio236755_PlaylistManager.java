/*
 * Runs as an IntentService whose worker thread handles load, expand and save requests for a
 * playlist, one intent at a time, and reports each outcome as a local broadcast. Progress is kept
 * in a volatile status field and mirrored to shared preferences by setStatus, so the static status
 * queries read the last committed status even when no service instance exists. A static current
 * playlist links the steps: a successful load or expansion stores it, and expand and save read it.
 * Cancel intents are intercepted in onStartCommand on the main thread, which flags the instance
 * and cancels the active loader or expander.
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

public class Radio236755_PlaylistManager extends IntentService {
	/**
	 * Matches the start of every action and broadcast string used below.
	 */
	public static String getActionPrefix() {
		return "com.taltavia.Radio236755.PlaylistManager.";
	}

	/**
	 * Static, so it outlives any one service instance and is shared with other code in the process
	 * through the getter and setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these fields in onHandleIntent while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age limit is above zero; without this extra, onHandleIntent would use its 24-hour default.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(
				"com.taltavia.Radio236755.PlaylistManager.action.LOAD",
				null, context, Radio236755_PlaylistManager.class);

		loadIntent.putExtra(
				"com.taltavia.PlaylistManager.extra.FILENAME",
				filename);
		loadIntent.putExtra(
				"com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return loadIntent;
	}

	/* Notifications */

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.taltavia.Radio236755.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.taltavia.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name tells receivers which step failed; the filename and playlist id are
	 * added only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();

		intent.setAction("com.taltavia.Radio236755.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.taltavia.PlaylistManager.extra.STATUS",
				status.name());

		if (filename != null) {
			intent.putExtra(
					"com.taltavia.PlaylistManager.extra.FILENAME",
					filename);
		}

		if (playlistId != null) {
			intent.putExtra(
					"com.taltavia.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/* Status and status management */

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the persisted status rather than the instance field, so they report the
	 * last value committed by whichever intent ran most recently.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		saveStatus("STATUS", status);
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are missing; a stored value is always an
	 * enum name written by saveStatus.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.taltavia.Radio236755.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String value = sharedPrefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());

				status = PlaylistStatus.valueOf(value);
			}
		}
		return status;
	}

	private void saveStatus(final String preferenceName,
			final PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.taltavia.Radio236755.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				// commit writes synchronously, so the new status is stored before the worker
				// continues and any readStatus call after that point sees it.
				editor.commit();
			}
		}
	}

	/* Actions */

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		// Returns a playlist only when the loader neither failed nor was cancelled and the file is
		// fresh; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left
		// at LOADING when the loader failed or was cancelled.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so the age is measured from the moment loading began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Stale when older than maxAgeMillis, or when the timestamp lies in the future
					// (negative age). With 86,400,000 ms (24 h), a file modified 90,000,000 ms ago
					// is STALE and null is returned.
					final long millisecondsSince = now
							- loader.timestamp;
					if (maxAgeMillis > 0
							&& (millisecondsSince < 0 || millisecondsSince > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The audio service learns of the playlist here, before onHandleIntent
						// stores it as current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * playlist is wrapped in a new loader that performs the write.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader field means onDestroy sees this saving loader, and it
			// leaves it running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * IntentService needs a no-argument constructor; the name is given to its worker thread.
	 */
	public Radio236755_PlaylistManager() {
		super("Radio236755_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// All broadcasts go through this manager, so they stay inside the app process and none can
		// be sent before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, while a pending or running load is marked
		// cancelled; a busy expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending() == true)) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Each branch first sets an in-progress status so the static queries see it, then reports its
	 * result by broadcast; CANCEL intents also arrive here but have already been acted on.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.taltavia.Radio236755.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.taltavia.PlaylistManager.extra.FILENAME");
				// The 24-hour default is 86,400,000 ms and applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(
						"com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a playlist that loaded just
					// before a cancel is discarded and CANCELLED_LOADING is reported instead.
					if (cancelled
							|| ((loader != null && loader.isCancelled()) || (expander != null && expander
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {

							Intent intent1 = new Intent();

							intent1.setAction("com.taltavia.Radio236755.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist get this playlist.
							setCurrentPlaylist(playlist);

							intent1.putExtra(
									"com.taltavia.PlaylistManager.extra.FILENAME",
									filename);
							intent1.putExtra(
									"com.taltavia.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);

							broadcastManager.sendBroadcast(intent1);
						}
					} else {
						// Reached without cancellation when loadPlaylist returned null; the status
						// extra carries the reason, for example STALE or NOT_FOUND.
						Intent intent1 = new Intent();

						intent1.setAction("com.taltavia.Radio236755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra(
								"com.taltavia.PlaylistManager.extra.STATUS",
								status.name());
						intent1.putExtra(
								"com.taltavia.PlaylistManager.extra.FILENAME",
								filename);

						broadcastManager.sendBroadcast(intent1);
					}
				}
			} else if ("com.taltavia.Radio236755.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the static current playlist; the intent carries no
				// playlist of its own.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;

					// The four array resource ids default to 0 when absent, so callers must supply
					// all of them.
					int filesResId = intent.getIntExtra(
							"com.taltavia.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(
							"com.taltavia.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descrResId = intent.getIntExtra(
							"com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent
							.getStringExtra("com.taltavia.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because an empty string never equals null,
					// but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(
									"com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion starts ends the request here without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id and name of the current playlist, copies
							// its url, title, description and track types, and builds the new
							// playlist from the four resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								final Resources res = resources;
								final String[] filenames = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descrResId);
								final String[] trackTypes = 
								        res.getStringArray(trackTypesResId);

								final Playlist.PlaylistExpander pe = expander;
								pe.url =
								        playlist.url;
								pe.title =
								        playlist.title;
								pe.description =
								        playlist.description;
								pe.trackTypes = playlist.trackTypes;
								expandedPlaylist = pe.expand(filenames,
										titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over any playlist it may have built.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told first, then the expanded playlist replaces the
						// current one and is broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {

							Intent intent1 = new Intent();

							intent1.setAction("com.taltavia.Radio236755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(expandedPlaylist);
							intent1.putExtra(
									"com.taltavia.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);

							broadcastManager.sendBroadcast(intent1);
						}
						// Saving runs in the same worker call, so receivers get PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
       broadcastError(null, playlistId);
					}
				}
			} else if ("com.taltavia.Radio236755.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever playlist is current; savePlaylist sets SAVING again or replaces
				// it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				final String filename = intent
						.getStringExtra("com.taltavia.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ("com.taltavia.Radio236755.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
	 * request is still running on the worker; the intent is still passed on to the superclass.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.taltavia.Radio236755.PlaylistManager.action.CANCEL"
					.equals(action)) {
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

		return super.onStartCommand(intent, flags, startId);
	}
}
