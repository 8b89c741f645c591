package com.taltavia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one. The map registered under that name is updated if there is one,
 * else the file's own entries; the map is then saved to the file. Broadcasts SAVED or ERROR with
 * the intent's extras. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.taltavia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.taltavia.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) cache = getFileStreamPath(filename).exists() ? AudioCacheLoader.load(this, filename)
                    : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.setItemName(key, AudioCacheService.getFileName(intent.getStringExtra("com.taltavia.extra.PATH")));
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.taltavia.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
