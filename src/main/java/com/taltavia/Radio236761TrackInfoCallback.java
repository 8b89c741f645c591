/*
 * Fills the radio's track-info fields when a lookup returns, taking title and description from the
 * item and artist, album and year from the TrackInfo, then shows dialog 2.
 */
package com.taltavia;

final class Radio236761TrackInfoCallback implements InfoCallback {

	final Radio236761 radio;
	
	final AudioItem item;
	
	Radio236761TrackInfoCallback(Radio236761 radio236761, AudioItem item) {
		this.radio = radio236761;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		this.radio.removeDialog(3);	
		this.radio.infoTask = null;
		this.radio.pendingAudioItem = null;
		
		// Use trackInfo if it's not null
		this.radio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// instead of keeping a previous track's values.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		// Resetting to 0 makes the dialog open at the top.
		this.radio.trackInfoScrollY = 0;
		
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);		
	}

}
