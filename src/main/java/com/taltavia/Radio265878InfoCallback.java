/*
 * Fills the Radio265878 track-info fields from a lookup result for one track, clears the pending
 * lookup references, then closes dialog 3 and shows dialog 2.
 */
package com.taltavia;

final class Radio265878InfoCallback implements InfoCallback {
    final Radio265878 radio;
    final AudioItem track;

    Radio265878InfoCallback(final Radio265878 radio, final AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = track.title;
        // A null result leaves artist, album and year blank, while title and description still
        // come from the track.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
