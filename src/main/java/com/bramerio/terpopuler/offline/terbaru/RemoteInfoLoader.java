/*
 * The stream address keeps its protocol, host and port with the path replaced, the page is fetched
 * with timeouts and a browser user agent, and its text is split into listener counts, bitrate and
 * title. A number that fails to parse throws a RuntimeException, which is caught like a network
 * error.
 */
package com.bramerio.terpopuler.offline.terbaru;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast v1 station's status from the 7.html page beside its stream. Any failure,
 * an Icecast server included, gives LoadResult.empty().
 */
class RemoteInfoLoader extends InfoLoadTask<String> {

    /**
     * Applies to connecting and to each read apart, so a slow page can take longer than 15 s in
     * all.
     */
    private static final int TIMEOUT_MS = 15000;
    // SHOUTcast answers other clients with the stream instead of the page.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    RemoteInfoLoader(LoadListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return LoadResult.empty();
                }
                return parse(Playlist.PlaylistLoader.readFully(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return LoadResult.empty();
        }
    }

    /** The body is "current,status,peak,max,unique,bitrate,title" in html tags; the title may hold commas. */
    private static LoadResult parse(String html) {
        // The limit of 7 keeps commas in the title: "3,1,10,50,7,128,A, B" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return LoadResult.empty();
        }
        LoadResult result = new LoadResult();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        // Any nonzero status counts as online and is stored as 1.
        result.online = Integer.parseInt(fields[1].trim()) != 0 ? 1 : 0;
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.streamTitle = fields[6].trim();
        result.station = true;
        return result;
    }
}
