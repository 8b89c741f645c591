/*
 * Receives track info for the stored item and fills outer's trackInfo fields, using empty strings
 * for artist, album and year when info is null. It then clears the pending task and item, resets
 * the scroll and swaps dialog 3 for dialog 2.
 */
package com.taltavia;

final class Radio236765_InfoCallback implements InfoCallback {

	final AudioItem item;
	
	Radio236765_InfoCallback(Radio236765 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Radio236765 outer;
}
