/*
 * Shows dialog 2 from the track alone: it closes dialog 3, clears the pending lookup references,
 * takes title and description from the track, blanks artist, album, year and Shoutcast text, and
 * sets trackInfoScrollY to 0.
 */
package com.taltavia;

final class Radio265878TrackRunnable implements Runnable {
    final Radio265878 radio;
    final AudioItem track;

    Radio265878TrackRunnable(final Radio265878 radio, final AudioItem track) {
        this.radio                                    = radio;
        this.track                                    = track;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
