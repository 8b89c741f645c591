package com.taltavia;

/**
 * One entry of the audio cache: the name of its file in the cache directory, whether that file is
 * kept as cached, the entry's download or playback state and its saved play position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String filePath = "";
    public boolean keep;
    public CacheState state = CacheState.NONE;
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
