/*
 * Drives AudioService directly through start intents and the shadow media player, checking its
 * broadcasts and state across play, pause, stop, next, previous, repeat modes, decoder errors, and
 * a play request for a playlist that must first be loaded. setUp registers fixed media info for
 * three URIs and a receiver that records each broadcast as its action suffix plus one extra. Tests
 * send actions through send and start, which give each start a fresh id and run the main looper
 * without moving the clock. idle then moves the shadow clock so track ends and scheduled errors
 * happen.
 */
package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev686881.app882918.";
    /**
     * ONE, TWO and THREE are only keys the shadow player knows; nothing is read from them.
     */
    private static final String ONE = "/sdcard/Music/one.mp3";
    private static final String TWO = "https://example.com/two.mp3";
    private static final String THREE = "/sdcard/Music/three.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Records the action after "broadcast." plus the first extra present, in the order
            // state, now-playing text, error message; for example "STATE_CHANGED Playing" or
            // "ERROR Unable to play Track 0".
            String name = intent.getAction().substring((P + "broadcast.").length());
            String state = intent.getStringExtra(P + "extra.STATE");
            String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            broadcasts.add(name + (state != null ? " " + state : text != null ? " " + text : error != null ? " " + error : ""));
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;

    @Before
    public void setUp() {
        // A 5000 ms duration with zero preparation delay, so a play request reaches Playing within
        // the same idle.
        for (String uri : new String[] { ONE, TWO, THREE })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
            filter.addAction(P + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
    }

    /**
     * Titles double as descriptions: track i is "Track i", and every type is AUDIO.
     */
    private static Playlist playlist(String id, String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "AUDIO";
        }
        return new Playlist.PlaylistExpander(id, id).addTracks(uris, titles, titles, types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra.
        if (trackIndex >= 0) intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        start(intent);
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs the work posted by the start without moving the clock.
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void playPreparesThenPlaysTheRequestedAssetTrack() throws IOException {
        // The screen's own list of tones bundled under its asset folder. The service opens them as
        // file descriptors into the package, which the shadow player tells apart by offset.
        String folder = "Audio456030/playlist_882918_686881_456030";
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone2 = app.getAssets().openFd(folder + "/tone2.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + tone2.getStartOffset()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        tone2.close();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = folder;
        // The id is the screen's class name, as that screen's own list uses.
        builder.id = "com.mivorio.dev686881.app882918.Audio456030";
        Playlist list = builder.addTracks(app, R.array.Audio456030_track_files, R.array.Audio456030_track_titles,
                R.array.Audio456030_track_descriptions, R.array.Audio456030_track_types).build();
        service.setPlaylist(list);

        send(P + "audio.action.PLAY", 1);

        // Broadcast order for a play: track change, its title, Preparing, Playing, then a position
        // update.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone C sharp", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED"), broadcasts);
        assertTrue(service.isPlaying());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        assertEquals(5000, service.getDuration());
    }

    @Test
    public void pauseThenPlayResumesAndStopEndsStopped() {
        service.setPlaylist(playlist("A", ONE, TWO));
        send(service.getPlayAction(), 0);
        // Plays 2000 ms of track 0 before pausing.
        idle(Duration.ofMillis(2000));

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // A second of pause leaves the position at 2000.
        idle(Duration.ofMillis(1000));
        assertEquals(2000, service.getCurrentPosition());

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(2000, service.getCurrentPosition());
        // Resuming the same track sends no second TRACK_CHANGED.
        assertEquals(1, broadcasts.stream().filter("TRACK_CHANGED"::equals).count());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After stop there is no track, and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousMoveAndTheRepeatModeDecidesAtTheEnd() {
        Playlist list = playlist("A", ONE, TWO, THREE);
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);

        send(service.getNextAction(), -1);
        assertSame(list.getItem(1), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // A track's end moves on under OFF, and the list's end stops.
        send(service.getPlayAction(), 1);
        // 5000 ms is one track's length: track 1 ends and track 2 starts, and the next 5000 ms
        // ends the list, which stops under OFF.
        idle(Duration.ofMillis(5000));
        assertSame(list.getItem(2), service.getCurrentItem());
        idle(Duration.ofMillis(5000));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        broadcasts.clear();
        // Under ONE_TRACK the end of track 2 starts it again, with a TRACK_CHANGED.
        idle(Duration.ofMillis(5000));
        assertSame(list.getItem(2), service.getCurrentItem());
        assertTrue(broadcasts.contains("TRACK_CHANGED"));
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, next from the last track wraps to the first.
        send(service.getNextAction(), -1);
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePlayedBroadcastsErrorAndStops() {
        // bad.mp3 fails as soon as it is opened, and breaks.mp3 fails 1000 ms into playing; either
        // way the error names the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/bad.mp3"), new IOException("unreadable"));
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(5000, 0);
        breaking.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/breaks.mp3"), breaking);
        service.setPlaylist(playlist("A", "/sdcard/Music/bad.mp3", "/sdcard/Music/breaks.mp3"));

        send(service.getPlayAction(), 0);
        assertTrue(broadcasts.contains("ERROR Unable to play Track 0"));
        assertTrue(service.isStopped());

        // The decoder fails once playing has begun.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        idle(Duration.ofMillis(1000));
        assertTrue(broadcasts.contains("ERROR Unable to play Track 1"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayIntentForAnotherPlaylistLoadsItAndPlaysWhenItArrives() throws InterruptedException {
        service.setPlaylist(playlist("A", ONE));
        // The load intent names the other screen's playlist manager and goes in as a
        // PendingIntent; the play intent asks for track 2 of playlist B.
        Intent load = new Intent(P + "Audio456030.PlaylistManager.action.LOAD").setClassName(app, P + "Audio456030_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", "B");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        start(play);
        // The service fired the load intent and waits, stopped.
        assertTrue(load.filterEquals(shadowOf(app).getNextStartedService()));
        assertTrue(service.isStopped());

        // Only a list with the requested id is played, and it arrives on the manager's worker thread.
        deliverFromWorker(playlist("C", ONE, TWO, THREE));
        // A list with another id leaves the request waiting.
        assertTrue(service.isStopped());
        Playlist b = playlist("B", ONE, TWO, THREE);
        deliverFromWorker(b);
        assertSame(b, service.getPlaylist());
        assertSame(b.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // A screen taking over with setAutoPlay(false) drops a request still waiting for its list.
        send(service.getStopAction(), -1);
        service.setPlaylist(playlist("A", ONE));
        start(play);
        // Turning auto-play off before B arrives leaves the service stopped when it does.
        service.setAutoPlay(false);
        deliverFromWorker(b);
        assertTrue(service.isStopped());
    }

    /**
     * onPlaylistLoaded is static and is called from a thread of its own; join waits for it, then
     * the idle runs whatever it posted to the main looper.
     */
    private static void deliverFromWorker(final Playlist playlist) throws InterruptedException {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(playlist);
            }
        });
        worker.start();
        worker.join();
        idle(Duration.ZERO);
    }
}
