package com.taltavia;

final class Radio265882ShowTrackInfoRunnable implements Runnable {
    final Radio265882 this$0;
    final AudioItem val$item;

    Radio265882ShowTrackInfoRunnable(Radio265882 radio265882, AudioItem audioitem) {
        this$0 = radio265882;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // This is the no-metadata path. The fields are reset so values from an earlier track do
        // not appear.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
