/*
 * Loads a saved audio cache file into memory on the IntentService worker thread and puts it in
 * AudioCacheService's registry under the file's name. The outcome goes out as a local broadcast
 * whose action is the prefix plus the result word, carrying the request's file name and merge flag
 * unchanged.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named in EXTRA_FILENAME into a new AudioCacheMap and registers it under
 * that name. Answers LOADED, FILE_NOT_FOUND or ERROR, each with the file name and the
 * EXTRA_MERGE_AND_DELETE flag as it came.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.velvevia.lagurepvblik.fulloffline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        // An absent or empty name leaves file null, so the result stays ERROR; FILE_NOT_FOUND is
        // given only for a named file that does not exist.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file != null && !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else if (file != null) {
            // With no delete listener, any eldest items that readFrom pushes past the default size
            // have their files deleted with no one told.
            AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                audioCacheMap.readFrom(file);
                // Registration happens only after a complete read, so a failed read never puts a
                // partial map in the registry.
                AudioCacheService.registerCache(filename, audioCacheMap);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sent in every case, including ERROR, so the requester always gets an answer.
        Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        answer.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
