package com.taltavia;

/**
 * Receives the tags that a MetadataTask or an AssetTrackInfoTask read, on the main thread; null
 * when the track could not be read.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
