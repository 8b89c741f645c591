/*
 * Forwards loaded metadata for one audio item to the radio's showTrackInfo, and on an error with
 * code -3 or -1 stores the message in lastBadHtml; other codes are ignored.
 */
package com.taltavia;

final class Radio236763TrackDownloadListener implements CoverLoadTask.DownloadListener {
    final Radio236763 radio;
    final AudioItem currAudioItem;

    Radio236763TrackDownloadListener(final Radio236763 radio236763,
                          final AudioItem audioItem) {
        this.radio        = radio236763;
        this.currAudioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        radio.showTrackInfo(currAudioItem, trackMetadata);
    }

    @Override
    public final void onError(final String message, final int code) {
        if (code == -3 ||
            code == -1) {
            radio.lastBadHtml = message;
        }
    }
}
