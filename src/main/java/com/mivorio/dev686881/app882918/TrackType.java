package com.mivorio.dev686881.app882918;

/**
 * The type of a playlist entry, as named in a screen's _track_types array.
 */
public enum TrackType {
    /** An audio file: an asset under the playlist's folder, a file path or a URL. */
    AUDIO,
    /** A live stream URL. */
    STREAM,
    /** The URL of an M3U playlist whose tracks replace the entry when the playlist is expanded. */
    PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
