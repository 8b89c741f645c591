/*
 * Reports a failed track-info lookup on the Radio236763 screen by closing dialog 3 and showing a
 * long toast with the unable-to-get-track-info text.
 */
package com.taltavia;

import android.widget.Toast;

final class Radio236763TrackInfoErrorRunnable implements Runnable {
    final Radio236763 radio;

    Radio236763TrackInfoErrorRunnable(final Radio236763 radio236763) {
        this.radio        = radio236763;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
