package com.bramerio.terpopuler.offline.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    private HttpServer server;
    private String stream;
    private volatile int status = 200;
    private final List<String> userAgents = new ArrayList<>();
    private final List<LoadResult> delivered = new ArrayList<>();
    private final LoadListener listener = delivered::add;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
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

    @Test
    public void assetTags() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("song1.mp3");
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clips");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        LoadResult result = load(new AssetInfoLoader(listener).execute(descriptor));

        assertFalse(result.isStation());
        assertEquals("Morning Tune", result.title);
        assertEquals("Placeholder", result.artist);
        assertEquals("Clips", result.album);
        assertEquals("2020", result.year);
    }

    @Test
    public void fileYearFallsBackToDate() throws Exception {
        String path = "/sdcard/Music/evening.mp3";
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20190612T000000.000Z");

        LoadResult result = load(new LocalInfoLoader(listener).execute(path));

        assertEquals("Evening Song", result.title);
        assertNull(result.artist);
        assertEquals("2019", result.year);
    }
}
