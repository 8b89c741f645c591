package com.taltavia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track (an http URL) or of a local file (a path):
 * execute(uri), then the callback's onTrackInfo.
 */
final class MetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    MetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // not found or not a media file
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
