package com.taltavia;

/**
 * Passes each loaded result to showTrackInfo together with the item captured at construction.
 */
final class Radio265881$15 implements MediaCallbacks.ItemLoadListener {
	final AudioItem item;
	final Radio265881 radio;
	
	Radio265881$15(Radio265881 self, AudioItem item) {
		radio = self;
		this.item = item;
	}
	
	@Override
	public final void onItemLoaded(LoadResult result) {
		Radio265881.showTrackInfo(radio, item, result);
	}
	
	@Override
	public final void onItemError(String htmlString, int where) {
		// keep the page text only for these two error codes
		if (where == -3 || where == -1) {
			radio.lastBadHtml = htmlString;
		}
	}
}
