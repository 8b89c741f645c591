/*
 * Forwards loaded metadata for one AudioItem to the radio's showTrackInfo, and keeps the error
 * text for codes -3 and -1 only.
 */
package com.taltavia;

final class Radio265882TrackDownloadListener implements CoverLoadTask.DownloadListener {
    final Radio265882 radio;
    final AudioItem item;

    Radio265882TrackDownloadListener(Radio265882 radio265882, AudioItem audioitem) {
        radio = radio265882;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        radio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other code leaves lastBadHtml unchanged.
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }

}
