package com.taltavia;

final class Radio265881$16 implements InfoCallback {
	final AudioItem item;
	final Radio265881 radio;
	
	Radio265881$16(Radio265881 self, AudioItem item) {
		radio = self;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		
		Radio265881.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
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
		Radio265881.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio265881.clearProgress(radio);
		radio.showDialog(2);
	}
}
