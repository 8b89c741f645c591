/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using radio as
 * its context.
 */
package com.taltavia;

import android.widget.Toast;

final class Radio236767TrackInfoErrorRunnable implements Runnable {

	final Radio236767 radio;
	
	Radio236767TrackInfoErrorRunnable(Radio236767 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
								      Toast.LENGTH_LONG).show();
	}
	
}
