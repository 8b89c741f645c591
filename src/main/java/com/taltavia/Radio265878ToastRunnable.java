/*
 * Closes dialog 3 on the Radio265878 and shows a long toast saying track info could not be
 * retrieved.
 */
package com.taltavia;

import android.widget.Toast;

final class Radio265878ToastRunnable implements Runnable {
    final Radio265878 radio;

    Radio265878ToastRunnable(final Radio265878 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
