/*
 * Handles a finished track-info lookup for one item. It closes dialog 3, clears the pending
 * lookup, fills the activity's info fields from the item and the result, then opens dialog 2.
 */
package com.taltavia;

final class Radio265884TrackInfoCallback implements InfoCallback {
    final Radio265884 activity;
    final AudioItem item;

    Radio265884TrackInfoCallback(Radio265884 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        // These are cleared before the dialog opens, so the activity no longer records a lookup as
        // in progress.
        this.activity.infoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
