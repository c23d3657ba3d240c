/*
 * Runs the cache and downloader services against an HTTP server on loopback. setUp starts the
 * server, whose handler serve returns a fixed body per path and records each request's Accept
 * header, and registers one local receiver that appends every cache and downloader broadcast to
 * broadcasts. Tests start services through start, which keeps one controller per service class and
 * counts start ids per class. They then call until or settle to pump the looper, start any
 * services the code asked for and destroy any that stopped themselves with their latest id.
 * Assertions read the recorded broadcasts by action through received and statuses. tearDown
 * destroys what still runs, frees a stalled response, stops the server and drops the in-memory
 * cache maps of the two file names tests use.
 */
package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache's jobs through AudioCacheService, FileDownloader and the loader, saver and updater,
 * each started here as Android starts a service, against an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the app's action and extra names; X adds "extra." for intent extras.
     */
    private static final String P = "com.mivorio.dev686881.app882918.";
    private static final String X = P + "extra.";
    private static final int MIB = 1024 * 1024;

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per running service class; until removes entries for services it destroys, so
     * the next start creates the service again.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    /**
     * Holds /slow.mp3 after its first part; a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Appended from the server's threads under its own lock, one entry per request, so its size
     * counts requests made.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private HttpServer server;
    private String base;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets other requests be served while a /slow.mp3 handler waits on the
        // latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "STATUS_CHANGE", "ERROR", "DELETED", "ALREADY_IN_CACHE", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
        // A filter rejects an intent carrying any category it lacks, so DEFAULT is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers go with the services.
        for (ServiceController<?> controller : running.values()) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Frees a handler still waiting on the latch before the server stops.
        release.countDown();
        server.stop(0);
        // Passing null drops the in-memory map for that file, so the next test starts without this
        // test's entries.
        for (String name : new String[] {"shared.dat", "screen.dat"}) AudioCacheService.putCacheMap(name, null);
    }

    /** /a.mp3 is small audio, /page.mp3 is HTML, /big.mp3 is 5 MiB, /slow.mp3 is 5 MiB that stalls after 2 MiB until released; the rest is 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (acceptHeaders) {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
        }
        if (!path.matches("/(a|page|big|slow)\\.mp3")) {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // /a.mp3 and /page.mp3 have short text bodies; /big.mp3 and /slow.mp3 get 5 MiB of zeros.
        byte[] body = path.equals("/a.mp3") ? "ID3 audio".getBytes() : path.equals("/page.mp3") ? "<html></html>".getBytes() : new byte[5 * MIB];
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // /slow.mp3 sends 2 MiB plus 65536 bytes first, past the 2 MiB point where the big
            // download's first progress report comes, then stalls.
            int first = path.equals("/slow.mp3") ? 2 * MIB + 65536 : body.length;
            out.write(body, 0, first);
            out.flush();
            if (first < body.length) {
                // Waits at most 10 s, then writes the rest whether or not released.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            }
        } catch (InterruptedException | IOException e) {
            // The client went away.
        }
    }

    /** Starts a service as Android does: created on its first start, then onStartCommand. */
    private void start(Intent intent) throws ClassNotFoundException {
        // The service class is taken from the intent's component, so intents the code started
        // reach the service they name.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<?> controller = running.get(type);
        if (controller == null) {
            // Created only on its first start, with that intent, and kept for later starts.
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        // Ids count per class from 1: a second start of the same service gets 2.
        int startId = startIds.merge(type, 1, Integer::sum);
        controller.withIntent(intent).startCommand(0, startId);
    }

    private void start(String action, String extra, String value) throws ClassNotFoundException {
        start(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action).putExtra(X + extra, value));
    }

    private AudioCacheService cache() {
        // Only valid once AudioCacheService has been started and not destroyed.
        return (AudioCacheService) running.get(AudioCacheService.class).get();
    }

    /**
     * Plays the system until done holds: starts the services the code asked for, delivers
     * broadcasts and posted work, and destroys a service that stopped itself with its latest start.
     */
    private void until(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Fails the test after 10 s rather than looping forever.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) start(next);
            shadowOf(Looper.getMainLooper()).idle();
            for (Iterator<Map.Entry<Class<?>, ServiceController<?>>> it = running.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Class<?>, ServiceController<?>> entry = it.next();
                ShadowService shadow = shadowOf(entry.getValue().get());
                // A service is destroyed when it stopped itself with no id or with its latest
                // start's id; after starts 1 and 2, stopSelf(1) leaves it running and stopSelf(2)
                // ends it. Its id count is removed so a later start begins at 1 again.
                if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == startIds.get(entry.getKey()))) {
                    entry.getValue().destroy();
                    startIds.remove(entry.getKey());
                    it.remove();
                }
            }
            // Gives the server and download threads time between rounds.
            Thread.sleep(5);
        }
    }

    /** Until every service but the cache has done its work and stopped. */
    private void settle() throws Exception {
        // Done when no start is queued and only AudioCacheService is left running.
        until(() -> shadowOf(app).peekNextStartedService() == null && running.keySet().stream().allMatch(AudioCacheService.class::equals));
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        // Keeps the order the broadcasts arrived in.
        for (Intent intent : broadcasts) if (intent.getAction().equals(P + action)) found.add(intent);
        return found;
    }

    private List<String> statuses(String uri) {
        List<String> found = new ArrayList<>();
        // Collects the status strings sent for this URI, in order.
        for (Intent intent : received("AudioCache.broadcast.STATUS_CHANGE"))
            if (uri.equals(intent.getStringExtra(X + "FILE"))) found.add(intent.getStringExtra(X + "STATUS"));
        return found;
    }

    @Test
    public void downloadFillsTheCacheAndARepeatIsAnsweredFromIt() throws Exception {
        String uri = base + "a.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        settle();

        Intent downloaded = received("AudioCache.broadcast.DOWNLOADED").get(0);
        File file = new File(downloaded.getStringExtra(X + "TO_PATH"));
        assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
        assertArrayEquals("ID3 audio".getBytes(), Files.readAllBytes(file.toPath()));
        assertEquals(new File(cache().getCachePath(uri)), file);
        // One download passes through three statuses, and the single request asked for audio.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(uri).toString());
        assertEquals("[audio/*]", acceptHeaders.toString());
        assertTrue(cache().isDownloaded(uri));

        start("DOWNLOAD", "FROM_URI", uri);
        settle();
        Intent answer = received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0);
        assertEquals(file.getPath(), answer.getStringExtra(X + "TO_PATH"));
        // The repeat was answered from the cache without a second request.
        assertEquals(1, acceptHeaders.size());
        assertEquals(CacheItem.ItemState.READY, cache().getCacheItem(uri).state);

        // Another URI that ends in the same file name is downloaded into a file of its own.
        String mirror = uri + "?mirror=2";
        start("DOWNLOAD", "FROM_URI", mirror);
        settle();
        assertEquals(2, acceptHeaders.size());
        assertNotEquals(file.getPath(), cache().getCachePath(mirror));
        assertTrue(cache().isDownloaded(mirror));
        // The answer from the cache counted no download, so the last one to end leaves the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrAFailedRequestEndsInErrorWithNoFile() throws Exception {
        // page.mp3 answers with HTML and gone.mp3 with 404; each must end in ERROR with no file.
        for (String name : new String[] {"page.mp3", "gone.mp3"}) {
            String uri = base + name;
            start("DOWNLOAD", "FROM_URI", uri);
            settle();

            Intent error = received("AudioCache.broadcast.ERROR").get(0);
            assertEquals(uri, error.getStringExtra(X + "FILE"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains(uri));
            assertEquals(CacheItem.ItemState.ERROR, cache().getCacheItem(uri).state);
            assertFalse(cache().isDownloaded(uri));
            assertFalse(new File(cache().getCachePath(uri)).exists());
            // Cleared between rounds so get(0) is this round's error.
            broadcasts.clear();
        }
    }

    @Test
    public void cancellingTheRunningDownloadStopsItAndLeavesNoFile() throws Exception {
        String uri = base + "slow.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        // The server stalls after 2 MiB, so the download is still running when the first progress
        // arrives.
        until(() -> !received("FileDownloader.broadcast.PROGRESS").isEmpty());

        cache().cancelDownload(uri);
        until(() -> !received("FileDownloader.broadcast.CANCELLED").isEmpty());
        // The worker sees the cancel at its next report and says so again.
        release.countDown();
        until(() -> received("FileDownloader.broadcast.CANCELLED").size() == 2);

        for (Intent cancelled : received("FileDownloader.broadcast.CANCELLED"))
            assertEquals(uri, cancelled.getStringExtra(X + "FROM_URI"));
        // The cancel came before a second report.
        assertEquals(1, received("FileDownloader.broadcast.PROGRESS").size());
        assertEquals(CacheItem.ItemState.CANCELLED, cache().getCacheItem(uri).state);
        assertFalse(new File(cache().getCachePath(uri)).exists());
        assertTrue(received("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "a.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        settle();
        String path = cache().getCachePath(uri);

        start("DELETE", "FROM_URI", uri);
        until(() -> !received("AudioCache.broadcast.DELETED").isEmpty());

        assertEquals(path, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache().isDownloaded(uri));
        // Deleting leaves the entry in READY with no file.
        assertEquals(CacheItem.ItemState.READY, cache().getCacheItem(uri).state);

        // A screen clears the flag of every cached entry while caching is off: the file goes too.
        start("DOWNLOAD", "FROM_URI", uri);
        settle();
        broadcasts.clear();
        // Clearing the cached flag of a downloaded entry sends DELETED for its file.
        cache().setItemCached(uri, false);
        until(() -> !received("AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(new File(path).exists());
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        String uri = base + "slow.mp3";
        // An empty file name starts the service without naming a cache file.
        start("START", "FILENAME", "");
        cache().switchCache("shared.dat");
        start("DOWNLOAD", "FROM_URI", uri);
        until(() -> !received("FileDownloader.broadcast.PROGRESS").isEmpty());
        // The cache is switched while the download is stalled, and only then released, so it
        // finishes for a cache no longer current.
        cache().switchCache("screen.dat");
        release.countDown();
        until(() -> !received("AudioCache.broadcast.DOWNLOADED").isEmpty());
        settle();
        // The finished download is not in the current cache.
        assertFalse(cache().isCached(uri));

        // Dropping the in-memory map makes the switch read shared.dat from its file, where the
        // download was recorded.
        AudioCacheService.putCacheMap("shared.dat", null);
        cache().switchCache("shared.dat");
        settle();
        assertTrue(cache().isDownloaded(uri));
        assertEquals(received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"), cache().getCachePath(uri));
    }

    @Test
    public void entriesOutliveTheServiceThroughSaveLoadAndMerge() throws Exception {
        // As a screen does on binding: the shared cache, then its own older cache file.
        start("START", "FILENAME", "");
        cache().switchCache("shared.dat");
        settle();
        cache().setItemCached("http://host/one.mp3", true);
        start("SAVE_CACHE", "FILENAME", "");
        settle();
        cache().switchCache("screen.dat");
        settle();
        cache().setItemStatus("http://host/two.mp3", CacheItem.ItemState.QUEUED);
        start("SAVE_CACHE", "FILENAME", "");
        settle();
        // Removed from running before destroy, so tearDown does not destroy it again.
        running.remove(AudioCacheService.class).destroy();
        settle();
        // A new process: only the files are left.
        AudioCacheService.putCacheMap("shared.dat", null);
        AudioCacheService.putCacheMap("screen.dat", null);

        start("START", "FILENAME", "");
        // As a screen binds to it.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) cache().onBind(new Intent())).serviceRef.get();
        service.switchCache("shared.dat");
        settle();
        assertTrue(service.isDownloaded("http://host/one.mp3"));
        assertFalse(service.isCached("http://host/two.mp3"));

        // Merges screen.dat's entries into the current cache, then deletes that file; its load is
        // the second LOADED, after shared.dat's.
        service.mergeAndDelete("screen.dat");
        until(() -> !app.getFileStreamPath("screen.dat").exists());
        assertEquals("screen.dat", received("AudioCache.broadcast.LOADED").get(1).getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.ItemState.QUEUED, service.getCacheItem("http://host/two.mp3").state);
        assertTrue(service.isDownloaded("http://host/one.mp3"));
        assertNull(AudioCacheService.getCacheMap("screen.dat"));

        // With the file gone, a second merge starts no service.
        service.mergeAndDelete("screen.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadPastTheIntervalReportsProgress() throws Exception {
        File dir = app.getCacheDir();
        // FileDownloader started directly, with a directory as TO_PATH; the file is named from the
        // URI's last segment.
        start(new Intent(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", base + "big.mp3")
                .putExtra(X + "TO_PATH", dir.getPath()));
        settle();

        List<Intent> progress = received("FileDownloader.broadcast.PROGRESS");
        // 5 MiB gives two progress reports, the first at 2 MiB or more and the second at 4 MiB or
        // more, each with a total of 5 MiB.
        assertEquals(2, progress.size());
        assertEquals(5 * MIB, progress.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
        assertTrue(progress.get(0).getLongExtra(X + "PROGRESS_BYTES", 0) >= 2 * MIB);
        assertTrue(progress.get(1).getLongExtra(X + "PROGRESS_BYTES", 0) >= 4 * MIB);
        Intent downloaded = received("FileDownloader.broadcast.DOWNLOADED").get(0);
        assertEquals(new File(dir, "big.mp3").getPath(), downloaded.getStringExtra(X + "TO_PATH"));
        assertEquals(5 * MIB, new File(dir, "big.mp3").length());
    }
}
