/*
 * Shows dialog 2 for the stored item without fetched info: after removing dialog 3, it clears the
 * pending task, blanks artist, album and year, and resets the scroll.
 */
package com.taltavia;

final class Radio236765_ShowInfoTask implements Runnable {

	final AudioItem item;
	
	Radio236765_ShowInfoTask(Radio236765 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Radio236765 outer;
}
