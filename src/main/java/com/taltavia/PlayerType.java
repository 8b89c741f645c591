package com.taltavia;

/**
 * How the screens hand tracks to the playback service.
 */
public enum PlayerType {
    STREAM
}
