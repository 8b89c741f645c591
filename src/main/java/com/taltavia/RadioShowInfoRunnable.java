/*
 * Runnable that fills the track fields of radio from the item's title and description alone,
 * blanks artist, album, year and shoutcast, refreshes the views, then replaces dialog 3 with
 * dialog 2.
 */
package com.taltavia;

final class RadioShowInfoRunnable implements Runnable {

	final Radio236757 radio;

	final AudioItem item;

	RadioShowInfoRunnable(final Radio236757 radio,
	        final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio236757.clearTrackInfoDialog(radio);
		Radio236757.prepareTrackInfo(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio236757.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
