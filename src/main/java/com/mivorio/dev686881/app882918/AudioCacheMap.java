package com.mivorio.dev686881.app882918;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache's entries keyed by the track's source URI. Maps are shared with the loader, saver and
 * updater threads through AudioCacheService's registry, hence the concurrent map.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Shared empty instance; no listener is ever attached to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String uri) {
        return uri != null ? items.get(uri) : null;
    }

    /**
     * The entry for uri, added when there is none.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }

        return item;
    }

    /**
     * The other map's entries are added, replacing this map's entries for the same URIs.
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean contains(String uri) {
        return find(uri) != null;
    }

    public boolean isDownloaded(String uri) {
        CacheItem item = find(uri);
        return item != null && item.cached;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.path : "";
    }

    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * The app's cache folder on external storage, where Context.getExternalCacheDir points.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev686881.app882918/cache").getPath();
    }

    /**
     * The cache folder and the file name the URI ends with, after the URI's hash, so that two URIs
     * with the same file name get files of their own: "http://host/a.mp3" gives
     * "<cache>/<hash>-a.mp3".
     */
    public String createPath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
        return new File(getCacheDirectory(), name).getPath();
    }

    public CacheItem.ItemState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.ItemState status) {
        item(uri).state = status;
        if (statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    /**
     * Clearing the cached flag of an entry whose file is still there removes the file, as the screens
     * do to every cached entry while caching is off, and tells deleteListener.
     */
    public void setCached(String uri, boolean cached) {
        CacheItem item = item(uri);

        if (!cached && item.cached && item.path.length() > 0 && new File(item.path).exists()) {
            boolean deleted = new File(item.path).delete();
            if (deleteListener != null) deleteListener.onFileDeleted(uri, item.path, deleted);
        }

        item.cached = cached;
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * The form AudioCacheSaver writes and AudioCacheLoader reads:
     * {"uri": {"path": .., "cached": .., "state": "NAME", "progress": ..}, ..}.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        for (CacheItem item : items.values()) {
            json.put(item.uri, new JSONObject()
                    .put("path", item.path)
                    .put("cached", item.cached)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }

        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);

        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.item(uri);
            item.path = entry.getString("path");
            item.cached = entry.getBoolean("cached");
            item.state = CacheItem.ItemState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
        }

        return map;
    }
}
