/*
 * Copies a TrackInfo result for one AudioItem into the radio's track-info fields, then replaces
 * dialog 3 with dialog 2.
 */
package com.taltavia;

final class Radio265882TrackInfoCallback implements InfoCallback {
    final Radio265882 radio;
    final AudioItem item;

    Radio265882TrackInfoCallback(Radio265882 radio265882, AudioItem audioitem) {
        radio = radio265882;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog: artist, album and year become empty strings, while
        // title and description come from the item.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is blank on both branches.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
