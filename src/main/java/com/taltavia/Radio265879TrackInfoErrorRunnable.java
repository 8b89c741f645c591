/*
 * Removes dialog 3 of the activity and shows a long toast saying track info could not be got.
 */
package com.taltavia;

import android.widget.Toast;

final class Radio265879TrackInfoErrorRunnable implements Runnable {
    final Radio265879 activity;
    
    Radio265879TrackInfoErrorRunnable(Radio265879 radio)
    {
        activity = radio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
