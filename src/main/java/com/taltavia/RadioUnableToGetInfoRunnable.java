/*
 * Runnable that removes dialog 3 from radio and shows a long toast saying the track info could not
 * be fetched.
 */
package com.taltavia;

import android.widget.Toast;

final class RadioUnableToGetInfoRunnable implements Runnable {

	final Radio236757 radio;

	RadioUnableToGetInfoRunnable(final Radio236757 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio
     .removeDialog(3);
		Toast.makeText(radio,
     R.string.unable_to_get_track_info,
		        Toast.LENGTH_LONG).show();
	}
}
