/*
 * Listener bound to one audio item: loaded metadata goes with the item to the radio's
 * showTrackInfo, and on error code -3 or -1 the reason text is kept in lastBadHtml, other codes
 * being ignored.
 */
package com.taltavia;

final class Radio265883TrackDownloadListener implements CoverLoadTask.DownloadListener {
	final Radio265883 radio;
	final AudioItem item;

	Radio265883TrackDownloadListener(Radio265883 radio265883, AudioItem audioItem) {
		this.radio = radio265883;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		this.radio.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String reason, int err) {
		if ((err == -3) || (err == -1))
			this.radio.lastBadHtml = reason;
	}
}
