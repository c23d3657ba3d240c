package com.mivorio.dev686881.app882918;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME from the app's private files and registers the map with
 * AudioCacheService under that name, then replies LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        InputStream in = context.openFileInput(fileName);

        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) text.write(buffer, 0, count);
            return AudioCacheMap.fromJson(new JSONObject(text.toString("UTF-8")));
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FILENAME");
        String action;

        try {
            // Registered before LOADED goes out: the service takes the map from the registry.
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
            action = "com.mivorio.dev686881.app882918.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev686881.app882918.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.mivorio.dev686881.app882918.AudioCacheLoader.broadcast.ERROR";
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev686881.app882918.extra.FILENAME", fileName);
        reply.putExtra("com.mivorio.dev686881.app882918.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev686881.app882918.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
