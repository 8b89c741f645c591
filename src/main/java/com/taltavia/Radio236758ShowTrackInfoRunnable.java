/*
 * Closes dialog 3, clears the pending track fetch and fills the radio's track-info fields from one
 * AudioItem (title and description only, with empty artist, album and year), then opens dialog 2.
 */
package com.taltavia;

final class Radio236758ShowTrackInfoRunnable implements Runnable {
	final Radio236758 radio;
	final AudioItem item;

	Radio236758ShowTrackInfoRunnable(Radio236758 r, AudioItem i) {
		super();
		this.radio = r;
		this.item = i;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
