/*
 * Forwards cover-download callbacks to a Radio236765: loaded metadata goes to showTrackInfo for
 * the stored item, and for error codes -3 or -1 the downloaded text is stored in lastBadHtml.
 */
package com.taltavia;

final class Radio236765_DownloadListener implements
		CoverLoadTask.DownloadListener {

	final AudioItem item;
	
	Radio236765_DownloadListener(Radio236765 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {

		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String download, int response) {

		// only the responses with codes -3 and -1 are kept
		if (response == -3 || response == -1) {
			outer.lastBadHtml = download;
		}
	}

	final Radio236765 outer;
}
