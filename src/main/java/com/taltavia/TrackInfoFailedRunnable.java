/*
 * On a failed track-info lookup, closes dialog 3 and shows a long toast saying the info is
 * unavailable.
 */
package com.taltavia;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Radio265884 activity;

    TrackInfoFailedRunnable(Radio265884 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
