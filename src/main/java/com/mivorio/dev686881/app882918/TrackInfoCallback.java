package com.mivorio.dev686881.app882918;

/**
 * Receives a metadata lookup's result on the main thread: null when the track can't be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
