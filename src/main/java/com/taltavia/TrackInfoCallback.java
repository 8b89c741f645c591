package com.taltavia;

final class TrackInfoCallback implements InfoCallback {
	final Radio236758 radio;
	final AudioItem item;

	TrackInfoCallback(Radio236758 r, AudioItem i) {
		super();
		this.radio = r;
		this.item = i;
	}

	/**
	 * A null result clears artist, album and year rather than leaving the previous track's values.
	 * Pending fetch and hide are cancelled before dialog 2 opens.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.cancelGetTrackInfo();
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
		radio.gotTrackInfo();
		radio.showingTrackInfo = true;
		radio.cancelTrackInfoHide();
		radio.showDialog(2);
	}
}
