/*
 * Closes dialog 3 on outer and shows a long toast with the unable_to_get_track_info message.
 */
package com.taltavia;

import android.widget.Toast;

final class Radio236765_ErrorToastTask implements Runnable {

	Radio236765_ErrorToastTask(Radio236765 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio236765 outer;
}
