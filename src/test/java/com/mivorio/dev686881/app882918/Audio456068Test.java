/*
 * Tests drive Audio456068 with a real AudioService bound through the shadow application. The
 * decoder is fixed at 5000 ms per track, and every file descriptor maps to one tagged "bundled
 * track" source. A loopback HttpServer answers "/7.html" with whatever answerCode and answer hold,
 * counting each request in requests. load stands in for the playlist manager, and trackInfo
 * selects the context item directly. await polls for results that arrive from a background lookup.
 */
package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio456068 opens and plays as Audio456030 does (Audio456030Test covers that path); beyond one
 * short check of it, these are the screen's own track-info steps. The test plays Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456068Test {
    private static final String FOLDER = "Audio456068/playlist_882918_686881_456068";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ActivityController<Audio456068> controller;
    private Audio456068 screen;
    private int startId;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private int answerCode;
    private String answer;

    @Before
    public void openScreen() throws Exception {
        // The decoder's part: every track lasts five seconds; a bundled track's tags.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // All descriptors map to this single key, so any bundled asset reports the tags added
        // below. That is why track 1 shows "Tag title" rather than its playlist title.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        DataSource bundled = DataSource.toDataSource("bundled track");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // A stream's server, on loopback.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Each request is counted, and the body is sent with its exact UTF-8 length as the content
        // length. The last test compares this count to prove no new request was made.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(answerCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        open(null);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        audio.destroy();
        server.stop(0);
    }

    private void open(Bundle savedState) {
        controller = Robolectric.buildActivity(Audio456068.class);
        // A saved state, when given, is restored through setup, as after a restart.
        controller = savedState != null ? controller.setup(savedState) : controller.setup();
        screen = controller.get();
        runServices();
    }

    /** Android's part: runs the audio service's commands, then the main thread's work. */
    private void runServices() {
        // Idles first so work posted during setup can queue its services. The for-loop's update
        // idles again after each delivered intent, so services started by earlier commands are
        // also picked up.
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                audio.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the shadow clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds, idling between tries so
        // results posted to the main thread are delivered. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String rowTitle(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(index).findViewById(R.id.row_title)).getText().toString();
    }

    /** The manager's part: it hands the screen a loaded playlist. */
    private void load(AudioItem... items) {
        // The playlist gets the screen's class name as id and this screen's asset folder, as the
        // manager's own playlist would.
        Playlist list = new Playlist(Arrays.asList(items));
        list.id = Audio456068.class.getName();
        list.folder = FOLDER;
        Audio456068_PlaylistManager.setCurrentPlaylist(list);
        // The broadcast carries the manager's PLAYLIST_LOADED action with the default category.
        // runServices then lets the screen's receiver and any service commands it starts run.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        runServices();
    }

    /** Track menu > Track info on the track at index. */
    private void trackInfo(int index) {
        // The item id carries the track index; group 6 is the group this test uses for the Track
        // info entry.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    private Dialog trackInfoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only when it is showing and contains title_text, so any other
        // dialog, or none, yields null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views read as "", so a gone field can be checked with an empty string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void opensWithItsTitleAndTracksAndPlaysATappedTrack() {
        assertEquals("Playlist 5", screen.getSupportActionBar().getTitle());
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Tone C sharp", rowTitle(1));
        assertEquals("Tone E", rowTitle(2));

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        runServices();
        assertTrue(audio.get().isPlaying());
        assertEquals("Tone E", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aBundledTracksInfoShowsItsTagsWithItsTitleTagOrAToastWhenItCantBeOpened() throws Exception {
        // Index 1 is bundled, so its tags fill the dialog, while the description still comes from
        // the playlist item.
        trackInfo(1);
        await(() -> trackInfoDialog() != null);
        Dialog dialog = trackInfoDialog();
        assertEquals("Tag title", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("First", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("A short 554 Hz tone", text(dialog, R.id.description_text));
        dialog.dismiss();

        // Replaces the playlist with one track that is not among the assets; its info then ends in
        // a toast and no dialog.
        load(new AudioItem("missing.wav", "Lost tone", "Not bundled", TrackType.AUDIO));
        trackInfo(0);
        idle();
        assertEquals("Problem getting the track info of Lost tone", ShadowToast.getTextOfLatestToast());
        assertEquals(null, trackInfoDialog());
    }

    @Test
    public void aLiveStreamsInfoShowsItsServersStatusOrOnlyTitleAndDescription() throws Exception {
        load(new AudioItem(stream(), "Radio", "Live all day", TrackType.STREAM));
        answerCode = 200;
        // The expected lines take 12 as listeners, 9 as unique, 40 as peak, 100 as maximum and 128
        // as the bitrate. The song title follows the stream's title after a blank line.
        answer = "<html><body>12,1,40,100,9,128,Band - Song</body></html>";
        trackInfo(0);
        await(() -> trackInfoDialog() != null);
        Dialog dialog = trackInfoDialog();
        String separator = System.getProperty("line.separator");
        assertEquals("Radio" + separator + separator + "Band - Song", text(dialog, R.id.title_text));
        assertEquals("Online" + separator + "Listeners: 12 (9 unique)" + separator + "Peak listeners: 40" + separator
                + "Maximum listeners: 100" + separator + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Live all day", text(dialog, R.id.description_text));
        dialog.dismiss();
        // Android prepares a managed dialog at each showDialog; Robolectric only when it creates it.
        screen.removeDialog(2);

        // The server answers with an error page: the stream is kept as bad, and the dialog shows what the
        // playlist knows.
        answerCode = 404;
        answer = "<html>Not here</html>";
        trackInfo(0);
        await(() -> trackInfoDialog() != null);
        dialog = trackInfoDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        // Empty here means the status view is hidden, as text() reports gone views.
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals("Live all day", text(dialog, R.id.description_text));
        dialog.dismiss();
        Bundle saved = new Bundle();
        // The saved state stores the bad stream's URL under "LastBad7Html".
        controller.saveInstanceState(saved);
        assertEquals(stream(), saved.getString("LastBad7Html"));

        // A stream recorded as bad is not asked again.
        controller.pause().stop().destroy();
        open(saved);
        load(new AudioItem(stream(), "Radio", "Live all day", TrackType.STREAM));
        // Request count snapshot taken before the lookup; it must be unchanged afterwards.
        int asked = requests.get();
        trackInfo(0);
        // A single idle is enough here, with no await, since no status page is fetched for a
        // stream already kept as bad.
        idle();
        dialog = trackInfoDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals("Live all day", text(dialog, R.id.description_text));
        assertEquals(asked, requests.get());
    }
}
