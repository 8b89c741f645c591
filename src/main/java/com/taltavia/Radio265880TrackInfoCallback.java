/*
 * Fills Radio265880's track-info fields for the bound AudioItem once a TrackInfo arrives. It takes
 * the title and description from the item and artist, album and year from trackInfo, clears the
 * pending task and item, resets scroll, and swaps dialog 3 for dialog 2.
 */
package com.taltavia;

final class Radio265880TrackInfoCallback implements com.taltavia.InfoCallback {
    final com.taltavia.Radio265880 radio;
    final com.taltavia.AudioItem item;

    Radio265880TrackInfoCallback(com.taltavia.Radio265880 radio, com.taltavia.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null trackInfo falls back to empty strings, giving the same field values
        // ShowTrackInfoRunnable sets.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
