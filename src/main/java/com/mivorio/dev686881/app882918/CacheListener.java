package com.mivorio.dev686881.app882918;

/**
 * Marks AudioCacheService, the cache the screens listen to.
 */
public interface CacheListener {
}
