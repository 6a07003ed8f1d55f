/*
 * Holds the fields of one Shoutcast status line as immutable values, built once by whoever parses
 * the line. Callers that have no station data use the single shared instance from empty() instead
 * of null.
 */
package com.ralsavia;

/**
 * One status line of a Shoutcast server. empty() is the shared "no station data" instance, which
 * callers recognise by reference.
 */
class ShoutcastInfo {
    /**
     * All counts and the bitrate are 0 and the title is "", so displaying it shows no listeners
     * and no song.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * Listeners connected at the time of the status line.
     */
    final int currentListeners;
    /**
     * Non-zero while a source is feeding the stream.
     */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /**
     * In kbit/s.
     */
    final int bitrate;
    private final String songTitle;

    /**
     * The arguments are taken in the order the fields are declared, and are stored without any
     * checks.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song the station is playing now; empty when the server gives none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
