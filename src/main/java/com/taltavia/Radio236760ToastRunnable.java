/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.taltavia;

import android.widget.Toast;

final class Radio236760ToastRunnable implements Runnable
{
	final Radio236760 radio;
	
	Radio236760ToastRunnable(final Radio236760 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
