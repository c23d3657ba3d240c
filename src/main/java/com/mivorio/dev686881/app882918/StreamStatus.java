package com.mivorio.dev686881.app882918;

/**
 * A live stream's status: whether it is on air, its listener counts, its bitrate and the song
 * playing. empty() is the one instance that stands for "no stream details"; callers compare it
 * by identity.
 */
class StreamStatus {
    private static final StreamStatus EMPTY = new StreamStatus();

    /** 0 when the stream is off air. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    static StreamStatus empty() {
        return EMPTY;
    }

    /** Never null: "" when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
