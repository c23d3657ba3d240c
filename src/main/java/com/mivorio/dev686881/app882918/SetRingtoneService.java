package com.mivorio.dev686881.app882918;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the device's ringtone, notification or alarm sound. The screens start it with the
 * track, the playlist's asset folder and a RingtoneManager type; the track is copied into the
 * public folder for that kind of sound, added to the media store as that kind, and made the
 * default. RINGTONE_SET or ERROR (with EXTRA_ERROR_MESSAGE) is broadcast locally when done.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.mivorio.dev686881.app882918.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev686881.app882918.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev686881.app882918.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev686881.app882918.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(RINGTONE_SET);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the media store makes the file itself, in the same public folder.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // The track is opened first, so that a missing one leaves the media store untouched.
        // Assets lie under the playlist's folder when it has one, as the screens open them.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new FileInputStream(Uri.parse(item.uri).getPath())) {
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
                throw new IOException("The media store did not take " + name);
            try (OutputStream out = file == null ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            reply.setAction(ERROR);
            reply.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, item.title));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
