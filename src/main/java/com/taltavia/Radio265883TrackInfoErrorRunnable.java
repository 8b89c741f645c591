/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.taltavia;

import android.widget.Toast;

final class Radio265883TrackInfoErrorRunnable implements Runnable {
	final Radio265883 radio;

	Radio265883TrackInfoErrorRunnable(Radio265883 radio265883) {
		this.radio = radio265883;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
