/*
 * Keeps an in-memory map of audio cache items for the currently selected file and turns download,
 * delete, save and load requests into intents for separate worker services: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. The workers answer through
 * LocalBroadcastManager. Four inner receivers then update the current map and the pending-download
 * set, and re-broadcast the outcome under AudioCache actions. Before a save starts, the map is
 * registered in a static name-to-map registry and only the name goes into the intent; when a load
 * finishes, the map for that name is looked up in the same registry. Each download request raises
 * an active-download count that keeps the service in the foreground, and when the count returns to
 * zero the map is saved if it changed since the last save and the notification is removed.
 */
package com.taltavia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * The map that every AudioCacheController method acts on. selectCache and mergeCache replace
     * it and onDestroy sets it to null, so the delegating methods check for null before using it.
     */
    private AudioCacheMap currentCache;
    /**
     * Static name-to-map registry shared by every instance of this class. It is created lazily as
     * a ConcurrentHashMap on the first registerCache call with a usable name, so it stays null
     * until then.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Name that the current map belongs to, or "" before setCurrentFile picks one. Download and
     * cancel intents carry it as AUDIO_CACHE_FILENAME, and the downloader receiver compares that
     * tag with this field to decide whether a result belongs to the current map.
     */
    private String currentFile = "";
    /**
     * If this is non-empty when a save ends (saved, cancelled or failed), the loader is started
     * for this name and the field is reset to "". startLoader and a matching plain LOADED
     * broadcast also clear it.
     */
    private String pendingFile = "";
    /**
     * URIs whose download outcome should lower activeDownloads. The field is null rather than
     * empty when nothing is pending, because removePending drops the set once its last entry is
     * gone.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name handed to AudioCacheSaver and not yet answered. startSaver refuses a second save for
     * the same name while it is set, and only saver broadcasts carrying this name are acted on.
     */
    private String savingFilename;
    /**
     * Same guard for AudioCacheLoader: set by startLoader, and cleared when the matching load
     * finishes, is cancelled or fails.
     */
    private String loadingFilename;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download() calls not yet balanced by onDownloadFinished. While it is above zero
     * the service keeps its foreground notification.
     */
    private int activeDownloads;
    /**
     * Together with lastChangeTime this decides isDirty. A change stamped at 1000 after a save at
     * 900 makes the map dirty; a SAVED broadcast stamping 1200 makes it clean again.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Optional extra receiver of status changes, called after the local broadcast is sent. When it
     * is null, only the broadcast goes out.
     */
    private StatusListener listener;


    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Installed on every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast with the item's URI and file; a failed one becomes an ERROR broadcast with a
     * localized message naming the file.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDeleted(String uri, String file, boolean success) {
            if (success) {
                broadcastDeleted(uri, file);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Attached to the current map so every item status change is relayed. The change time is
     * stamped first, so any save decision made afterwards sees the map as dirty. Then a
     * STATUS_CHANGE broadcast carries the state's enum name and the URI, and finally the optional
     * listener is called.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.taltavia.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.taltavia.extra.STATUS", status.name());
            i.putExtra("com.taltavia.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(i);
            if (listener != null) listener.onStatusChanged(uri, status);
        }
    };

    /**
     * Builds a default map before onCreate runs. It has the delete callback but no status
     * listener; onCreate attaches that.
     */
    public AudioCacheService() {
        super();
        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    }

    /**
     * Each call counts one more active download and is matched by one onDownloadFinished.
     * startForeground with the same notification id replaces the notification already shown
     * instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Empty or null names are ignored. A null cache removes the entry for that name; any other map
     * replaces the previous one.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cachesByName == null) cachesByName = new ConcurrentHashMap<>();
        if (cachesByName == null) return;
        if (cache != null) {
            cachesByName.put(filename, cache);
        } else {
            cachesByName.remove(filename);
        }
    }

    /**
     * Returns null for an empty or null name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename == null) || (filename.length() <= 0)) return null;
        return cachesByName != null ? cachesByName.get(filename) : null;
    }

    /**
     * Stores a "notfound_" flag for the name in private preferences named after this class.
     * mergeAndDelete reads the same key and skips loading a file once it is flagged; apply()
     * writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, because the intent carries
     * only the name. A request for the name already being saved is dropped until the saver
     * answers. ContextCompat.startForegroundService uses startForegroundService on Android O and
     * later, and startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cache == null) return;
        if (filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.taltavia.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map registered under filename current. If nothing is registered, an empty map is
     * registered and made current at once and the loader is started, so lookups see an empty map
     * until LOADED arrives. If a map is registered, the callbacks move onto it; when save is true
     * and it is a different object, the outgoing map is merged into it first. Example: on LOADED,
     * if the registry still holds the placeholder, the two are the same object and nothing merges.
     * If the registry now holds another map, items set on the placeholder meanwhile are merged
     * into it.
     */
    private void selectCache(String filename, boolean save) {
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            loadedCache.deleteCallback = deleteCallback;
            loadedCache.statusListener = statusListener;
            if ((save) && (currentCache != null) && (loadedCache != currentCache)) {
                loadedCache.merge(currentCache);
            }
            currentCache = loadedCache;
        }

        currentFile = filename;
    }

    /**
     * The map loaded under another name is given the current map to merge, then becomes current
     * and is registered under currentFile. The other name's stored file is deleted in the
     * background, flagged as not found and dropped from the registry. The method returns false and
     * does nothing for an empty name, for the current file's own name, or for a name with no
     * registered map.
     */
    private boolean mergeCache(String filename) {
        if ((filename == null) || (filename.length() <= 0) || (filename.equals(currentFile))) return false;
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache != null) {
            if (loadedCache != null) {
                loadedCache.deleteCallback = deleteCallback;
                loadedCache.statusListener = statusListener;
                if ((loadedCache != currentCache) && (currentCache != null))
                    loadedCache.merge(currentCache);
                currentCache = loadedCache;
                registerCache(currentFile, currentCache);
            }
            // getFileStreamPath resolves the name inside the app's private files directory. The
            // result passed to the delete callback is not used.
            File cache = getFileStreamPath(filename);
            String cacheFile = cache.getAbsolutePath();
            if (cache.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                    }
                }).execute(cacheFile);
            }
            // Flagging stops mergeAndDelete from starting another merge load for this name.
            // Removing the registry entry releases the name, since its map is now kept under
            // currentFile.
            markNotFound(this, filename);
            if ((filename != null) && (filename.length() > 0) && (cachesByName != null))
                cachesByName.remove(filename);
            return true;
        }
        return false;
    }

    /**
     * Saves the current map under the given name, which need not be currentFile. An empty name
     * makes startSaver return without saving.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Saves only when a change is newer than the last completed save. If no current file has been
     * chosen, startSaver returns at once.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, currentCache);
        }
    }

    /**
     * Keeps the text after the last forward slash, or after the last backslash when there is no
     * forward slash. "music/a/track.mp3" gives "track.mp3", a bare name is returned as is, and
     * null gives "".
     */
    static String getFileName(String path) {
        if (path == null) return "";
        int cutIndex = path.lastIndexOf('/');
        if (cutIndex < 0) cutIndex = path.lastIndexOf('\\');
        if (cutIndex >= 0) path = path.substring(cutIndex + 1);
        return path;
    }

    /**
     * Sent when download finds the item cached with its file present, so callers get the existing
     * path without a new download.
     */
    private void broadcastAlreadyInCache(String uri, String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.taltavia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taltavia.extra.FROM_URI", uri);
        intent.putExtra("com.taltavia.extra.TO_PATH", cacheFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the maps' delete callback and by deleteCachedFile after a file is removed;
     * TO_PATH is the removed file's path.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.taltavia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taltavia.extra.FROM_URI", uri);
        intent.putExtra("com.taltavia.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a downloaded file is recorded: directly by the downloader receiver, or after
     * AudioCacheUpdater answers for another cache file.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.taltavia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taltavia.extra.FROM_URI", uri);
        intent.putExtra("com.taltavia.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with no message. FILE is set to "", so receivers reading that extra get an
     * empty string rather than null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.taltavia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taltavia.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast for one item, carrying a user-readable message and the item's URI under
     * FILE.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.taltavia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taltavia.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.taltavia.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that a loaded cache is now in use, either selected as current or merged into
     * it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.taltavia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taltavia.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.taltavia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taltavia.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once on the "audio_cache" channel created in onCreate, then reused. Callers change the
     * content text and progress on this shared builder before each build, so values set last carry
     * over to the next notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily. Adding a URI already present changes nothing, so download and the
     * DOWNLOADING event can both add the same URI.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Resets the field to null once the last URI leaves, so null is the only form "nothing
     * pending" takes.
     */
    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    private boolean isDirty() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Undoes one showForegroundNotification. The count is held at zero so extra finish events
     * cannot push it negative; at zero the map is saved if dirty and the notification is removed
     * with stopForeground(true). Example: two downloads give a count of 2. The first finish gives
     * 1 and nothing else happens; the second gives 0 and triggers the save check.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Hands a finished download that belongs to another cache file to AudioCacheUpdater. All
     * extras of the downloader's intent are copied first, so the autoplay extras go along with the
     * request; the three explicit extras then overwrite any copies. Any empty argument makes the
     * method return without starting anything.
     */
    private void startDownloadedUpdate(String audioCacheFileName, String key, String filePath, Intent srcIntent) {
        if ((audioCacheFileName == null) || (audioCacheFileName.isEmpty())) return;
        if ((key == null) || (key.isEmpty())) return;
        if ((filePath == null) || (filePath.isEmpty())) return;
        Intent intent = new Intent("com.taltavia.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (srcIntent != null) intent.putExtras(srcIntent.getExtras());
        intent.putExtra("com.taltavia.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
        intent.putExtra("com.taltavia.extra.KEY", key);
        intent.putExtra("com.taltavia.extra.PATH", filePath);
        ContextCompat.startForegroundService(this, intent);
    }


    /* METHODS OF AudioCacheController INTERFACE */
    @Override
    public final String getItemName(String uri) {
        // Every AudioCacheController method from here forwards to the current map. When the map is
        // null, as after onDestroy, reads answer "", an empty item or false, and writes do
        // nothing.
        return (currentCache != null) ? currentCache.getItemName(uri) : "";
    }

    @Override
    public final String getItemPath(String uri) {
        return (currentCache != null) ? currentCache.getItemPath(uri) : "";
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (currentCache != null) currentCache.setItemStatus(uri, status);
    }

    @Override
    public final void setItemPosition(String uri, int position) {
        if (currentCache != null) currentCache.setItemPosition(uri, position);
    }

    @Override
    public final void setItemPositionStatus(String uri, int position, CacheItem.CacheState status) {
        if (currentCache != null) currentCache.setItemPositionStatus(uri, position, status);
    }

    @Override
    public final void setItemFlag(String uri, boolean value) {
        if (currentCache != null) currentCache.setItemFlag(uri, value);
    }

    @Override
    public final CacheItem getItem(String uri) {
        return (currentCache != null) ? currentCache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        return (currentCache != null) && currentCache.hasItem(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return (currentCache != null) && currentCache.isCached(uri);
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        // A URI already pending returns true without counting again. The notification is shown
        // before any check, so every early return below calls onDownloadFinished to undo the
        // count. From 0, a rejected request goes to 1 and back to 0, which also runs the save
        // check and drops the foreground state. True means a download was started or the file is
        // already present, not that a download finished.
        if (isPending(uri)) return true;
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        if ((currentCache == null) || (uri == null) || (uri.length() <= 0)) {
            onDownloadFinished();
            return false;
        }
        // A cached entry counts only while its file still exists on disk. If the file is gone, the
        // code falls through and downloads it again.
        if ((!overwrite) && (currentCache.isCached(uri))) {
            String cacheFile = currentCache.getItemPath(uri);
            File file = new File(cacheFile);
            if (file.exists()) {
                currentCache.setItemStatus(uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uri, cacheFile);
                onDownloadFinished();
                return true;
            }
        }

        // This check comes after the already-cached case, so existing files are still reported
        // when caching is switched off.
        if (!CacheSettings.isEnabled()) {
            onDownloadFinished();
            return false;
        }

        // QUEUED goes through the status listener, so listeners see the request before the
        // downloader reports DOWNLOADING.
        currentCache.setItemStatus(uri, CacheItem.CacheState.QUEUED);

        // The directory is created so the downloader can write into it. mkdirs returns false when
        // the directory already exists, and its result is not used.
        File folder = new File(currentCache.getDirectory());
        folder.mkdirs();

        String cacheFileName = currentCache.createItemName(uri);
        currentCache.setItemName(uri, cacheFileName);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.taltavia.extra.FROM_URI", uri);
        intent.putExtra("com.taltavia.extra.TO_PATH", currentCache.getItemPath(uri));
        intent.putExtra("com.taltavia.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.taltavia.extra.AUTOPLAY", autoPlay);
        // The tag records which file was current when the request was made. If the current file
        // changes before the result arrives, the receiver no longer treats the result as belonging
        // to the current map.
        intent.putExtra("com.taltavia.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.taltavia.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null) {
            intent.putExtra("com.taltavia.extra.AUTOPLAY_INTENT", playIntent);
        }

        intent.putExtra("com.taltavia.extra.OVERWRITE", false);
        // FileDownloader is told to refuse text/html responses for this request.
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.taltavia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);

        // Both this line and the DOWNLOADING event add the URI; the set keeps a single entry.
        addPending(uri);
        return true;
    }

    @Override
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request, and nothing local changes here. The
     * downloader's CANCELLED broadcast sets the status and balances the download count. The
     * timestamp and current-file tag mirror the extras that download sends.
     */
    @Override
    public final void cancelDownload(String uri) {
        if ((currentCache == null) || (uri == null) || (uri.length() <= 0))
            return;
        CacheItem.CacheState state = currentCache.getItemStatus(uri);

        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
            Intent intent = new Intent("com.taltavia.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.taltavia.extra.FROM_URI", uri);
            intent.putExtra("com.taltavia.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.taltavia.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Returns false when the map is missing, the URI is empty, caching is disabled or the item is
     * not cached. Otherwise it returns true, even before the background delete finishes. The
     * delete callback runs later and reads currentCache at that moment, then clears the item's
     * flag and sets it READY. If the file is already missing, the same reset happens at once with
     * no broadcast.
     */
    @Override
    public final boolean deleteCachedFile(final String uri) {
        if ((currentCache == null) || (uri == null) ||
                (uri.length() <= 0) || (!CacheSettings.isEnabled()))
            return false;

        if (!currentCache.isCached(uri)) return false;

        final String path = currentCache.getItemPath(uri);
        if ((path != null) && (path.length() > 0)) {
            File deletingFile = new File(path);
            if (deletingFile.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            currentCache.setItemFlag(uri, false);
                            currentCache.setItemStatus(uri, CacheItem.CacheState.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                currentCache.setItemFlag(uri, false);
                currentCache.setItemStatus(uri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * filename must not be null, since its length is read first. The same name does nothing. If no
     * file has been chosen yet, the new map is selected with save set, so items added to the
     * default map are merged into it when it is already registered. Otherwise the outgoing map is
     * registered and saved under its own name before the new one is selected without merging. With
     * no current map, as after onDestroy, selection happens directly.
     */
    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length()<=0) return;
        if (currentCache != null) {
            if (filename.equals(currentFile)) return;
            if ((currentFile == null) || (currentFile.length() <= 0)) {
                selectCache(filename, true);
                return;
            }
            registerCache(currentFile, currentCache);
            saveCache(currentFile);
        }
        selectCache(filename, false);
    }

    /**
     * filename must not be null. A name flagged by markNotFound, or the current file's own name,
     * is skipped. Otherwise AudioCacheLoader is started directly with MERGE_AND_DELETE, bypassing
     * startLoader so loadingFilename is untouched; the loader receiver's LOADED handling then
     * calls mergeCache.
     */
    @Override
    public final void mergeAndDelete(String filename) {
        if (filename.length()<=0) return;
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_"+filename, false);
            }
        }
        if ((!notFound) && (!filename.equals(currentFile))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.taltavia.extra.FILENAME", filename);
            intent.putExtra("com.taltavia.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }


    /**
     * Empty when there is no current map.
     */
    public final String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    /**
     * The full path of a file in the cache directory, from the name a cache item holds.
     */
    public final String getFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }


    /* BROADCAST RECEIVERS */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader events. Each branch accepts an event when it is tagged with the
         * current file or when the current map already holds the URI; a null or empty URI is
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.taltavia.extra.AUDIO_CACHE_FILENAME");
            // The tag was taken from currentFile when the request was sent. After a file switch
            // this is false, and only the hasItem test can still accept the event.
            boolean isForCurrentFile = (cacheFile != null) && (cacheFile.equals(currentFile));

            // A download reported as started is also recorded as pending, so its later outcome
            // lowers the count. The event is then relayed as AudioCache DOWNLOADING with the same
            // URI and path.
            if ("com.taltavia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.taltavia.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isForCurrentFile || (currentCache.hasItem(uri)))) {
                    String path = intent.getStringExtra("com.taltavia.extra.TO_PATH");
                    currentCache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    addPending(uri);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.taltavia.AudioCache.broadcast.DOWNLOADING");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.taltavia.extra.FROM_URI", uri);
                    resultIntent.putExtra("com.taltavia.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(resultIntent);
                }
            }

            // Marks the item cached and DOWNLOADED. If autoplay was requested, the play
            // PendingIntent is sent, and a CanceledException from it is swallowed.
            if ("com.taltavia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.taltavia.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isForCurrentFile || (currentCache.hasItem(uri))) {
                        String path = intent.getStringExtra("com.taltavia.extra.TO_PATH");
                        currentCache.setItemFlag(uri, true);
                        currentCache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.taltavia.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.taltavia.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePending, which would otherwise make isPending false.
                        // The count is lowered only for downloads tagged for the current file or
                        // still tracked here.
                        boolean pending = isForCurrentFile || isPending(uri);
                        removePending(uri);
                        broadcastDownloaded(uri, path);
                        if (pending) onDownloadFinished();
                    }
                    // A download for another cache file is also sent to AudioCacheUpdater. If its
                    // pending entry was removed above, the updater's later SAVED event only
                    // broadcasts; if the entry is still pending, the updater receiver removes it
                    // and counts it down.
                    if (!isForCurrentFile) {
                        String path = intent.getStringExtra("com.taltavia.extra.TO_PATH");
                        startDownloadedUpdate(cacheFile, uri, path, intent);
                    }
                }
            }

            // Updates the shared notification builder with the file name and a determinate bar;
            // with 500000 of 2000000 bytes the bar is a quarter full. notify with the foreground
            // id replaces the notification shown by startForeground.
            if ("com.taltavia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.taltavia.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isForCurrentFile || (currentCache.hasItem(uri)))) {
                    long progressBytes = intent.getLongExtra("com.taltavia.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.taltavia.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.taltavia.extra.TO_PATH");
                    String fileName = path != null ? getFileName(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Any accepted event sets the status to CANCELLED, but the count is lowered only for a
            // download tagged for the current file or still pending here.
            if ("com.taltavia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.taltavia.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isForCurrentFile || (currentCache.hasItem(uri)))) {
                    currentCache.setItemStatus(uri, CacheItem.CacheState.CANCELLED);
                    if ((isForCurrentFile) || (isPending(uri))) {
                        removePending(uri);
                        onDownloadFinished();
                    }
                }
            }

            // The downloader's message, when present, is relayed with the URI; otherwise a generic
            // ERROR with no message goes out. The count is balanced the same way as for
            // cancellation.
            if ("com.taltavia.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.taltavia.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isForCurrentFile || (currentCache.hasItem(uri)))) {
                    currentCache.setItemStatus(uri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.taltavia.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.taltavia.AudioCache.broadcast.ERROR");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.taltavia.extra.ERROR_MESSAGE", errorMessage);
                        resultIntent.putExtra("com.taltavia.extra.FILE", uri);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    } else {
                        broadcastError();
                    }
                    if ((isForCurrentFile) || (isPending(uri))) {
                        removePending(uri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Reacts only to events for the name in savingFilename, so answers for any other name are
     * ignored. SAVED stamps lastSaveTime, which makes the map clean, relays SAVED, frees the guard
     * and starts the loader for pendingFile if one is waiting. CANCELLED and ERROR free the guard
     * and start the waiting load the same way but leave lastSaveTime alone, so the map stays dirty
     * and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.taltavia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.taltavia.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    lastSaveTime = System.currentTimeMillis();

                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.taltavia.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.taltavia.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(resultIntent);

                    savingFilename = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.taltavia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.taltavia.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.taltavia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.taltavia.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE goes to mergeCache and is announced only when a merge happened.
     * A plain LOADED is applied only while its name is still the current file; it then selects the
     * registered map with save set, so placeholder edits are kept. Both paths stamp
     * lastChangeTime, so the result is saved on the next saveIfChanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.taltavia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.taltavia.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.taltavia.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFile)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingFile))
                                pendingFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Cancellation is relayed only for the load this service is tracking.
            if ("com.taltavia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.taltavia.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For a merge load, a missing file is flagged so mergeAndDelete will not ask for it
            // again. For a normal load it becomes a generic ERROR when it matches the tracked
            // load.
            if ("com.taltavia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.taltavia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.taltavia.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Errors from merge loads are dropped silently. A normal load error is relayed only
            // when it matches the tracked name.
            if ("com.taltavia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.taltavia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.taltavia.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results keyed by item URI. SAVED sends the autoplay PendingIntent
     * found in its extras and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each lower the
     * download count only while the URI is still pending, so a download already counted down by
     * the downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.taltavia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.taltavia.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra("com.taltavia.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.taltavia.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.taltavia.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(uri)) {
                        removePending(uri);
                        broadcastDownloaded(uri, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            if ("com.taltavia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.taltavia.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        removePending(uri);
                        onDownloadFinished();
                    }
                }
            }

            if ("com.taltavia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.taltavia.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        removePending(uri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }


    /* LOADING SERVICE */
    final void startLoader(String filename) {
        // Ignores empty names and a name already loading. loadingFilename is set before the
        // service is started, and a pendingFile equal to this name is cleared because its load is
        // now under way.
        if ((filename == null) || (filename.length() <= 0)) return;
        if (filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.taltavia.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingFile))
            pendingFile = "";
    }


    /* BINDER */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /* SERVICE LIFECYLE */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later need a channel for the "audio_cache" notifications. This one has low
        // importance, is hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY with a new one, then attaches
        // the status listener that the constructor left off.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = statusListener;

        // Each receiver is registered once per instance with LocalBroadcastManager, so only
        // in-process broadcasts reach it. The saver and loader guards start as "" once their
        // receiver exists.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltavia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.taltavia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.taltavia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.taltavia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.taltavia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltavia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.taltavia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.taltavia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltavia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.taltavia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.taltavia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.taltavia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltavia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.taltavia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.taltavia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. START and SET_ITEM do nothing beyond starting
        // the service, and unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals("com.taltavia.AudioCache.action.START")) {

        } else
        if (action.equals("com.taltavia.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.taltavia.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. With ONLY_IF_CHANGED, the save runs
            // only when the map is dirty.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.taltavia.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || isDirty()) saveCache(filename);
        } else
        if (action.equals("com.taltavia.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.taltavia.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) filename = currentFile;
            startLoader(filename);
        } else
        if (action.equals("com.taltavia.AudioCache.action.SET_ITEM")) {

        } else
        if (action.equals("com.taltavia.AudioCache.action.DOWNLOAD")) {
            // Same path as a bound download call. A missing FROM_URI makes download undo its count
            // and return false.
            String linkUri = intent.getStringExtra("com.taltavia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.taltavia.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.taltavia.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.taltavia.extra.AUTOPLAY_INTENT");
            download(linkUri, overwrite, autoPlay, playIntent);
        } else
        if (action.equals("com.taltavia.AudioCache.action.DELETE")) {
            String linkUri = intent.getStringExtra("com.taltavia.extra.FROM_URI");
            deleteCachedFile(linkUri);
        }

        return Service.START_NOT_STICKY; // do not restart after system kill
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker broadcast reaches the map after it is
        // released below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of a dirty map while currentFile and currentCache are still set.
        saveIfChanged();

        // A map can stay in the static registry after this service is gone, so its listener and
        // callback are cleared to stop it calling into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

}
