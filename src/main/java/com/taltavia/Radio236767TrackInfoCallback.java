/*
 * Takes a track-info lookup result for one AudioItem, fills the Radio236767 track-info fields,
 * clears its pending task and item, and swaps dialog 3 for dialog 2.
 */
package com.taltavia;

final class Radio236767TrackInfoCallback implements InfoCallback {

	final Radio236767 radio;
	final AudioItem item;
	
	Radio236767TrackInfoCallback(Radio236767 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null info sets artist, album and year to empty strings, so no earlier track's values
		// remain.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
