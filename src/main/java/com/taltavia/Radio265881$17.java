package com.taltavia;

final class Radio265881$17 implements Runnable {
	final AudioItem item;
	final Radio265881 radio;
	
	Radio265881$17(Radio265881 self, AudioItem item) {
		radio = self;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Radio265881.resetTrackInfo(radio);
		Radio265881.clearProgress(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio265881.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
