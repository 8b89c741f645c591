/*
 * Removes dialog 3 from the radio activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.taltavia;

import android.widget.Toast;

final class Radio265880TrackInfoErrorRunnable implements Runnable {
    final com.taltavia.Radio265880 radio;

    Radio265880TrackInfoErrorRunnable(com.taltavia.Radio265880 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
