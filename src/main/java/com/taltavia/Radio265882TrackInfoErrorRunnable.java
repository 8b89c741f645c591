/*
 * Closes dialog 3 on the radio and shows the unable_to_get_track_info string as a long toast.
 */
package com.taltavia;

import android.widget.Toast;

final class Radio265882TrackInfoErrorRunnable implements Runnable {
    final Radio265882 radio;

    Radio265882TrackInfoErrorRunnable(Radio265882 radio265882) {
        radio = radio265882;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
