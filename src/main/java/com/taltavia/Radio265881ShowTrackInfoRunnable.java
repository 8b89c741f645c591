/*
 * Opens dialog 2 for an item without fetched details. Dialog 3 is closed and the pending task and
 * item are cleared. Title and description come from the item, and artist, album, year and
 * Shoutcast are blanked.
 */
package com.taltavia;

final class Radio265881ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio265881 radio;
	
	Radio265881ShowTrackInfoRunnable(Radio265881 self, AudioItem item) {
		radio = self;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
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
