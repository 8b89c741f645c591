package com.taltavia;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by uri. It holds at most maxSize of them: one more drops the entry
 * used longest ago and deletes its file, which deleteCallback hears of. Entry files lie in
 * getDirectory() under the names that createItemName makes. Every status change goes to
 * statusListener. Synchronized, as the cache services read and write maps on their own threads.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheDeleteCallback {
        void onDeleted(String uri, String file, boolean success);
    }

    public StatusListener statusListener;
    public CacheDeleteCallback deleteCallback;
    /** Read and written under the map's lock; AudioCacheSaver writes it out in this order. */
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, CacheDeleteCallback callback) {
        deleteCallback = callback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) return false;
                File file = new File(getPath(eldest.getValue()));
                if (file.isFile()) {
                    boolean success = file.delete();
                    if (deleteCallback != null) deleteCallback.onDeleted(eldest.getKey(), file.getPath(), success);
                }
                return true;
            }
        };
    }

    private CacheItem itemOf(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private String getPath(CacheItem item) {
        return (item.filePath.length() > 0) ? new File(getDirectory(), item.filePath).getPath() : "";
    }

    /**
     * The app's external cache directory (what Context.getExternalCacheDir gives on the primary
     * storage), which FileDownloader has the system make.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.taltavia/cache").getPath();
    }

    /**
     * A name of its own for each uri that keeps the uri's file name, such as "5e0a1b2c_track.wav".
     */
    public String createItemName(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + AudioCacheService.getFileName(uri).replaceAll("[^\\w.-]", "_");
    }

    public synchronized String getItemName(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.filePath : "";
    }

    public synchronized void setItemName(String uri, String name) {
        itemOf(uri).filePath = name;
    }

    public synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? getPath(item) : "";
    }

    public synchronized CacheItem.CacheState getItemStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setItemStatus(String uri, CacheItem.CacheState status) {
        itemOf(uri).state = status;
        if (statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    public synchronized void setItemPosition(String uri, int position) {
        itemOf(uri).position = position;
    }

    public synchronized void setItemPositionStatus(String uri, int position, CacheItem.CacheState status) {
        setItemPosition(uri, position);
        setItemStatus(uri, status);
    }

    public synchronized void setItemFlag(String uri, boolean value) {
        itemOf(uri).keep = value;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.keep;
    }

    /**
     * Takes in the other map's entries; where both hold a uri, the other map's entry wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }
}
