/*
 * Receives the outcome of a cover download for one audio item: error codes -3 and -1 keep the
 * returned HTML on the activity, and loaded metadata is handed over for display.
 */
package com.taltavia;

final class CoverDownloadListener implements CoverLoadTask.DownloadListener {
    final Radio265884 activity;
    final AudioItem item;

    CoverDownloadListener(Radio265884 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Any other error code leaves the last stored HTML unchanged.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }
}
