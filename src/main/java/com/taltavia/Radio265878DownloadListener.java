/*
 * Forwards a CoverLoadTask result for one track to Radio265878: metadata goes to
 * showTrackInfoDialog with the track, and an error body is kept in lastBadHtml only for codes -3
 * and -1.
 */
package com.taltavia;

final class  Radio265878DownloadListener implements CoverLoadTask.DownloadListener {
    final Radio265878 radio;
    final AudioItem track;

    Radio265878DownloadListener(final Radio265878 radio, final AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata result) {
        radio.showTrackInfoDialog(track, result);
    }

    @Override
    public final void onError(final String bodyData, final int httpStatusCode) {
        if (httpStatusCode == -3 || httpStatusCode == -1) {
            radio.lastBadHtml = bodyData;
        }
    }
}
