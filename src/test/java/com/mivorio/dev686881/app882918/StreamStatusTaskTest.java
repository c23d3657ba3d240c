/*
 * Tests the stream status lookup against a local HTTP server that serves a fixed page at /7.html
 * with a chosen response code. Each test builds the task with a listener that records either the
 * loaded item or a "code:stream" string, runs it on a stream URL pointing at that server, waits
 * for the background result, and then drains the main looper, where results are delivered. The
 * success case shows that the task reaches the status page from the stream URL's host and port.
 * statusServer is also used by the screen tests.
 */
package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamStatusTaskTest {
    private HttpServer server;
    private final List<Object> delivered = new ArrayList<>();

    /** A stream server's status page on loopback, started, answering with code and page. */
    static HttpServer statusServer(int code, String page) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            // The content length is the exact body size, so the client reads the whole page.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @After
    public void stopServer() {
        // Every test starts a server through startLookup, so server is set by the time this runs.
        server.stop(0);
    }

    private StreamStatusTask startLookup(int code, String page) throws Exception {
        server = statusServer(code, page);
        StreamStatusTask task = new StreamStatusTask(new TaskCallback.ItemLoadListener() {
            @Override
            public void onItemLoaded(ItemData itemData) {
                delivered.add(itemData);
            }

            @Override
            public void onError(String badHtml, int code) {
                delivered.add(code + ":" + badHtml);
            }
        });
        task.execute(stream());
        // Blocks until the background step finishes; delivery still waits on the main looper, so
        // the cancel in the last test comes before any callback runs.
        task.get();
        return task;
    }

    private String stream() {
        // The error tests expect this exact address echoed back after the code.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void aStatusPageArrivesAsStatusListenersBitrateAndSong() throws Exception {
        // Fields in order: current 12, status 1, peak 40, maximum 100, unique 9, bitrate 128, then
        // the song title, whose own comma must survive parsing.
        startLookup(200, "<html><body>12,1,40,100,9,128,Band - Song, Part 2</body></html>");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, delivered.size());
        ItemData data = (ItemData) delivered.get(0);
        assertEquals(1, data.status);
        assertEquals(12, data.currentListeners);
        assertEquals(9, data.uniqueListeners);
        assertEquals(40, data.peakListeners);
        assertEquals(100, data.maxListeners);
        assertEquals(128, data.bitrate);
        assertEquals("Band - Song, Part 2", data.getSongTitle());
    }

    @Test
    public void anHttpErrorPageReportsCodeMinus3WithTheStreamThenNoData() throws Exception {
        startLookup(404, "<html><body>Not here</body></html>");
        shadowOf(Looper.getMainLooper()).idle();

        // An HTTP error gives two calls: onError with -3 and the stream, then onItemLoaded with
        // null.
        assertEquals(2, delivered.size());
        assertEquals("-3:" + stream(), delivered.get(0));
        assertNull(delivered.get(1));
    }

    @Test
    public void aPageThatIsNoStatusPageReportsCodeMinus1WithTheStream() throws Exception {
        startLookup(200, "<html><body>Welcome to the station</body></html>");
        shadowOf(Looper.getMainLooper()).idle();

        // A 200 page that does not parse gives -1 instead of -3, followed by the same null item.
        assertEquals("-1:" + stream(), delivered.get(0));
        assertNull(delivered.get(1));
    }

    @Test
    public void aCancelledLookupDeliversNothing() throws Exception {
        StreamStatusTask task = startLookup(404, "<html><body>Not here</body></html>");
        // Cancelled after the background step is done but before the main looper runs delivery, so
        // neither callback may fire.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(delivered.isEmpty());
    }
}
