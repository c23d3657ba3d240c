/*
 * Reads a bundled asset's metadata: doInBackground points a MediaMetadataRetriever at the asset's
 * byte range and builds a TrackInfo from it, releasing the retriever and closing the descriptor in
 * its finally block, and onPostExecute hands the result to the callback, null if reading failed.
 */
package com.mivorio.dev686881.app882918;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Looks up a bundled asset's metadata: executed with the asset's descriptor, which it closes
 * when done.
 */
final class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are passed because an asset's descriptor can cover a
            // larger file that holds other data.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                asset.close();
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
