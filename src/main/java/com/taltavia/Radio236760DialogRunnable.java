/*
 * Shows track info without fetched details: removes dialog 3, clears pending task state, fills
 * title and description from the item, blanks artist, album, year and shoutcast, then shows dialog
 * 2.
 */
package com.taltavia;

final class Radio236760DialogRunnable implements Runnable
{
	final Radio236760 radio;
	final AudioItem item;
	
	Radio236760DialogRunnable(final Radio236760 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfo = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
