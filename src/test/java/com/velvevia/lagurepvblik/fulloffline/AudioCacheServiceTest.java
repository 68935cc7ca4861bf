/*
 * Robolectric tests of AudioCacheService, driven through ServiceHost. Each test starts the service
 * and binds to it in-process, changes items through its methods or intents, and checks the cache
 * files written and the local broadcasts sent. Broadcasts are looked up by short names such as
 * "ERROR" or "SAVED". host.broadcasts is cleared before waiting for a fresh one, so an earlier
 * broadcast is not taken for the new result.
 */
package com.velvevia.lagurepvblik.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The URIs use the reserved .invalid top-level domain, which never resolves.
     */
    private static final String A = "http://example.invalid/a.mp3";
    private static final String B = "http://example.invalid/b.mp3";
    private static final String C = "http://example.invalid/c.mp3";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only these five broadcast actions are recorded; any others go unseen by the assertions.
     */
    private final ServiceHost host = new ServiceHost().listen(AudioCacheService.BROADCAST_SAVED,
            AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED,
            AudioCacheService.BROADCAST_STATUS_CHANGE);

    private Intent intent(String action) {
        return new Intent(action, null, context, AudioCacheService.class);
    }

    /**
     * Starts the service and binds to it, as a client would.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService startAndBind() {
        AudioCacheService service = host.start(intent(AudioCacheService.ACTION_START));
        // onBind is called on the instance directly rather than through bindService; the cast is
        // unchecked because the binder's type argument is erased.
        return ((ServiceBinder<AudioCacheService>) service.onBind(intent(AudioCacheService.ACTION_START))).getService();
    }

    /**
     * Selects a cache that has no file yet, and waits for the load of it to fail.
     */
    private void selectNew(AudioCacheService cache, String name) {
        cache.selectCache(name);
        // A name with no file behind it is expected to end its load in ERROR.
        host.await(() -> host.last("ERROR") != null);
        host.broadcasts.clear();
    }

    /**
     * Gives an item a file of its own in the cache directory, marked downloaded.
     */
    private File downloadedFile(AudioCacheService cache, String cacheName, String uri) throws Exception {
        // The file name is set on the registered cache object, so getItemPath below resolves to
        // that name inside the cache directory.
        AudioCacheService.getCache(cacheName).setFileName(uri, cacheName + ".mp3");
        cache.setItemDownloaded(uri, true);
        File file = new File(cache.getItemPath(uri));
        // The cache directory may not exist yet in a fresh test sandbox.
        file.getParentFile().mkdirs();
        // createNewFile returns true only if the file was absent, so the test starts from a new
        // empty file.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void savedCacheLoadsBackWithItsItems() throws Exception {
        AudioCacheService cache = startAndBind();
        selectNew(cache, "saved");
        // Setting size 10 and READY is expected to send a STATUS_CHANGE carrying the item's URI
        // and the state's name.
        cache.setItemState(A, 10, CacheItem.CacheState.READY);
        host.await(() -> host.last("STATUS_CHANGE") != null);
        assertEquals(A, host.last("STATUS_CHANGE").getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("READY", host.last("STATUS_CHANGE").getStringExtra(AudioCacheService.EXTRA_STATUS));
        cache.setItemDownloaded(B, true);
        host.start(intent(AudioCacheService.ACTION_SAVE_CACHE));
        host.await(() -> host.last("SAVED") != null);
        assertEquals("saved", host.last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        Intent onlyIfChanged = intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        host.start(onlyIfChanged);
        // Nothing changed since the save, so the only-if-changed save must not start any service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The sleep puts the next change in a later millisecond than the save before it.
        Thread.sleep(2L);
        cache.setItemStatus(A, CacheItem.CacheState.READY);
        host.start(onlyIfChanged);
        // peek leaves the started AudioCacheSaver queued, so the save can still run and send
        // SAVED.
        assertEquals(AudioCacheSaver.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
        host.broadcasts.clear();
        host.await(() -> host.last("SAVED") != null);

        // A new process: nothing is registered, the file is all there is.
        host.stop(AudioCacheService.class);
        AudioCacheService.registerCache("saved", null);
        AudioCacheService reloaded = startAndBind();
        reloaded.selectCache("saved");
        host.await(() -> host.last("LOADED") != null);
        // Only the file can supply these values: A keeps size 10 and is not downloaded, while B
        // was only marked downloaded.
        assertEquals(10, reloaded.getCacheItem(A).size);
        assertTrue(reloaded.isDownloaded(B));
        assertFalse(reloaded.isDownloaded(A));

        host.start(intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "missing"));
        // Clearing after start means the test expects the ERROR for the missing file to arrive
        // after start returns, not during it.
        host.broadcasts.clear();
        host.await(() -> host.last("ERROR") != null);
    }

    @Test
    public void selectingAnotherCacheAndBackKeepsEachOnesItems() {
        AudioCacheService cache = startAndBind();
        // An item added before any cache is selected joins the first one selected.
        cache.setItemStatus(C, CacheItem.CacheState.READY);
        cache.selectCache("first");
        assertTrue(cache.hasItem(C));
        cache.setItemStatus(A, CacheItem.CacheState.READY);
        cache.selectCache("second");
        // Each name keeps its own items: A stays with "first" and never appears in "second".
        assertFalse(cache.hasItem(A));
        cache.setItemStatus(B, CacheItem.CacheState.READY);
        cache.selectCache("first");
        assertTrue(cache.hasItem(A));
        assertTrue(cache.hasItem(C));
        assertFalse(cache.hasItem(B));
        // Both caches that were switched away from are expected to be written to files of their
        // own name.
        host.await(() -> context.getFileStreamPath("first").exists() && context.getFileStreamPath("second").exists());
    }

    @Test
    public void switchingAwayFromACacheStillLoadingKeepsItsFileAndItems() throws Exception {
        // The file exists before the service starts, so selecting "loading" has something to read.
        AudioCacheMap stored = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        stored.setItemStatus(A, CacheItem.CacheState.READY);
        stored.writeTo(context.getFileStreamPath("loading"));
        AudioCacheService cache = startAndBind();
        cache.selectCache("loading");
        // The load is slow: it runs only after the switch and what the switch starts.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        cache.selectCache("switched");
        // Waits until the new cache's load has failed and no saver is still running.
        host.await(() -> host.last("ERROR") != null && host.get(AudioCacheSaver.class) == null);
        host.start(load);
        host.await(() -> host.get(AudioCacheLoader.class) == null);
        cache.selectCache("loading");
        // Coming back must show A, which only the held-back load could have supplied.
        assertTrue(cache.hasItem(A));
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        saved.readFrom(context.getFileStreamPath("loading"));
        // The file read directly still holds A, so the switch did not overwrite it with an empty
        // cache.
        assertTrue(saved.hasItem(A));
    }

    @Test
    public void mergedCacheFileJoinsTheCurrentOneAndIsNotMergedAgain() {
        AudioCacheService cache = startAndBind();
        cache.selectCache("main");
        cache.setItemStatus(A, CacheItem.CacheState.READY);
        cache.selectCache("extra");
        cache.setItemStatus(B, CacheItem.CacheState.READY);
        cache.selectCache("main");
        File extra = context.getFileStreamPath("extra");
        // Switching back to "main" is expected to write "extra" to its file, which the merge
        // needs.
        host.await(extra::exists);

        cache.mergeCache("extra");
        // The merge is expected to send LOADED naming the merged file, then delete that file.
        host.await(() -> host.last("LOADED") != null && !extra.exists());
        assertEquals("extra", host.last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache.hasItem(A));
        assertTrue(cache.hasItem(B));
        // The merged name is expected to be unregistered as well as deleted.
        assertNull(AudioCacheService.getCache("extra"));

        cache.mergeCache("extra");
        // With the file and the registration both gone, a second merge starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void deletesADownloadedFileOrSaysItCannot() throws Exception {
        AudioCacheService cache = startAndBind();
        selectNew(cache, "deleting");
        File file = downloadedFile(cache, "deleting", A);
        // A delete request names the item by its source URI; the DELETED answer is expected to
        // carry the file path that was removed.
        host.start(intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, A));
        host.await(() -> host.last("DELETED") != null);
        assertEquals(file.getPath(), host.last("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(A));

        // A folder that is not empty cannot be deleted.
        AudioCacheService.getCache("deleting").setFileName(B, "folder");
        cache.setItemDownloaded(B, true);
        File folder = new File(cache.getItemPath(B));
        assertTrue(new File(folder, "inside").mkdirs());
        host.broadcasts.clear();
        // true means the request was accepted; the failure itself arrives later as an ERROR
        // broadcast.
        assertTrue(cache.deleteCachedFile(B));
        host.await(() -> host.last("ERROR") != null);
        assertEquals("Unable to delete file " + folder.getPath(),
                host.last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // A failed delete leaves the item marked downloaded.
        assertTrue(cache.isDownloaded(B));
    }

    @Test
    public void pastItsSizeTheCacheDropsTheEldestItemAndDeletesItsFile() throws Exception {
        AudioCacheService cache = startAndBind();
        selectNew(cache, "full");
        File eldest = downloadedFile(cache, "full", A);
        // A plus the default-size number of new items is one more than the cache holds; with a
        // size of N, the loop brings it to N + 1.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setItemStatus("http://example.invalid/" + i, CacheItem.CacheState.READY);
        }
        host.await(() -> host.last("DELETED") != null);
        // The eldest item, A, is expected to be dropped and its file deleted.
        assertEquals(A, host.last("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(eldest.exists());
        assertFalse(cache.hasItem(A));
        // The first new item survives, so exactly one item was dropped.
        assertTrue(cache.hasItem("http://example.invalid/0"));
    }
}
