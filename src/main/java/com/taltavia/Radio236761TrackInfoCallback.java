package com.taltavia;

final class Radio236761TrackInfoCallback implements InfoCallback {

	final Radio236761 this$0;
	
	final AudioItem item;
	
	Radio236761TrackInfoCallback(Radio236761 radio236761, AudioItem item) {
		this.this$0 = radio236761;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);	
		this.this$0.infoTask = null;
		this.this$0.pendingAudioItem = null;
		
		// Use trackInfo if it's not null
		this.this$0.trackInfoTitle = this.item.title;
		// Title and description always come from the item. Artist, album and year are blank when
		// no track info arrived.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		
		this.this$0.trackInfoScrollY = 0;
		
		// Set before showDialog(2) so the dialog sees the flag already true.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);		
	}

}
