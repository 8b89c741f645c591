/*
 * Runnable that does the same as the null-result branch of the track-info callback: removes dialog
 * 3, clears the pending lookup, sets title and description from the item, blanks artist, album,
 * year and shoutcast, and opens dialog 2 at scroll position zero.
 */
package com.taltavia;

final class TrackInfoFallback implements Runnable {
    final Radio265879 activity;
    final AudioItem item;
    
    TrackInfoFallback(Radio265879 radio, AudioItem audioitem)
    {
        activity = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
