package com.taltavia;

/**
 * Fills the track info fields and replaces dialog 3 with dialog 2.
 */
final class Radio236763TrackInfoCallback implements InfoCallback {
    final Radio236763 this$0;
    final AudioItem val$audioItem;

    Radio236763TrackInfoCallback(final Radio236763 radio236763,
            final AudioItem audioItem) {
        this.this$0        = radio236763;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo currTrackInfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingAudioItem = null;
        this$0.trackInfoTitle  = val$audioItem.title;
        // A null result leaves artist, album and year empty; the title and description always come
        // from the audio item.
        if (null != currTrackInfo)
        {
            this$0.trackInfoArtist = currTrackInfo.artist;
            this$0.trackInfoAlbum  = currTrackInfo.album;
            this$0.trackInfoYear   = currTrackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum  = "";
            this$0.trackInfoYear   = "";
        }
        this$0.trackInfoShoutcast  = "";
        this$0.trackInfoDescription= val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
