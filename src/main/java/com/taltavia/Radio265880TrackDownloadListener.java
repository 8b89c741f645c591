/*
 * Bridges a CoverLoadTask download to Radio265880: loaded metadata for the bound item goes to
 * showTrackInfo, and on error codes -3 or -1 the result string is kept in lastBadHtml, while other
 * codes are ignored.
 */
package com.taltavia;

final class Radio265880TrackDownloadListener implements com.taltavia.CoverLoadTask.DownloadListener {
    final com.taltavia.Radio265880 radio;
    final com.taltavia.AudioItem item;

    Radio265880TrackDownloadListener(com.taltavia.Radio265880 radio, com.taltavia.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(com.taltavia.TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String result, int resultCode) {
        if (resultCode == -3 || resultCode == -1) radio.lastBadHtml = result;
    }
}
