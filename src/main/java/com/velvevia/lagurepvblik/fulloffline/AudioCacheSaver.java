/*
 * Saves one in-memory audio cache, looked up by file name in AudioCacheService's registry, to the
 * app's private file of the same name, as a foreground IntentService. It reports the outcome by a
 * local broadcast whose action is the prefix plus SAVED or ERROR, with the file name as an extra.
 * buildNotification is shared with AudioCacheUpdater, which shows the same notification id while
 * it writes.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered cache named in EXTRA_FILENAME to the app's file of that name, and answers
 * SAVED, or ERROR when there is no such cache or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.velvevia.lagurepvblik.fulloffline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache file services show while they run, on AudioCacheService's
     * channel.
     */
    static Notification buildNotification(Context context) {
        // Ongoing, so the user cannot swipe it away while the service runs; no timestamp is shown.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_file_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Nothing is read from disk here: a name with no registered cache leaves the result at
        // ERROR.
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (audioCacheMap != null) {
            try {
                // getFileStreamPath resolves the name inside the app's files directory. writeTo
                // holds the map's lock while writing, so setters on other threads wait until the
                // file is written.
                audioCacheMap.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The answer is sent on every handled request, including failures.
        Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
