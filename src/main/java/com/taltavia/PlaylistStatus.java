package com.taltavia;

/**
 * What a playlist manager is doing or last did. The managers keep it by name() in their shared
 * preferences and send it with their ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
