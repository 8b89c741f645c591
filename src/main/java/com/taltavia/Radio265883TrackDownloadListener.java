package com.taltavia;

/**
 * The item is fixed when this listener is created, so results always apply to that item.
 */
final class Radio265883TrackDownloadListener implements CoverLoadTask.DownloadListener {
	final Radio265883 this$0;
	final AudioItem val$item;

	Radio265883TrackDownloadListener(Radio265883 radio265883, AudioItem audioItem) {
		this.this$0 = radio265883;
		this.val$item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		this.this$0.showTrackInfo(this.val$item, trackMetadata);
	}

	@Override
	public final void onError(String reason, int err) {
		// Only error codes -3 and -1 record their reason in lastBadHtml. Other codes are ignored.
		if ((err == -3) || (err == -1))
			this.this$0.lastBadHtml = reason;
	}
}
