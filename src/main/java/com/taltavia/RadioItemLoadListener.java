/*
 * Forwards load callbacks for one audio item to Radio236757: a finished load shows its track info,
 * and responses with code -3 or -1 store the returned HTML in lastBadHtml.
 */
package com.taltavia;

final class RadioItemLoadListener implements MediaCallbacks.ItemLoadListener {

	final Radio236757 radio;

	final AudioItem item;

	RadioItemLoadListener(final Radio236757 radio, 
	        final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadType) {
		Radio236757.showTrackInfo(radio, item, loadType);
	}

	@Override
	public final void onMessage(final String html, final int responseCode) {
		if (responseCode == -3
				|| responseCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
