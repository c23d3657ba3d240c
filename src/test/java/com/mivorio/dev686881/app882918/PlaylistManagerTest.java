/*
 * Runs requests through the playlist manager IntentServices and checks the local broadcasts each
 * one sends, the status each stores, and the current playlist each holds. A single receiver
 * listens for five broadcast names under every manager's prefix and collects what arrives into one
 * list. The helpers handle and await read that list after idling the main looper. Save, load,
 * staleness, expand and cancel are covered through Audio456030_PlaylistManager, and the other
 * managers are then run through load and expand under their own prefixes. Cancellation tests hold
 * the worker inside a load or an expand, using a named pipe or a loopback socket, so that CANCEL
 * can arrive mid-request.
 */
package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The managers' shared protocol through Audio456030_PlaylistManager, then each other manager's own names. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts for the 456030 manager are named PREFIX + "action.X" and PREFIX +
     * "broadcast.X".
     */
    private static final String PREFIX = "com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.";
    private static final String FILE = "Audio456030_playlist.json";
    /**
     * Extras use this one prefix for every manager in these tests, including in expandIntent,
     * which is built with each manager's own action prefix.
     */
    private static final String EXTRA = "com.mivorio.dev686881.app882918.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by receiver on the main looper; handle clears and copies it per request, and await
     * scans it while polling.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /** The manager with an expandable entry, whose list is at listUrl, then a bundled track. */
    public static class ListManager extends Audio456030_PlaylistManager {
        /**
         * Static so a test can set it before Robolectric creates the service instance from
         * ListManager.class. It becomes the first, expandable entry of the list.
         */
        static String listUrl;

        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // Every string array comes from this wrapper, not from the bundled resources: files
            // are listUrl then tone1.wav, types are PLAYLIST then AUDIO. Any other id, including
            // the titles and descriptions arrays, gets the same two strings.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Audio456030_track_files ? new String[] { listUrl, "tone1.wav" }
                            : id == R.array.Audio456030_track_types ? new String[] { "PLAYLIST", "AUDIO" }
                            : new String[] { "Radio", "Tone A" };
                }
            };
        }
    }

    @Before
    public void listen() {
        // Only the 456030 manager's static current playlist is reset here, so a list left by one
        // test does not reach the next.
        Audio456030_PlaylistManager.setCurrentPlaylist(null);
        // The same receiver is registered once per prefix. LocalBroadcastManager keeps every
        // filter for that receiver, so broadcasts from all six managers are heard, and the one
        // unregisterReceiver call in stopListening removes them all.
        for (String prefix : new String[] { PREFIX, Audio456058_PlaylistManager.getPrefix(), Audio456062_PlaylistManager.getPrefix(),
                Audio456066_PlaylistManager.getActionPrefix(), Audio456068_PlaylistManager.getActionPrefix(),
                Audio456073_PlaylistManager.getActionPrefix() }) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
                filter.addAction(prefix + "broadcast." + name);
            // With the default category in the filter, broadcasts that carry that category still
            // match; broadcasts with no category match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Looks the array up by name at run time; for example, screen "456058" and kind "files"
     * resolve Audio456058_track_files. getIdentifier returns 0 when no such array exists.
     */
    private int array(String screen, String kind) {
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
    }

    /**
     * Builds the screen's bundled list with id "Audio" + screen and no folder or repeat mode set,
     * which is what the managers are compared against.
     */
    private Playlist screenPlaylist(String screen) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio" + screen;
        return builder.addTracks(app, array(screen, "files"), array(screen, "titles"), array(screen, "descriptions"),
                array(screen, "types")).build();
    }

    /** Runs one request on the service's worker path and returns the broadcasts it sent. */
    private List<Intent> handle(Class<? extends IntentService> manager, Intent request) {
        // Cleared first so the returned list holds only this request's broadcasts.
        received.clear();
        // handleIntent runs the request on the test thread, so every broadcast has been sent by
        // the time it returns.
        Robolectric.buildIntentService(manager, request).create().handleIntent().destroy();
        // LocalBroadcastManager delivers on the main looper, so idling it runs receiver before the
        // list is copied.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so a later clear in another handle or in the test does not empty the answers
        // already returned.
        return new ArrayList<>(received);
    }

    /**
     * The action takes the manager's own prefix, while the four array ids travel under the shared
     * EXTRA names.
     */
    private Intent expandIntent(String actionPrefix, String screen) {
        return new Intent(actionPrefix + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"));
    }

    /**
     * Polls for up to about ten seconds, 1000 rounds of 10 ms. It idles the main looper in each
     * round, because broadcasts sent from a service's own worker only reach received once that
     * looper runs. It returns the first broadcast with the given action, or fails.
     */
    private Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received)
                if (intent.getAction().equals(action))
                    return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() {
        Class<Audio456030_PlaylistManager> service = Audio456030_PlaylistManager.class;
        Playlist saved = screenPlaylist("456030");
        // A non-default index is set so the load can show that the current index survives the
        // round trip.
        saved.setCurrentIndex(2);
        Audio456030_PlaylistManager.setCurrentPlaylist(saved);

        // The first broadcast of a SAVE is PLAYLIST_SAVED, echoing the file name, and the stored
        // status becomes SAVED.
        Intent answer = handle(service, new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE)).get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", answer.getAction());
        assertEquals(FILE, answer.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio456030_PlaylistManager.getStatus(app));

        // Cleared so that a successful load must install a new object, checked below by reference
        // inequality.
        Audio456030_PlaylistManager.setCurrentPlaylist(null);
        answer = handle(service, Audio456030_PlaylistManager.createLoadIntent(app, FILE)).get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", answer.getAction());
        assertEquals("Audio456030", answer.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio456030_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != saved && loaded.isEqualTo(saved));
        assertEquals(2, loaded.getCurrentIndex());
        // A successful load sets the status to FRESH, replacing the SAVED set above.
        assertEquals(PlaylistStatus.FRESH, Audio456030_PlaylistManager.getStatus(app));
    }

    @Test
    public void aMissingOrStaleFileIsNotLoadedAndTheStatusSaysWhy() throws Exception {
        Class<Audio456030_PlaylistManager> service = Audio456030_PlaylistManager.class;
        // A missing file gives PLAYLIST_NOT_LOADED, with the reason both in the STATUS extra and
        // in the stored status.
        Intent answer = handle(service, new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json")).get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio456030_PlaylistManager.getStatus(app));

        // Saved two days ago; a LOAD without a maximum age allows one day.
        new Playlist.PlaylistStore(screenPlaylist("456030")).save(app, FILE);
        // The store writes into the app's files directory, so the file is edited there. Only its
        // timestamp is rewritten, and every other field is kept.
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Two days times ONE_DAY_MILLISECS puts the save one day past the limit a LOAD without a
        // maximum age allows.
        json.put("timestamp", System.currentTimeMillis() - 2 * Audio456030_PlaylistManager.ONE_DAY_MILLISECS);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        answer = handle(service, new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)).get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio456030_PlaylistManager.getStatus(app));
        // A stale file is not installed, so the current playlist stays null as @Before left it.
        assertNull(Audio456030_PlaylistManager.getCurrentPlaylist());

        // createLoadIntent sets no age limit.
        answer = handle(service, Audio456030_PlaylistManager.createLoadIntent(app, FILE)).get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", answer.getAction());
    }

    /** AudioService asked to play the first track of the list with this id, before the list is there. */
    private ServiceController<AudioService> waitingAudioService(String playlistId) {
        // Created and started with start id 1 so that AudioService holds a play request for track
        // 0 of a list that no manager has supplied yet. The controller is returned so the test can
        // read getPlaylist and destroy the service.
        ServiceController<AudioService> audioService = Robolectric.buildService(AudioService.class).create();
        audioService.get().onStartCommand(new Intent(audioService.get().getPlayAction())
                .putExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", 0), 0, 1);
        return audioService;
    }

    @Test
    public void expandBuildsFromTheArraysTellsAudioServiceAndSaves() throws Exception {
        Class<Audio456030_PlaylistManager> service = Audio456030_PlaylistManager.class;
        // With no current playlist, an expand fails with ERROR and ERROR_EXPANDING and carries no
        // PLAYLIST_ID.
        Intent answer = handle(service, expandIntent(PREFIX, "456030")).get(0);
        assertEquals(PREFIX + "broadcast.ERROR", answer.getAction());
        assertEquals("ERROR_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
        assertFalse(answer.hasExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio456030_PlaylistManager.getStatus(app));

        // AudioService waits for this list to play its first track; it is handed the expanded list.
        ServiceController<AudioService> audioService = waitingAudioService("Audio456030");
        // Header fields are set so the test can check that expanding keeps them while it rebuilds
        // the tracks from the arrays.
        Playlist header = screenPlaylist("456030");
        header.title = "Tones";
        header.description = "Three tones";
        header.author = "Lab";
        header.imageUrl = "cover.png";
        header.options = "o";
        Audio456030_PlaylistManager.setCurrentPlaylist(header);
        // With FILENAME and SAVE_AFTER_EXPANDING, the expected broadcasts arrive in order,
        // PLAYLIST_EXPANDED then PLAYLIST_SAVED, and the final status is SAVED.
        List<Intent> answers = handle(service, expandIntent(PREFIX, "456030").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Read before destroy, so the value checked is the list AudioService held while running.
        Playlist handedToAudioService = audioService.get().getPlaylist();
        audioService.destroy();
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", answers.get(0).getAction());
        assertEquals("Audio456030", answers.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", answers.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio456030_PlaylistManager.getStatus(app));
        Playlist expanded = Audio456030_PlaylistManager.getCurrentPlaylist();
        // AudioService holds the very object the manager installed as current.
        assertSame(expanded, handedToAudioService);
        assertTrue(expanded.isEqualTo(screenPlaylist("456030")));
        assertEquals("Tones", expanded.title);
        assertEquals("Three tones", expanded.description);
        assertEquals("Lab", expanded.author);
        assertEquals("cover.png", expanded.imageUrl);
        assertEquals("o", expanded.options);
        // A fresh store reads FILE back to show that what was saved equals the expanded list.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, FILE);
        assertTrue(store.toPlaylist(app).isEqualTo(expanded));
    }

    @Test
    public void anExpandedListKeepsTheFolderOfItsBundledTracks() throws Exception {
        // The temporary M3U lists one remote entry. It replaces the PLAYLIST entry at index 0,
        // which leaves the bundled tone1.wav at index 1.
        File m3u = File.createTempFile("radio", ".m3u");
        Files.write(m3u.toPath(), "#EXTM3U\nhttp://radio.invalid/live\n".getBytes("UTF-8"));
        ListManager.listUrl = m3u.toURI().toString();
        Playlist header = screenPlaylist("456030");
        // The folder points into the app's assets, where the bundled track lives.
        header.folder = "Audio456030/playlist_882918_686881_456030";
        Audio456030_PlaylistManager.setCurrentPlaylist(header);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", handle(ListManager.class, expandIntent(PREFIX, "456030")).get(0).getAction());
        // Deleted only after the expand has finished reading it.
        m3u.delete();
        Playlist expanded = Audio456030_PlaylistManager.getCurrentPlaylist();
        assertEquals("tone1.wav", expanded.getUri(1));
        // AssetManager.open throws if the file is absent, so this passes only when the expanded
        // list kept the folder and the bundled file name.
        app.getAssets().open(expanded.folder + "/" + expanded.getUri(1)).close();
    }

    @Test
    public void cancelDuringALoadOrAnExpandEndsItCancelled() throws Exception {
        // The load reads a pipe, which holds it until the test writes the playlist after the CANCEL.
        new Playlist.PlaylistStore(screenPlaylist("456030")).save(app, "source.json");
        // mkfifo must exit with 0. Opening a FIFO for writing blocks until a reader opens it, so
        // writer completes only once the service's load has opened the pipe and is waiting for
        // data.
        File pipe = app.getFileStreamPath("pipe.json");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Audio456030_PlaylistManager loading = Robolectric.buildIntentService(Audio456030_PlaylistManager.class).create().get();
        // Unlike handle, onStartCommand hands the load to the service's own worker, so the test
        // thread stays free to send CANCEL, and the result is collected later with await.
        loading.onStartCommand(Audio456030_PlaylistManager.createLoadIntent(app, "pipe.json"), 0, 1);
        FutureTask<OutputStream> writer = new FutureTask<>(() -> new FileOutputStream(pipe));
        new Thread(writer).start();
        // The CANCEL goes in while the load waits on the pipe. Closing the stream after the write
        // gives the reader end-of-file, so the load can finish and report.
        try (OutputStream out = writer.get(10, TimeUnit.SECONDS)) {
            loading.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
            out.write(Files.readAllBytes(app.getFileStreamPath("source.json").toPath()));
        }
        assertEquals("CANCELLED_LOADING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio456030_PlaylistManager.getStatus(app));
        // A cancelled load installs nothing, so the current playlist stays null.
        assertNull(Audio456030_PlaylistManager.getCurrentPlaylist());
        // Stops the service before the second part starts another one.
        loading.onDestroy();

        // The expandable entry's list is served by a socket that answers only after the CANCEL.
        received.clear();
        Playlist header = screenPlaylist("456030");
        Audio456030_PlaylistManager.setCurrentPlaylist(header);
        // Port 0 picks a free port, the backlog is one, and the socket is bound to loopback. The
        // timeout makes accept fail after ten seconds instead of hanging if the expand never
        // connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ListManager.listUrl = "http://127.0.0.1:" + server.getLocalPort() + "/list.m3u";
            server.setSoTimeout(10000);
            ListManager expanding = Robolectric.buildIntentService(ListManager.class).create().get();
            expanding.onStartCommand(expandIntent(PREFIX, "456030"), 0, 1);
            // accept returns once the expander has connected, so CANCEL lands mid-expand. After
            // that, the test sends a minimal HTTP/1.0 reply with a one-entry M3U and closes the
            // client.
            try (Socket client = server.accept()) {
                expanding.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
                client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\ntrack.mp3\n".getBytes("UTF-8"));
            }
            Intent answer = await(PREFIX + "broadcast.ERROR");
            assertEquals("CANCELLED_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
            assertEquals("Audio456030", answer.getStringExtra(EXTRA + "PLAYLIST_ID"));
            expanding.onDestroy();
        }
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio456030_PlaylistManager.getStatus(app));
        // A cancelled expand leaves the header object as the current playlist instead of replacing
        // it.
        assertSame(header, Audio456030_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Saves the screen's list, loads it and expands it through a manager under its own names;
     * AudioService, waiting for the list, is handed the expanded one.
     */
    private void loadAndExpand(Class<? extends IntentService> manager, Intent load, String prefix, String screen,
            Supplier<Playlist> current) throws Exception {
        // Saved under "Audio" + screen + "_playlist.json", the same name each caller passes to
        // createLoadIntent. The following expand then works from the list that the load installed.
        new Playlist.PlaylistStore(screenPlaylist(screen)).save(app, "Audio" + screen + "_playlist.json");
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", handle(manager, load).get(0).getAction());
        ServiceController<AudioService> audioService = waitingAudioService("Audio" + screen);
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", handle(manager, expandIntent(prefix, screen)).get(0).getAction());
        // The manager's current list and AudioService's list must be the same object, read through
        // the supplier because each manager keeps its own static current playlist.
        assertSame(current.get(), audioService.get().getPlaylist());
        audioService.destroy();
        assertTrue(current.get().isEqualTo(screenPlaylist(screen)));
    }

    @Test
    public void eachOtherManagerLoadsAndExpandsUnderItsOwnNames() throws Exception {
        // 456058 reads its prefix with getPrefix and its status with getStatus, while later
        // managers use other accessors. Each expand here has no save requested, so the expected
        // status is EXPANDED rather than SAVED.
        loadAndExpand(Audio456058_PlaylistManager.class, Audio456058_PlaylistManager.createLoadIntent(app, "Audio456058_playlist.json"),
                Audio456058_PlaylistManager.getPrefix(), "456058", Audio456058_PlaylistManager::getCurrentPlaylist);
        assertEquals(PlaylistStatus.EXPANDED, Audio456058_PlaylistManager.getStatus(app));
        loadAndExpand(Audio456062_PlaylistManager.class, Audio456062_PlaylistManager.createLoadIntent(app, "Audio456062_playlist.json"),
                Audio456062_PlaylistManager.getPrefix(), "456062", Audio456062_PlaylistManager::getCurrentPlaylist);
        assertEquals(PlaylistStatus.EXPANDED, Audio456062_PlaylistManager.readStatus(app));
        loadAndExpand(Audio456066_PlaylistManager.class, Audio456066_PlaylistManager.createLoadIntent(app, "Audio456066_playlist.json"),
                Audio456066_PlaylistManager.getActionPrefix(), "456066", Audio456066_PlaylistManager::getCurrentPlaylist);
        assertEquals(PlaylistStatus.EXPANDED, Audio456066_PlaylistManager.readStatus(app));
        loadAndExpand(Audio456068_PlaylistManager.class, Audio456068_PlaylistManager.createLoadIntent(app, "Audio456068_playlist.json"),
                Audio456068_PlaylistManager.getActionPrefix(), "456068", Audio456068_PlaylistManager::getCurrentPlaylist);
        assertEquals(PlaylistStatus.EXPANDED, Audio456068_PlaylistManager.readStatus(app));
        loadAndExpand(Audio456073_PlaylistManager.class, Audio456073_PlaylistManager.createLoadIntent(app, "Audio456073_playlist.json"),
                Audio456073_PlaylistManager.getActionPrefix(), "456073", Audio456073_PlaylistManager::getCurrentPlaylist);
        assertEquals(PlaylistStatus.EXPANDED, Audio456073_PlaylistManager.readStatus(app));
    }
}
