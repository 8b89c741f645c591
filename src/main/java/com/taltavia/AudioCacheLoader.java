package com.taltavia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME (an app file that AudioCacheSaver wrote) into a new map on a
 * worker thread, registers the map under that name (AudioCacheService.registerCache), and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.taltavia.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.taltavia.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.taltavia.extra.FILENAME", filename)
                .putExtra("com.taltavia.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.taltavia.extra.MERGE_AND_DELETE", false)));
    }

    /**
     * The format of AudioCacheSaver.save: the entry count, then per entry its uri, file name,
     * kept flag, position and state name.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                cache.setItemName(uri, in.readUTF());
                cache.setItemFlag(uri, in.readBoolean());
                cache.setItemPositionStatus(uri, in.readInt(), CacheItem.CacheState.valueOf(in.readUTF()));
            }
        }
        return cache;
    }
}
