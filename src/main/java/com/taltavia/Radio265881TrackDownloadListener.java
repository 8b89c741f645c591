/*
 * Forwards a CoverLoadTask result for one AudioItem to its Radio265881: loaded metadata goes to
 * showTrackInfo, and some errors keep the page text.
 */
package com.taltavia;

final class Radio265881TrackDownloadListener implements CoverLoadTask.DownloadListener {
	final AudioItem item;
	final Radio265881 radio;
	
	Radio265881TrackDownloadListener(Radio265881 self, AudioItem item) {
		radio = self;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String htmlString, int where) {
		// keep the page text only for these two error codes
		if (where == -3 || where == -1) {
			// Other codes leave lastBadHtml as it was.
			radio.lastBadHtml = htmlString;
		}
	}
}
