/*
 * Tests drive Audio456058 through a real ActivityController and a real AudioService, whose binder
 * is registered with the shadow application so the screen binds to the same instance the tests
 * inspect. setUp fixes what the shadow decoder reports. Started-service intents are not delivered
 * automatically; runStartedServices replays them by hand. Track-info tests go through trackInfo,
 * which opens the row's menu, waits on the screen's trackInfoTask and idles the main looper before
 * taking the latest dialog. Stream tests point a row at a loopback status server from
 * StreamStatusTaskTest.
 */
package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
 * Audio456058 as a user runs it. Audio456030's tests cover the path the screens share; these cover
 * the screen's start and what it does its own way: its track-info steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456058Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audioService;
    private int startId;
    private ActivityController<Audio456058> controller;
    private Audio456058 screen;

    /** The host's part: what the decoder tells of the tracks, and AudioService to bind to. */
    @Before
    public void setUp() {
        // Every data source reports 3000 ms, which is why the player controls later show "0:03" as
        // the total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // An asset's file descriptor becomes the string "asset@" plus its start offset. Tests can
        // then attach tags to one bundled file by building the same key from that file's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        audioService = Robolectric.buildService(AudioService.class).create();
        // Binding to AudioService hands back the binder of the service created just above, so the
        // screen and the tests talk to one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.get().onBind(null));
        controller = Robolectric.buildActivity(Audio456058.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // The activity is torn down before the service it is bound to.
        controller.pause().stop().destroy();
        audioService.destroy();
    }

    /** Hands the intents the screen sent to AudioService over to it, as Android would. */
    private void runStartedServices() {
        // Drains the queue of started services, delivering only AudioService intents and giving
        // each command a fresh start id. It then idles the looper so the work those commands post
        // runs before the test checks anything.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                audioService.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem track(int index) {
        return ((AudioListAdapter) list().getAdapter()).getItem(index);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A long press on a row, its track menu's first item, Track info, and the lookup to its end. */
    private Dialog trackInfo(int row) throws Exception {
        // The child index is the position on screen, which matches the adapter index while the
        // list sits at its top.
        list().getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checked before the click, so a reordered menu fails here rather than opening some other
        // action.
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // get() blocks until the background lookup ends and rethrows its failure. The idle that
        // follows delivers its result to the main thread, where the dialog is shown.
        if (screen.trackInfoTask != null)
            screen.trackInfoTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void opensWithItsTitleAndTracksAndPlaysATappedTrack() {
        assertEquals("Playlist 2", screen.getSupportActionBar().getTitle());
        assertEquals(3, list().getChildCount());
        assertEquals("Tone A", text(list().getChildAt(0), R.id.row_title));
        assertEquals("A short 659 Hz tone", text(list().getChildAt(2), R.id.row_description));

        // Row 1 is "Tone C sharp". With the 3000 ms duration from setUp, its total time reads
        // "0:03".
        list().getChildAt(1).performClick();
        runStartedServices();

        assertTrue(audioService.get().isPlaying());
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals("Tone C sharp", text(controls, R.id.track_title));
        assertEquals("0:03", text(controls, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        // The key is built from the real start offset of tone3.wav, matching the one the screen
        // produces when it opens that asset. The try closes the descriptor afterwards.
        try (AssetFileDescriptor tone = app.getAssets().openFd("Audio456058/playlist_882918_686881_456058/tone3.wav")) {
            String source = "asset@" + tone.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        }

        Dialog dialog = trackInfo(2);

        assertEquals("Tone E", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("A short 659 Hz tone", text(dialog, R.id.description_text));
        // A bundled track is not a stream, so the stream status line stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsItsTitleAndDescriptionOnly() throws Exception {
        // Changes the adapter's item in place, so the lookup tries to open a file that is not
        // among the assets.
        track(0).uri = "missing.wav";

        Dialog dialog = trackInfo(0);

        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("A short 440 Hz tone", text(dialog, R.id.description_text));
        for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text })
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
    }

    @Test
    public void aTrackInfoLookupRestoredWhileTheListIsStillLoadingShowsTheTrack() throws Exception {
        list().getChildAt(2).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Turned while the lookup runs and the playlist manager loads the list. Android keeps the
        // progress dialog in the state as well; the host here does not, so the test does.
        Bundle state = new Bundle();
        Bundle dialogs = new Bundle();
        // Mimics the keys Activity writes for its managed dialogs, storing the state of dialog 3,
        // the dialog showing at that moment.
        dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        // The state is saved before destroy, and the dialog bundle is added to it afterwards.
        controller.saveInstanceState(state).pause().stop().destroy();
        state.putBundle("android:savedDialogs", dialogs);
        // Marks the playlist manager's stored status as still loading, so the recreated screen
        // restores while the list is not yet loaded.
        app.getSharedPreferences(Audio456058_PlaylistManager.getPrefix(), 0).edit().putString("STATUS", "LOADING").commit();

        controller = Robolectric.buildActivity(Audio456058.class).setup(state);
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone E", text(dialog, R.id.title_text));
    }

    /** Track info on row 1 made a live stream, whose server answers its status page with code and page. */
    private Dialog streamInfo(int code, String page) throws Exception {
        // The server is stopped only in the finally block, after trackInfo has waited for the
        // lookup to finish.
        HttpServer server = StreamStatusTaskTest.statusServer(code, page);
        try {
            track(1).trackType = TrackType.STREAM;
            track(1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            return trackInfo(1);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamsTrackInfoShowsItsStatus() throws Exception {
        // The expected text takes 7 as listeners, 5 as unique listeners, 30 as peak, 50 as maximum
        // and 64 as the bitrate in kbps. The last field becomes the song, which follows the title
        // after a blank line.
        Dialog dialog = streamInfo(200, "<html><body>7,1,30,50,5,64,Band - Song</body></html>");

        // The expected strings use the platform line separator rather than a fixed "\n".
        String separator = System.getProperty("line.separator");
        assertEquals("Tone C sharp" + separator + separator + "Band - Song", text(dialog, R.id.title_text));
        assertEquals(String.join(separator, "Online", "Listeners: 7 (5 unique)", "Peak listeners: 30",
                "Maximum listeners: 50", "Bitrate: 64 kbps"), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseServerSendsAnErrorPageIsKeptAndShownWithoutStreamDetails() throws Exception {
        Dialog dialog = streamInfo(503, "<html>Busy</html>");

        // After the 503, the screen's lastBadHtml holds the stream's URI.
        assertEquals(track(1).uri, screen.lastBadHtml);
        assertEquals("Tone C sharp", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
