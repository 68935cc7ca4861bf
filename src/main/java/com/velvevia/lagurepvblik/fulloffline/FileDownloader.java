/*
 * Runs queued HTTP downloads on the IntentService worker thread, writes each to a temporary file,
 * and renames that file into place only when the body is complete; every step is sent as a local
 * broadcast. A CANCEL intent is handled twice. onStartCommand marks its URI in cancelledUris and,
 * if that URI is the one downloading, disconnects it. The queued copy of the intent then reaches
 * onHandleIntent and is dropped. download() checks the shared set before it starts, before each
 * read and after the loop, while downloadingUri and connection let the main thread reach the
 * running request.
 */
package com.velvevia.lagurepvblik.fulloffline;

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
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time on the worker thread. CANCEL
 * takes effect at once in onStartCommand, on the main thread. Every answer carries the extras of
 * its request.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.velvevia.lagurepvblik.fulloffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.velvevia.lagurepvblik.fulloffline.FileDownloader.broadcast.";
    static final String EXTRA_PROGRESS_BYTES = "com.velvevia.lagurepvblik.fulloffline.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.velvevia.lagurepvblik.fulloffline.extra.TOTAL_BYTES";
    /**
     * Progress broadcasts are at most one per 250 ms, so a fast download sends few of them.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250L;

    /**
     * URIs cancelled before or while they download. An entry is removed when its request ends.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();
    /**
     * Both fields are written by the worker and read by onStartCommand on the main thread, hence
     * volatile.
     */
    private volatile String downloadingUri;
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Where a download to path is written until it is complete.
     */
    static String tempPath(String path) {
        // For example, "/cache/a.mp3" is written as "/cache/a.mp3.tmp" and appears under its own
        // name only after a successful rename.
        return path + ".tmp";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // The URI is marked before super queues the intent, so the worker sees the mark
                // even if it reaches the check before the CANCEL intent.
                cancelledUris.add(fromUri);
                HttpURLConnection running = connection;
                // Closing the connection ends a read that is waiting for the body where the
                // platform allows it; elsewhere the worker stops at the next bytes. It is closed on
                // a thread of its own, since a disconnect may wait for the read in progress.
                if (running != null && fromUri.equals(downloadingUri)) {
                    new Thread(running::disconnect).start();
                }
            }
        }
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (fromUri == null || toPath == null) {
            send(answer(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "No URI or path"));
            return;
        }
        // The URI is published before download() opens the connection, so a cancel arriving in
        // between still matches the URI.
        downloadingUri = fromUri;
        try {
            download(intent, fromUri, new File(toPath));
        } finally {
            downloadingUri = null;
            connection = null;
            cancelledUris.remove(fromUri);
        }
    }

    private void download(Intent request, String fromUri, File target) {
        // A request cancelled while it waited in the queue ends here without touching the network
        // or the file system.
        if (cancelledUris.contains(fromUri)) {
            send(answer(request, "CANCELLED"));
            return;
        }
        send(answer(request, "DOWNLOADING"));
        // An existing target counts as done unless EXTRA_OVERWRITE is true; DOWNLOADING is still
        // sent first, so every request sees that status before its result.
        if (target.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            send(answer(request, "DOWNLOADED"));
            return;
        }
        File temp = new File(tempPath(target.getPath()));
        try {
            // A URL that is not HTTP makes this cast throw a RuntimeException, which the catch
            // below reports as ERROR.
            HttpURLConnection http = (HttpURLConnection) new URL(fromUri).openConnection();
            connection = http;
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            int status = http.getResponseCode();
            // Only 2xx passes: 206 gives 2, while 304 gives 3 and -1, which means no valid HTTP
            // status, gives 0; both are sent as ERROR.
            if (status / 100 != 2) {
                http.disconnect();
                send(answer(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "HTTP " + status));
                return;
            }
            String mimeType = mimeTypeOf(http.getContentType());
            List<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The check compares the bare, lower-cased type. A missing Content-Type becomes "",
            // which is refused only if the list contains "".
            if (refused != null && refused.contains(mimeType)) {
                http.disconnect();
                send(answer(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "Unacceptable MIME type " + mimeType));
                return;
            }
            // An unknown length, -1, is sent as a total of 0, so receivers must treat 0 as
            // unknown.
            long total = Math.max(http.getContentLengthLong(), 0L);
            long received = 0L;
            // Starting at 0 makes the first chunk always send a progress broadcast, because now
            // minus 0 is well over 250 ms.
            long lastProgress = 0L;
            byte[] buffer = new byte[8192];
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                int count;
                // The mark is tested before each read, so a cancel stops the loop at the next
                // chunk at the latest; the try block closes both streams before the checks below.
                while (!cancelledUris.contains(fromUri) && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgress = now;
                        send(answer(request, "PROGRESS")
                                .putExtra(EXTRA_PROGRESS_BYTES, received)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // Checked again because the loop may have ended on the mark rather than at the end of
            // the stream; the partial temp file is deleted rather than renamed.
            if (cancelledUris.contains(fromUri)) {
                temp.delete();
                send(answer(request, "CANCELLED"));
            } else if (temp.renameTo(target)) {
                send(answer(request, "DOWNLOADED"));
            } else {
                temp.delete();
                send(answer(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "Unable to move " + temp + " to " + target));
            }
        } catch (IOException | RuntimeException e) {
            temp.delete();
            // A disconnect sent by onStartCommand surfaces as an IOException from the read, so a
            // marked URI reports CANCELLED instead of ERROR.
            if (cancelledUris.contains(fromUri)) {
                send(answer(request, "CANCELLED"));
            } else {
                // String.valueOf turns a null message into the text "null" rather than putting a
                // null extra.
                send(answer(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
            }
        }
    }

    /**
     * "text/html; charset=utf-8" gives "text/html".
     */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return "";
        }
        int separator = contentType.indexOf(';');
        // The part before the first ';' is trimmed and lower-cased with Locale.ROOT, so the result
        // does not depend on the device language.
        return (separator >= 0 ? contentType.substring(0, separator) : contentType).trim().toLowerCase(Locale.ROOT);
    }

    private Intent answer(Intent request, String result) {
        Intent answer = new Intent(BROADCAST_PREFIX + result);
        // Under IntentFilter rules, an intent carrying a category matches only filters that list
        // it, so receivers must include CATEGORY_DEFAULT.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets receivers tell requests apart by EXTRA_FROM_URI and
        // EXTRA_TO_PATH.
        answer.putExtras(request);
        return answer;
    }

    private void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
