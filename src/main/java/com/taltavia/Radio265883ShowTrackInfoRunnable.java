package com.taltavia;

/**
 * Shows the track-info dialog with only the item's own title and description.
 */
final class Radio265883ShowTrackInfoRunnable implements Runnable {
	final Radio265883 this$0;
	final AudioItem val$item;

	Radio265883ShowTrackInfoRunnable(Radio265883 radio265883, AudioItem audioItem) {
		this.this$0 = radio265883;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.pendingTrackItem = null;

		this.this$0.trackInfoTitle = this.val$item.title;
		// Cleared so values from an earlier lookup are never shown for this item.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
