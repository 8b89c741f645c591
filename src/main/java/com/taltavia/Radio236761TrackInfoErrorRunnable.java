/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, leaving the
 * radio's track-info fields as they were.
 */
package com.taltavia;

import android.widget.Toast;

final class Radio236761TrackInfoErrorRunnable implements Runnable {

    final Radio236761 radio;
    
    Radio236761TrackInfoErrorRunnable(Radio236761 radio236761) {
        this.radio = radio236761;
    }
    
    @Override
    public final void run() {    
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();  
    }
}
