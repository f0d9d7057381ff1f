package com.renverix.Taylor.Swift;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a partial file beside
 * TO_PATH that takes its name when complete. ACCEPT_HEADER is sent as Accept; an answer of one of
 * the UNACCEPTABLE_MIME_TYPES is refused; without OVERWRITE a file already at TO_PATH is kept and
 * reported downloaded. Sends DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE), each with the request's extras (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). The CANCEL action (FROM_URI, TIMESTAMP) cancels
 * the downloads of that URI requested up to its TIMESTAMP, running or waiting.
 */
public class FileDownloader extends CacheRequestService {

    /** Least time between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** The TIMESTAMP of the latest CANCEL, by URI. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader", false);
    }

    /** Takes a CANCEL on the main thread at once, not after the running download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && this.cancelAction.equals(intent.getAction())) {
            this.cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = this.cancelled.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    void handle(Intent request) {
        if (this.cancelAction.equals(request.getAction())) {
            return;
        }
        final File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (this.isCancelled(request)) {
            this.answer(request, "CANCELLED");
            return;
        }
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            this.answer(request, "DOWNLOADED");
            return;
        }
        this.answer(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        File partial = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI"))
                    .openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type: " + type);
            }
            partial = File.createTempFile(target.getName(), ".part", target.getParentFile());
            if (this.copy(request, connection.getInputStream(), partial, connection.getContentLength())) {
                if (!partial.renameTo(target)) {
                    throw new IOException("Cannot write " + target);
                }
                this.answer(request, "DOWNLOADED");
            } else {
                this.answer(request, "CANCELLED");
            }
        } catch (IOException ex) {
            this.answer(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", ex.getMessage()), "ERROR");
        } finally {
            if (connection != null) connection.disconnect();
            if (partial != null) partial.delete();
        }
    }

    /** Copies the answer into the partial file with PROGRESS broadcasts; false when cancelled. */
    private boolean copy(Intent request, InputStream in, File partial, long total) throws IOException {
        OutputStream out = new FileOutputStream(partial);
        try {
            long bytes = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            // the first round reads nothing and reports 0 bytes
            for (int n = 0; n >= 0; n = in.read(buffer)) {
                if (this.isCancelled(request)) {
                    return false;
                }
                out.write(buffer, 0, n);
                bytes += n;
                long now = System.currentTimeMillis();
                if (n == 0 || now - reported >= PROGRESS_INTERVAL_MILLIS) {
                    reported = now;
                    this.answer(new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                }
            }
            return true;
        } finally {
            out.close();
            in.close();
        }
    }
}
