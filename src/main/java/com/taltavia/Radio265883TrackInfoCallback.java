/*
 * Handles a track info result for one audio item: it closes dialog 3, clears the pending task,
 * copies artist, album and year from the result, and shows dialog 2 with the item's title and
 * description.
 */
package com.taltavia;

final class Radio265883TrackInfoCallback implements InfoCallback {
	final Radio265883 radio;
	final AudioItem item;

	Radio265883TrackInfoCallback(Radio265883 radio265883, AudioItem audioItem) {
		this.radio = radio265883;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingTrackItem = null;

		this.radio.trackInfoTitle = this.item.title;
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
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
