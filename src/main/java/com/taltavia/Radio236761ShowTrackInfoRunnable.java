package com.taltavia;

final class Radio236761ShowTrackInfoRunnable implements Runnable {

	final Radio236761 this$0;
	
	final AudioItem item;
	
	Radio236761ShowTrackInfoRunnable(Radio236761 radio236761, AudioItem item) {
		this.this$0 = radio236761;
		this.item = item;
	}
	
	@Override
	public final void run() {	
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.pendingAudioItem = null;
		// Without lookup data, only title and description are kept from the item. Every other
		// track field is cleared before dialog 2 is shown.
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);	
	}
}
