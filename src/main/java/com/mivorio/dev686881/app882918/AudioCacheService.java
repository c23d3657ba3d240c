/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time. It starts
 * downloader, saver, loader and updater worker services with intents, then listens for their local
 * broadcasts to update item state and re-announce the results to the app. Starting a download puts
 * the service in the foreground with a progress notification. A counter of active downloads and a
 * set of pending URIs decide when it leaves the foreground and saves changed data. The
 * savingFileName and loadingFileName fields stop a second save or load of the same name while one
 * is in flight. Maps are registered in a static registry keyed by cache file name, so they can be
 * found by name alone.
 */
package com.mivorio.dev686881.app882918;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Static registry shared by every instance, keyed by cache file name. putCacheMap creates it
     * lazily, so it is null until the first registration and every reader checks for null.
     * startSaver registers a map here before starting the saver with only the file name in its
     * intent.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs this service has started downloading or has seen reported as DOWNLOADING. The set is
     * reset to null whenever it empties, so all readers go through isPendingDownload or check for
     * null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per download started by download(), and decremented when a DOWNLOADED,
     * CANCELLED or ERROR result counts as this service's own. It is clamped at zero; reaching zero
     * saves if dirty and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that cacheMap belongs to. It is empty until switchCache sets it, and
     * FileDownloaderReceiver compares it with incoming results to decide whether they concern the
     * current cache.
     */
    private String currentFileName = "";
    /**
     * Stamped by every item status change and every completed load or merge; compared with
     * lastSaveTime by isDirty.
     */
    private long lastUpdateTime;
    /**
     * Stamped only when the saver confirms a save of the name in savingFileName. For example, an
     * update at 1000 followed by a save confirmed at 1200 is clean; another update at 1300 makes
     * it dirty again.
     */
    private long lastSaveTime;
    /**
     * Name of the save in flight; an empty string means none. It starts as null until onCreate
     * sets it to empty, and startSaver refuses a second save of the same name until the saver
     * reports SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * Load to run once the current save settles; the saver receiver loads it and clears it.
     * loadFile clears it as well when it starts that same load, so it is not loaded twice.
     */
    private String pendingLoadFileName = "";
    /**
     * Name of the load in flight; empty means none. loadFile refuses to start the same name again
     * until the loader reports LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFileName;
    LocalBroadcastManager broadcastManager;

    private StatusListener statusListener;
    /**
     * Turns the map's asynchronous delete results into DELETED broadcasts, or ERROR broadcasts
     * carrying a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Built at field initialization, before itemStatusListener below has a value, so onCreate
     * attaches the status listener afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Every item status change stamps lastUpdateTime, which marks the cache dirty for the next
     * saveIfChanged. The change is then broadcast as STATUS_CHANGE and passed on to statusListener
     * when one is set.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.ItemState status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChanged(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap rejects null values; passing null is therefore how an entry is
     * unregistered.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps == null) return;
        if (cacheMap != null) cacheMaps.put(fileName, cacheMap);
        else cacheMaps.remove(fileName);
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Starts a save of the current file only when an update is newer than the last confirmed save.
     * startSaver's guards still apply, so an empty currentFileName or a save already in flight for
     * it does nothing.
     */
    private void saveIfChanged() {
        if (!isDirty()) return;
        startSaver(currentFileName, cacheMap);
    }

    /**
     * Records "notfound_" plus the name as true in this service's private preferences;
     * mergeAndDelete reads the same key to skip names already merged or missing. apply() writes to
     * disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already in flight. The
     * map is registered under the name first, so it can be found with getCacheMap while only the
     * name travels in the intent. savingFileName is set before the saver starts, so a repeat call
     * made right after is refused.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFileName)) return;
        final Intent service = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, cacheMap);
        service.putExtra("com.mivorio.dev686881.app882918.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, service);
    }

    /**
     * With no map registered under the name, a fresh empty map is created, registered and filled
     * by an asynchronous load. An existing map is adopted instead, its listeners are rewired to
     * this service, and if merge is true the items of the previous current map are merged into it.
     * For example, with "a" current and "b" already registered, setCurrentFile("b", true) merges
     * a's items into b's map and makes it current.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(fileName);

        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = itemStatusListener;
            putCacheMap(fileName, this.cacheMap);
            loadFile(fileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = itemStatusListener;
            // Merging skips the case where both references are the same map, so a map is never
            // merged into itself.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) cacheMap.mergeFrom(this.cacheMap);
            this.cacheMap = cacheMap;
        }

        currentFileName = fileName;
    }

    /**
     * Dirty when an update is strictly newer than the last confirmed save; both start at 0, so a
     * new service is clean.
     */
    private boolean isDirty() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Built once and reused. Later setContentText and setProgress calls change this shared
     * builder, so their values carry over into every notification built from it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the current in-memory map under the given name, whichever file that map was loaded
     * from.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Ignores empty names and a load of the same name already in flight. loadingFileName is set
     * before the loader starts and is cleared only by the loader's result broadcasts.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.mivorio.dev686881.app882918.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(service);
            if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
        }
    }

    /**
     * Creates the set on first use, since it is dropped to null whenever it empties.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download: do not overwrite, no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is already cached on disk, or once a
     * download has been started. It returns false for a missing map or URI, or when downloads are
     * not allowed. A started download marks the item QUEUED, assigns it a fresh path, raises the
     * foreground notification, and records the URI as pending. Completion arrives later through
     * FileDownloaderReceiver.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(fromUri)) return true;
        if (cacheMap == null || fromUri == null) return false;
        if (fromUri.length() <= 0) return false;

        // An item recorded as downloaded is reused only if its file still exists. It is then
        // marked READY and ALREADY_IN_CACHE is broadcast with its path. If the file is gone, the
        // code falls through and downloads it again.
        if (!overwrite && cacheMap.isDownloaded(fromUri)) {
            String path = cacheMap.getPath(fromUri);

            if (new File(path).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.ItemState.READY);
                Intent intent = new Intent();

                intent.setAction("com.mivorio.dev686881.app882918.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev686881.app882918.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // Checked after the cache hit, so cached items are still reported when downloads are not
        // allowed.
        if (!CacheSettings.isDownloadAllowed()) return false;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each increment must be matched by one counted DOWNLOADED, CANCELLED or ERROR result
        // before the service leaves the foreground. startForeground reuses one notification id, so
        // all concurrent downloads share a single notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setStatus(fromUri, CacheItem.ItemState.QUEUED);
        // Makes sure the cache directory exists before the downloader writes into it; the result
        // of mkdirs is not checked.
        File dir = new File(cacheMap.getCacheDirectory());
        dir.mkdirs();
        // A new path is created and stored for the item before toPath is read back from the map.
        String filePath = cacheMap.createPath(fromUri);
        cacheMap.setPath(fromUri, filePath);
        final Intent service = new Intent(this, FileDownloader.class);
        String toPath = cacheMap.getPath(fromUri);
        service.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", fromUri);
        service.putExtra("com.mivorio.dev686881.app882918.extra.TO_PATH", toPath);
        service.putExtra("com.mivorio.dev686881.app882918.extra.ACCEPT_HEADER", "audio/*");
        service.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY", autoPlay);
        // The downloader echoes this name back, which lets FileDownloaderReceiver tell whether a
        // result still belongs to the current cache after a switchCache.
        service.putExtra("com.mivorio.dev686881.app882918.extra.AUDIO_CACHE_FILENAME", currentFileName);
        service.putExtra("com.mivorio.dev686881.app882918.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null)
            service.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY_INTENT", autoPlayIntent);

        service.putExtra("com.mivorio.dev686881.app882918.extra.OVERWRITE", false);
        // Responses typed text/html are listed as unacceptable to the downloader.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        service.putStringArrayListExtra("com.mivorio.dev686881.app882918.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(service);
        // Marked pending only after the downloader has been started, so a repeat request for this
        // URI returns true at the top of this method.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Returns true whenever the item is recorded as downloaded, even when its path is empty; false
     * for a bad URI, a missing map, disallowed downloads, or an item not downloaded. An existing
     * file is deleted on a FileDeleteTask, and its callback clears the cached flag, sets READY and
     * broadcasts DELETED or an error. A file already missing from disk just has its flags cleared
     * right away, without a broadcast.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;
        if (!CacheSettings.isDownloadAllowed()) return false;

        if (cacheMap.isDownloaded(fromUri)) {
            // Copied into final locals for the anonymous callback; the callback reads cacheMap
            // when it runs, which may be a different map by then.
            final String key = fromUri;
            final String path = cacheMap.getPath(fromUri);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheItem.ItemState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }

                cacheMap.setCached(key, false);
                cacheMap.setStatus(key, CacheItem.ItemState.READY);
            }

            return true;
        }

        return false;
    }

    /**
     * Each accessor below returns a neutral fallback (false, an empty item, an empty path, or a
     * no-op) while cacheMap is null, as it is after onDestroy.
     */
    public final boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    public final boolean isDownloaded(String fromUri) {
        return cacheMap != null ? cacheMap.isDownloaded(fromUri) : false;
    }

    public final CacheItem getCacheItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final String getCachePath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    public final void setItemCached(String fromUri, boolean cached) {
        if (cacheMap != null) cacheMap.setCached(fromUri, cached);
    }

    public final void setItemStatus(String fromUri, CacheItem.ItemState status) {
        if (cacheMap != null) cacheMap.setStatus(fromUri, status);
    }

    public final void setDownloadProgress(String fromUri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
    }

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled. The CANCEL action goes to the downloader,
     * and the item's state changes only when the CANCELLED broadcast comes back to
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return;
        CacheItem.ItemState status = cacheMap.getStatus(fromUri);
        if (status != CacheItem.ItemState.QUEUED && status != CacheItem.ItemState.DOWNLOADING) return;
        Intent service = new Intent("com.mivorio.dev686881.app882918.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        service.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", fromUri);
        service.putExtra("com.mivorio.dev686881.app882918.extra.TIMESTAMP", System.currentTimeMillis());
        service.putExtra("com.mivorio.dev686881.app882918.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(service);
    }

    /**
     * Switching to the current name does nothing. With no current file yet, the target's map
     * adopts the current in-memory items by merging. Otherwise the current map is re-registered
     * and saved under its own name, and then the target becomes current without merging. For
     * example, with "a" current, switchCache("b") saves a's map as "a", then adopts b's registered
     * map or starts loading "b".
     */
    public final void switchCache(String fileName) {
        if (fileName.length() <= 0) return;

        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) return;
            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(fileName, true);
                return;
            }
            putCacheMap(currentFileName, cacheMap);
            saveFile(currentFileName);
        }

        setCurrentFile(fileName, false);
    }

    /**
     * Loads another cache file in merge mode; the merge itself happens in AudioCacheLoaderReceiver
     * when LOADED arrives with MERGE_AND_DELETE set. Names marked not found by an earlier merge or
     * failed lookup are skipped, and so is the current file, which would otherwise merge into
     * itself.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0) return;

        // Don't try to merge if the file is not found
        boolean notfound = false;

        if (fileName.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) notfound = preferences.getBoolean("notfound_" + fileName, false);
        }

        if (!notfound && !fileName.equals(currentFileName)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.mivorio.dev686881.app882918.extra.FILENAME", fileName);
            service.putExtra("com.mivorio.dev686881.app882918.extra.MERGE_AND_DELETE", true);
            startService(service);
        }
    }

    /**
     * Every broadcast below goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this app process see them.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status as the enum constant's name, keyed under FILE rather than FROM_URI as in
     * the other item broadcasts.
     */
    final void broadcastStatusChanged(String fromUri, CacheItem.ItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error carrying an empty FILE and no ERROR_MESSAGE, used when no item or message
     * applies.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Return true to receive onRebind() calls
        return true;
    }


    /**
     * On API 26 and later, the "audio_cache" channel must exist before startForeground posts a
     * notification on it. It uses low importance, is hidden on the lock screen, and has no badge,
     * lights or vibration. Each of the four worker receivers is registered only if not already
     * present. Registering the saver and loader receivers resets their in-flight names to empty,
     * so the save and load guards start clear.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a private one, then attaches the
        // status listener that could not be set during field initialization.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882918.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev686881.app882918.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev686881.app882918.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev686881.app882918.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev686881.app882918.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882918.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev686881.app882918.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev686881.app882918.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882918.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev686881.app882918.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev686881.app882918.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev686881.app882918.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882918.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev686881.app882918.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev686881.app882918.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the service
     * started. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev686881.app882918.AudioCache.action.START")) {
            // Nothing to do for this action
        } else if (action.equals("com.mivorio.dev686881.app882918.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to the current file name; with no
            // current file, the name stays empty and the save or load does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            // With ONLY_IF_CHANGED set, the save runs only if isDirty; without it, the save runs
            // unconditionally, subject to startSaver's guards.
            if (!intent.getBooleanExtra("com.mivorio.dev686881.app882918.extra.ONLY_IF_CHANGED", false) || isDirty()) saveFile(fileName);
        } else if (action.equals("com.mivorio.dev686881.app882918.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev686881.app882918.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev686881.app882918.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev686881.app882918.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FROM_URI"));
        } else if (action.equals("com.mivorio.dev686881.app882918.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receives downloader results. A result counts as current when its echoed cache file name
     * equals currentFileName, or when the current map already holds the URI. Current-cache results
     * update item state and settle the active download count. DOWNLOADED results for another cache
     * are also forwarded to AudioCacheUpdater so that cache's file can be updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            boolean currentCache = false; // Whether the downloader is for the current cache
            String cacheFileName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.AUDIO_CACHE_FILENAME");
            // A null or different cache file name leaves currentCache false, for example for a
            // download started before a switchCache.
            if (cacheFileName != null && cacheFileName.equals(currentFileName)) currentCache = true;

            if ("com.mivorio.dev686881.app882918.FileDownloader.broadcast.DOWNLOADING".equals(actionName)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.ItemState.DOWNLOADING);
                    // Recorded as pending here too, so downloads that did not start through
                    // download() still settle through the counting branches below.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.mivorio.dev686881.app882918.FileDownloader.broadcast.DOWNLOADED".equals(actionName)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.TO_PATH");
                        // The item is marked cached before the DOWNLOADED status is set, so the
                        // status listener and the broadcast see a consistent item.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY", false);

                        // The autoplay intent is sent only when the downloader echoed AUTOPLAY; a
                        // CanceledException from a cancelled PendingIntent is swallowed.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY_INTENT");

                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI is removed from pendingDownloads, because
                        // isPendingDownload would return false afterwards.
                        boolean pendingDownload = currentCache || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads counted as this service's own decrement the counter. When
                        // the last one settles, dirty data is saved and the notification is
                        // removed with stopForeground(true).
                        if (pendingDownload) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for results tagged with another cache file, even if the current map
                    // also holds the URI. Every downloader extra is copied, and the key, path and
                    // cache name are set explicitly. AudioCacheUpdater updates that file, and its
                    // SAVED broadcast later settles pending state in AudioCacheUpdaterReceiver.
                    if (!currentCache) {
                        final String path = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.TO_PATH");

                        if (cacheFileName != null && !cacheFileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent service = new Intent("com.mivorio.dev686881.app882918.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) service.putExtras(intent.getExtras());
                            service.putExtra("com.mivorio.dev686881.app882918.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            service.putExtra("com.mivorio.dev686881.app882918.extra.KEY", fromUri);
                            service.putExtra("com.mivorio.dev686881.app882918.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            }

            // Updates the shared notification with the last path segment and byte progress. For
            // example, "/cache/audio/a.mp3" shows "a.mp3", and a path with only backslashes such
            // as "x\y.mp3" shows "y.mp3". Byte counts are cast to int for setProgress.
            if ("com.mivorio.dev686881.app882918.FileDownloader.broadcast.PROGRESS".equals(actionName)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev686881.app882918.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev686881.app882918.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.TO_PATH");
                    String filename = "";

                    if (toPath != null) {
                        filename = toPath;
                        int slashPos = toPath.lastIndexOf('/');
                        if (slashPos < 0) slashPos = toPath.lastIndexOf('\\');
                        if (slashPos >= 0) filename = toPath.substring(slashPos + 1);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the item CANCELLED, then settles it like a finished download if it is current
            // or pending.
            if ("com.mivorio.dev686881.app882918.FileDownloader.broadcast.CANCELLED".equals(actionName)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.ItemState.CANCELLED);

                    if (currentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Marks the item ERROR. When the downloader supplied a message it is re-broadcast with
            // the URI; otherwise the generic broadcastError is sent. The item is then settled like
            // the cancelled case.
            if ("com.mivorio.dev686881.app882918.FileDownloader.broadcast.ERROR".equals(actionName)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.ItemState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev686881.app882918.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev686881.app882918.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev686881.app882918.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else broadcastError();

                    if (currentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose file name matches savingFileName, so stale or foreign saver
     * broadcasts are ignored. SAVED stamps lastSaveTime, which clears isDirty until the next
     * update. Every outcome clears savingFileName and then runs any deferred load, so a load
     * queued behind a save proceeds even if the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if ("com.mivorio.dev686881.app882918.AudioCacheSaver.broadcast.SAVED".equals(actionName)) {
                String fileName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev686881.app882918.AudioCacheSaver.broadcast.CANCELLED".equals(actionName)) {
                String fileName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev686881.app882918.AudioCacheSaver.broadcast.ERROR".equals(actionName)) {
                String fileName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A merge-mode result folds the loaded file into the current cache and
     * removes the merged file. A plain LOADED result is applied only when its name is still the
     * current file, so a load finishing after switchCache moved on is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if ("com.mivorio.dev686881.app882918.AudioCacheLoader.broadcast.LOADED".equals(actionName)) {
                String fileName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    // Requires a map registered under fileName. The current items are merged into
                    // it, it becomes cacheMap, and it is re-registered under currentFileName. Then
                    // the merged file in app-private storage is deleted, its name is marked not
                    // found, and its registry entry is removed. For example, with "main" current,
                    // merging "old" leaves one map under "main" holding both sets of items, and
                    // "notfound_old" set.
                    if (intent.getBooleanExtra("com.mivorio.dev686881.app882918.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap mergeMap = getCacheMap(fileName);

                            if (mergeMap != null) {
                                merged = true;
                                mergeMap.deleteListener = deleteListener;
                                mergeMap.statusListener = itemStatusListener;

                                if (mergeMap != cacheMap && cacheMap != null) mergeMap.mergeFrom(cacheMap);

                                cacheMap = mergeMap;

                                putCacheMap(currentFileName, cacheMap);

                                final File mergedFile = getFileStreamPath(fileName);
                                final String mergedPath = mergedFile.getAbsolutePath();

                                if (mergedFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // The result of deleting the merged file is ignored
                                        }
                                    }).execute(mergedPath);
                                }

                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName.length() > 0 && cacheMaps != null) cacheMaps.remove(fileName);
                            }
                        }

                        if (merged) {
                            // Stamping lastUpdateTime marks the merged map dirty, so the next
                            // saveIfChanged writes it under the current name.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Adopts the map registered under the name and merges in any items added
                        // to the current map while the load ran.
                        setCurrentFile(fileName, true);

                        if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev686881.app882918.AudioCacheLoader.broadcast.CANCELLED".equals(actionName)) {
                String fileName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev686881.app882918.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(actionName)) {
                String fileName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FILENAME");

                if (intent.getBooleanExtra("com.mivorio.dev686881.app882918.extra.MERGE_AND_DELETE", false) && fileName != null)
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev686881.app882918.AudioCacheLoader.broadcast.ERROR".equals(actionName)) {
                String fileName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FILENAME");

                // Loader errors in merge mode are ignored; only the in-flight plain load is
                // reported and cleared.
                if (!intent.getBooleanExtra("com.mivorio.dev686881.app882918.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * No extra handling of low memory; it defers to Service.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the updater's results for downloads that belonged to another cache file. SAVED fires
     * any autoplay intent and always broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each
     * decrement the active count only for keys still pending, saving and leaving the foreground
     * when the count reaches zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if ("com.mivorio.dev686881.app882918.AudioCacheUpdater.broadcast.SAVED".equals(actionName)) {
                String key = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.KEY");

                if (key == null || key.length() <= 0) return;

                final String path = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.PATH");
                final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY", false);

                if (autoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY_INTENT");

                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else broadcastDownloaded(key, path);
            } else if ("com.mivorio.dev686881.app882918.AudioCacheUpdater.broadcast.CANCELLED".equals(actionName)) {
                String key = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev686881.app882918.AudioCacheUpdater.broadcast.ERROR".equals(actionName)) {
                String key = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receivers are unregistered first, so no worker result arrives mid-teardown. Clearing
     * savingFileName before saveIfChanged lets that final save start even while an earlier save is
     * in flight. The listeners are detached afterwards, because a map in the static registry
     * outlives this service and must not call back into it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }
}
