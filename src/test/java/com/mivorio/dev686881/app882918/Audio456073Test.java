/*
 * Drives the Audio456073 screen under Robolectric with a real AudioService bound to it, and checks
 * four things: the list it opens with, playback of a tapped row, a track asked for by an extra at
 * start, and the track-info dialog for bundled tones, unopenable files and live streams. setUp
 * makes the shadow player know each bundled tone by its asset offset and registers the created
 * service's binder before the screen is built. Tests then click rows, hand the screen's
 * started-service intents to the service with runStartedServices, and idle the main looper so
 * broadcasts, posted work and dialogs land. trackInfo and streamInfo wrap the long-press menu
 * path, so each info test only sets its data and reads the dialog.
 */
package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio456073 as a user runs it. Audio456030's tests cover the path the screens share; these cover
 * the screen's start and what it does its own way: its track-info steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456073Test {
    /**
     * Asset folder of the screen's tones; assetOffset resolves each name from the track-files
     * array against it.
     */
    private static final String FOLDER = "Audio456073/playlist_882918_686881_456073";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audioService;
    /**
     * Counts up on every startCommand, so each start the service sees has a fresh id, as Android
     * gives.
     */
    private int startId;
    private ActivityController<Audio456073> controller;
    private Audio456073 screen;

    /** The host's part: what the decoder tells of the bundled tones, and AudioService to bind to. */
    @Before
    public void setUp() throws Exception {
        // Asset tones reach the player as descriptors into the package file, not by path, so the
        // shadow source is named by start offset; the keys registered below and in the metadata
        // test use the same "asset@<offset>" form and must stay in step with it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every listed tone gets a 5000 ms duration and zero preparation delay, so any row can be
        // played.
        for (String tone : app.getResources().getStringArray(R.array.Audio456073_track_files))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + assetOffset(tone)),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The service is created and its binder registered for its component before the screen is
        // built, so the screen's bind during setup reaches this instance.
        audioService = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.get().onBind(null));
        // setup() takes the screen through create, start and resume to visible, so its rows exist
        // when tests read them.
        controller = Robolectric.buildActivity(Audio456073.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // The screen goes first, so it unbinds while the service is still alive.
        controller.pause().stop().destroy();
        audioService.destroy();
    }

    /**
     * Returns the tone's start offset in the package file, which with the transform above gives
     * the same source key the player will use; the descriptor is closed on leaving.
     */
    private long assetOffset(String tone) throws Exception {
        try (AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/" + tone)) {
            return asset.getStartOffset();
        }
    }

    /** Hands the intents the screen sent to AudioService over to it, as Android would. */
    private void runStartedServices() {
        // Drains every queued start; only intents for AudioService are delivered, each with the
        // next id, and the rest are consumed and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                audioService.withIntent(intent).startCommand(0, ++startId);
        // Idling lets the service's broadcasts and the screen's resulting UI updates run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A long press on a row, its track menu's first item, Track info, and the lookup to its end. */
    private Dialog trackInfo(int row) throws Exception {
        list().getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the label before the click makes a reordered menu fail here rather than open
        // the wrong action.
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // When the screen started a background lookup, get() waits for it; the idle after it runs
        // its result on the main thread, where the info dialog is shown.
        if (screen.trackInfoLoader != null)
            screen.trackInfoLoader.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The info dialog was shown after the menu, so it is the latest one.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsTitleAndTracksAndPlaysATappedTrack() {
        assertEquals("Playlist 6", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, list().getChildCount());
        assertEquals("Tone A", text(list().getChildAt(0), R.id.row_title));
        assertEquals("A short 659 Hz tone", text(list().getChildAt(2), R.id.row_description));

        // A tap only sends start intents; playback begins once runStartedServices delivers them.
        list().getChildAt(1).performClick();
        runStartedServices();

        assertTrue(audioService.get().isPlaying());
        assertEquals("Tone C sharp", audioService.get().getCurrentItem().title);
        assertEquals("Tone C sharp", text(screen.findViewById(R.id.music_controls), R.id.track_title));
        // While playing, the controls show pause and hide play.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    /** The screen opened again, as a launcher entry that asks for a track would open it. */
    private void reopenAskingForTrack(int track) {
        // The old screen is destroyed before the new one is built with the "AutoPlayTrack" extra.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio456073.class, new Intent(app, Audio456073.class).putExtra("AutoPlayTrack", track)).setup();
        screen = controller.get();
        runStartedServices();
    }

    @Test
    public void aTrackAskedForAtStartPlaysUnlessAnotherScreensListIsPlaying() {
        // Answers for any source, so the other screen's tones, not registered in setUp, can play
        // too.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<Audio456058> other = Robolectric.buildActivity(Audio456058.class).setup();
        ((RecyclerView) other.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        runStartedServices();
        // The other screen closes while its list keeps playing in the service.
        other.pause().stop().destroy();

        reopenAskingForTrack(2);
        assertTrue(audioService.get().isPlaying());
        // Asking for track 2 did not take over: the playlist id is still the other screen's class
        // name.
        assertEquals(Audio456058.class.getName(), audioService.get().getPlaylist().id);

        // Stop goes straight to the service; after it, the same request plays row 2, "Tone E".
        audioService.withIntent(new Intent(audioService.get().getStopAction())).startCommand(0, ++startId);
        reopenAskingForTrack(2);
        assertTrue(audioService.get().isPlaying());
        assertEquals("Tone E", audioService.get().getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        // tone2.wav is row 1's file; the retriever's tags are keyed on the same source string the
        // transform produces.
        String source = "asset@" + assetOffset("tone2.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        Dialog dialog = trackInfo(1);

        assertTrue(dialog.isShowing());
        assertEquals("Tone C sharp", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The Band", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Tones", text(dialog.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2001", text(dialog.getWindow().getDecorView(), R.id.year_text));
        assertEquals("A short 554 Hz tone", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // After the dialog is up, the screen has showingTrackInfo set and pendingItem cleared.
        assertTrue(screen.showingTrackInfo);
        assertNull(screen.pendingItem);
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsItsTitleAndDescriptionOnly() throws Exception {
        AudioItem item = ((AudioListAdapter) list().getAdapter()).getItem(0);
        // Row 0's item now names a file absent from the folder, so the tag lookup cannot open it.
        item.uri = "missing.wav";

        Dialog dialog = trackInfo(0);

        assertTrue(dialog.isShowing());
        assertEquals("Tone A", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short 440 Hz tone", text(dialog.getWindow().getDecorView(), R.id.description_text));
        for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text })
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
    }

    /** Track info on row 2 made a live stream, whose server answers its status page with code and page. */
    private Dialog streamInfo(int code, String page) throws Exception {
        // The status server is stopped in finally only after trackInfo has waited for the lookup
        // to finish.
        HttpServer server = StreamStatusTaskTest.statusServer(code, page);
        try {
            AudioItem item = ((AudioListAdapter) list().getAdapter()).getItem(2);
            item.trackType = TrackType.STREAM;
            // The stream URI points at the loopback server's port.
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            return trackInfo(2);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamsTrackInfoShowsItsStatus() throws Exception {
        // The page holds comma-separated fields; traced through the asserts below, 12 and 9 become
        // listeners and unique, 40 peak, 100 maximum, 128 the bitrate, and the last field is added
        // to the title.
        Dialog dialog = streamInfo(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>");

        // The screen joins the lines with the platform separator, so the expected text uses it
        // too.
        String separator = System.getProperty("line.separator");
        assertEquals("Tone E" + separator + separator + "Band - Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(String.join(separator, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(dialog.getWindow().getDecorView(), R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseServerSendsAnErrorPageIsKeptAndShownWithoutStreamDetails() throws Exception {
        Dialog dialog = streamInfo(404, "<html>Not here</html>");

        // The error page makes the screen keep the stream's URI in lastBadHtml, and the dialog
        // still shows with the title alone.
        assertEquals(((AudioListAdapter) list().getAdapter()).getItem(2).uri, screen.lastBadHtml);
        assertTrue(dialog.isShowing());
        assertEquals("Tone E", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
