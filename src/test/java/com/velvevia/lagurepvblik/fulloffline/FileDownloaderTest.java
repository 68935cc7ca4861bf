/*
 * Checks AudioCacheService against a local HTTP server started for each test. A file lands in the
 * cache and is then reported as already there, a web page or a 404 is refused, a slow download can
 * be cancelled partway, and a download finishes in the cache that was selected when it began. Each
 * test starts the service through ServiceHost, waits with host.await for a broadcast or a state,
 * then checks the cache's files and state. The release latch is shared by the slow responses and
 * the tests; until it is counted down, a slow response pauses between chunks.
 */
package com.velvevia.lagurepvblik.fulloffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Twenty thousand bytes, all zero except the first and last, which startServer sets, so a copy
     * that is cut short or shifted fails the byte comparison.
     */
    private static final byte[] BODY = new byte[20000];
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Records the service's four broadcasts; tests find them by the end of the action, as
     * "DOWNLOADED".
     */
    private final ServiceHost host = new ServiceHost().listen(AudioCacheService.BROADCAST_DOWNLOADING,
            AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
            AudioCacheService.BROADCAST_ERROR);
    /**
     * Counted down by the last test or by stopServer; after that every wait on it returns at once
     * and slow responses run at full speed.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    /**
     * Serves BODY as audio, a web page, a 404, and BODY again slowly, a hundred bytes at a time,
     * until the test releases it.
     */
    @Before
    public void startServer() throws Exception {
        BODY[0] = 'R';
        BODY[BODY.length - 1] = 'F';
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With the default executor, one slow response would hold up every other request; the pool
        // gives each request its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The type is set before the status, so the 404 also says audio/mpeg and its refusal
            // can only come from the status; only /page paths get an HTML type.
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // Length -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // 20000 bytes in chunks of 100 make 200 writes, and each waits up to 20 ms for
                    // the latch, so an unreleased slow response takes about four seconds, long
                    // enough to see progress and to cancel.
                    for (int sent = 0; sent < BODY.length; sent += 100) {
                        out.write(BODY, sent, 100);
                        out.flush();
                        release.await(20, TimeUnit.MILLISECONDS);
                    }
                } else {
                    out.write(BODY);
                }
            } catch (InterruptedException | java.io.IOException ignored) {
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releasing first lets a slow response that is still writing finish at once instead of
        // pausing through its remaining chunks.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns the service instance that handled the intent, so the test can query its cache
     * directly.
     */
    private AudioCacheService download(String uri) {
        return host.start(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
    }

    @Test
    public void downloadLandsInTheCacheAndIsThenAlreadyThere() throws Exception {
        String uri = url("/song.mp3");
        AudioCacheService cache = download(uri);
        host.await(() -> host.last("DOWNLOADED") != null);
        // Exactly two broadcasts, in this order: the start and the finish of the one download.
        assertEquals("[DOWNLOADING, DOWNLOADED]", host.actions().toString());
        File file = new File(cache.getItemPath(uri));
        assertEquals(file.getPath(), host.last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The cached file keeps the extension of the URI's path.
        assertTrue(file.getName().endsWith(".mp3"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);

        // The same URI again starts no new transfer; the service answers with ALREADY_IN_CACHE and
        // the same path.
        download(uri);
        host.await(() -> host.last("ALREADY_IN_CACHE") != null);
        assertEquals(file.getPath(), host.last("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // With no active network, download of a new URI returns false right away.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/other.mp3")));
        // Neither leaves the download notification up.
        assertTrue(shadowOf(cache).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aWebPageOrAnHttpErrorIsRefusedAndLeavesNoFile() {
        for (String path : new String[]{"/page.mp3", "/missing.mp3"}) {
            String uri = url(path);
            // Clearing between paths makes last("ERROR") refer to the current path, and leaves the
            // error of /missing, the second path, for the check after the loop.
            host.broadcasts.clear();
            AudioCacheService cache = download(uri);
            host.await(() -> host.last("ERROR") != null);
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            // Neither the final file nor its temporary file may remain after a refusal.
            assertFalse(new File(cache.getItemPath(uri)).exists());
            assertFalse(new File(cache.getTempPath(uri)).exists());
        }
        assertEquals("HTTP 404", host.last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void cancelledDownloadShowsItsProgressThenStopsAndLeavesNoFile() {
        String uri = url("/slow.mp3");
        AudioCacheService cache = download(uri);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String fileName = new File(cache.getItemPath(uri)).getName();
        // The notification names the file while the slow server is still sending, which shows that
        // progress is reported during the transfer.
        host.await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && fileName.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(uri).state);

        // Cancelled while several seconds of data are still to come.
        cache.cancelDownload(uri);
        host.await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsRecordedInThatCache() throws Exception {
        String uri = url("/slow.mp3");
        // ACTION_START runs the service without a download, so a cache can be selected first.
        AudioCacheService cache = host.start(new Intent(AudioCacheService.ACTION_START, null, context, AudioCacheService.class));
        cache.selectCache("away");
        download(uri);
        host.await(() -> host.last("DOWNLOADING") != null);
        // Switches caches while the slow download is still running; the release then lets it
        // finish quickly.
        cache.selectCache("other");
        release.countDown();
        host.await(() -> host.last("DOWNLOADED") != null);

        assertFalse(cache.hasItem(uri));
        AudioCacheMap away = AudioCacheService.getCache("away");
        assertTrue(away.isDownloaded(uri));
        assertArrayEquals(BODY, Files.readAllBytes(new File(away.getItemPath(uri)).toPath()));
        // Reading the "away" file from the app's files directory into a fresh map checks that the
        // entry was also written to disk, not only kept in memory.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        saved.readFrom(context.getFileStreamPath("away"));
        assertTrue(saved.isDownloaded(uri));
    }
}
