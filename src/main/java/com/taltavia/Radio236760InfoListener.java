/*
 * Shows fetched track info for one AudioItem: removes dialog 3, clears pending task state, copies
 * artist, album and year when info arrived or blanks them when it is null, fills title and
 * description from the item, then shows dialog 2.
 */
package com.taltavia;

final class Radio236760InfoListener implements InfoCallback
{
	final Radio236760 radio;
	final AudioItem item;
	
	Radio236760InfoListener(Radio236760 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfo = null;
		radio.trackTitle = item.title;
		
		if (trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
