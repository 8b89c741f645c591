package com.taltavia;

/**
 * The playback service. The playlist managers hand it each list they load or expand through the
 * two static hooks, before they broadcast the result; the service plays from what they stored.
 */
public class AudioService {

    public enum PlaybackState {
        Playing,
        Preparing,
        Paused,
        Stopped
    }

    /** The list a playlist manager loaded last. */
    static volatile Playlist loadedPlaylist;
    /** The list a playlist manager expanded last, as it was before the expansion. */
    static volatile Playlist expandedPlaylist;

    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
