/*
 * Fills the radio's track info fields from the audio item alone, leaving artist, album, year and
 * shoutcast text blank, after closing dialog 3 and clearing the pending info task, then shows
 * dialog 2.
 */
package com.taltavia;

final class Radio265883ShowTrackInfoRunnable implements Runnable {
	final Radio265883 radio;
	final AudioItem item;

	Radio265883ShowTrackInfoRunnable(Radio265883 radio265883, AudioItem audioItem) {
		this.radio = radio265883;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingTrackItem = null;

		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
