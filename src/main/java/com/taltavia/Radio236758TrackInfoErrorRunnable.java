/*
 * Ends a failed track-info lookup: closes dialog 3 on the Radio236758 screen, then shows a long
 * error toast.
 */
package com.taltavia;

import android.widget.Toast;

final class Radio236758TrackInfoErrorRunnable implements Runnable {
	final Radio236758 radio;

	Radio236758TrackInfoErrorRunnable(Radio236758 r) {
		super();
		this.radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
