/*
 * Shows track info for an AudioItem from its title and description alone: artist, album, year and
 * shoutcast are blanked, scroll is reset to 0, the pending task and item are cleared, and dialog 3
 * is removed before dialog 2 is shown.
 */
package com.taltavia;

final class Radio265880ShowTrackInfoRunnable implements Runnable {
    final com.taltavia.Radio265880 radio;
    final com.taltavia.AudioItem item;

    Radio265880ShowTrackInfoRunnable(com.taltavia.Radio265880 radio, com.taltavia.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
