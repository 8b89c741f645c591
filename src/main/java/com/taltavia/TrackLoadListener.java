/*
 * Passes metadata loaded for one audio item to the activity's showTrackInfo with that item.
 */
package com.taltavia;

final class TrackLoadListener implements CoverLoadTask.DownloadListener {
    final Radio265879 activity;
    final AudioItem item;
    
    TrackLoadListener(Radio265879 radio, AudioItem audioitem)
    {
        activity = radio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message string in lastBadHtml; other codes are
        // ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
