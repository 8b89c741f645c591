/*
 * Takes the result of a track-info lookup. It closes dialog 3, clears the pending task and item,
 * fills the track fields for the captured item, then opens dialog 2.
 */
package com.taltavia;

final class Radio265881TrackInfoCallback implements InfoCallback {
	final AudioItem item;
	final Radio265881 radio;
	
	Radio265881TrackInfoCallback(Radio265881 self, AudioItem item) {
		radio = self;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so dialog 2 never shows an earlier track's
		// values.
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
