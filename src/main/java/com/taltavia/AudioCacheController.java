/*
 * Operations on audio cache entries, each keyed by the track's uri: reading or setting an entry's
 * file name, state, position and kept flag, starting or cancelling its download, and deleting its
 * file. setCurrentFile and mergeAndDelete take a cache file name instead.
 */
package com.taltavia;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache (AudioCacheService).
 */
public interface AudioCacheController {
    String getItemName(String uri);

    String getItemPath(String uri);

    void setItemStatus(String uri, CacheItem.CacheState status);

    void setItemPosition(String uri, int position);

    void setItemPositionStatus(String uri, int position, CacheItem.CacheState status);

    void setItemFlag(String uri, boolean value);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent playIntent);

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    void setCurrentFile(String filename);

    void mergeAndDelete(String filename);
}
