package com.taltavia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time on a worker thread, through a
 * ".part" file that takes the final name only when complete. Reports by local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carries the request's extras. Without
 * OVERWRITE a file already at TO_PATH counts as downloaded. CANCEL marks its uri in onStartCommand
 * on the main thread, so it reaches a download that is queued or running; the CANCEL intent's own
 * turn in the queue clears the mark.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.taltavia.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.taltavia.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Makes the directory that the cache's files go to (AudioCacheMap.getDirectory); an app
        // may not make its own external directories itself.
        getExternalCacheDir();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
            cancelledUris.add(intent.getStringExtra("com.taltavia.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.taltavia.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(uri);
            return;
        }
        File target = new File(intent.getStringExtra("com.taltavia.extra.TO_PATH"));
        File part = new File(target.getPath() + ".part");
        Intent result = report(intent, "DOWNLOADED");
        try {
            if (intent.getBooleanExtra("com.taltavia.extra.OVERWRITE", false) || !target.exists()) {
                if (!download(intent, uri, part)) {
                    result = report(intent, "CANCELLED");
                } else if (!part.renameTo(target)) {
                    throw new IOException("Unable to write " + target);
                }
            }
        } catch (IOException e) {
            result = report(intent, "ERROR").putExtra("com.taltavia.extra.ERROR_MESSAGE", e.toString());
        }
        part.delete();
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Returns false when cancelled. An HTTP status outside 2xx and a Content-Type listed in
     * UNACCEPTABLE_MIME_TYPES throw before anything is written.
     */
    private boolean download(Intent intent, String uri, File part) throws IOException {
        if (cancelledUris.contains(uri)) return false;
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            String accept = intent.getStringExtra("com.taltavia.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300))
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.taltavia.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptableTypes != null) && unacceptableTypes.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable MIME type " + type);
            broadcastManager.sendBroadcast(report(intent, "DOWNLOADING"));
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long reportTime = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    if (cancelledUris.contains(uri)) return false;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (System.currentTimeMillis() - reportTime >= PROGRESS_INTERVAL_MILLIS) {
                        reportTime = System.currentTimeMillis();
                        broadcastManager.sendBroadcast(report(intent, "PROGRESS")
                                .putExtra("com.taltavia.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.taltavia.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private Intent report(Intent request, String broadcast) {
        return new Intent(BROADCAST + broadcast).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
