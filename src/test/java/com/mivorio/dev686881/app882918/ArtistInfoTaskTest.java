package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArtistInfoTaskTest {
    private HttpServer server;
    private int answerCode;
    private String answer;
    private final List<Object> delivered = new ArrayList<>();

    @Before
    public void serveStatusPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(answerCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ArtistInfoTask startLookup() throws Exception {
        ArtistInfoTask task = new ArtistInfoTask(new TaskCallback.ItemLoadListener() {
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
        task.get();
        return task;
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void aStatusPageArrivesAsStatusListenersBitrateAndSong() throws Exception {
        answerCode = 200;
        answer = "<html><body>12,1,40,100,9,128,Band - Song, Part 2</body></html>";

        startLookup();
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
        answerCode = 404;
        answer = "<html><body>Not here</body></html>";

        startLookup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, delivered.size());
        assertEquals("-3:" + stream(), delivered.get(0));
        assertNull(delivered.get(1));
    }

    @Test
    public void aPageThatIsNoStatusPageReportsCodeMinus1WithTheStream() throws Exception {
        answerCode = 200;
        answer = "<html><body>Welcome to the station</body></html>";

        startLookup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("-1:" + stream(), delivered.get(0));
        assertNull(delivered.get(1));
    }

    @Test
    public void aCancelledLookupDeliversNothing() throws Exception {
        answerCode = 404;
        answer = "<html><body>Not here</body></html>";

        ArtistInfoTask task = startLookup();
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(delivered.isEmpty());
    }
}
