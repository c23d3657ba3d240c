package com.mivorio.dev686881.app882918;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {
    public enum ItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * The entry's key in its map, which is the track's source URI.
     */
    public String uri;
    public ItemState state = ItemState.NONE;
    /**
     * True while the downloaded file is held in the cache.
     */
    public boolean cached;
    /**
     * Where the file is, or "" before a path is set.
     */
    public String path = "";
    public int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
