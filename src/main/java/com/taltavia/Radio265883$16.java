package com.taltavia;

/**
 * Fills the track-info fields for the captured item, then swaps dialog 3 for dialog 2.
 */
final class Radio265883$16 implements InfoCallback {
	final Radio265883 this$0;
	final AudioItem val$item;

	Radio265883$16(Radio265883 radio265883, AudioItem audioItem) {
		this.this$0 = radio265883;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Radio265883.access$5200(this.this$0);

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
		Radio265883.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio265883.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}
