/*
 * Fills the radio's track-info fields when a track info lookup returns, clearing the pending task
 * and item and swapping dialog 3 for dialog 2. Title and description always come from the audio
 * item, while artist, album and year come from the result.
 */
package com.taltavia;

final class Radio236763TrackInfoCallback implements InfoCallback {
    final Radio236763 radio;
    final AudioItem audioItem;

    Radio236763TrackInfoCallback(final Radio236763 radio236763,
            final AudioItem audioItem) {
        this.radio        = radio236763;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo currTrackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingAudioItem = null;
        radio.trackInfoTitle  = audioItem.title;
        if (null != currTrackInfo)
        {
            radio.trackInfoArtist = currTrackInfo.artist;
            radio.trackInfoAlbum  = currTrackInfo.album;
            radio.trackInfoYear   = currTrackInfo.year;
        }
        else
        {
            // A null result leaves artist, album and year as empty strings rather than null.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum  = "";
            radio.trackInfoYear   = "";
        }
        // The shoutcast field is always blank on this path.
        radio.trackInfoShoutcast  = "";
        radio.trackInfoDescription= audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
