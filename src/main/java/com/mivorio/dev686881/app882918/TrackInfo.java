package com.mivorio.dev686881.app882918;

import android.media.MediaMetadataRetriever;

/**
 * A track file's metadata, as its tags give it. A field is null when the file has no such tag.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String genre;

    /** Reads the tags of a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
