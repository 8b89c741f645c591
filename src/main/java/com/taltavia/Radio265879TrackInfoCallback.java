/*
 * Receives a track-info lookup result for one audio item, copies it into the activity's track-info
 * fields and opens dialog 2.
 */
package com.taltavia;

final class Radio265879TrackInfoCallback implements InfoCallback {
    final Radio265879 activity;
    final AudioItem item;
    
    Radio265879TrackInfoCallback(Radio265879 radio, AudioItem audioitem)
    {
        activity = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the task and pending item are cleared first, so both branches
        // leave no lookup in progress.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        // A null result still opens the dialog: artist, album and year become empty strings, while
        // title and description come from the item either way.
        if(trackinfo != null)
        {
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            return;
        } else
        {
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            return;
        }
    }
}
