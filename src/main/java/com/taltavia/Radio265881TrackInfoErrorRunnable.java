/*
 * Handles a failed track-info lookup on the Radio265881 screen: dialog 3 is closed, then a long
 * error toast appears.
 */
package com.taltavia;

import android.widget.Toast;

final class Radio265881TrackInfoErrorRunnable implements Runnable {
    final Radio265881 radio;
    
    Radio265881TrackInfoErrorRunnable(Radio265881 radio265881) {
        radio = radio265881;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
