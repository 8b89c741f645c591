/*
 * Forwards loaded metadata for one item to radio.showTrackInfo; on error codes -3 or -1 it keeps
 * the response in radio.lastBadHtml and ignores other codes.
 */
package com.taltavia;

final class Radio236767TrackDownloadListener implements CoverLoadTask.DownloadListener {

	final Radio236767 radio;
	final AudioItem item;
	
	Radio236767TrackDownloadListener(Radio236767 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String response, int code) {
		if (code == -3 || code == -1)
			radio.lastBadHtml = response;
	}
	
}
