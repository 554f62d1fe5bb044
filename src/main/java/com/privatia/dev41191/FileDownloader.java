/*
 * Runs as an IntentService: download requests are handled one after another on its worker thread,
 * while CANCEL requests are recorded at once in onStartCommand. Each outcome goes out as a local
 * broadcast built by result, which copies the request's identifying extras so receivers can match
 * it. A request yields CANCELLED, or DOWNLOADED when the file exists and OVERWRITE is off, or else
 * DOWNLOADING, then PROGRESS at most every 250 ms, then DOWNLOADED, CANCELLED or ERROR. Bytes go
 * to the partial file, which is renamed only after the whole body is read and deleted on any
 * IOException.
 */
package com.privatia.dev41191;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. The bytes go to the partial
 * file first, which is renamed to TO_PATH when complete.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.privatia.dev41191.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.privatia.dev41191.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.privatia.dev41191.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.privatia.dev41191.extra.TIMESTAMP";
    /**
     * Least time between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250L;

    /**
     * Time of the latest CANCEL by URI: a download of that URI asked for at or before it stops.
     * Written on the main thread and read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here because onHandleIntent would see it only after the running
     * download ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without a timestamp uses its arrival time, which stops every request for that
        // URI stamped up to now.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The CANCEL still goes to the queue here, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a request stamped 1000 is stopped by a CANCEL stamped 1200, but a later request
        // stamped 1500 for the same URI runs. Only the latest CANCEL per URI is kept.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP gets its handling time, so an earlier CANCEL of the URI does
        // not stop it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        File file = new File(toPath);
        File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(result(intent, "com.privatia.dev41191.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        // Without OVERWRITE, an existing target counts as done and no connection is made.
        if (!intent.getBooleanExtra("com.privatia.dev41191.extra.OVERWRITE", false) && file.exists()) {
            broadcast(result(intent, "com.privatia.dev41191.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }
        broadcast(result(intent, "com.privatia.dev41191.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.privatia.dev41191.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200-299, such as 304 or 404, reaches the catch and is reported as
            // ERROR.
            if ((code / 100) != 2) {
                throw new IOException("HTTP " + code);
            }
            // Content-Type without its parameters, e.g. "text/html; charset=utf-8" gives "text/html".
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.privatia.dev41191.extra.UNACCEPTABLE_MIME_TYPES");
            // The check is skipped when the server sends no type or the request lists none.
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.replaceFirst(";.*", "").trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("unacceptable type " + type);
            }
            // This is -1 when the server gives no length, and then the bytes == total test never
            // holds.
            long total = connection.getContentLengthLong();
            long bytes = 0L;
            long lastProgress = 0L;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // Cancellation is checked once per buffer read; the exception goes to the
                    // catch, which deletes the partial file and reports CANCELLED.
                    if (isCancelled(fromUri, timestamp)) {
                        throw new InterruptedIOException("cancelled");
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS per 250 ms, plus one when the count reaches the
                    // announced length. Example: reads at t, t+100 and t+300 ms broadcast at t and
                    // t+300; the first read always does, as lastProgress starts at zero.
                    if ((now - lastProgress >= PROGRESS_INTERVAL_MILLIS) || (bytes == total)) {
                        lastProgress = now;
                        broadcast(result(intent, "com.privatia.dev41191.FileDownloader.broadcast.PROGRESS")
                                .putExtra("com.privatia.dev41191.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.privatia.dev41191.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // The target appears only once complete; a failed rename goes to the catch, which
            // removes the partial file.
            if (!partial.renameTo(file)) {
                throw new IOException("cannot rename " + partial + " to " + file);
            }
            broadcast(result(intent, "com.privatia.dev41191.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            partial.delete();
            // A CANCEL that arrived during the download makes any IOException count as CANCELLED
            // rather than ERROR.
            if (isCancelled(fromUri, timestamp)) {
                broadcast(result(intent, "com.privatia.dev41191.FileDownloader.broadcast.CANCELLED"));
            } else {
                broadcast(result(intent, "com.privatia.dev41191.FileDownloader.broadcast.ERROR")
                        .putExtra("com.privatia.dev41191.extra.ERROR_MESSAGE", fromUri + ": " + e.getMessage()));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast with the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
     * AUTOPLAY_INTENT.
     */
    private static Intent result(Intent request, String action) {
        // Passed through unchanged, and null when the request had none.
        PendingIntent autoplayIntent = request.getParcelableExtra("com.privatia.dev41191.extra.AUTOPLAY_INTENT");
        return new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI))
                .putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH))
                .putExtra("com.privatia.dev41191.extra.AUDIO_CACHE_FILENAME",
                        request.getStringExtra("com.privatia.dev41191.extra.AUDIO_CACHE_FILENAME"))
                .putExtra("com.privatia.dev41191.extra.AUTOPLAY",
                        request.getBooleanExtra("com.privatia.dev41191.extra.AUTOPLAY", false))
                .putExtra("com.privatia.dev41191.extra.AUTOPLAY_INTENT", autoplayIntent);
    }

    private void broadcast(Intent intent) {
        // Local broadcasts reach only receivers registered within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
