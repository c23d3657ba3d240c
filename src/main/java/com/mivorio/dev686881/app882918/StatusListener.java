package com.mivorio.dev686881.app882918;

/**
 * Told of every status an AudioCacheMap sets on an item.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.ItemState status);
}
