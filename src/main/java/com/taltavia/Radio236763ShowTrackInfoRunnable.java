/*
 * Shows track info for an audio item using only its title and description, blanking artist, album,
 * year and shoutcast fields and resetting the scroll.
 */
package com.taltavia;

final class Radio236763ShowTrackInfoRunnable implements Runnable {
    final Radio236763 radio;
    final AudioItem audioItem;

    Radio236763ShowTrackInfoRunnable(final Radio236763 radio236763,
            final AudioItem audioItem) {
        this.radio        = radio236763;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Clearing the task and pending item records that no lookup is outstanding.
        radio.trackInfoTask = null;
        radio.pendingAudioItem = null;

        radio.trackInfoTitle       = audioItem.title;
        radio.trackInfoArtist      = "";
        radio.trackInfoAlbum       = "";
        radio.trackInfoYear        = "";
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
