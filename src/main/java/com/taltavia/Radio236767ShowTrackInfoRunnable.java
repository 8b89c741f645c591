/*
 * Resets radio's track-info fields so that only the item's title and description remain, clearing
 * the other text fields and the task, then removes dialog 3 and shows dialog 2.
 */
package com.taltavia;

final class Radio236767ShowTrackInfoRunnable implements Runnable {

	final Radio236767 radio;
	final AudioItem item;
	
	Radio236767ShowTrackInfoRunnable(Radio236767 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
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
