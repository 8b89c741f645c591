/*
 * Receives track info for one item and shows it through Radio236757: dialog 3 is removed, the
 * track fields are filled and dialog 2 is shown, with title and description always taken from the
 * item.
 */
package com.taltavia;

final class RadioTrackInfoListener implements TrackInfoListener {

	final Radio236757 radio;

	final AudioItem item;

	RadioTrackInfoListener(final Radio236757 radio, 
	        final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio236757.clearTrackInfoDialog(radio);
		// Null track info falls back to the item's own data with artist, album and year blank;
		// shoutcast is blank in both branches.
		if (trackInfo == null) {
			radio.trackTitle = item.title;
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
			radio.trackShoutcast = "";
			radio.trackDescription = item.description;
     Radio236757.updateTrackInfoViews(radio);
			radio.showingTrackInfo = true;
			Radio236757.prepareTrackInfo(radio);
			radio.showDialog(2);
		} else {
			radio.trackTitle = item.title;
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
			radio.trackShoutcast =
			        "";
			radio.trackDescription =
			        item.description;
			Radio236757.updateTrackInfoViews(radio);
			radio.showingTrackInfo = true;
			Radio236757.prepareTrackInfo(radio);
			radio.showDialog(2);
		}
	}
}
