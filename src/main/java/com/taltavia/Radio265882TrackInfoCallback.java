package com.taltavia;

final class Radio265882TrackInfoCallback implements InfoCallback {
    final Radio265882 this$0;
    final AudioItem val$item;

    Radio265882TrackInfoCallback(Radio265882 radio265882, AudioItem audioitem) {
        this$0 = radio265882;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The waiting dialog 3 is closed before the info dialog 2 is built from these fields.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            // Empty strings clear the previous track's values when no info came back.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
