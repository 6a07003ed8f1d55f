/*
 * An IntentService that handles one download per queued intent on its single background thread.
 * Cancels skip the queue: onStartCommand writes a time per uri into cancelTimes, and
 * onHandleIntent checks it before connecting and after every buffer read. Each request's extras
 * are copied onto every broadcast it causes, so receivers can tell which download a PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR belongs to. A cancelled download, or one that throws, deletes its
 * temp file, and nothing but the final rename touches TO_PATH.
 */
package com.ralsavia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. The body goes to TO_PATH plus
 * AudioCacheMap.TEMP_SUFFIX and is renamed to TO_PATH when complete, replacing any file there.
 * It broadcasts DOWNLOADING when it starts, PROGRESS while it runs, and then one of DOWNLOADED,
 * CANCELLED or ERROR, each carrying the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * For a cancel intent only FROM_URI and TIMESTAMP are read.
     */
    private static final String ACTION_CANCEL = "com.ralsavia.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.ralsavia.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ralsavia.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.ralsavia.extra.ACCEPT_HEADER";
    /**
     * A request without this extra reads as 0, so any recorded cancel time of 0 or more for its
     * uri covers it.
     */
    private static final String EXTRA_TIMESTAMP = "com.ralsavia.extra.TIMESTAMP";
    /**
     * The response's base type is lowercased before the lookup, so the list's entries must be
     * lowercase to match.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralsavia.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.ralsavia.extra.PROGRESS_BYTES";
    /**
     * Taken from Content-Length, so it is -1 when the server sends none.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.ralsavia.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralsavia.extra.ERROR_MESSAGE";

    /**
     * The minimum gap between PROGRESS broadcasts. lastProgressTime starts at 0, so the first
     * buffer always broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * The TIMESTAMP of the latest CANCEL for each uri. A request made at or before that time is
     * cancelled, whether it is running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is recorded here, on the main thread, because onHandleIntent would reach it
        // only after the running download. It is still queued, so the service stops as usual.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel for the same uri replaces the earlier time. Entries stay for the life
            // of the service, so a request sent again with its old timestamp stays cancelled.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        // The cancel intent still goes to the queue, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a cancel stamped 1000 covers requests stamped 1000 or earlier, while a request
        // stamped 1001 runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String action, Intent extras) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, such as FROM_URI and TO_PATH, is copied. The extras added next are
        // put on afterwards and win when a name clashes.
        broadcastIntent.putExtras(request.getExtras());
        if (extras != null) {
            broadcastIntent.putExtras(extras);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(Intent request, String message) {
        Intent extras = new Intent();
        extras.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(request, "com.ralsavia.FileDownloader.broadcast.ERROR", extras);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A cancel that arrived while this request waited in the queue ends it before any
        // connection is made.
        if (isCancelled(uri, timestamp)) {
            broadcast(intent, "com.ralsavia.FileDownloader.broadcast.CANCELLED", null);
            return;
        }
        broadcast(intent, "com.ralsavia.FileDownloader.broadcast.DOWNLOADING", null);

        // The body is written beside the target, so an incomplete file is never left at TO_PATH.
        File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            // Any status other than 200 is reported before the temp file is created, so there is
            // nothing to delete.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The check is skipped when the server sends no Content-Type or the request has no
            // list.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type: " + contentType);
                return;
            }

            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            // Both streams are closed when this block ends, so the whole body is on disk before
            // the rename below.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs after each read, so a cancel takes effect within one buffer;
                    // a read that is blocked on the network delays it.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // Example: with reads at 0, 300 and 600 ms after the first, broadcasts go out
                    // for the first and the 600 ms read. No final PROGRESS is sent, because
                    // DOWNLOADED follows.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        Intent extras = new Intent();
                        extras.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        extras.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        broadcast(intent, "com.ralsavia.FileDownloader.broadcast.PROGRESS", extras);
                    }
                }
            }
            if (cancelled) {
                tempFile.delete();
                broadcast(intent, "com.ralsavia.FileDownloader.broadcast.CANCELLED", null);
            } else if (tempFile.renameTo(new File(toPath))) {
                broadcast(intent, "com.ralsavia.FileDownloader.broadcast.DOWNLOADED", null);
            } else {
                // In this case the temp file is left where it is.
                broadcastError(intent, "Unable to move " + tempFile + " to " + toPath);
            }
        } catch (IOException e) {
            // Also reached when the connection or a write fails midway. Deleting is harmless when
            // no temp file was created yet.
            tempFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path out of the try, including the early returns after an error
                // broadcast.
                connection.disconnect();
            }
        }
    }
}
