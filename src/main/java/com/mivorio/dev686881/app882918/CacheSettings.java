package com.mivorio.dev686881.app882918;

/**
 * The switches the cache runs by, one set for the whole process.
 */
public final class CacheSettings {
    /**
     * Whether files may be downloaded into, or deleted from, the cache.
     */
    static boolean downloadAllowed = true;
    /**
     * Whether downloaded files are kept. While it is off, the screens reset every cached entry.
     */
    static boolean cacheEnabled = true;
    /**
     * Whether the screens start the downloads left queued.
     */
    static boolean autoDownloadEnabled = true;

    private CacheSettings() {
    }

    public static boolean isDownloadAllowed() {
        return downloadAllowed;
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
