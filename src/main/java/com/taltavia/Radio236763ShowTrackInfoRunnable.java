package com.taltavia;

/**
 * Shows track info from the audio item alone, without a lookup, so artist, album and year stay
 * empty.
 */
final class Radio236763ShowTrackInfoRunnable implements Runnable {
    final Radio236763 this$0;
    final AudioItem val$audioItem;

    Radio236763ShowTrackInfoRunnable(final Radio236763 radio236763,
            final AudioItem audioItem) {
        this.this$0        = radio236763;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingAudioItem = null;

        this$0.trackInfoTitle       = val$audioItem.title;
        this$0.trackInfoArtist      = "";
        this$0.trackInfoAlbum       = "";
        this$0.trackInfoYear        = "";
        this$0.trackInfoShoutcast   = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
