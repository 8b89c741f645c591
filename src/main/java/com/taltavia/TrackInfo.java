package com.taltavia;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file; a tag that the file does not hold is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the source that the retriever has open. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /** Frees the retriever. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (java.io.IOException e) {
            // nothing is left to free
        }
    }
}
