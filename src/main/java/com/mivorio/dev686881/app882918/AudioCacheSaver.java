package com.mivorio.dev686881.app882918;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to the file of that name in the
 * app's private files, then replies SAVED, or ERROR when there is no such map or the write fails.
 * It is started as a foreground service, so it goes foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and AudioCacheUpdater show while they write, on the channel
     * AudioCacheService creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
    }

    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException, JSONException {
        byte[] text = cacheMap.toJson().toString().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

        try {
            out.write(text);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String action = "com.mivorio.dev686881.app882918.AudioCacheSaver.broadcast.ERROR";

        if (cacheMap != null) {
            try {
                write(this, fileName, cacheMap);
                action = "com.mivorio.dev686881.app882918.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev686881.app882918.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
