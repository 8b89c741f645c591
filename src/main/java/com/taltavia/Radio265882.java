/*
 * Runs a radio playlist screen: it lists the tracks or stations, binds to AudioService for
 * playback and to AudioCacheService for cached files, and keeps the list, control buttons, title
 * and time label in step with what the service reports. The playlist is built straight from
 * resource arrays in onCreate or, when those arrays are expandable, comes from
 * Radio265882_PlaylistManager, which replies by local broadcast and passes the list through a
 * static field. Bindings and receivers are set up in onStart and removed in onStop, so service
 * references are checked for null before use. A context menu on each track offers an info dialog,
 * sharing, downloads and setting a ringtone, notification or alarm sound; the sound settings pass
 * through the write-settings and storage permission steps first.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio265882  extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
   private static boolean enabledByDefault = true;
   private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

   /**
    * Starts at -1 and is filled in onCreate from AppInfo.getAccentColor. Its only other use is as
    * the argument to AppInfo.getAppName when a share message falls back to the app name.
    */
   int stationId = -1;

   /**
    * These three request codes are also the context-menu group ids and the pendingType values.
    * onRequestPermissionsResult and requestStoragePermissionForSet turn 1, 2 and 3 into ringtone
    * types 1, 2 and 4, which are the values ringtoneTypeName accepts.
    */
   private final static int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
   private final static int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
   private final static int MY_PERMISSIONS_REQUEST_SET_ALARM = 3;
   /**
    * Request code for the system write-settings screen, matched in onActivityResult.
    */
   private final static int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
   /**
    * Hold the action group and track index of a sound request while the user goes through the
    * write-settings and storage permission steps. A value of -1 means nothing is pending. The
    * negative and cancel paths of the confirm dialogs and the permission result reset both fields.
    */
   private int pendingType = -1;
   private int pendingTrackIndex = -1;

   /**
    * File names sent to the services. CACHE_FILENAME goes to mergeAndDelete once the cache service
    * connects. PLAYLIST_FILENAME names the saved list for the load, expand and save intents.
    */
   private static final String CACHE_FILENAME = "Radio265882_cache.dat";
   private static final String PLAYLIST_FILENAME = "Radio265882_playlist.json";
   private static final String ACTIVITY_EVENT_TYPE = "Radio";

   /**
    * Keys for intent extras and saved instance state. onSaveInstanceState and onCreate must use
    * the same key for each value. The shoutcast text uses the literal "TrackInfoShoutcast" in both
    * places instead of a constant.
    */
   static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
   static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
   static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
   static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
   static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
   static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
   static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
   static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   static final String EXTRA_TRACK_INFO_SCROLL = "TrackInfoScrollY";
   static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
   static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
   static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
   static final String EXTRA_STATUS_TEXT = "StatusText";

   /**
    * Text for track info dialog 2. fillTrackInfo fills these fields, and they survive recreation
    * through the saved state. onPrepareDialog hides the section of any field that is null or
    * empty.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * trackInfoItem is the item whose info is being fetched while progress dialog 3 is up, and
    * trackInfoTask is the running fetch. Both are cleared when the result is shown or the dialog
    * is cancelled. A live item whose address equals lastBadHtml fails isNewHtml, so it skips the
    * download and shows empty metadata.
    */
   AudioItem trackInfoItem;
   TrackInfoTask trackInfoTask;
   volatile String lastBadHtml;
   /**
    * True when the track resource arrays need expanding by the playlist manager. It decides
    * whether onStop saves the playlist and whether onRestart refreshes the ad.
    */
   private boolean playlistExpandable;

   /**
    * autoPlayOnStart is set only on a fresh launch that did not come from the notification.
    * Whichever sees both the list and the bound service first, the connection callback or
    * refreshPlaylistAdapter, uses it and clears it.
    */
   private boolean autoPlayOnStart;
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh action found in onCreateOptionsMenu, or null when the menu has no refresh action.
    * startRefreshProgress and stopRefreshProgress swap its action view.
    */
   private MenuItem refreshMenuItem;
   @SuppressWarnings("FieldCanBeLocal")
   private String statusText;
   /**
    * startProgressWhenReady remembers a refresh spinner that was asked for before the menu
    * existed. needRefreshAction decides whether the menu keeps the refresh item at all.
    */
   private boolean startProgressWhenReady;
   private boolean needRefreshAction;

   /**
    * True while track info dialog 2 is meant to be open. The dialog's OK and cancel handlers clear
    * it. When it is restored as true, onCreate loads the playlist with a max age of 0.
    */
   boolean showingTrackInfo;

   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private LocalBroadcastManager broadcastManager;
   private Playlist playlist;
   private AudioCacheService cacheService;

   /**
    * The Requested flags stop onStart from binding a second time while a connection is still
    * pending. onStop unbinds when either flag of a pair is set and then clears both.
    */
   private boolean cacheBound;
   private boolean cacheBindRequested = false;

   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   @SuppressWarnings("FieldCanBeLocal")
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;

   private int swatchColor;
   private PlayerType playerType = PlayerType.STREAM;
   private AudioCacheController pendingTask;

   /**
    * Views are looked up on first use. onStop drops seekBar and trackTitleView so they are found
    * again on return. A null trackTitleView also tells updatePlaybackUi to reload the title.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
   protected boolean isDetailActivity() { return false; }

   private Toast toast = null;

   /**
    * Tint colours, replaced by applyThemeColors, which onCreate calls with -1.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /**
    * Switches for the context-menu entries and the share action. onTrackContextMenu adds each
    * entry only when its switch is on, and onContextItemSelected checks the switch again before
    * acting.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean showShareAction = true;
   /**
    * Flips on every blink tick, so the time label alternates between visible and invisible.
    */
   private boolean titleVisible = false;

   /**
    * Created along with the activity on the main thread. Runnables posted to it from result
    * callbacks therefore touch views on the UI thread.
    */
   private final Handler uiHandler = new Handler();
   private int lastRotation = -1;

   /**
    * Track index from the launch intent under EXTRA_AUTO_PLAY_TRACK, or -1. It takes priority over
    * autoPlayOnStart and is cleared after one attempt.
    */
   private int autoPlayTrack = -1;

   /**
    * Once bound, this callback reconciles the activity's list with the service's list. An empty
    * service list receives ours. A matching one replaces ours, so both share one object and one
    * current index. Any other list is left playing. After that, a pending autoplay runs.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
         // The controls are refreshed first, then the blink resumes if the service is paused on
         // this list.
         updatePlaybackUi();

         if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
         }

         if ((playlist != null) && (audioService != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service has nothing to keep, so it takes this list with autoplay off.
            // Player type 3 is the value this activity passes in all of its service calls.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            } else if (playlist.matches(servicePlaylist)) {
               playlist = servicePlaylist;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // Autoplay may start only when the service is stopped, or when it is paused on a
            // different list. A paused track from this list is not restarted. Example: the app is
            // relaunched while this list is paused, so mayAutoPlay is false and the flags are only
            // cleared.
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
            if (autoPlayTrack >= 0) {
               if (mayAutoPlay) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
               if (mayAutoPlay) {
                  playTrack(0);
               }
               autoPlayOnStart = false;
            }
         }
      }

      // Only the flag drops here. audioService keeps its last reference until onDestroy sets it to
      // null.
      public void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   /**
    * True only when the service is bound, a list is loaded and the service's list matches ours.
    * Most UI updates that come from the service depend on this check.
    */
   private boolean isPlayingCurrentPlaylist() {
      return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
   }

   private ServiceConnection cacheConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
         // Sets the current cache file and passes CACHE_FILENAME to mergeAndDelete. It then tries
         // the sync, which needs both this binding and a loaded playlist.
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.mergeAndDelete(CACHE_FILENAME);
         startCacheSyncTask();
      }

      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         pendingTask = null;
      }
   };

   // Starts the cache sync once the cache service and the playlist are both there, unless it runs.
   private void startCacheSyncTask() {
      // An AsyncTask can execute only once, so a finished task is replaced with a new one. A task
      // that is still pending or running is left alone.
      if (cacheBound && playlist != null
            && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = this;
         cacheSyncTask.execute();
      }
   }

   /**
    * Each tick flips the visibility of the time label. stopBlinking sets the label back to
    * visible, so stopping never leaves the time hidden.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { public final void run() {
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
            titleVisible = !titleVisible;
         }
      }});

   // Blinks the current time while playback is paused.
   private void startBlinking() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   private void stopBlinking() {
      if ((blinkTimer != null) && (timeCurrentView != null)) {
         blinkTimer.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Refreshes the seek bar and the time label from the service once a second. It posts itself
    * again only while the service is playing, so the chain ends on pause or stop until
    * updatePlaybackUi starts it again. A position of -1 shows as 0:00.
    */
   private Runnable progressRunnable = new Runnable() { public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int currentPosition = audioService.getPosition();
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormatter.format(currentPosition));
               } else {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }

            } else {
               int currentPosition = audioService.getPosition();
               if (currentPosition != -1) {
                  setCurrentTimeText(TimeFormatter.format(currentPosition));
               } else {
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   };

   /**
    * Marks that the activity is being recreated with retained state. onPause clears the flag.
    */
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Loads the ad into contentAdLayout after the base class's delayed-load step.
    */
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Builds the controls, restores the saved track info and flags, and reads the launch extras. It
    * then gets the playlist, either from the manager service or straight from resources. Services
    * are bound in onStart, not here, so audioService is still null while onCreate runs.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio265882_activity_title);
      // The music_controls stub is inflated with the radio_controls layout. Setting NO_ID keeps
      // the id that the layout file gives its root view instead of overriding it.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();

         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // All three buttons use this activity as click listener, and onClick tells them apart by
      // view id.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      // The layout must provide R.id.recycler, because playTrack, onClick and the receivers use
      // recyclerView without a null check.
      recyclerView = ((RecyclerView) findViewById(R.id.recycler));
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // stationId is filled in only while it still holds -1.
      if (stationId == -1) {
         stationId = AppInfo.getAccentColor(this);
      }

      // Restores what onSaveInstanceState stored. A restored status text is shown at once, so the
      // title survives rotation.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
         lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
         trackInfoItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
         trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL, 0);
         statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
         needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
      }

      final Intent intent = getIntent();
      boolean fromNotification = false;
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
         fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
      }
      // Autoplay is armed only on a cold start that did not come from the notification. A
      // recreated activity or a notification tap leaves playback as it is.
      autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

      // While the manager is already expanding, its broadcast will deliver the list, so no new
      // load starts here.
      if (!Radio265882_PlaylistManager.isExpanding(this)) {
         // isExpandable reports whether the resource list can be expanded. An expandable list
         // is loaded through the manager service, and a fixed list is built here directly.
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio265882_track_types, R.array.Radio265882_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;

            // A max age of 0 is used while track info is shown or being fetched. Otherwise the
            // value is 86,400,000 ms, which is 24 hours. The manager receives it as
            // MAX_AGE_MILLISECS.
            long maxAge = (showingTrackInfo || (trackInfoItem != null)) ? 0 : 86400000;

            // The replies to this load are handled by PlaylistManagerReceiver, which onStart
            // registers.
            Intent loadIntent = new Intent("com.taltavia.Radio265882.PlaylistManager.action.LOAD", null, this, Radio265882_PlaylistManager.class);
            loadIntent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", Radio265882.PLAYLIST_FILENAME);
            loadIntent.putExtra("com.taltavia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            startService(loadIntent);
         } else {
            // A fixed list is built synchronously from the four resource arrays, with repeat off
            // and the saved shuffle order. At this point playlist and audioService are both null,
            // so getPlaylistMode returns SEQUENTIAL when no mode was saved.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Radio265882/radio_playlist_11";
            expander = expander.withResources(this,
                  R.array.Radio265882_track_files,
                  R.array.Radio265882_track_titles,
                  R.array.Radio265882_track_descriptions,
                  R.array.Radio265882_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.order = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.id = getClass().getName();
            playlist = expander.build();

            // The service is not bound yet, so refreshPlaylistAdapter only sets the adapter and
            // the scroll here. Autoplay waits for the connection callback.
            refreshPlaylistAdapter();
         }
      } else {
         // On a cold start while the manager is busy, the flags are computed again. A recreated
         // activity keeps the flags it saved.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio265882_track_types, R.array.Radio265882_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Shows the spinner for a load that is already running. With no menu yet, this only sets
         // startProgressWhenReady.
         if (Radio265882_PlaylistManager.isLoading(this)) {
            startRefreshProgress();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }
      // -1 selects the primary colour of the toolbar theme as the tint.
      applyThemeColors(-1);
   }

   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Keeps the share action only when showShareAction is on, and the refresh action only when
    * needRefreshAction is set. If a refresh started before the menu existed,
    * startProgressWhenReady is true and the spinner is attached now.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }

      } else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshProgress();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Returns true for the actions it handled and passes the rest to the base class. The repeat
    * items count as handled only when a list is loaded. The shuffle items are not marked handled,
    * so they also reach the base class.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.refresh:
            // Saves the scroll position, then asks the manager to expand the list again. The
            // result arrives as PLAYLIST_EXPANDED.
            saveListState();
            expandPlaylist();

            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
            break;

         // The stop menu item sends the stop action in the same way as the stop button.
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;

         // The share text comes from the service when it has a track, otherwise from the list's
         // current item, and otherwise it is just the app name. Example: now-playing text "Song"
         // with a shareable item at uri U gives the listening_to string for "Song", then a space
         // and U.
         case R.id.share: {
            String shareMessage = "";

            if ((audioService != null) && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               // The no_track placeholder text is not shared.
               if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                  shareMessage = getString(R.string.listening_to, title);
               }
               AudioItem item1 = audioService.getCurrentItem();
               if ((item1 != null) && item1.isShareable()) {
                  if (shareMessage.length() > 0) {
                     shareMessage += " ";
                  }
                  shareMessage += item1.uri;
               }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               shareMessage = describeTrack(playlist.getCurrentItem());
            }
            if (shareMessage.length() == 0) {
               shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
            }

            // A plain-text send intent; startActivity leaves the choice of target app to the
            // system.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);
            return true;
         }

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         // The repeat items need a loaded list. Without one they are not handled and go on to the
         // base class.
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         // The shuffle items change the mode without a toast.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Dialog 2 shows track info from the trackInfo fields. Dialog 3 is the indeterminate progress
    * shown while a fetch runs. Both are managed dialogs, so onPrepareDialog runs before each
    * showing and either fills the dialog or starts the fetch.
    */
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can reach its fields and its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public final void onClick(DialogInterface dialog, int item) {
                        showingTrackInfo = false;
                     }})
                  .setOnCancelListener(new DialogInterface.OnCancelListener() { public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }})
                  .create();
            break;

         case 3:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog(3) builds a new one. When no task is running, the cancel only closes the
            // dialog.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() { public final void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(3);
                  }
               }});

            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         // Each of the five sections shows its heading, divider line and text only when its field
         // is non-empty, and otherwise hides all three. Only the title falls back, to
         // track_has_no_title.
         case 2:
            if (showingTrackInfo && (trackInfoView != null)) {
               TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleText != null) {
                  String displayTitle = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                  titleText.setText(displayTitle);
               }
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                  if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                  if (artistText != null) {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                  if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                  if (artistText != null) { artistText.setVisibility(View.GONE); }
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                  if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                  if (albumText != null) {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                  if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                  if (albumText != null) { albumText.setVisibility(View.GONE); }
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                  if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                  if (yearText != null) {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                  if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                  if (yearText != null) { yearText.setVisibility(View.GONE); }
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                  if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                  if (shoutcastText != null) {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                  if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                  if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                  if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                  if (descriptionText != null) {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);

                     // The scroll is posted so it runs after layout and restores the offset saved
                     // in onSaveInstanceState. It runs only when there is a description.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); }});
                     }
                  }
               } else {
                  if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                  if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                  if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
               }
            }
            break;

         // Preparing the progress dialog starts the fetch for trackInfoItem. Its result arrives
         // through showTrackInfo or, for the tags of a file, through Radio265882TrackInfoCallback.
         case 3:
            final AudioItem item = trackInfoItem;
            if (item != null) {
               // A live item is fetched from its uri unless the uri equals lastBadHtml. In that
               // case empty metadata is shown at once.
               if (item.type.isLive()) {
                  final String infoUrl = item.uri;

                  if (isNewHtml(infoUrl)) {
                     trackInfoItem = item;
                     // trackInfoTask keeps the running task so that cancelling dialog 3 or
                     // destroying the activity can stop it.
                     CoverLoadTask loadTask = new CoverLoadTask(new Radio265882TrackDownloadListener(this, item));
                     trackInfoTask = loadTask;
                     loadTask.execute(new String[]{infoUrl});
                  } else {
                     showTrackInfo(item, TrackMetadata.empty());
                  }
               } else {
                  trackInfoItem = item;

                  InfoCallback callback = new Radio265882TrackInfoCallback(this, item);

                  // Assets are read through a file descriptor, and the list's folder, when set, is
                  // put in front of the name. Example: folder "radio" and uri "intro.mp3" open
                  // "radio/intro.mp3".
                  if (item.isAsset()) {
                     AssetTrackInfoTask infoTask = new AssetTrackInfoTask(callback);
                     trackInfoTask = infoTask;
                     String trackFile = null;
                     try {
                        trackFile = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && !"".equals(folder)) {
                           trackFile = folder + "/" + trackFile;
                        }
                        infoTask.execute(getAssets().openFd(trackFile));
                     } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // On a failed asset open, the dialog is still replaced, with the title and
                        // description only.
                        if (uiHandler != null) {
                           uiHandler.post(new Radio265882ShowTrackInfoRunnable(this, item));
                        }
                     }
                  } else {
                     // Files that are not assets are read from their uri by MetadataTask, with the
                     // same callback.
                     String trackUrl = item.uri;
                     MetadataTask infoTask = new MetadataTask(callback);
                     trackInfoTask = infoTask;
                     infoTask.execute(new String[]{trackUrl});
                  }
               }
            } else {
               // Without an item there is nothing to fetch, so the error runnable is posted
               // instead.
               if (uiHandler != null) {
                  uiHandler.post(new Radio265882TrackInfoErrorRunnable(this));
               }
            }
            break;
      }
   }

   /**
    * Saves the track info fields, the dialog flags and the refresh state under the keys onCreate
    * reads back. The scroll offset is taken from the dialog only while it is showing. Otherwise no
    * offset is saved and onCreate reads 0.
    */
   public void onSaveInstanceState(Bundle savedState) {
      super.onSaveInstanceState(savedState);
      if (trackInfoItem != null) {
         savedState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
      }
      savedState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
      savedState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

      if (showingTrackInfo && (trackInfoView != null)) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedState.putInt(EXTRA_TRACK_INFO_SCROLL, trackInfoScrollY);
         }
      }
      savedState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
      savedState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
      savedState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
      savedState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
      savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      savedState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
      savedState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
      savedState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
      savedState.putString(EXTRA_STATUS_TEXT, statusText);
   }

   protected boolean isToolbarEnabled() { return true;
   }

   protected boolean getHandleCustomWindowColor() { return false;
   }

   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio265882_activity_title);
   }

   protected String getActivityTypeForAnalytics() {
      return ACTIVITY_EVENT_TYPE;
   }

   /**
    * Routes the control buttons by view id. Play, pause and stop go to the service as intents.
    * Previous and next go to the service only when it plays this list; otherwise they only move
    * this list's current index and redraw the rows. Shuffle toggles and repeat cycles, each with a
    * toast.
    */
   public void onClick(View view) {
      if (view != null) {
         int viewId = view.getId();

         if (viewId == R.id.play) {
            if (audioService != null) {
               // The service gets this list before the play intent. The intent starts at the
               // list's current index, or at 0 when there is no list.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.taltavia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
            return;
         }
         if (viewId == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            return;
         }
         if (viewId == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            return;
         }
         if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
         }
         if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
         }
         if (viewId == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
               setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
         }
         if (viewId == R.id.indicator_repeat) {
            // Repeat moves one step per click, OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The
            // current mode is read from the list, or taken as OFF when there is no list.
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  return;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }

         }
      }
   }

   /**
    * Binds both services and registers the three local receivers. Each step is guarded, so a
    * second onStart without an onStop does not register or bind twice. updatePlaybackUi does
    * nothing until the audio service has connected.
    */
   public void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         // The bind intent also carries player type 3. BIND_AUTO_CREATE creates the service if it
         // is not running.
         Intent intent = new Intent("com.taltavia.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound && !cacheBindRequested) {
         cacheBindRequested = true;
         bindService(new Intent("com.taltavia.AudioCache.action.START", null, this, AudioCacheService.class),
               cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         // Playback broadcasts from the audio service, handled by AudioServiceReceiver.
         IntentFilter filter = new IntentFilter("com.taltavia.broadcast.STATE_CHANGED");
         filter.addAction("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.taltavia.broadcast.POSITION_CHANGED");
         filter.addAction("com.taltavia.broadcast.TRACK_CHANGED");
         filter.addAction("com.taltavia.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         AudioServiceReceiver receiver = new AudioServiceReceiver();
         audioServiceReceiver = receiver;
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(receiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         // Result broadcasts from SetRingtoneService.
         IntentFilter filter = new IntentFilter("com.taltavia.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.taltavia.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         SetRingtoneReceiver receiver = new SetRingtoneReceiver();
         setRingtoneReceiver = receiver;
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(receiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         // Load, save, expand and error broadcasts from the playlist manager.
         IntentFilter filter = new IntentFilter("com.taltavia.Radio265882.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.taltavia.Radio265882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.taltavia.Radio265882.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.taltavia.Radio265882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.taltavia.Radio265882.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
         playlistManagerReceiver = receiver;
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(receiver, filter);
         }
      }

      updatePlaybackUi();
   }

   /**
    * Undoes onStart: it saves an expandable list, cancels the cache sync, unbinds, unregisters the
    * receivers and stops the timers. audioService itself is set to null only in onDestroy.
    */
   public void onStop() {
      super.onStop();

      // Skipped while the manager reports a save in progress.
      if (playlistExpandable && !Radio265882_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding when only a request is pending also releases a bind that never connected.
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

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // Stops the blink with the label left visible and removes any pending progress tick.
      stopBlinking();
      if (timeCurrentView != null) {
         timeCurrentView.removeCallbacks(progressRunnable);
      }
      // The views are dropped so they are looked up again on return. stopRefreshProgress removes
      // the spinner and clears the postponed flag.
      trackTitleView = null;
      seekBar = null;
      stopRefreshProgress();
   }

   /**
    * Stores the list's scroll position and playback state in preferences each time the screen
    * leaves the foreground.
    */
   public void onPause() {
      super.onPause();
      saveListState();
      retainingInstance = false;
   }

   /**
    * When the toolbar colours are known, the statusBarColor argument becomes the background of the
    * music controls unless it is -1. The swatchColor argument tints the controls through
    * applyThemeColors, where -1 again means the theme colour.
    */
   protected void onToolbarSwatchReady(int statusBarColor, int swatchColor) {
      if (statusBarColor != -1) {
         this.swatchColor = statusBarColor;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(this.swatchColor);
         }
      }
      applyThemeColors(swatchColor);
   }

   protected boolean isParentReachable() {
      return themeHelper.isParentReachable(this, "material");
   }

   /**
    * Cancels a running track info fetch, so onPostExecute of that AsyncTask is not called, and
    * drops the service reference.
    */
   public void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;

      audioService = null;

      super.onDestroy();
   }

   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   protected void onUserLeaveHint() {

   }

   /**
    * Handles the storage permission asked for in requestStoragePermissionForSet, which uses the
    * menu group as request code. On a grant the code becomes a ringtone type (1 to 1, 2 to 2, 3 to
    * 4) and the pending track is set. The pending state is cleared afterwards whatever the
    * outcome, also for codes passed to the base class.
    */
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      int ringtoneType;
      switch (requestCode) {
         case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
         case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
         case MY_PERMISSIONS_REQUEST_SET_ALARM: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               switch (requestCode) {
                  case MY_PERMISSIONS_REQUEST_SET_RINGTONE: ringtoneType = 1; break;
                  case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION: ringtoneType = 2; break;
                  case MY_PERMISSIONS_REQUEST_SET_ALARM: ringtoneType = 4; break;
                  default: ringtoneType = 1; break;
               }
               // pendingTrackIndex was stored by requestStoragePermissionForSet before the system
               // permission dialog appeared.
               setRingtoneOrSound(pendingTrackIndex, ringtoneType);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingType = -1;
      pendingTrackIndex = -1;
   }

   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdHelper.refresh();
      }
   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   public void onResume() {
      super.onResume();
   }

   /**
    * Called on return from the system write-settings screen. If the permission is now granted and
    * a request is pending, the flow goes on to the storage permission. Otherwise the pending
    * request is dropped.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
         if (canWriteSettings()) {
            if ((pendingType != -1) && (pendingTrackIndex != -1)) {
               requestStoragePermissionForSet(pendingType, pendingTrackIndex);
            }
         } else {
            pendingType = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Negative indexes are ignored; any other index starts playback.
    */
   public final void onTrackSelected(int track) {
      if (track < 0) {
         return;
      }
      playTrack(track);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the menu for one row. Every entry's item id is the track index and its group id names
    * the action, and onContextItemSelected reads both back. Track info appears only for a non-null
    * item, and the ringtone entry also needs telephony.
    */
   public final void onTrackContextMenu(ContextMenu menu, int track) {
      if ((playlist != null) && playlist.isValidIndex(track)) {
         AudioItem item = playlist.getItem(track);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, track, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(MY_PERMISSIONS_REQUEST_SET_RINGTONE, track, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, track, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(MY_PERMISSIONS_REQUEST_SET_ALARM, track, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, track, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Reads the track from the item id and the action from the group id. An item id of -1 or an
    * unknown group goes to the base class. Every handled group returns true, even when its checks
    * skipped the action.
    */
   public boolean onContextItemSelected(MenuItem item) {
      int track = item.getItemId();
      Intent intent;
      if (track != -1) {
         int groupId = item.getGroupId();
         if (groupId == 6) {
            // Track info
            if (this.playlist != null) {
               AudioItem playlistItem = this.playlist.getItem(track);
               if (playlistItem != null) {
                  trackInfoItem = playlistItem;
                  // trackInfoItem must be set before showDialog(3), because onPrepareDialog starts
                  // the fetch from it.
                  showDialog(3);
               }
            }
            return true;
         }
         switch (groupId) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
               // Ringtone, notification and alarm all follow the same path. If the app may already
               // write system settings, it goes straight to the storage permission. Otherwise it
               // asks for write-settings access first and continues from onActivityResult.
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermissionForSet(MY_PERMISSIONS_REQUEST_SET_RINGTONE, track);
                  } else {
                     requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, track);
                  }
               }
               break;

            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermissionForSet(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, track);
                  } else {
                     requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, track);
                  }
               }
               break;

            case MY_PERMISSIONS_REQUEST_SET_ALARM:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermissionForSet(MY_PERMISSIONS_REQUEST_SET_ALARM, track);
                  } else {
                     requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM, track);
                  }
               }
               break;

            case 4:
               // Share
               if (shareEnabled) {
                  intent = null;
                  if (this.playlist != null) {
                     AudioItem shareItem = this.playlist.getItem(track);
                     if (shareItem != null) {
                        String shareMessage = describeTrack(shareItem);
                        if (shareMessage.length() == 0) {
                           shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;

            case 11:
               // Download, then play when the download is done
               if (this.playlist != null) {
                  AudioItem downloadItem = this.playlist.getItem(track);
                  // Only downloadable items that are not live are downloaded. Other rows do
                  // nothing, but the method still returns true.
                  if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                     // Two fresh ids keep the load and play PendingIntents apart from earlier
                     // ones. PendingIntent.getService returns the existing PendingIntent for an
                     // equal intent with the same request code.
                     int requestId = IdGenerator.next();
                     Playlist currentPlaylist = this.playlist;
                     String title = downloadItem.title;
                     // The play intent goes to the cache service with the download. It carries the
                     // track, player type 3, the playlist id, the manager prefix, the title when
                     // it is known, and a PendingIntent that loads the saved playlist.
                     Intent playIntent = new Intent("com.taltavia.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.taltavia.extra.TRACK_INDEX", track);
                     playIntent.putExtra("com.taltavia.extra.PLAYER_TYPE", 3);
                     if (currentPlaylist != null) {
                        playIntent.putExtra("com.taltavia.extra.PLAYLIST_ID", currentPlaylist.id);
                     }
                     playIntent.putExtra("com.taltavia.extra.PLAYLIST_MANAGER_PREFIX", Radio265882_PlaylistManager.actionPrefix());
                     if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.taltavia.extra.TITLE", title);
                     }
                     Intent loadIntent = Radio265882_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                     playIntent.putExtra("com.taltavia.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                     PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                     if (autoPlayIntent != null) {
                        // A bound cache service is called directly. Otherwise the same request is
                        // sent as a DOWNLOAD intent from the application context.
                        if (cacheService != null) {
                           cacheService.download(downloadItem.uri, false, true, autoPlayIntent);
                        } else {
                           intent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.taltavia.extra.FROM_URI", downloadItem.uri);
                           intent.putExtra("com.taltavia.extra.AUTOPLAY", true);
                           intent.putExtra("com.taltavia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                           startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;

            case 12:
               // Queue a download
               if (this.playlist != null) {
                  AudioItem downloadItem = this.playlist.getItem(track);
                  if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                     // The download is queued directly on a bound cache service, or through a
                     // DOWNLOAD intent with autoplay off.
                     if (cacheService == null) {
                        intent = new Intent("com.taltavia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.taltavia.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("com.taltavia.extra.AUTOPLAY", false);
                        startService(intent);
                     } else {
                        cacheService.downloadFile(downloadItem.uri);
                     }
                  }
               }
               break;

            // Cancels the download of the track's uri; this needs the bound cache service.
            case 13:
               if (this.playlist != null) {
                  if (cacheService != null) {
                     AudioItem cacheItem = this.playlist.getItem(track);
                     if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                     }
                  }
               }
               break;

            // Both groups play the chosen track.
            case 14:
            case 15:
               playTrack(track);
               getEventName();
               getActivityTitleForAnalytics();
               break;

            // Pause and stop act only on the track the service is playing from this list. Other
            // rows are ignored.
            case 16:
               if ((audioService != null) && (this.playlist != null) && (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(track))) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;

            case 17:
               if ((audioService != null) && (this.playlist != null) && (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(track))) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;

            // The service's position is reset only when the track is the one the service is
            // playing from this list. In both cases the cached position is reset to 0.
            case 18:
               // Rewind the track to its start
               if ((audioService != null) && (this.playlist != null)) {
                  boolean changed = false;
                  if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     // Rewinds the service to the start of this track and records position 0 in
                     // the cache when the cache service is bound.
                     audioService.resetPosition();
                     if (cacheService != null) {
                        cacheService.setItemPosition(this.playlist.getUri(track), 0);
                     }
                     changed = true;
                  } else if (cacheService != null) {
                     cacheService.setItemPosition(this.playlist.getUri(track), 0);
                     changed = true;
                  }
                  if (changed) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            case 19:
               // Delete the cached file
               if (this.playlist != null) {
                  AudioItem deleteItem = this.playlist.getItem(track);
                  if (deleteItem != null) {
                     // Without a binding the delete goes through a DELETE intent. Otherwise the
                     // service is called directly.
                     if (cacheService == null) {
                        intent = new Intent("com.taltavia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.taltavia.extra.FROM_URI", deleteItem.uri);
                        startService(intent);
                     } else {
                        cacheService.deleteCachedFile(deleteItem.uri);
                     }
                  }
               }
               break;

            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Maps ringtone types 1, 2 and 4 to their display names for the toasts. Any other value throws,
    * so callers pass only these three types.
    */
   private String ringtoneTypeName(int ringtoneType) {
      int resource;
      switch (ringtoneType) {
         case 1:
            resource = R.string.ringtone;
            break;

         case 2:
            resource = R.string.notification_sound;
            break;

         case 4:
            resource = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }
      return getString(resource);
   }

   /**
    * Builds "radio_event": "Radio" in lower case followed by "_event".
    */
   private static String getEventName() {
      return ACTIVITY_EVENT_TYPE.toLowerCase() + "_event";
   }


   /**
    * Checks in order that external storage is mounted, a list is loaded, the index is valid and
    * the item is not live. It then passes the item, the list folder and the type to
    * SetRingtoneService. Each failed check shows its own toast, and some name the sound type.
    */
   private void setRingtoneOrSound(final int item, int ringtoneType) {
      if (isExternalStorageMounted()) {
         if (this.playlist != null) {
            AudioItem ringtoneItem = null;
            if (this.playlist.isValidIndex(item)) {
               ringtoneItem = this.playlist.getItem(item);
            }
            if (ringtoneItem != null) {
               if (ringtoneItem.type.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if (hasTelephony() || (ringtoneType != 1)) {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                  intent.putExtra("com.taltavia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.taltavia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Formats a track for sharing: the title with artist, album and year in parentheses, skipping
    * empty parts, then the uri when the item is shareable, all wrapped in listening_to. Example:
    * title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)".
    */
   private String describeTrack(AudioItem readTrack) {
      String message = "";

      if ((readTrack != null) && (readTrack.title != null) && (readTrack.title.length() > 0)) {
         String title = readTrack.title;
         String artist = readTrack.artist;
         String album = readTrack.album;
         String year = readTrack.year;

         boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
         boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
         boolean hasYear = ((year != null) && (year.length() > 0)) ? true : false;
         if (hasArtist || hasAlbum || hasYear) {
            title += " (";
            if (hasArtist) {
               title += artist;
               if (hasAlbum) {
                  title += ", " + album;
               }
               if (hasYear) {
                  title += ", " + year;
               }
            } else if (hasAlbum) {
               title += album;
               if (hasYear) {
                  title += ", " + year;
               }
            } else if (hasYear) {
               title += year;
            }
            title += ")";
         }
         message = title;
         if (readTrack.isShareable()) {
            if (message.length() > 0) {
               message += " ";
            }
            message += readTrack.uri;
         }
      } else if ((readTrack != null) && (readTrack.uri != null) && (readTrack.uri.length() > 0)) {
         String url = readTrack.uri;

         message = url;
      }
      return getString(R.string.listening_to, message);
   }

   /**
    * statusText keeps the shown title so onSaveInstanceState can store it.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Chooses the tint. -1 means the primary colour of the toolbar theme, if one is set; any other
    * value is used as given. The play, pause and stop icons and the title and time labels then all
    * take that colour.
    */
   private void applyThemeColors(int secondaryArtColor) {
      if (secondaryArtColor == -1) {
         int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      } else {
         primaryColor = secondaryArtColor;
      }
      // secondaryColor starts as the primary colour and becomes the theme's accent for it when a
      // toolbar theme is set.
      secondaryColor = primaryColor;
      int toolBarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolBarTheme != 0) {
         secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolBarTheme), primaryColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

      imageView = (ImageView) findViewById(R.id.stop);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private void setCurrentTimeText(String timeString) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(timeString);
      }
   }

   /**
    * Sets the seek bar to zero, looking it up first if needed, and resets the time label.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * Refreshes the title, time and buttons from the service, but only when it plays this list. The
    * title is reloaded only when trackTitleView is null, that is after playTrack or onStop dropped
    * it. While playing, pending ticks on the time label are removed before one new tick is posted,
    * so repeated calls do not stack ticks there.
    */
   private void updatePlaybackUi() {
      if ((audioService != null) && isPlayingCurrentPlaylist()) {
         if (audioService.hasTrack()) {
            if (trackTitleView == null) {
               String title = audioService.getNowPlayingText();
               setTrackTitle(title);
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
               String timeString = TimeFormatter.format(currentPosition);
               setCurrentTimeText(timeString);
            } else {
               setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
               if (timeCurrentView != null) {
                  timeCurrentView.removeCallbacks(progressRunnable);
                  timeCurrentView.postDelayed(progressRunnable, 1000);
               }
            }
         } else {
            setCurrentTimeText("0:00");
         }
         // The buttons follow the service's playing state. updatePlayPauseButtons checks it again
         // against this list.
         boolean playing = (audioService.isPlaying() != false);
         updatePlayPauseButtons(playing);
      }
   }

   /**
    * Marks the index as current, then plays only if the adapter has an item at that index and the
    * service is bound. The service gets this list with autoplay off, and a play intent for the
    * index.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      AudioItem item = null;

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         item = (AudioItem) adapter.getItem(index);
      }
      if (item != null) {
         if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.taltavia.extra.TRACK_INDEX", index);
            startService(intent);

            // trackTitleView is cleared so the next updatePlaybackUi loads the new title. If the
            // connection is not up yet, the play intent is also used to bind.
            trackTitleView = null;
            if (!serviceBound) {
               serviceBindRequested = true;
               bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
               updatePlaybackUi();
            }
         }
      }
   }

   /**
    * The pause button shows only while this list is playing. In every other case the play button
    * shows.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean nowPlaying = ((isPlaying) && isPlayingCurrentPlaylist()) ? true : false;
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (nowPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (nowPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True for any non-null address other than lastBadHtml.
    */
   private boolean isNewHtml(String trackUrl) {
      return ((trackUrl != null) && !trackUrl.equals(lastBadHtml));
   }

   /**
    * True only when the cache service is bound, the path is non-empty, and the file path the
    * service maps it to exists.
    */
   private boolean isCachedFileAvailable(String path) {
      return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
   }

   /**
    * Receives a fetch result, possibly off the main thread, so the dialog work is posted to
    * uiHandler. The task and item are cleared first, so a state save in between does not store the
    * fetch as pending. The runnable removes progress dialog 3, fills the fields, resets the scroll
    * and shows dialog 2.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata result) {
      trackInfoTask = null;
      trackInfoItem = null;
      if (uiHandler != null) {
         uiHandler.post(new Runnable() {
            public final void run() {
               removeDialog(3);
               fillTrackInfo(item, result);
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the
               // fields only when it is true.
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }

   // Fills the track info fields; stream metadata goes into the shoutcast section.
   private void fillTrackInfo(AudioItem item, TrackMetadata result) {
      String description;
      // The comparison is by identity with the shared empty instance. A null result gets the same
      // plain title and empty description.
      if ((result != null) && (result != TrackMetadata.empty())) {
         String lineSeparator = System.getProperty("line.separator");
         // Example: item title "Station" and song title "Tune" give "Station", two line
         // separators, then "Tune". An empty song title leaves only "Station".
         trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + result.getSongTitle()) : item.title;
         // A nonzero online value selects the online status line. The listener, peak, maximum and
         // bitrate lines follow, one per line separator.
         int metaStringId = (result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
         description = getString(metaStringId) + lineSeparator +
               getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
               getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
               getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
               getString(R.string.metadata_bitrate, result.bitrate);
      } else {
         trackInfoTitle = item.title;
         description = "";
      }
      // Artist, album and year are set to empty strings, which hides those sections in dialog 2.
      // The description comes from the item.
      trackInfoShoutcast = description;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   // Hands the new playlist to the service, keeping its current track where the service is playing the same list.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if ((audioService != null) && (newPlaylist != null)) {
         Playlist audioPlaylist = audioService.getPlaylist();
         if (audioPlaylist != null) {
            // When the service already holds this same list object, only the playback state is
            // copied. A different list that does not match the new one is left in place and not
            // replaced. For a matching one, the service list's current index is kept if its item
            // is still the service's current item. Otherwise the current item is looked up in the
            // new list by item, then by uri.
            Playlist.ensureLoaded();
            if (!audioPlaylist.sameAs(playlist)) {
               if (!audioPlaylist.matches(newPlaylist)) {
                  return;
               }
               int toIndex = audioPlaylist.getCurrentIndex();
               if ((toIndex == -1) || !AudioItem.isSameTrack(audioPlaylist.getItem(toIndex), audioService.getCurrentItem())) {
                  AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null) {
                     toIndex = newPlaylist.indexOf(audioItem);
                     if (toIndex == -1) {
                        toIndex = newPlaylist.indexOfUri(audioItem.uri);
                     }
                  } else {
                     toIndex = -1;
                  }
               }
               // An index the new list does not have is not applied.
               if (newPlaylist.isValidIndex(toIndex)) {
                  newPlaylist.setCurrentIndex(toIndex);
               }
            }
            // The new list takes the service's playback state, then becomes the service's list
            // with player type 3.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Remembers the request and asks the user to open the system write-settings screen for this
    * package. The answer comes back in onActivityResult. Declining or cancelling drops the pending
    * request.
    */
   private void requestWriteSettingsPermission(int ringtoneType, int item) {
      pendingType = ringtoneType;
      pendingTrackIndex = item;

      showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() { public final void onClick(DialogInterface dialog, int button) {
                  switch (button) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.taltavia"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;

                     default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() { public final void onCancel(DialogInterface dialog) {
                  pendingType = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   /**
    * The last step before setting the sound. Without storage permission it asks for it, through a
    * rationale dialog when the system recommends one, and uses the menu group as request code so
    * onRequestPermissionsResult can continue. With permission it maps group 1, 2, 3 to ringtone
    * types 1, 2, 4, sets the sound at once and clears the pending request.
    */
   private void requestStoragePermissionForSet(final int ringtoneType, final int item) {
      pendingType = ringtoneType;
      pendingTrackIndex = item;
      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
               this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

         if (shouldShowRequestPermissionRationale) {
            showConfirmDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() { public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                           case DialogInterface.BUTTON_POSITIVE:
                              // pendingType holds the same group value that was passed in as
                              // ringtoneType.
                              ActivityCompat.requestPermissions(Radio265882.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingType = -1;
                              pendingTrackIndex = -1;
                              break;
                           default:
                              pendingType = -1;
                              pendingTrackIndex = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() { public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                     }
                  });
         } else {
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  ringtoneType);
         }
      } else {
         switch (ringtoneType) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
               setRingtoneOrSound(item, 1);
               break;
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
               setRingtoneOrSound(item, 2);
               break;
            case MY_PERMISSIONS_REQUEST_SET_ALARM:
               setRingtoneOrSound(item, 4);
               break;
         }
         pendingType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * One listener serves both buttons and tells them apart by the button argument. Back or a tap
    * outside the dialog goes to the cancel listener.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
   }

   /**
    * Reuses one Toast and changes its text, so a new message replaces the last one instead of
    * queueing behind it. Null or empty messages are ignored.
    */
   private void showToast(String message) {
      if ((message != null) && (message.length() > 0)) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

      return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Before API 23 there is no separate write-settings grant, so this returns true.
    */
   private boolean canWriteSettings() {
      return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   // Brings the cache entries of the playlist in line with the files on disk and the playback state.
   final class CacheSyncTask extends AsyncTask {
      Radio265882 activity;

      /**
       * Walks the list on a background thread, reads the activity's fields directly, and returns
       * whether any cache entry changed. An entry with the keep flag loses it when its file is
       * missing or caching is off. A DOWNLOADED entry gets the flag when the file exists and drops
       * to NONE when it does not. The loop stops early once cancelled.
       */
      protected final Object doInBackground(Object[] params) {
         boolean listChanged = false;

         Playlist listPlaylist = this.activity.playlist;
         if ((listPlaylist != null) && (this.activity.cacheService != null)) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

            if (this.activity.audioService != null) {
               // The service's current item is used only when the service plays this list.
               // Otherwise AudioItem.empty() is compared against each row.
               boolean currentTrack = listPlaylist.matches(this.activity.audioService.getPlaylist());
               AudioItem current = currentTrack ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int trackCount = listPlaylist.size();

               AudioItem trackItem;
               for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                  trackItem = listPlaylist.getItem(i);
                  if (trackItem != null) {
                     String trackUrl = trackItem.uri;
                     boolean isCurrent = trackItem.matches(current);

                     if (this.activity.cacheService.hasItem(trackUrl)) {
                        boolean fileExists;
                        CacheItem cacheItem = this.activity.cacheService.getItem(trackUrl);
                        if (cacheItem.keep) {
                           fileExists = (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath));
                           if (!fileExists) {
                              this.activity.cacheService.setItemFlag(trackUrl, false);
                              listChanged = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           fileExists = (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath)) ? true : false;
                           if (fileExists) {
                              this.activity.cacheService.setItemFlag(trackUrl, true);
                           } else {
                              this.activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                           }
                           listChanged = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // A QUEUED entry is downloaded again when auto-download is on and the item
                        // is downloadable and not live. A PLAYING or STREAMING entry that is not
                        // the current item of a service playing this list is set to STOPPED.
                        if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                           if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                              this.activity.cacheService.downloadFile(trackItem.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                           if (!currentTrack || !isCurrent) {
                              this.activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                              listChanged = true;
                           }
                        }
                     }
                     // The row the service is playing then gets STREAMING, PLAYING or PAUSED from
                     // the service's live state, and counts as a change.
                     if (currentTrack && isCurrent) {
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                           }
                           listChanged = true;
                        } else if (this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                           listChanged = true;
                        }
                     }
                  }
               }
            } else {
               // Without the audio service only the file checks run. The continue statements skip
               // entries that need no update, so listChanged marks only actual updates.
               int trackCount = listPlaylist.size();
               AudioItem trackItem;
               for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                  trackItem = listPlaylist.getItem(i);
                  if (trackItem != null) {
                     String trackUrl = trackItem.uri;
                     if (this.activity.cacheService.hasItem(trackUrl)) {
                        boolean fileExists;
                        CacheItem cacheItem = this.activity.cacheService.getItem(trackUrl);
                        if (cacheItem.keep) {
                           fileExists = (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath));
                           if (fileExists) continue;
                           this.activity.cacheService.setItemFlag(trackUrl, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                           fileExists = (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath)) ? true : false;
                           if (fileExists) {
                              this.activity.cacheService.setItemFlag(trackUrl, true);
                           } else {
                              this.activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                           }
                        }
                        listChanged = true;
                     }
                  }
               }
            }
         } else if (listPlaylist != null) {
            AudioCacheService audioCacheService = this.activity.cacheService;
         }
         return listChanged;
      }

      /**
       * Back on the main thread, redraws the rows when something changed and the task was not
       * cancelled.
       */
      protected final void onPostExecute(Object result) {
         boolean listChanged = (Boolean) result;
         if (!isCancelled() && listChanged && (this.activity.recyclerView != null)) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      protected final void onCancelled() {
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Sets the order on both this list and the service's list, stores the enum name under
    * PLAYLIST_MODE and shows the message, if any. commit writes synchronously, so the next
    * getPlaylistMode sees the new value.
    */
   private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String message) {
      if (playlist != null) {
         playlist.order = shuffleMode;
      }
      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.order = shuffleMode;
      }
      SharedPreferences prefs = getPlayerPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }

   /**
    * Applies the mode to the service, then to the local list, then stores it under REPEAT_MODE in
    * the same way.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences prefs = getPlayerPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }

   /**
    * A saved PLAYLIST_MODE comes first. Without one, it uses the loaded list's order, then the
    * service's, then SEQUENTIAL. The stored string is an enum name, and valueOf throws for a name
    * that matches no constant.
    */
   private Playlist.PlaylistOrder getPlaylistMode() {
      Playlist.PlaylistOrder order = null;
      SharedPreferences prefs = getPlayerPreferences();
      String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
      if (savedMode != null) {
         order = Playlist.PlaylistOrder.valueOf(savedMode);
      }

      if (order == null) {
         if (playlist != null) {
            order = playlist.order;
         } else if (audioService != null) {
            order = audioService.getPlaylistOrder();
         } else {
            order = Playlist.PlaylistOrder.SEQUENTIAL;
         }
      }
      return order;
   }

   /**
    * Returns the saved REPEAT_MODE, or OFF when none is stored.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences prefs = getPlayerPreferences();
      String savedMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
      return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
   }

   /**
    * These preferences hold PLAYLIST_MODE and REPEAT_MODE. The list scroll state goes to the
    * activity's own getPreferences instead.
    */
   private SharedPreferences getPlayerPreferences() {
      return getSharedPreferences("com.taltavia.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The base playlist reaches the manager through its static setLoadedPlaylist before the
    * service starts. The resource ids tell the manager what to expand, and the result is saved to
    * PLAYLIST_FILENAME.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.taltavia.Radio265882.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265882_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Radio265882/radio_playlist_11";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.order = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.id = getClass().getName();
      Radio265882_PlaylistManager.setLoadedPlaylist(expander.build());
      intent.putExtra("com.taltavia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265882_track_files);
      intent.putExtra("com.taltavia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265882_track_titles);
      intent.putExtra("com.taltavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265882_track_descriptions);
      intent.putExtra("com.taltavia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265882_track_types);
      intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", Radio265882.PLAYLIST_FILENAME);
      intent.putExtra("com.taltavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
      // onStop clears it.
      startRefreshProgress();
   }

   /**
    * The manager reads the list from its static field, so setLoadedPlaylist must happen before
    * startService.
    */
   private void savePlaylist() {
      // Called from onStop for expandable lists and after each PLAYLIST_LOADED.
      Intent intent = new Intent("com.taltavia.Radio265882.PlaylistManager.action.SAVE", null, this, Radio265882_PlaylistManager.class);
      intent.putExtra("com.taltavia.PlaylistManager.extra.FILENAME", Radio265882.PLAYLIST_FILENAME);
      Radio265882_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   /**
    * When the refresh item exists, a progress view replaces its icon. Before the menu exists the
    * request is kept in startProgressWhenReady, and onCreateOptionsMenu calls back here once it
    * has found the item.
    */
   private void startRefreshProgress() {
      boolean postpone;
      if (refreshMenuItem != null) {
         MenuItem action = refreshMenuItem;
         MenuItemCompat.setActionView(action, R.layout.refresh_progress);
         postpone = false;
      } else {
         postpone = true;
      }
      startProgressWhenReady = postpone;
   }

   /**
    * Puts back the refresh icon and clears any postponed spinner.
    */
   private void stopRefreshProgress() {
      if (refreshMenuItem != null) {
         MenuItem action = refreshMenuItem;
         MenuItemCompat.setActionView(action, (View) null);
      }
      startProgressWhenReady = false;
   }

   /**
    * Scrolls to the row saved by saveListState, or to the top when none was saved.
    */
   private void restoreListScroll() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int firstVisiblePosition = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(firstVisiblePosition);
         }
      }
   }

   /**
    * Stores the first completely visible row, or 0 when no row is fully visible. When a list is
    * loaded, it also stores the playback state name and the current index.
    */
   private void saveListState() {
      if (layoutManager != null) {
         int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisiblePosition);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }


   /**
    * Creates the adapter the first time and afterwards swaps the list into it, then restores the
    * scroll. When both a list and the service are present, it also runs any pending autoplay.
    */
   private void refreshPlaylistAdapter() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
               R.layout.audio_list_row_radio265882));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      restoreListScroll();

      if ((playlist != null) && (audioService != null)) {
         // Autoplay runs only if the service is stopped, or paused on another list. Either way the
         // flags are cleared, so it is tried at most once.
         if (autoPlayTrack >= 0) {
            boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayOnStart = false;
            return;
         } else if (autoPlayOnStart) {
            boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
               playTrack(0);
            }
            autoPlayOnStart = false;
         }
      }
   }

   /**
    * Ignores every broadcast unless the service is playing this list. State changes drive the
    * buttons, the blink and the progress, then redraw the rows. Position, now-playing text and
    * error broadcasts update the seek bar, time label and title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         AudioService.PlaybackState playbackState;

         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.taltavia.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.taltavia.extra.STATE");
            intent.getIntExtra("com.taltavia.extra.PLAYER_TYPE", 0);
            // The state arrives as an enum name and is turned back into the enum with valueOf.
            playbackState = AudioService.PlaybackState.valueOf(stateString);

            switch (playbackState) {
               // Playing refreshes the display and restarts the progress ticks through
               // updatePlaybackUi, and ends any blink.
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               // While preparing, the buttons show as playing and the time starts again at 0:00.
               case Preparing:
                  if (audioService != null) {
                     String title = audioService.getNowPlayingText();
                     setTrackTitle(title);
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               // A pause shows the play button and starts the blink, which continues until
               // playing, preparing or stopped ends it.
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;

               // On stop the title is cleared, unless it already shows the no_track text.
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);

                  stopBlinking();
                  if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               default:
                  break;
            }
            // Every state change redraws the list rows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.taltavia.broadcast.POSITION_CHANGED".equals(action)) {
            // A position broadcast sets the seek bar when the bar has been found, and sets the
            // time label in both cases.
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               String timeString = TimeFormatter.format(seekPosition);
               setCurrentTimeText(timeString);
            } else {
               int seekPosition = intent.getIntExtra("com.taltavia.extra.SEEK_POSITION", 0);
               String timeString = TimeFormatter.format(seekPosition);
               setCurrentTimeText(timeString);
            }
         } else if ("com.taltavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // An empty text shows no_track. A real text that arrives while stopped is blanked,
            // unless the title already shows no_track.
            String nowPlayingText = intent.getStringExtra("com.taltavia.extra.NOW_PLAYING_TEXT");
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
               nowPlayingText = getString(R.string.no_track);
            } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                  && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
               nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.taltavia.broadcast.TRACK_CHANGED".equals(action)) {

         } else if ("com.taltavia.broadcast.ERROR".equals(action)) {
            // The error message replaces the title; a broadcast without a message changes nothing.
            String errorText = intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");
            if (errorText != null) {
               setTrackTitle(errorText);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.taltavia.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.taltavia.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Takes lists from the manager's static field after LOADED and EXPANDED, expands again when
    * nothing could be loaded, and stops the spinner on an expansion error.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.taltavia.Radio265882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
         if (loaded) {
            // isPlaying is computed against the old list before it is replaced. It is true when
            // the service holds no list or a matching one, and in that case the new list is then
            // given to the service.
            boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode oldRepeatMode = getRepeatMode();

            Playlist.PlaylistOrder order = Radio265882.this.getPlaylistMode();

            Playlist loadedPlaylist = Radio265882_PlaylistManager.getLoadedPlaylist();
            // A null list leaves everything as it was.
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               // The repeat mode and shuffle order are re-read from getRepeatMode and
               // getPlaylistMode rather than taken from the file.
               playlist.repeatMode = oldRepeatMode;
               playlist.order = order;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               startCacheSyncTask();

               // A loaded list is saved back at once. The expanded path skips this step, because
               // the expand intent asks the manager to save after expanding.
               savePlaylist();
               if (isPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updatePlaybackUi();
               // Resumes the blink when the service is paused on this list.
               if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                  startBlinking();
               }
            }
            return;
         }
         if ("com.taltavia.Radio265882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list could be loaded, so the list is expanded from the resource arrays.
            expandPlaylist();
            return;
         }
         if ("com.taltavia.Radio265882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode oldRepeatMode = getRepeatMode();

            Playlist.PlaylistOrder order = Radio265882.this.getPlaylistMode();

            Playlist expandedPlaylist = Radio265882_PlaylistManager.getLoadedPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = oldRepeatMode;
               playlist.order = order;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               startCacheSyncTask();

               if (isPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // The spinner stops on this broadcast even when the manager returned no list.
            stopRefreshProgress();
            return;
         }
         if (!"com.taltavia.Radio265882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.taltavia.Radio265882.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.taltavia.PlaylistManager.extra.STATUS");
            if (status != null) {
               // The status string is a PlaylistStatus name. Only ERROR_EXPANDING ends the
               // spinner.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_EXPANDING:
                     stopRefreshProgress();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

}
