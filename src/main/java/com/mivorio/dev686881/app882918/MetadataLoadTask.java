/*
 * Looks up a track's metadata with MediaMetadataRetriever in doInBackground, and onPostExecute
 * hands the resulting TrackInfo, or null when the source can't be read, to the callback.
 */
package com.mivorio.dev686881.app882918;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Looks up a track file's metadata: executed with its path or its file:, http: or https: URI.
 */
final class MetadataLoadTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    MetadataLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read. This setDataSource variant takes a header map and
            // accepts http and https URIs as well as paths.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A source that can't be opened throws a RuntimeException here, so the callback
            // receives null rather than an error.
            return null;
        } finally {
            try {
                // The retriever is released whether or not the read succeeded.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
