/*
 * Shows track info for one item from its own title and description alone. It closes dialog 3,
 * clears the pending lookup state, resets the other info fields and opens dialog 2.
 */
package com.taltavia;

final class Radio265884ShowTrackInfoRunnable implements Runnable {
    final Radio265884 activity;
    final AudioItem item;

    Radio265884ShowTrackInfoRunnable(Radio265884 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Blanking these keeps values from a previously shown track out of the dialog.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
