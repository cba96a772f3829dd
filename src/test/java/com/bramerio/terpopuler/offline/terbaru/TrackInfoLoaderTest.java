/*
 * Tests RemoteInfoLoader, which takes a stream URL and delivers one LoadResult to a LoadListener,
 * against a loopback server. The server only has a context for paths starting with /7.html, while
 * the test passes a URL ending in /stream. A parsed result therefore shows that the loader fetches
 * the status page on the stream's host instead of the stream path.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    private HttpServer server;
    private String stream;
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it.
     */
    private volatile int status = 200;
    private final List<String> userAgents = new ArrayList<>();
    private final List<LoadResult> delivered = new ArrayList<>();
    private final LoadListener listener = delivered::add;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            // Six numbers, then the title: the test maps them to current, online, peak, max and
            // unique listeners and bitrate, and the title keeps its own commas, so only the first
            // six fields may be split off.
            byte[] body = "<html><body>12,1,40,100,9,128,Example Band, The - Song, Part 2</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private LoadResult load(AsyncTask<?, ?, LoadResult> task) throws Exception {
        // get waits up to 10 seconds for the background result; idle() then runs the main-looper
        // callback that hands it to the listener, and exactly one delivery is required.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, delivered.size());
        return delivered.get(0);
    }

    @Test
    public void stationStatusFromSevenHtml() throws Exception {
        LoadResult result = load(new RemoteInfoLoader(listener).execute(stream));

        assertTrue(result.isStation());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Example Band, The - Song, Part 2", result.getStreamTitle());
        assertTrue(userAgents.get(0).startsWith("Mozilla/"));
    }

    @Test
    public void missingPageGivesEmpty() throws Exception {
        status = 404;

        assertSame(LoadResult.empty(), load(new RemoteInfoLoader(listener).execute(stream)));
    }
}
