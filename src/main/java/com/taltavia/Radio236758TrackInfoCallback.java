package com.taltavia;

final class Radio236758TrackInfoCallback implements InfoCallback {
	final Radio236758 radio;
	final AudioItem item;

	Radio236758TrackInfoCallback(Radio236758 r, AudioItem i) {
		super();
		this.radio = r;
		this.item = i;
	}

	/**
	 * A null result clears artist, album and year rather than leaving the previous track's values.
	 * The pending fetch is cleared before dialog 2 opens.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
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
