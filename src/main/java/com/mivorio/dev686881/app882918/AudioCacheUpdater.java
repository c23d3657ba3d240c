package com.mivorio.dev686881.app882918;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as downloaded in the cache file AUDIO_CACHE_FILENAME:
 * in the map registered under that name, else in the file's entries or a new map, and saves it.
 * The reply, SAVED or ERROR, carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * It is started as a foreground service, so it goes foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.KEY");
        String action = "com.mivorio.dev686881.app882918.AudioCacheUpdater.broadcast.ERROR";

        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }

            cacheMap.setPath(key, intent.getStringExtra("com.mivorio.dev686881.app882918.extra.PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.ItemState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cacheMap);
            action = "com.mivorio.dev686881.app882918.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
