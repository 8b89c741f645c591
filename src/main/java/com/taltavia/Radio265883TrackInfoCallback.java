package com.taltavia;

/**
 * Fills the track-info fields for the captured item, then swaps dialog 3 for dialog 2.
 */
final class Radio265883TrackInfoCallback implements InfoCallback {
	final Radio265883 this$0;
	final AudioItem val$item;

	Radio265883TrackInfoCallback(Radio265883 radio265883, AudioItem audioItem) {
		this.this$0 = radio265883;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.pendingTrackItem = null;

		this.this$0.trackInfoTitle = this.val$item.title;
		// With no info, artist, album and year are set to empty strings so no earlier track's
		// values remain. Title and description always come from the item.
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
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
