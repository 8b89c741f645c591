package com.taltavia;

/**
 * Shows the track-info dialog with only the item's own title and description.
 */
final class Radio265883$17 implements Runnable {
	final Radio265883 this$0;
	final AudioItem val$item;

	Radio265883$17(Radio265883 radio265883, AudioItem audioItem) {
		this.this$0 = radio265883;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio265883.access$5200(this.this$0);
		Radio265883.access$5400(this.this$0);

		this.this$0.trackInfoTitle = this.val$item.title;
		// Cleared so values from an earlier lookup are never shown for this item.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio265883.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
