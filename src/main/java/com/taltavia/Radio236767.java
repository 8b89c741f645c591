/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * an AudioCacheService keeps per-track download state. onCreate builds the playlist straight from
 * resource arrays, or asks Radio236767_PlaylistManager to load a saved one; that answer arrives
 * later through PlaylistManagerReceiver. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes both bindings and the three registrations. The playlist
 * field, audioService and cacheService are shared by the receivers, the service connections and
 * the click and menu handlers, so the handlers check them for null before use. Automatic playback
 * on launch waits until both the playlist and the audio service are present, whichever arrives
 * second.
 */
package com.taltavia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's selection and context-menu callbacks, so taps and long presses on rows
 * come back here as playlist indexes. It also acts as the click listener for the playback control
 * buttons.
 */
public class Radio236767 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

	static private boolean enabled = true;

	/**
	 * Shuffle and repeat modes are kept in this named preferences file under PLAYLIST_MODE and
	 * REPEAT_MODE. This is separate from the activity's own getPreferences file, which holds list
	 * position and player state.
	 */
	private SharedPreferences getPreferencesForAudio() {
		return this.getSharedPreferences("com.taltavia.AudioActivity",
				Context.MODE_PRIVATE);
	}



	// ------------------------------------------------------------------------
	// Lifecycle
	// ------------------------------------------------------------------------

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio236767_activity_title);

        // The playback controls are inflated into the music_controls stub. Passing NO_ID as the
        // inflated id leaves the radio_controls root with its own id instead of giving it a
        // replacement one.
        ViewStub controlsStub = (ViewStub) findViewById(com.taltavia.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Each control button is looked up only if not already cached, and gets this activity as
        // listener so onClick can dispatch on the view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(com.taltavia.R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the list, so the RecyclerView can skip measuring itself again
        // when the adapter contents change.
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // -1 marks the accent colour as not yet read; the value is later passed to
        // AppInfo.getAppName when building share text.
        if (themeColor == -1)
            themeColor = AppInfo.getAccentColor(this);

        // Set when the restored state has the track-info dialog open or a track-info fetch
        // pending; either case forces the playlist load below to use a maximum age of 0.
        boolean needRefresh = false;
        // The keys read here must match those written in onSaveInstanceState, including the
        // spelling LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRefresh = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                needRefresh = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is pushed back into the title view, and setTrackTitle records
            // it in statusText again.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If this instance was started by a notification or has saved
        // instance state, don't start playing automatically.

        Intent intent = this.getIntent();
        // initialLoadPending is true only for a fresh launch that did not come from the
        // notification. While it stays true, track 0 starts at the first moment both the playlist
        // and the audio service exist, in either refreshTrackList or onServiceConnected.
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack names a track to start; -1, the default, means none was requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        initialLoadPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the playlist is either expandable, and then
        // loaded asynchronously by the manager, or built here directly from the resource arrays.
        if (!Radio236767_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio236767_track_types, R.array.Radio236767_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu; onCreateOptionsMenu removes that
                // item when this flag is false.
                refreshPending = true;

                // 86400000 ms is 24 hours. Restoring with the track-info dialog open or a fetch
                // pending sends 0 instead. The value travels as the MAX_AGE_MILLISECS extra of the
                // load request.
                long maxAge = !showingTrackInfo && !needRefresh ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.taltavia.Radio236767.PlaylistManager.action.LOAD",
                        null, this, Radio236767_PlaylistManager.class);
                loadIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236767_playlist.json");
                loadIntent.putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // handled by PlaylistManagerReceiver once onStart has registered it.
                startService(loadIntent);
            } else {
                // Build the static playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name, source, repeat mode and class-name id are used in
                // loadPlaylistFromManager, so both ways of building the playlist give it the same
                // identity.
                expander.name = "Radio236767/radio_playlist_10";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        com.taltavia.R.array.Radio236767_track_files, com.taltavia.R.array.Radio236767_track_titles,
                        com.taltavia.R.array.Radio236767_track_descriptions, R.array.Radio236767_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // In a new instance both playlist and audioService are still null here, so with no
                // stored preference getShuffleMode falls through to SEQUENTIAL.
                resourceExpander.order = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();

                // In a new instance audioService is still null here, so refreshTrackList only
                // attaches the adapter and restores the scroll position. The autoplay decision
                // waits for onServiceConnected.
                refreshTrackList();
            }
        } else {
            // On recreation the flags restored from the bundle are kept; only a fresh start
            // recomputes whether the playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio236767_track_types, R.array.Radio236767_track_files);
                // refreshPending follows expandability. If the manager is busy expanding, the
                // spinner request below is only parked in progressPending, because the options
                // menu does not exist yet.
                refreshPending = playlistExpandable;
            }

            // See if PlaylistManager is busy expanding the playlist.
            if (Radio236767_PlaylistManager.isExpanding(this))
                startRefreshIndicator();
        }

        // Let the hardware volume keys control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the contentAdLayout container; onDelayedAdLoad repeats this same call
        // later.
        AdHelper.loadAd(this, (LinearLayout)findViewById(com.taltavia.R.id.contentAdLayout));

        // Record the screen rotation at startup.
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // lastRotation keeps -1 if no default display is returned.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the control colour from the toolbar theme rather than
        // from a supplied colour.
        applyThemeColors(-1);

    }

    /**
     * A single static helper shared by all instances of the activity, consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();



    /**
     * True while the track-info dialog is showing. The dialog's OK and cancel listeners clear it,
     * and it is saved, so a recreated activity refreshes and shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. onPrepareDialog reads it to start the fetch, and it is
     * saved as a parcelable so the fetch can start again after recreation.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Text for the track-info dialog sections; onPrepareDialog hides any section whose string is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared against a track URI by isNewBadHtml, and saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the description scroll view. It is captured in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private boolean playlistExpandable;
    private boolean initialLoadPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Non-null only while the refresh item is in the menu; without it, startRefreshIndicator can
     * only park the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner, which also clears this flag.
     */
    private boolean progressPending;
    private boolean refreshPending;


    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, so it
     * survives in the saved state.
     */
    private String statusText;
    private int toolbarColor;
    int themeColor = -1;

	/**
	 * Pending permission request code and the context menu selection it
	 * belongs to, or -1 if no request is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Both fields are written together by requestStoragePermission and
	 * requestWriteSettingsPermission and reset together once the request resolves. That is why
	 * onActivityResult checks both before replaying the request.
	 */
	private int permissionRequestValue = -1;

    /**
     * Play the playlist item at the given position.
     */
    private void playTrack(int position) {
        // The local playlist moves to the chosen index first, so the list and the service agree on
        // the current track.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item is fetched through the adapter to confirm the position holds a track; without
        // an item or a connected service nothing is played.
        PlaylistAdapter tlAdapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem current = null;
        if (tlAdapter != null)
            current = (AudioItem) tlAdapter.getItem(position);

        if (current != null && audioService != null) {
            // The service is handed this playlist before the play intent, so TRACK_INDEX refers to
            // a position in it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("com.taltavia.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes syncPlaybackUi refresh the title from the
            // service, and makes setTrackTitle look the view up again.
            trackTitleView = null;

            // Bind now if the service isn't bound yet; onServiceConnected()
            // updates the controls.
            if (!serviceBound) {
                // Marking the bind as requested stops onStart from binding a second time before
                // the connection completes.
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Start the circular progress indicator on the refresh icon in the
     * app bar.
     */
    private void startRefreshIndicator() {
        // Before onCreateOptionsMenu has run, refreshMenuItem is null, so the request is parked in
        // progressPending instead.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else
            progressPending = true;
    }

    /**
     * Stop the circular progress indicator on the refresh icon in the
     * app bar.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        // Clearing the pending flag also stops a parked request from starting the spinner when the
        // menu is built later.
        progressPending = false;
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap the playlist into it. Example: autoPlayIndex 2 with a stopped service plays track
     * 2, then clears autoPlayIndex and initialLoadPending. A service paused on this same playlist
     * plays nothing, but both flags are still cleared. With neither flag set the method returns
     * early. With no playlist or no service nothing is cleared, which leaves the decision to
     * onServiceConnected.
     */
    private void refreshTrackList() {
        if (trackList == null)
            return;
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter
                    (this, this, this, playlist, R.layout.audio_list_row_radio236767));
        } else {
            PlaylistAdapter tlAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (tlAdapter != null)
                tlAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            } else if (initialLoadPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            } else
                return;
            initialLoadPending = false;
        }
    }

    private void restoreListPosition() {
        // Reads the per-activity preferences written by saveListPosition; with nothing stored, the
        // list scrolls to position 0.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (listLayoutManager != null)
                listLayoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (listLayoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, as with an empty list or no row
            // fully on screen, is stored as 0.
            int pos = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						// Player state and current index are stored next to the scroll position
						// under playerState and currentTrack. commit writes synchronously, before
						// onPause returns.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
                }
            }
        }
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    static private String getEventName() {
        return "Radio".toLowerCase()+"_event";
    }


    // PlaylistAdapter.OnTrackSelectedListener
    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the playlist index and the group names the action, which is how
     * onContextItemSelected recovers both. An index outside the playlist adds nothing. With the
     * allow flags at their initial values, only the track-info and share entries appear; the
     * ringtone entry would also require hasPhone().
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, MENU_ORDER_TRACK_INFO, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasPhone())
                menu.add(MENU_GROUP_RINGTONE, index, MENU_ORDER_RINGTONE, R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, MENU_ORDER_NOTIFICATION_SOUND, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                menu.add(MENU_GROUP_ALARM_SOUND, index, MENU_ORDER_ALARM_SOUND, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(MENU_GROUP_SHARE, index, MENU_ORDER_SHARE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Codes 1 to 3 serve both as permission request codes and as the action selector in
     * requestStoragePermission and onRequestPermissionsResult. Code 50 marks the return from the
     * write-settings screen in onActivityResult.
     */
    static final int RINGTONE_REQUEST_CODE = 1;
	static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
	static final int ALARM_SOUND_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Request the WRITE_EXTERNAL_STORAGE permission required to
	 * obtain a file path for the ringtone/notification sound/alarm sound.
	 *
	 * @see #onRequestPermissionsResult(int, String[], int[])
	 * @param requestCode    A RINGTONE_REQUEST_CODE, NOTIFICATION_SOUND_REQUEST_CODE
	 *                       ALARM_SOUND_REQUEST_CODE.
	 * @param selectionIndex Which item was selected in the context menu.
	 */
    private void requestStoragePermission(int requestCode, int selectionIndex) {
        // The pending request is stored first, so the dialog buttons and
        // onRequestPermissionsResult, which run later, know which action and track to complete.
        permissionRequestCode = requestCode;
        permissionRequestValue = selectionIndex;
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission. Explain why it is needed if the
            // system asks for it, otherwise request it directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is read here because the parameter is not
                                        // final and cannot be captured. It still holds the code
                                        // stored above unless the request has been reset.
                                        ActivityCompat.requestPermissions(Radio236767.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                            }

                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // We already have permission.
        switch (requestCode) {
            // With the permission already held, the action runs at once. A code other than the
            // three runs nothing but still resets the pending request.
            case RINGTONE_REQUEST_CODE:
                setAsRingtone(selectionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_REQUEST_CODE:
                setAsRingtone(selectionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_REQUEST_CODE:
                setAsRingtone(selectionIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }

    /**
     * Handles the return from the WRITE_SETTINGS settings page where the
     * user may have given the WRITE_SETTINGS permission.
     *
     * @param requestCode One of the xxx_REQUEST_CODE values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings return is handled here. If the permission is now held, the
		// stored request is replayed through requestStoragePermission, which may still ask for
		// storage access; otherwise the pending request is dropped. Example: choosing ringtone
		// without write-settings access opens the settings screen, returns here, then calls
		// requestStoragePermission(1, index). Every request code still reaches super.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestValue != -1)
					requestStoragePermission(permissionRequestCode, permissionRequestValue);
			} else {
				permissionRequestCode = -1;
				permissionRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Controls dispatch on the view id; a null view is ignored.
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            // The service is handed this playlist and told to play its current index, or index 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.taltavia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service performs the step itself.
            // Otherwise only the local current index moves and the list is redrawn, with no
            // playback started.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
            // between the two modes.
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast naming the
            // new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids come from onTrackContextMenu as playlist indexes; -1 marks an item that is not
        // a track entry, and it goes to the base class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
        // starts the actual fetch. The selection counts as handled even when no item is found.
        if (group == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (group) {
            case MENU_GROUP_RINGTONE:
                // Ringtone, notification and alarm entries first need the system write-settings
                // permission and then storage permission. When write-settings is missing, the
                // request goes through the settings screen and resumes in onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(RINGTONE_REQUEST_CODE, index);
                    else
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(NOTIFICATION_SOUND_REQUEST_CODE, index);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, index);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(ALARM_SOUND_REQUEST_CODE, index);
                    else
                        requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, index);
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text comes from describeTrack; an empty result falls back
                            // to listening_to with the app name.
                            String description = describeTrack(audioItem);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            // Downloads the track and plays it once the download completes. The play request is
            // wrapped in a PendingIntent with a fresh request code from IdGenerator.
            // PendingIntents whose intents differ only in extras are otherwise treated as one, so
            // distinct codes keep each download's index, title and playlist extras apart. A second
            // PendingIntent, holding a playlist load request, rides along as PLAYLIST_LOAD_INTENT.
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.taltavia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.taltavia.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.taltavia.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio236767_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.taltavia.extra.TITLE", title);
                        Intent loadIntent = Radio236767_PlaylistManager.createLoadIntent(this, "Radio236767_playlist.json");
                        playIntent.putExtra("com.taltavia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service takes the download directly. Otherwise the same
                        // request goes to AudioCacheService as a DOWNLOAD intent, with AUTOPLAY
                        // set and the PendingIntent attached.
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.taltavia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.taltavia.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Downloads without playing: directly when the cache service is bound, otherwise
            // through a DOWNLOAD intent with AUTOPLAY false. Live streams and items that are not
            // downloadable are skipped.
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.taltavia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else
                            cacheService.downloadFile(audioItem.uri);
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection is ignored.
            case 13:
                // Cancel the download.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Both entries start the selected track the same way a tap on the row does.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the service holds this playlist and the selected row
            // is its current track, so the menu cannot pause some other track.
            case 16:
                // Pause the track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the service's current track, the playback position is reset and the cached
            // position set to 0. For another track, only the cached position is reset, which needs
            // the cache service. The list is redrawn only if something was reset.
            case 18:
                // Reset the track.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                            cacheService.setItemPosition(playlist.getUri(index), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.taltavia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.taltavia.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else
                            cacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * @param requestCode  The request code passed in
     *                     {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The track index comes from permissionRequestValue, stored when the request was made. A
        // cancelled request arrives with empty result arrays and does nothing. The pending request
        // is reset for every code, including those passed to super.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
				break;
            }
			case NOTIFICATION_SOUND_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY, and the method
     * returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false. Example:
     * with lastBadHtml null, URL "x" gives true.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null && !url.equals(lastBadHtml))
            return true;
        return false;
    }

    /**
     * Can be called from the fetch callbacks. The task and item are cleared at once, while the
     * dialog work is posted to the handler made on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one next time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackMetadata.empty() is compared by reference; it is the same value passed in
                    // when a stream is skipped.
                    if (info == null || info == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title, the dialog title becomes the item title, two line
                        // separators and the song, e.g. "Station", a blank line, "Song". An empty
                        // song title leaves just the item title.
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + newline + newline + info.getSongTitle()
                                : item.title;
                        // An online value of 0 selects metadata_status_offline; any other value selects
                        // metadata_status_online.
                        trackInfoShoutcast = getString(info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog builds the dialog through onCreateDialog on first use, then
                    // onPrepareDialog fills its views from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ids passed to showDialog and removeDialog, and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // With no task running, cancelling leaves trackInfoItem set and the dialog
                        // registered.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
				break;
			}
			case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    @SuppressWarnings("unused") int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so the saved state
                                // will not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(@SuppressWarnings("unused") DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
				break;
			default:
                dialog = super.onCreateDialog(id);
				break;
		}
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while showingTrackInfo is set. The artist, album, year,
        // Shoutcast and description sections each show their heading, line and text only when
        // their string is non-empty, and hide all three otherwise. The title falls back to
        // track_has_no_title.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            if (trackInfoView != null) {
				TextView textView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout, once the
                        // content height is known and trackInfoScrollY can be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog also starts the fetch for trackInfoItem. Live streams
            // use CoverLoadTask when isNewBadHtml accepts the URL, and otherwise go straight to
            // showTrackInfo with empty metadata. Other items use AssetTrackInfoTask for bundled
            // assets or MetadataTask for a URI.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        CoverLoadTask task = new CoverLoadTask(new Radio236767TrackDownloadListener(this, item));
                        trackInfoTask = task;
						task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    InfoCallback callback = new Radio236767TrackInfoCallback(this, item);

                    if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
                        try {
                            String location = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist folder when one is set; e.g.
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                                location = folder + '/' + location;
                            AssetFileDescriptor afd = this.getAssets().openFd(location);
							task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Radio236767ShowTrackInfoRunnable(this, item));
                        }
                    } else {
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
                    }
                }

            } else if (handler != null) {
                // With no item to fetch, the progress dialog is removed and a toast says that no
                // track info came. The removal is posted, so it runs after the show in progress
                // has finished.
                handler.post(new Radio236767TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Group ids tell onContextItemSelected which action was chosen, while item ids carry the track
     * index. The order values are all 0, so entries appear in the order they are added.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_ORDER_TRACK_INFO = 0;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_ORDER_RINGTONE = 0;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_ORDER_ALARM_SOUND = 0;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_ORDER_NOTIFICATION_SOUND = 0;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_ORDER_SHARE = 0;

    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE, as on a device
		// without telephony, gives false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings permission, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with code 50, and the answer arrives in onActivityResult. Cancel, back or a
     * tap outside the dialog drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int selectionIndex) {
        permissionRequestCode = requestCode;
        permissionRequestValue = selectionIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.taltavia"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            }
							break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
								break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestValue = -1;
                    }

                });
    }

    private void showPermissionDialog(String explanation,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and switches on the button id; dismissing by back or an
		// outside tap goes to the cancel listener instead.
		new AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item and,
     * for ringtones, a phone; the first failure shows a toast. Only when all checks pass does
     * SetRingtoneService receive the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(int selectionIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selectionIndex))
                    audioItem = playlist.getItem(selectionIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.taltavia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
				break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
				break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
				break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    /**
     * -1 means the control colour is taken from the primary colour of the toolbar theme. If the
     * theme attribute does not resolve, the previous controlColor stays, initially 0xdfffffff.
     * controlTint starts equal to the control colour and is replaced by the theme's accent when
     * the theme resolves.
     */
    private void applyThemeColors(int backgroundColor) {
        if (backgroundColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			if (themeId != 0)
                controlColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, themeId));
        } else
            controlColor = backgroundColor;
        controlTint = controlColor;
		int themeId = ThemeUtils.resolveThemeAttr(this,
				R.attr.toolbar_theme);
		if (themeId != 0)
            controlTint = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, themeId),
                    controlColor);

        ImageView playicon = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and transparency but paints it entirely in the control
        // colour.
        if (playicon != null)
            playicon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseicon = (ImageView)findViewById(R.id.pause);
        if (pauseicon != null)
            pauseicon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(controlColor);
        TextView trackTime = (TextView)findViewById(R.id.time_current);
        if (trackTime != null)
            trackTime.setTextColor(controlColor);
        ImageView stopicon = (ImageView)findViewById(R.id.stop);
        if (stopicon != null)
            stopicon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    private boolean isPlayingThisPlaylist() {
        // Checks only that the service holds a playlist matching this one, not that anything is
        // playing.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds "title (artist, album, year)", leaving out absent parts and the parentheses. It
     * appends the URI for shareable items and wraps the result in listening_to. Example: title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)". Without a title the URI stands
     * alone and gets no shareable suffix; a null item wraps an empty string.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        if (item != null) {
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0)
                    s = item.uri;
            } else {
                s = item.title;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    s = s + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    s = s + ")";
                }
                if (item.isShareable()) {
                    if (s.length() > 0)
                        s = s + " ";
                    s = s + item.uri;
                }
            }
        }
        s = getString(R.string.listening_to, s);
        return s;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio236767_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared parentChecker, given this activity and the name
        // "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities are listed in the activity_000_classes string array.
        return getResources().getStringArray(com.taltavia.R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int controlColor) {
        // -1 means no text colour; any other value becomes the background of the controls bar.
        // controlColor is passed on even when it is -1, which makes applyThemeColors fall back to
        // the toolbar theme.
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout msg = (LinearLayout)findViewById(R.id.music_controls);
            if (msg != null)
                msg.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the app bar with its own icon, or removed when
        // shareMenuShown is false.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item stays only while refreshPending is set. Keeping a reference lets
        // startRefreshIndicator attach the spinner, and a spinner parked in progressPending starts
        // now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container that onCreate filled.
        AdHelper.loadAd(this, (LinearLayout)findViewById(com.taltavia.R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items change the mode but report unhandled, so the base class also sees them.
        // Repeat items are handled only when a playlist exists. Refresh saves the scroll position
        // and then asks the manager to expand the resources again.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.refresh:
                saveListPosition();
                loadPlaylistFromManager();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.share:
                String description = "";
                // Share text prefers the service's now-playing text unless it equals no_track,
                // then appends the current item's URI when that item is shareable. Without a
                // service track, it describes the local current item. An empty result falls back
                // to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentText = audioService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, currentText);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable())
                        description = description.length() > 0 ? description + " " + item1.uri : item1.uri;
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    description = this.describeTrack(playlist.getCurrentItem());
                if (description.length() == 0)
                    description = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                break;
            default:
                handled = false;
        }
        // Unhandled items, the shuffle items among them, go on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The mode goes to both the local and the service playlist and is stored by name. A null or
     * empty toast text, as from the options menu, changes the mode silently.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String toastText) {
        if (playlist != null)
            playlist.order = mode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.order = mode;
        SharedPreferences preferences = getPreferencesForAudio();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences preferences = getPreferencesForAudio();
        // A stored name wins and must be a PlaylistOrder constant, since valueOf throws on any
        // other name. Without one, the order comes from the local playlist, then from the service,
        // and finally defaults to SEQUENTIAL.
        String name = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (name != null)
            mode = Playlist.PlaylistOrder.valueOf(name);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.order;
			else if (audioService != null)
				mode = audioService.getPlaylistOrder();
			else
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
		}
        return mode;
    }

    /**
     * Only the stored preference is read; with none the mode is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPreferencesForAudio();
        String name = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        if (name != null)
            return Playlist.RepeatMode.valueOf(name);
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applied to the service and to the local playlist, then stored for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getPreferencesForAudio();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick flips the time label between VISIBLE and INVISIBLE, which keeps its layout
        // space. labelVisible starts false, so the first tick hides the label. Stopping can leave
        // it hidden, which is why callers set it VISIBLE after stop().
        private boolean labelVisible = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service is playing this playlist; exactly one of the two
        // buttons is visible and the other is GONE.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Set the current state of the audio service in the UI.
     */
    private void syncPlaybackUi() {
        // Acts only when the service holds this playlist. The title is refreshed only when the
        // title view is not cached, and a position of -1 shows 0:00. While playing, any queued
        // progressUpdater is removed before a new one is posted a second later, so a single update
        // chain runs.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTime(TimeFormatter.format(position));
                else
                    setCurrentTime("0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else
                setCurrentTime("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Save current state to the given Bundle, so it can be restored when this
     * instance of the Activity is re-created.
     *
     * @see #onStop()
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The description scroll offset is read from the live dialog only while it is showing; the
        // keys mirror those read in onCreate.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** @see #onPause() */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad is refreshed on restart only for an expandable playlist.
        if (playlistExpandable)
            AdHelper.refresh();
    }

    /** @see #onResume() */
    @Override
    public void onPause() {
        super.onPause();

        // Saving here lets restoreListPosition return to the same row later.
        saveListPosition();

        retainingInstance = false;
    }


    /**
     * Cleanup when this Activity is finished being destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancels any running fetch and drops the item and service references as the activity is
        // torn down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this activity's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist shown in the list. PlaylistManagerReceiver replaces it, and so does
     * onServiceConnected when the service holds a matching instance.
     */
    private Playlist playlist;
	private Playlist.PlaylistLoader loader;
	/**
	 * Found lazily in the Stopped branch of AudioServiceReceiver and cleared in onStop.
	 */
	private SeekBar progressBar;
    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop clear it to force a fresh lookup.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBindRequested is set when bindService is called, and serviceBound when the connection
	 * arrives. onStop unbinds if either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
    private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance is taken from the binder's serviceReference.
			ServiceBinder binder = (ServiceBinder) service;
            Object obj = binder.serviceReference.get();
			audioService = (AudioService) obj;
			serviceBound = true;

            // The UI syncs first, and the time label starts blinking if the service is paused on
            // this playlist.
            syncPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches this one replaces the local instance,
                // so the adapter, the activity and the service share one object. An empty or
                // missing service playlist is given the local one instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter tlAdapter = (PlaylistAdapter)trackList.getAdapter();
                        if (tlAdapter != null)
                            tlAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // As in refreshTrackList, this start checks whether the service is already
                // playing. A requested track takes precedence, and the early return skips
                // the initial-load start.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay is allowed when the service is stopped, or paused on another playlist;
                // a pause on this playlist is left alone. A requested AutoPlayTrack wins over the
                // initial start of track 0, and both flags are cleared whether or not anything
                // plays.
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayIndex >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    initialLoadPending = false;
                    return;
                }
                if (initialLoadPending) {
                    if (mayAutoPlay)
                        playTrack(0);
                    initialLoadPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
	};

	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
            Object obj = binder.serviceReference.get();
			cacheService = (AudioCacheService) obj;
			cacheBound = true;
			// The cache service is pointed at audio_cache.dat and given Radio236767_cache.dat
			// through mergeAndDelete. Since cacheBound is now set, startCacheTask can run if a
			// playlist exists.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio236767_cache.dat");
			startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
			// Clears the loader along with the bound flag.
			loader = null;
        }
	};

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * Created along with the activity on the main thread, so posted work runs there.
	 */
	private final Handler handler = new Handler();

	private int controlColor = 0xdfffffff;
	private int controlTint = 0xdfffffff;
	/**
	 * These gate the ringtone, notification, alarm and share entries, and are checked both when
	 * building the context menu and when handling a choice.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

    private AudioServiceReceiver audioReceiver;
	/**
	 * Ignores every broadcast while the service holds another playlist. STATE_CHANGED updates
	 * title, buttons, blink and progress for the new state, then redraws the list.
	 * POSITION_CHANGED moves the seek bar, if found, and the time label. NOW_PLAYING_TEXT_CHANGED
	 * and ERROR update the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.taltavia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.taltavia.extra.STATE");
                intent.getIntExtra("com.taltavia.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant, since valueOf throws on any
                // other name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Resets progress and time, shows play, stops blinking with the label visible,
                    // and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:

                        syncPlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter tlAdapter = trackList.getAdapter();
                if (tlAdapter != null)
                    tlAdapter.notifyDataSetChanged();
			} else if ("com.taltavia.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.taltavia.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the service is stopped and the title shows a
                // real status, the title is blanked instead of taking the new text. Example:
                // stopped with statusText "Song" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.taltavia.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.taltavia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");
				if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
	}

	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.taltavia.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.taltavia.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Map the service's current playlist state onto the newly loaded
	 * playlist and hand it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Maps the service's current track onto a newly loaded playlist. If the service's playlist
		// is not sameAs the shown one and does not match the new one, the service keeps its own.
		// Otherwise the index is kept when it points at the service's current item; if not, that
		// item is searched for in the new list by identity, then by URI. Example: index -1 with
		// the current item at position 2 in the new list makes 2 current.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
						} else
							currentIndex = -1;
					}
					// Update the "current" item in the playlist.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The service's playback state is copied onto the new playlist, where
				// saveListPosition stores it as playerState.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist with the stored repeat
	 * and shuffle modes, sync it to the service, redraw the list and start the cache sync; a load
	 * also saves the playlist back. PLAYLIST_NOT_LOADED asks for an expansion from resources. A
	 * finished expansion, or an ERROR_EXPANDING status, stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.taltavia.Radio236767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The condition reads "service missing, or service playlist set and not matching".
				// It is evaluated against the old playlist before replacement, so needRestart is
				// true only when a service exists whose playlist is null or matches the shown one.
				boolean needRestart = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist))
					needRestart = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio236767_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();
					startCacheTask();

					savePlaylistToManager();

					if (needRestart) {
						// needRestart is true only with a non-null audioService, so the service
						// can be used here directly.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
			} else if ("com.taltavia.Radio236767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadPlaylistFromManager();
			} else if ("com.taltavia.Radio236767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needRestart = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist))
					needRestart = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio236767_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();
					startCacheTask();

					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }
                }
				stopRefreshIndicator();
			} else if ("com.taltavia.Radio236767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			} else if ("com.taltavia.Radio236767.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.taltavia.PlaylistManager.extra.STATUS");
				if (errorMessage != null) {
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(errorMessage);
					switch (statusEnum) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the disk and with playback, off the main
	 * thread. A kept entry whose file is gone, or whose cache is disabled, loses its keep flag. A
	 * downloaded entry without the flag gains it when the file exists, and falls back to NONE
	 * otherwise. With a service, queued items auto-download, stale PLAYING or STREAMING entries
	 * become STOPPED, and the current song gets PLAYING, STREAMING or PAUSED. The loop checks
	 * isCancelled, so onStop can end it early.
	 */
	final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheTask before execute.
         */
        Radio236767 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistMatched = playlist.matches(activity.audioService.getPlaylist());
					// When the service does not hold this playlist, items are compared against
					// AudioItem.empty() rather than against a real current item.
					AudioItem serviceItem = playlistMatched ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String fromUri = item.uri;
						boolean isCurrentSong = item.matches(serviceItem);
						if (activity.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							if (cacheItem.keep) {
								boolean cacheAvailable = cacheEnabled && activity.cacheFileExists(cacheItem.filePath);
								if (!cacheAvailable) {
									activity.cacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheAvailable = cacheEnabled && activity.cacheFileExists(cacheItem.filePath);
								if (cacheAvailable) {
									activity.cacheService.setItemFlag(fromUri, true);
								} else {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							if (autoCache && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLive())
									activity.cacheService.downloadFile(item.uri);
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
									(!playlistMatched || !isCurrentSong)) {
								activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if (playlistMatched && isCurrentSong) {
							if (activity.audioService.isPlaying()) {
								CacheItem.CacheState status = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
								activity.cacheService.setItemStatus(fromUri, status);
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String fromUri = item.uri;
						if (activity.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							if (cacheItem.keep) {
								boolean cacheAvailable = cacheEnabled && activity.cacheFileExists(cacheItem.filePath);
								if (!cacheAvailable) {
									activity.cacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheAvailable = cacheEnabled && activity.cacheFileExists(cacheItem.filePath);
								if (cacheAvailable) {
									activity.cacheService.setItemFlag(fromUri, true);
								} else {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// Reports whether any entry changed, which decides whether onPostExecute redraws the
			// list.
			return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Redraws only for an uncancelled run that changed something, and only while the list
			// exists.
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

        @Override
        protected final void onCancelled() {
        }
	}
	private CacheSyncTask cacheTask;

	/**
	 * Parks a playlist built with only name, order, repeat mode and id with the manager. It then
	 * asks the manager to expand the resource arrays and save the result to the playlist file. The
	 * answer comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
	 */
	private void loadPlaylistFromManager() {
		Intent intent = new Intent("com.taltavia.Radio236767.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio236767_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio236767/radio_playlist_10";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio236767_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.taltavia.PlaylistManager.extra.FILES_RES_ID", com.taltavia.R.array.Radio236767_track_files);
		intent.putExtra("com.taltavia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio236767_track_titles);
		intent.putExtra("com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.taltavia.R.array.Radio236767_track_descriptions);
		intent.putExtra("com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.taltavia.R.array.Radio236767_track_types);
		intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236767_playlist.json");
		intent.putExtra("com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshIndicator();
	}

	/**
	 * Hands the shown playlist to the manager through setLoadedPlaylist before the SAVE request is
	 * started.
	 */
	private void savePlaylistToManager() {
		Intent intent = new Intent("com.taltavia.Radio236767.PlaylistManager.action.SAVE",
				null, this, Radio236767_PlaylistManager.class);
		intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", "Radio236767_playlist.json");
		Radio236767_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Updates the progress bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the seek bar, if found, and the time label from the service position, with
            // -1 showing 0:00. While playing, it reposts itself one second later on whichever of
            // the two views it used.
            if (audioService != null) {
                int time = 0;

				if (progressBar != null) {
					time = audioService.getPosition();
					if (time != -1) {
                        progressBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
					} else {
                        progressBar.setProgress(time);
                        setCurrentTime("0:00");
					}
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                } else {
                    time = audioService.getPosition();
					if (time != -1) {
                        setCurrentTime(TimeFormatter.format(time));
					} else {
                        setCurrentTime("0:00");
					}
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Rotation recorded by onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;

    /**
     * One-shot request taken from AutoPlayTrack, reset to -1 once used.
     */
    private int autoPlayIndex = -1;

    private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

    private void setTrackTitle(String title) {
        statusText = title;
		if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
            trackTitleView.setText(title);
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise checks that the
	 * service's path for the name exists on disk.
	 */
	private boolean cacheFileExists(String cacheFile) {
		return cacheService != null && cacheFile != null && cacheFile.length() > 0
				&& new File(cacheService.getFilePath(cacheFile)).exists();
	}

	// Starts the cache task once the cache service and the playlist are both there, unless it runs.
	private void startCacheTask() {
		// Called from both the cache connection and the playlist receivers, so whichever of
		// service and playlist arrives second starts the sync. The status check keeps two tasks
		// from running at once.
		if (cacheBound && playlist != null
				&& (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	@Override
	public void onStart() {
        super.onStart();
        // Read from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
		// The bind flags stop a second bind when onStart runs again before the first connection
		// arrives.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.taltavia.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.taltavia.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // Receivers are registered only when not already present, and onStop unregisters and nulls
        // them, so each start registers one of each.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.taltavia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.taltavia.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.taltavia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.taltavia.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.taltavia.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.taltavia.Radio236767.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.taltavia.Radio236767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.taltavia.Radio236767.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.taltavia.Radio236767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.taltavia.Radio236767.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

        // On the first start audioService is normally still null and this does nothing;
        // onServiceConnected repeats the sync.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio236767_PlaylistManager.isSaving(this)) {
            // Save the playlist if it hasn't been saved yet.
            savePlaylistToManager();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// Unbinding also covers a bind that was requested but has not connected yet. Both flags
		// are cleared, so onStart binds afresh.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        // Blinking stops with the label left visible, and the queued progress update is removed.
        // The cached title and progress views are dropped so the next start looks them up again.
        if (blinkTask != null)
            blinkTask.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        progressBar = null;

        stopRefreshIndicator();
    }

}
