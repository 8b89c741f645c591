/*
 * Fills the radio's track-info fields from a single AudioItem and shows dialog 2 in place of
 * dialog 3; it takes no looked-up metadata, so only the title and description carry data.
 */
package com.taltavia;

final class Radio265882ShowTrackInfoRunnable implements Runnable {
    final Radio265882 radio;
    final AudioItem item;

    Radio265882ShowTrackInfoRunnable(Radio265882 radio265882, AudioItem audioitem) {
        radio = radio265882;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Clearing the pending task and item before showing dialog 2 means no track-info request
        // stays recorded.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // Empty strings, not null, go into fields the item cannot supply.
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
