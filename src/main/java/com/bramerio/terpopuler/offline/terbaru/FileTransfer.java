/*
 * Fetches a URL with one blocking GET and streams the body into a sibling ".part" file, renamed
 * over the destination only when the whole body arrived. The status and content type are checked
 * before any byte is read. The listener gets the expected length once and progress at intervals,
 * and can cancel by returning true; a cancel deletes the partial file and returns without error.
 * Failures are thrown as IOException, and the outer finally disconnects and removes any ".part"
 * file still present.
 */
package com.bramerio.terpopuler.offline.terbaru;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * A blocking HTTP GET into a file, run on the caller's worker thread. The data goes to a ".part"
 * file that is renamed on success, so an existing file is always complete.
 */
final class FileTransfer {

    interface TransferListener {
        void setTotalBytes(long total);

        /** Returns true to cancel the transfer. */
        boolean onProgress(long bytesSoFar);

        /**
         * Sets how many bytes pass between progress reports; the read buffer below stays 8192
         * bytes.
         */
        int getBufferSize();
    }

    private static final int TIMEOUT_MS = 30000;

    private FileTransfer() {
    }

    static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File part = new File(dest.getPath() + ".part");
        try {
            int status = connection.getResponseCode();
            // Only 2xx counts as success; a 304 or 404, for example, is thrown.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + connection.getURL());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ";" are dropped, so "Audio/MPEG; charset=x" is compared as
                // "audio/mpeg", ignoring case.
                String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptableMimeTypes) {
                    if (mediaType.equalsIgnoreCase(refused)) {
                        throw new IOException("Unacceptable content type " + mediaType + ": " + connection.getURL());
                    }
                }
            }

            // An unknown length is passed as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            int bufferSize = listener.getBufferSize();
            File parent = part.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Unable to create " + parent);
            }

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long lastReport = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // With a bufferSize of 65536, a report follows the read that carries the total
                    // to 65536, then 131072 and so on; a bufferSize of 0 or less reports after
                    // every read.
                    if (total - lastReport >= bufferSize) {
                        lastReport = total;
                        if (listener.onProgress(total)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
                // A final report with the full count, unless a cancel already stopped the loop.
                if (!cancelled) cancelled = listener.onProgress(total);
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                part.delete();
                return;
            }
            // && binds before ||, so the rename is tried only once any old file is gone; a failed
            // delete or rename is thrown.
            if (dest.exists() && !dest.delete() || !part.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
        } finally {
            connection.disconnect();
            // Clears the partial file left by a thrown error; after a successful rename it no
            // longer exists.
            if (part.exists()) part.delete();
        }
    }
}
