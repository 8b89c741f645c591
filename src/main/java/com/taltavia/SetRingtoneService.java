/*
 * onHandleIntent runs on the IntentService's worker thread, reads the item, asset folder and sound
 * type from the intent, and calls setSound only for an item that is not live. setSound picks the
 * public folder, copies the bytes that open() supplies into a file named after the URI's last path
 * segment, then registers that file with the media store and makes the returned content URI the
 * default. An IOException or RuntimeException anywhere along the way leaves the result at ERROR,
 * and the outcome broadcast is sent on either path.
 */
package com.taltavia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound (RingtoneManager's type): copies
 * it (a bundled asset from the playlist folder, a file the audio cache holds, or a remote file) to
 * that sound's folder on external storage, adds it to the media store and sets it. Broadcasts
 * RINGTONE_SET, or ERROR when the track can't be had (a live stream, a file that is not there).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared prefix of the extra names and of the two result actions, e.g. PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.taltavia.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE, which also selects the Ringtones
        // folder in setSound.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            if (item != null && !item.type.isLive()) {
                setSound(item, folder, type);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own folders; every other type, TYPE_ALL included,
        // lands in Ringtones.
        File directory = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES);
        directory.mkdirs();
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // Both streams are closed before the media store row is written, so the DATA column points
        // at a complete file.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values);
        // A null URI from insert becomes an IOException, so onHandleIntent reports ERROR instead
        // of setting a null default.
        if (sound == null) {
            throw new IOException("The media store did not take " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are looked up under the playlist folder when one is given: folder "list" and uri
        // "jingle.wav" open "list/jingle.wav".
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.isEmpty()
                    ? item.uri : folder + "/" + item.uri);
        }
        // A copy already in the audio cache is preferred; the URI is fetched over the network only
        // when there is none.
        String path = AudioService.getCachedPath(item.uri);
        return path != null ? new FileInputStream(path) : new URL(item.uri).openStream();
    }
}
