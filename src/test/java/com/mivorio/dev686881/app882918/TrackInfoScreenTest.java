package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a user sees on a playlist screen with track info (Audio456062, Audio456066): its list, kept
 * by its playlist manager, and Track info from a track's menu. The lookups run at once; their
 * answers come on the main looper. The test runs the services the screen starts, as Android would.
 */
public abstract class TrackInfoScreenTest {
    private ActivityController<? extends Activity> controller;
    Activity activity;

    abstract Class<? extends Activity> screen();

    abstract String title();

    /** What the description part of dialog 2 shows for a track. */
    abstract String descriptionPart(AudioItem item);

    /** The stream the screen keeps as bad after its server's error page. */
    abstract String keptBadStream();

    /** What the year part of dialog 2 shows for a file tagged with year 1999 and genre Jazz. */
    abstract String yearPart();

    /** The screen and its manager, with the resources of expandable(). */
    abstract Class<? extends Activity> expandableScreen();

    abstract Class<? extends IntentService> expandableManager();

    @Before
    public void open() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open(screen());
    }

    private void open(Class<? extends Activity> type) {
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        runManager();
    }

    /** Android's part: runs the manager requests the screen made, then the main thread's work. */
    private void runManager() {
        idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle())
            Robolectric.buildIntentService(expandableManager(), intent).create().handleIntent().destroy();
    }

    /** Its receiver leaves the shared LocalBroadcastManager. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioItem track(int row) {
        return ((AudioListAdapter) list().getAdapter()).getItem(row);
    }

    /** Long-presses the row and picks Track info; dialog 3 shows while the lookup runs. */
    private ShadowActivity chooseTrackInfo(int row) {
        list().getChildAt(row).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        menu.clickOnItem(0);
        ShadowActivity screen = shadowOf(activity);
        assertTrue(screen.getDialogById(3) instanceof ProgressDialog && screen.getDialogById(3).isShowing());
        idle();
        assertNull(screen.getDialogById(3));
        return screen;
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        assertEquals(title(), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, list().getChildCount());
        assertEquals("Tone C sharp", ((TextView) list().getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A short 659 Hz tone", ((TextView) list().getChildAt(2).findViewById(R.id.row_description)).getText().toString());
    }

    /** Resources whose playlist arrays hold one expandable entry: the M3U list at listUrl. */
    static String listUrl;

    static Resources expandable(Resources res) {
        Resources arrays = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String name = getResourceEntryName(id);
                return name.endsWith("_track_files") ? new String[] { listUrl }
                        : name.endsWith("_track_types") ? new String[] { "PLAYLIST" }
                        : name.endsWith("_track_titles") || name.endsWith("_track_descriptions") ? new String[] { "Radio" }
                        : super.getStringArray(id);
            }
        };
        // Views find their classes where the screen's do.
        ReflectionHelpers.setField(arrays, "mClassLoader", res.getClassLoader());
        return arrays;
    }

    private String[] rowTitles() {
        String[] titles = new String[list().getChildCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = ((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString();
        return titles;
    }

    @Test
    public void anExpandableListIsExpandedByItsManagerAndKept() throws Exception {
        controller.pause().stop().destroy();
        File m3u = File.createTempFile("list", ".m3u");
        m3u.deleteOnExit();
        listUrl = m3u.toURI().toString();
        Files.write(m3u.toPath(), "#EXTINF:5,Song One\n/sdcard/one.mp3\n#EXTINF:5,Song Two\n/sdcard/two.mp3\n".getBytes());

        open(expandableScreen());
        assertArrayEquals(new String[] { "Song One", "Song Two" }, rowTitles());

        // Leaving keeps the list; the screen opened again shows the kept one, not the list's new state.
        controller.pause().stop();
        runManager();
        controller.destroy();
        Files.write(m3u.toPath(), "#EXTINF:5,Song Three\n/sdcard/three.mp3\n".getBytes());
        open(expandableScreen());
        assertArrayEquals(new String[] { "Song One", "Song Two" }, rowTitles());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() {
        // Under Robolectric an asset's descriptor is keyed by its object; all assets share one key here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        Dialog info = chooseTrackInfo(1).getDialogById(2);

        assertTrue(info.isShowing());
        assertEquals("Tone C sharp", shown(info, R.id.title_text));
        assertEquals("The Band", shown(info, R.id.artist_text));
        assertEquals("First", shown(info, R.id.album_text));
        assertEquals(yearPart(), shown(info, R.id.year_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals(descriptionPart(track(1)), shown(info, R.id.description_text));
    }

    /** Track info on row 0 made a live stream, whose server answers its status page with code and page. */
    private Dialog streamInfo(int code, String page) throws Exception {
        HttpServer server = StreamStatusTaskTest.statusServer(code, page);
        try {
            track(0).trackType = TrackType.STREAM;
            track(0).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            return chooseTrackInfo(0).getDialogById(2);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamsTrackInfoShowsItsStatus() throws Exception {
        Dialog info = streamInfo(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>");

        String lines = System.getProperty("line.separator");
        assertEquals("Tone A" + lines + lines + "Band - Song", shown(info, R.id.title_text));
        assertEquals(String.join(lines, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), shown(info, R.id.shoutcast_text));
        assertNull(shown(info, R.id.artist_text));
        assertEquals(descriptionPart(track(0)), shown(info, R.id.description_text));
    }

    @Test
    public void aStreamWhoseServerSendsAnErrorPageIsKeptAndShownWithoutStreamDetails() throws Exception {
        Dialog info = streamInfo(503, "<html>Busy</html>");

        assertEquals(track(0).uri, keptBadStream());
        assertEquals("Tone A", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals(descriptionPart(track(0)), shown(info, R.id.description_text));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheFailureToast() {
        track(2).uri = "missing.wav";

        ShadowActivity screen = chooseTrackInfo(2);

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(screen.getDialogById(2));
    }
}
