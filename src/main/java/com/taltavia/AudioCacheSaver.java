package com.taltavia;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app file of that
 * name on a worker thread, and broadcasts SAVED or ERROR with FILENAME. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    /**
     * The notification that a service started in the foreground must show.
     */
    static void startInForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.taltavia.extra.FILENAME");
        String result = "SAVED";
        try {
            save(this, filename, AudioCacheService.getCache(filename));
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.taltavia.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.taltavia.extra.FILENAME", filename));
    }

    /**
     * Holds the map's lock for the whole write, so two writers of one map take turns.
     */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        synchronized (cache) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)))) {
                out.writeInt(cache.items.size());
                for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.filePath);
                    out.writeBoolean(item.keep);
                    out.writeInt(item.position);
                    out.writeUTF(item.state.name());
                }
            }
        }
    }
}
