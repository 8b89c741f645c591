package com.taltavia;

/**
 * The app's fixed audio-cache switches; no preference holds them, and the cache is on.
 */
public final class CacheSettings {
    /** Downloads into and deletes from the cache (AudioCacheService). */
    public static boolean isEnabled() {
        return true;
    }

    /** The screens keep an entry cached while its file exists. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** The screens start again the downloads left QUEUED. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
