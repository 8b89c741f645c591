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
		Radio236765.access$5200(outer);
		// Called here before the fields are set, the reverse of the order in the info callback.
		Radio236765.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio236765.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Radio236765 outer;
}
