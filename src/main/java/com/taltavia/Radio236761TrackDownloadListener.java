/*
 * Passes metadata loaded for the stored item on to the radio's showTrackInfo.
 */
package com.taltavia;

final class Radio236761TrackDownloadListener implements CoverLoadTask.DownloadListener {

	final Radio236761 radio;
	
	final AudioItem item;
	
	Radio236761TrackDownloadListener(Radio236761 radio236761, AudioItem item) {
		this.radio = radio236761;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo) {	
		this.radio.showTrackInfo(this.item, trackInfo);	
	}

	@Override
	public final void onError(String eventId, int eventCode) {	
		// Only event codes -3 and -1 record the event ID as lastBadHtml; any other code is
		// ignored.
		if ((eventCode == -3) || 
				(eventCode == -1)) {
			this.radio.lastBadHtml = eventId;
		}	
	}
}
