/*
 * Runs SetRingtoneService's job directly against a ContentProvider registered under the media
 * authority, checking that a bundled asset becomes the alarm sound while a live stream is turned
 * down. For the asset, the service copies the file into the public alarms directory, inserts the
 * copy's path into the provider, and the URI the insert returns becomes the default alarm. The
 * live item sets nothing. The local broadcasts the service sends are collected in order and
 * compared at the end.
 */
package com.taltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.taltavia.SetRingtoneService.";

    private final Application context = RuntimeEnvironment.getApplication();

    /** The device's media store, as far as the service and RingtoneManager use it. */
    static class MediaStoreHost extends ContentProvider {
        ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as audio/x-wav.
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args,
                String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The folder extra is present but null. The idle afterwards delivers the broadcasts the job
     * posted to the main looper.
     */
    private void set(SetRingtoneService service, AudioItem item, int type) {
        service.onHandleIntent(new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", (String) null)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetAsAlarmSoundButNoLiveStream() throws IOException {
        MediaStoreHost mediaStore = new MediaStoreHost();
        // "media" is the authority of MediaStore content URIs, so the inserts from both the
        // service and RingtoneManager reach this provider.
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        // The service is created but never started. set calls onHandleIntent on it directly, as
        // the worker thread would.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        set(service, new AudioItem("jingle.wav", "Jingle", "", AudioItem.Kind.ASSET),
                RingtoneManager.TYPE_ALARM);
        File copy = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_ALARMS), "jingle.wav");
        try (InputStream asset = context.getAssets().open("jingle.wav")) {
            // The copy's length is compared with available() of a freshly opened asset stream,
            // which the test treats as the asset's whole size.
            assertEquals(asset.available(), copy.length());
        }
        // "_data" is the media store column that holds a file's path.
        assertEquals(copy.getAbsolutePath(), mediaStore.inserted.getAsString("_data"));
        // The insert was given the external audio media URI, and the provider appends id 7 to it.
        assertEquals(Uri.parse("content://media/external/audio/media/7"),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));

        set(service, new AudioItem("http://localhost:8765/live", "Live", "", AudioItem.Kind.LIVE),
                RingtoneManager.TYPE_RINGTONE);
        // For the live stream the ringtone default stays unset. The results then hold RINGTONE_SET
        // followed by ERROR, in that order.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET", PREFIX + "ERROR"), results);
    }
}
