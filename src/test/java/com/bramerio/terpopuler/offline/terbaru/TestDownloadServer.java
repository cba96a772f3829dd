package com.bramerio.terpopuler.offline.terbaru;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A loopback HTTP server standing in for the download server: a short clip, a portal page, and a
 * big file that stalls until released.
 */
final class TestDownloadServer {

    static final byte[] CLIP = "ID3 placeholder audio bytes".getBytes();
    static final int BIG = 3 * 1024 * 1024;

    /** Lets /big.mp3 send the rest of its data. */
    final CountDownLatch release = new CountDownLatch(1);
    final String base;
    private final HttpServer server;

    TestDownloadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, CLIP.length);
            exchange.getResponseBody().write(CLIP);
            exchange.close();
        });
        server.createContext("/portal", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/HTML; charset=utf-8");
            exchange.sendResponseHeaders(200, CLIP.length);
            exchange.getResponseBody().write(CLIP);
            exchange.close();
        });
        // Sends the first 2 MiB, then waits for the test before sending the rest.
        server.createContext("/big.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BIG);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[2 * 1024 * 1024]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[BIG - 2 * 1024 * 1024]);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        release.countDown();
        server.stop(0);
    }
}
