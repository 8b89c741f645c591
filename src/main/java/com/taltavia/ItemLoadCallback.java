/*
 * Passes the results of a cover-load task to a Radio236758 for one fixed AudioItem: loaded
 * metadata goes to showTrackInfo, and some error codes leave their text on the radio.
 */
package com.taltavia;

final class ItemLoadCallback implements CoverLoadTask.DownloadListener {
	final Radio236758 radio;
	final AudioItem item;

	ItemLoadCallback(Radio236758 r, AudioItem i) {
		super();
		this.radio = r;
		this.item = i;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned text
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
