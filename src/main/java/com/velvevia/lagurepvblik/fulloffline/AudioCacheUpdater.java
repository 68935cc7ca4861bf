/*
 * Marks one cache entry as downloaded and saves it to disk. It uses the registered in-memory cache
 * when there is one, and otherwise a fresh map loaded from the cache's file. It runs in the
 * foreground with the saver's notification, and its answer broadcast carries every extra of the
 * request back.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: marks EXTRA_KEY downloaded
 * at EXTRA_PATH in the cache named in EXTRA_AUDIO_CACHE_FILENAME (its registered map, else the
 * one in its file), saves that cache's file, and answers SAVED or ERROR with every extra of the
 * request.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.velvevia.lagurepvblik.fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.velvevia.lagurepvblik.fulloffline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests with any other action are dropped without an answer.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "ERROR";
        // A missing extra goes straight to ERROR; an empty key or path is still accepted.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
                if (audioCacheMap == null) {
                    // A map read only for this update is never registered, so it lives just long
                    // enough to be written back.
                    audioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    audioCacheMap.readFrom(file);
                }
                // Only the last path segment is kept, because getItemPath joins it back onto the
                // cache directory: a path ending in audio_cache/ab12.mp3 stores ab12.mp3.
                audioCacheMap.setFileName(key, new File(path).getName());
                audioCacheMap.setItemDownloaded(key, true);
                // Its StatusListener is called here if set; a map read from file has none.
                audioCacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                audioCacheMap.writeTo(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, so receivers get the key, path and cache
        // name to match against.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
