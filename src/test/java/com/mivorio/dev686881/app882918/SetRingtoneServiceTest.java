/*
 * Checks the ringtone service end to end under Robolectric. Each test starts the service with an
 * audio item, a bundled asset folder and a ringtone type, calls its intent handler directly, then
 * drains the main looper so local broadcasts reach the receiver registered before each test. That
 * receiver collects every RINGTONE_SET or ERROR reply in arrival order, so tests index replies by
 * call. Success is judged by the default sound URI read back through RingtoneManager, the stored
 * bytes and the MediaStore row; failure is judged by an unchanged default and one error reply with
 * its message.
 */
package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder the service is told to read tracks from; the first test also reads tone1.wav
     * from it directly to get the expected bytes.
     */
    private static final String FOLDER = "Audio456030/playlist_882918_686881_456030";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test method, so each test starts with an empty list.
     */
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void listen() {
        // Both reply actions share one filter, so success and error replies land in the same list
        // in the order they were sent.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent filter only matches an intent whose categories it all lists, so this lets
        // replies that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    /** Starts the service the way the screens do and lets its reply arrive. */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent on the test thread means the work is finished when it returns;
        // the idle below then delivers any broadcast queued on the main looper.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBundledTrackBecomesTheDefaultSoundOfEachKind() throws Exception {
        byte[] track;
        try (InputStream in = context.getAssets().open(FOLDER + "/tone1.wav")) {
            track = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The three arrays are parallel, so index i pairs a sound kind with its MediaStore flag
        // column and its public folder, e.g. i = 2 pairs TYPE_ALARM with IS_ALARM and
        // DIRECTORY_ALARMS.
        for (int i = 0; i < types.length; i++) {
            setSound(new AudioItem("tone1.wav", "Tone 1", null, TrackType.AUDIO), types[i]);

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // Passes only if the stored default is a content URI that opens and holds exactly the
            // asset's bytes.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(track, in.readAllBytes());
            }
            try (Cursor row = context.getContentResolver().query(uri, new String[] {flags[i], MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
                assertTrue(row.moveToFirst());
                // The flag column for this kind must be 1 and the relative path must be that
                // kind's standard folder.
                assertEquals(1, row.getInt(0));
                assertEquals(folders[i], row.getString(1));
            }
            // Replies accumulate across loop passes, so pass i's reply sits at index i.
            assertEquals(SetRingtoneService.RINGTONE_SET, replies.get(i).getAction());
        }
    }

    @Test
    public void aMissingTrackEndsInErrorAndKeepsTheDefault() {
        // A prior default that must survive the failed attempt unchanged.
        Uri before = Uri.parse("content://media/internal/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, before);

        setSound(new AudioItem("missing.wav", "Missing", null, TrackType.AUDIO), RingtoneManager.TYPE_RINGTONE);

        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // Exactly one reply is expected: an error, with no success broadcast alongside it.
        assertEquals(1, replies.size());
        assertEquals(SetRingtoneService.ERROR, replies.get(0).getAction());
        assertEquals("Could not set Missing", replies.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
    }
}
