/*
 * Fills the radio's track-info fields from the item's own title and description only, blanking
 * artist, album, year and shoutcast text, then shows dialog 2.
 */
package com.taltavia;

final class Radio236761ShowTrackInfoRunnable implements Runnable {

	final Radio236761 radio;
	
	final AudioItem item;
	
	Radio236761ShowTrackInfoRunnable(Radio236761 radio236761, AudioItem item) {
		this.radio = radio236761;
		this.item = item;
	}
	
	@Override
	public final void run() {	
		// Clears infoTask and pendingAudioItem so no pending lookup stays tied to this item once
		// the dialog opens.
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingAudioItem = null;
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
