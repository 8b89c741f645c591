package com.taltavia;

import android.content.Context;

/**
 * The player settings of the app.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has one player type: tracks are streamed through AudioService. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
