/*
 * Handles CoverLoadTask results for one AudioItem: loaded metadata is shown on the Radio236760,
 * and failure counts -1 or -3 store the HTML in lastBadHtml.
 */
package com.taltavia;

final class Radio236760CoverListener implements CoverLoadTask.DownloadListener
{
	final Radio236760 radio;
	final AudioItem item;
	
	Radio236760CoverListener(Radio236760 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata)
	{
		radio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(final String html, final int nrFailures)
	{
		if (nrFailures == -3 || nrFailures == -1)
			radio.lastBadHtml = html;
	}
}
