package com.taltavia;

/**
 * The status that a stream's SHOUTcast v1 server reports on its /7.html page.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("0,0,0,0,0,0,".split(",", 7));

    final int currentListeners;
    /** 1 while a source feeds the stream, 0 otherwise. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * The seven values of the page in their order: current listeners, status, peak, maximum,
     * unique listeners, bitrate, song title. Throws NumberFormatException for a non-number.
     */
    TrackMetadata(String[] values) {
        currentListeners = Integer.parseInt(values[0].trim());
        online = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        songTitle = values[6];
    }

    /** The one record that stands for "no status"; callers compare it by reference. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
