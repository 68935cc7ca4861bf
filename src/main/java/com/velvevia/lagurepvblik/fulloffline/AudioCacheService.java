/*
 * Keeps a map of audio URIs to cached files, starts downloads for them and stores that map under a
 * chosen cache name, as an Android service that clients can both start and bind to. The work
 * itself is handed to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by
 * intents. Their results come back as local broadcasts to four inner receivers, which are
 * registered in onCreate and unregistered in onDestroy. The receivers update the current
 * AudioCacheMap, resend each outcome under this service's own BROADCAST_* actions, and lower a
 * counter so the download notification is removed once no counted download remains. Maps are
 * shared through a static name-to-map registry. savingFilename and loadingFilename let the
 * receivers ignore results for any save or load other than the last one this instance started.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventSource {
    /**
     * Name of the SharedPreferences file that holds one boolean per cache name. markNotFound
     * writes these flags and mergeCache reads them.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Actions handled by onStartCommand. START and SET_ITEM are matched there but trigger no work.
     */
    static final String ACTION_START = "com.velvevia.lagurepvblik.fulloffline.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE = "com.velvevia.lagurepvblik.fulloffline.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.velvevia.lagurepvblik.fulloffline.AudioCache.action.LOAD_CACHE";
    static final String ACTION_DOWNLOAD = "com.velvevia.lagurepvblik.fulloffline.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.velvevia.lagurepvblik.fulloffline.AudioCache.action.DELETE";
    static final String ACTION_SET_ITEM = "com.velvevia.lagurepvblik.fulloffline.AudioCache.action.SET_ITEM";
    /**
     * Extra keys shared with the helper services. Outgoing intents carry them, and the result
     * broadcasts are read back through them.
     */
    static final String EXTRA_FROM_URI = "com.velvevia.lagurepvblik.fulloffline.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.velvevia.lagurepvblik.fulloffline.extra.TO_PATH";
    static final String EXTRA_FILENAME = "com.velvevia.lagurepvblik.fulloffline.extra.FILENAME";
    static final String EXTRA_ERROR_MESSAGE = "com.velvevia.lagurepvblik.fulloffline.extra.ERROR_MESSAGE";
    /**
     * Actions of the local broadcasts this service sends to its clients. Each one also carries the
     * DEFAULT category, so client filters that add that category still match.
     */
    static final String BROADCAST_DOWNLOADING = "com.velvevia.lagurepvblik.fulloffline.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.velvevia.lagurepvblik.fulloffline.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DELETED = "com.velvevia.lagurepvblik.fulloffline.AudioCache.broadcast.DELETED";
    static final String BROADCAST_SAVED = "com.velvevia.lagurepvblik.fulloffline.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED = "com.velvevia.lagurepvblik.fulloffline.AudioCache.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.velvevia.lagurepvblik.fulloffline.AudioCache.broadcast.ERROR";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.velvevia.lagurepvblik.fulloffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_STATUS_CHANGE = "com.velvevia.lagurepvblik.fulloffline.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_CANCELLED = "com.velvevia.lagurepvblik.fulloffline.AudioCache.broadcast.CANCELLED";
    /**
     * Prefix for the not-found flags. A cache named "main" is flagged under the key
     * "notfound_main".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    public static final String EXTRA_AUTOPLAY = "com.velvevia.lagurepvblik.fulloffline.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.velvevia.lagurepvblik.fulloffline.extra.AUTOPLAY_INTENT";
    static final String EXTRA_OVERWRITE = "com.velvevia.lagurepvblik.fulloffline.extra.OVERWRITE";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.velvevia.lagurepvblik.fulloffline.extra.AUDIO_CACHE_FILENAME";
    /**
     * Capacity passed to every AudioCacheMap this service creates, in onCreate and in switchCache.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    static final String EXTRA_STATUS = "com.velvevia.lagurepvblik.fulloffline.extra.STATUS";
    static final String EXTRA_FILE = "com.velvevia.lagurepvblik.fulloffline.extra.FILE";
    static final String EXTRA_KEY = "com.velvevia.lagurepvblik.fulloffline.extra.KEY";
    static final String EXTRA_PATH = "com.velvevia.lagurepvblik.fulloffline.extra.PATH";
    static final String EXTRA_MERGE_AND_DELETE = "com.velvevia.lagurepvblik.fulloffline.extra.MERGE_AND_DELETE";
    static final String EXTRA_ONLY_IF_CHANGED = "com.velvevia.lagurepvblik.fulloffline.extra.ONLY_IF_CHANGED";
    static final String EXTRA_ACCEPT_HEADER = "com.velvevia.lagurepvblik.fulloffline.extra.ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = "com.velvevia.lagurepvblik.fulloffline.extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velvevia.lagurepvblik.fulloffline.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Channel created in onCreate on API 26 and above, and used by getNotificationBuilder for the
     * download notification.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Static registry, created lazily by registerCache, so it is shared by every instance.
     * onDestroy clears only currentCache, so registered maps outlive the service.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName;
    /**
     * An empty name means no cache has been selected yet, and selectCache then merges instead of
     * saving.
     */
    private String currentCacheName = "";
    /**
     * Map that every item getter, setter and download works on. It is created in onCreate and set
     * to null in onDestroy.
     */
    private AudioCacheMap currentCache;
    /**
     * Name passed to the last save that was started. Saver results with any other name are
     * ignored, and startSaving refuses to start this name a second time until the result resets it
     * to "".
     */
    private String savingFilename;
    /**
     * Name of the load in flight. Loader results are matched against it, and loadCache refuses to
     * start a name equal to it.
     */
    private String loadingFilename;
    /**
     * Name to load once the current save ends. The saver receiver starts it on any save outcome,
     * and loadCache clears it when it loads that name directly.
     */
    private String queuedFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * isCacheChanged compares these two stamps. lastChangedTime is set on every status change and
     * on each loaded result; lastSavedTime is set only when a matching SAVED result arrives.
     */
    private long lastSavedTime;
    private long lastChangedTime;
    /**
     * When set, it receives every status change after the local broadcast has gone out. When null,
     * changes are only broadcast.
     */
    private StatusListener externalListener;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification instead of building
     * a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of outstanding foreground requests. It rises on every download that downloadAudio
     * starts and falls on each terminal broadcast for a pending URI. The service leaves the
     * foreground only when it reaches zero, and it never goes below zero.
     */
    private int foregroundCount;
    /**
     * URIs whose download this instance is tracking, either because downloadAudio started it or
     * because a DOWNLOADING broadcast reported it. Every removal sets the field back to null once
     * the set is empty, so the field is either null or non-empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map that becomes current. It turns a map's own delete results into a DELETED
     * broadcast or an error broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean succeeded) {
            if (succeeded) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Given to every map that becomes current and detached in onDestroy. Each status change goes
     * through here, so all status traffic is seen in one place.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState cacheItemState) {
            // Stamping the change here is what makes a later saveCurrentCache see unsaved changes.
            // Without it, finished downloads would not be written out.
            lastChangedTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(cacheItemState, fromUri);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(fromUri, cacheItemState);
            }
        }
    };
    LocalBroadcastManager localBroadcastManager;

    /**
     * Handles AudioCacheLoader results in two modes, picked by EXTRA_MERGE_AND_DELETE. Merge mode
     * comes from mergeCache and folds another named cache into the current one; plain mode comes
     * from loadCache and switchCache and installs a loaded map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED result with a null or empty name is ignored.
            if ("com.velvevia.lagurepvblik.fulloffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the map loaded under filename absorbs the current map and
                    // becomes current, while staying registered under the current name. Its own
                    // file and registry entry are then dropped.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // The current cache never merges into itself, which matches the check in
                        // mergeCache.
                        if (!filename.equals(AudioCacheService.this.currentCacheName)) {
                            AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
                            if (audioCacheMap != null) {
                                // The loaded map takes over both listeners before it becomes
                                // current, so its status changes and deletes reach this service.
                                audioCacheMap.deleteListener = AudioCacheService.this.deleteListener;
                                audioCacheMap.statusListener = AudioCacheService.this.statusCallback;
                                // Merging is skipped when the loaded map already is the current
                                // map, or when no current map exists.
                                if (audioCacheMap != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                    audioCacheMap.merge(AudioCacheService.this.currentCache);
                                }
                                AudioCacheService.this.currentCache = audioCacheMap;
                                // Re-registering under currentCacheName means getCache for the
                                // current name returns the merged map from now on, rather than the
                                // map it replaced.
                                AudioCacheService.registerCache(AudioCacheService.this.currentCacheName, AudioCacheService.this.currentCache);
                                File fileStreamPath = AudioCacheService.this.getFileStreamPath(filename);
                                String fullFilePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    // The merged file is deleted asynchronously and its result is
                                    // discarded. The items it held now live only in the current
                                    // map.
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onFileDeleted(boolean deleted) {
                                            // the merged file is removed without further handling
                                        }
                                    }).execute(new String[]{fullFilePath});
                                }
                                // Flagging the name makes any later mergeCache for it return
                                // without starting a loader, even though the file is already gone.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // Removing the entry leaves the merged map registered only under
                                // the current name.
                                if (AudioCacheService.cacheMapsByName != null) {
                                    AudioCacheService.cacheMapsByName.remove(filename);
                                }
                                // Items merged from another cache are unsaved, so marking a change
                                // lets the next saveCurrentCache write them out.
                                lastChangedTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                                return;
                            }
                        }
                    } else if (filename.equals(AudioCacheService.this.currentCacheName)) {
                        // switchCache looks the name up again with merge on. If the registered map
                        // is a different object from the current one, items added while the load
                        // ran are merged into it. If it is the same object, nothing is merged.
                        AudioCacheService.this.switchCache(filename, true);
                        // The queued name has now been served, so a later save result will not
                        // start the same load again.
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        lastChangedTime = System.currentTimeMillis();
                        // Sends the same broadcast as broadcastLoaded, built inline.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                        // Clearing the name lets loadCache start this cache again later, since it
                        // refuses a name equal to loadingFilename.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
                return;
            }
            // Cancel and error results are only passed on for the load this instance is tracking,
            // and clearing the name frees loadCache for that name again.
            if ("com.velvevia.lagurepvblik.fulloffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.velvevia.lagurepvblik.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is not an error for clients. It only sets the flag,
                // so mergeCache will not try that name again.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // A null name is skipped inside markNotFound.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.velvevia.lagurepvblik.fulloffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A failed merge load is dropped silently. Only a failed plain load that is still
                // being tracked produces the generic error broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                        && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save this instance is tracking. All three outcomes
     * reset savingFilename and start any queued load, and only SAVED also updates lastSavedTime
     * and sends BROADCAST_SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.velvevia.lagurepvblik.fulloffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // The stamp is taken when the result arrives, so any change stamped at or
                    // before this millisecond counts as saved until the next status change.
                    lastSavedTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSave(filename);
                    savingFilename = "";
                    // A queued load is started only here, after the save has ended. loadCache
                    // clears the queue as well, so the extra reset below only matters when
                    // loadCache refused the name.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.velvevia.lagurepvblik.fulloffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.velvevia.lagurepvblik.fulloffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. FileDownloaderReceiver starts that updater when a
     * finished download belongs to a cache other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.velvevia.lagurepvblik.fulloffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath;
                    toPath = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay is requested by the extra and carried out by the PendingIntent.
                    // CanceledException is ignored because the sender can cancel that intent at
                    // any time.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A download that this instance is not tracking is only reported to clients.
                    // foregroundCount is then left alone, because no notification was counted for
                    // it here.
                    boolean isPendingDownload = fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri);
                    if (!isPendingDownload) {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        return;
                    }
                    // The URI is removed, and the set is nulled when it becomes empty, before the
                    // count drops.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    // Each tracked terminal result takes one off the count. At zero the count is
                    // clamped, the current cache is saved if it changed, and stopForeground(true)
                    // also removes the notification.
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.velvevia.lagurepvblik.fulloffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.velvevia.lagurepvblik.fulloffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Exposes the same capacity that this service uses when it creates maps.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, so registerCache("a", null)
     * unregisters "a", and a non-null map replaces any map already under that name.
     */
    public static void registerCache(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMapsByName == null) {
                    cacheMapsByName = new ConcurrentHashMap<>();
                }
                if (cacheMapsByName != null) {
                    if (audioCacheMap != null) {
                        cacheMapsByName.put(filename, audioCacheMap);
                    } else {
                        cacheMapsByName.remove(filename);
                    }
                }
            }
        }
    }

    /**
     * Flags are stored under NOTFOUND_PREFIX plus the name and written with apply, so the write
     * finishes in the background. No call in this file ever sets a flag back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before anything has been
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                return cacheMapsByName != null ? cacheMapsByName.get(filename) : null;
            }
        }
        return null;
    }

    /**
     * Uses a strict comparison. A change stamped at 1000 ms with a save stamped at 1000 ms counts
     * as saved, and a change at 1001 ms counts as unsaved.
     */
    private boolean isCacheChanged() {
        return this.lastChangedTime > this.lastSavedTime;
    }

    /**
     * Saves the current map under the given name whether or not it changed. ACTION_SAVE_CACHE
     * without ONLY_IF_CHANGED relies on this.
     */
    private void saveCache(String filename) {
        startSaving(filename, this.currentCache);
    }

    /**
     * Does nothing when nothing changed since the last SAVED result. The download receivers call
     * it when the last download ends, and onDestroy calls it too.
     */
    private void saveCurrentCache() {
        if (isCacheChanged()) {
            startSaving(this.currentCacheName, this.currentCache);
        }
    }

    /**
     * Skips a null or empty name, a null map, and a name already being saved. The intent carries
     * only the name, so the map is registered under that name before AudioCacheSaver starts as a
     * foreground service.
     */
    private void startSaving(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0 && audioCacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, audioCacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * For an unknown name, a new map is registered and filled later by loadCache. For a known
     * name, the registered map is reused and takes over the listeners. Either map absorbs the
     * current map when merge is true. currentCacheName is updated last in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        // A registered map decides which branch runs: one is created and loaded when none is
        // registered, and the existing one is reused otherwise.
        AudioCacheMap audioCacheMap = getCache(filename);

        if (audioCacheMap == null) {
            AudioCacheMap previousCache = this.currentCache;
            // A fresh empty map replaces the current one. It holds only the merged items until the
            // loader result arrives.
            this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteListener);
            AudioCacheMap currentCache = this.currentCache;
            if (merge && previousCache != null) {
                currentCache.merge(previousCache);
            }
            currentCache.statusListener = this.statusCallback;
            registerCache(filename, currentCache);
            // The load result is handled in the plain branch of AudioCacheLoaderReceiver, which
            // accepts it only if filename is still current. Local broadcasts arrive later, so the
            // assignment at the end of this method comes first.
            loadCache(filename);
        } else {
            audioCacheMap.deleteListener = this.deleteListener;
            audioCacheMap.statusListener = this.statusCallback;
            if (merge && this.currentCache != null && audioCacheMap != this.currentCache) {
                audioCacheMap.merge(this.currentCache);
            }
            this.currentCache = audioCacheMap;
        }
        // AudioCacheLoaderReceiver and FileDownloaderReceiver both compare incoming names against
        // this value.
        this.currentCacheName = filename;
    }

    /**
     * filename must not be null. Selecting the current name does nothing. With no name selected
     * yet, the current map is merged into the selected one, so items added before any selection are
     * kept. Otherwise the current map is saved under its old name, unless that cache is still
     * loading from its file, and the switch does not merge.
     */
    public void selectCache(String filename) {
        // An empty name is ignored.
        if (filename.length() > 0) {
            AudioCacheMap audioCacheMap = this.currentCache;
            // When no map exists, as after onDestroy, nothing is saved and the switch runs
            // directly.
            if (audioCacheMap != null) {
                if (filename.equals(this.currentCacheName)) {
                    return;
                }
                if (this.currentCacheName == null || this.currentCacheName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // A map still waiting for its file is not saved over it: the loaded map keeps it.
                if (!this.currentCacheName.equals(this.loadingFilename) || !getFileStreamPath(this.currentCacheName).exists()) {
                    // The old name is registered to the current map first, so the save that
                    // follows writes this map under the old name.
                    registerCache(this.currentCacheName, audioCacheMap);
                    saveCache(this.currentCacheName);
                }
            }
            // No merge on this path, so items of the previous cache stay only in the map saved
            // under its own name.
            switchCache(filename, false);
        }
    }

    /**
     * Folds another named cache into the current one by starting AudioCacheLoader in
     * merge-and-delete mode. The result is applied in AudioCacheLoaderReceiver.
     */
    public void mergeCache(String filename) {
        boolean shouldLoad = false;
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                boolean notFound = false;
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    // The default of false means a name that was never flagged is loaded.
                    notFound = prefs.getBoolean(NOTFOUND_PREFIX + filename, false);
                }
                shouldLoad = !notFound;
            }
            if (shouldLoad) {
                // Merging the current cache into itself is refused here, and the loader receiver
                // repeats the same check.
                if (filename.equals(this.currentCacheName)) {
                    return;
                }
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Null, empty and already-loading names are ignored. loadingFilename is set before the loader
     * starts, so its result can be matched against it.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * Shortcut with requeue and autoplay off and no callback intent.
     */
    public boolean download(String fromUri) {
        return downloadAudio(fromUri, false, false, null);
    }

    /**
     * Returns true without a second notification when the URI is already pending. The early
     * returns (no cache, empty URI, already cached, no network) show no notification. Otherwise
     * the foreground notification is shown and foregroundCount incremented, and only terminal
     * download broadcasts lower it.
     */
    public boolean downloadAudio(String fromUri, boolean requeue, boolean autoplay, PendingIntent intent) {
        // The pending check comes before any other check. A URI that is already downloading
        // returns true even when no map or network is available.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (currentCache == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;

        // This branch runs only when requeue is false and the item is already marked downloaded.
        // If the file still exists, the item is set to READY and reported as already cached,
        // without using the network. If the file has gone, the method falls through and downloads
        // it again.
        if (!(requeue || !currentCache.isDownloaded(fromUri))) {
            String path = currentCache.getItemPath(fromUri);
            if (new File(path).exists()) {
                currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }
        // The network is checked only after the cache, so items already cached can still be served
        // offline.
        if (!NetworkUtils.isNetworkAvailable()) {
            return false;
        }
        // The first notification has empty text. PROGRESS broadcasts later fill in the file name
        // and a progress bar.
        Notification notificationToStart = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count rises before the downloader starts, so a later terminal broadcast always has
        // something to take off.
        showForegroundNotification(notificationToStart);
        currentCache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
        // The cache directory is created if missing, and the result of mkdirs is not checked.
        new File(currentCache.getDirectory()).mkdirs();
        // The generated name is stored on the item before getItemPath is read for EXTRA_TO_PATH.
        String fileName = currentCache.generateFileName(fromUri);
        currentCache.setFileName(fromUri, fileName);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getItemPath(fromUri));
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The cache name travels with the download, so the receivers can tell whether a result
        // belongs to the current cache or to one the user has since left.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentCacheName);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (intent != null) {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
        }
        // FileDownloader is always told not to overwrite, whatever requeue was.
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> blockedMimeTypes = new ArrayList<>();
        blockedMimeTypes.add("text/html");

        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, blockedMimeTypes);

        startService(downloadIntent);
        // The URI is marked pending after the downloader is started. Terminal broadcasts look for
        // this mark before they lower foregroundCount.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Each call adds one to the count. startForeground with the same notification id replaces the
     * notification already shown instead of adding another.
     */
    private void showForegroundNotification(Notification notificationToStart) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notificationToStart);
    }

    /**
     * Returns false for a null URI and when no download is tracked.
     */
    boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * The set is created on first use, because every removal sets it back to null once it is
     * empty.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state can be cancelled. The request goes to
     * FileDownloader, and the count and status change only when its CANCELLED broadcast arrives.
     */
    public void cancelDownload(String uri) {
        if (currentCache == null) return;
        if (uri == null) return;
        if (uri.length() <= 0) return;
        CacheItem.CacheState state = currentCache.getStatus(uri);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) return;
        Intent intent = new Intent("com.velvevia.lagurepvblik.fulloffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, AudioCacheService.this.currentCacheName);
        startService(intent);
    }

    /**
     * Returns false when there is no map, the URI is empty, the network is unavailable or the item
     * is not marked downloaded. Otherwise it returns true before the file is actually gone, and
     * the outcome is reported later by broadcast.
     */
    public boolean deleteCachedFile(final String uri) {
        if (currentCache == null) {
            return false;
        }
        if (uri == null || uri.length() <= 0 || !NetworkUtils.isNetworkAvailable() || !currentCache.isDownloaded(uri)) {
            return false;
        }
        final String path = currentCache.getItemPath(uri);
        // A null or empty path still returns true but changes nothing.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                FileDeleter fd = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onFileDeleted(boolean deleted) {

                        // The item is updated only after a successful delete. It is marked not
                        // downloaded, set to READY and a DELETED broadcast is sent, while a failed
                        // delete leaves the item as it was.
                        if (deleted) {

                            AudioCacheService.this.currentCache.setItemDownloaded(uri, false);
                            AudioCacheService.this.currentCache.setItemStatus(uri, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(uri, path);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(uri,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                fd.execute(new String[]{path});
            } else {

                // When the file is already missing, the item is reset at once and no broadcast is
                // sent.
                currentCache.setItemDownloaded(uri, false);
                currentCache.setItemStatus(uri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * These accessors go to the current map. With no map, getters return false, "" or an empty
     * item, and setters do nothing.
     */
    public boolean isDownloaded(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    public String getItemPath(String filename) {
        return this.currentCache != null ? this.currentCache.getItemPath(filename) : "";
    }

    public String getTempPath(String filename) {
        return this.currentCache != null ? this.currentCache.getTempPath(filename) : "";
    }

    public String getCacheDirectory() {
        return this.currentCache != null ? this.currentCache.getDirectory() : "";
    }

    public CacheItem getCacheItem(String filename) {
        return this.currentCache != null ? this.currentCache.getItem(filename) : CacheItem.emptyItem();
    }

    public boolean hasItem(String fromUri) {
        return this.currentCache != null ? this.currentCache.hasItem(fromUri) : false;
    }

    public void setItemSize(String filename, int size) {
        if (this.currentCache != null) {
            this.currentCache.setItemSize(filename, size);
        }
    }

    public void setItemStatus(String filename, CacheItem.CacheState state) {
        if (this.currentCache != null) {
            this.currentCache.setItemStatus(filename, state);
        }
    }

    public void setItemState(String filename, int size, CacheItem.CacheState state) {
        if (this.currentCache != null) {
            this.currentCache.setItemState(filename, size, state);
        }
    }

    public void setItemDownloaded(String fromUri, boolean downloaded) {
        if (this.currentCache != null) {
            this.currentCache.setItemDownloaded(fromUri, downloaded);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name, so receivers get a string such as "READY"
     * rather than the enum value.
     */
    private void broadcastStatusChange(CacheItem.CacheState state, String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSave(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader broadcasts. isCurrentCache is true when the broadcast names the
     * current cache.
     * Broadcasts for another cache still update the current map when it holds the same URI.
     * DOWNLOADED for another cache is also forwarded to AudioCacheUpdater, so both paths can run
     * for one broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set only for a DOWNLOADED result that this instance tracks or that names the current
            // cache. It decides whether this result lowers foregroundCount.
            boolean willUnpinNotification = false;
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Results are applied to the current map when they name the current cache, or when the
            // current map also holds the URI.
            boolean isCurrentCache = filename != null && filename.equals(AudioCacheService.this.currentCacheName);
            if ("com.velvevia.lagurepvblik.fulloffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The URI is marked pending even when this instance did not start the
                    // download. The later terminal broadcast then lowers foregroundCount, which is
                    // clamped at zero.
                    AudioCacheService.this.addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            // This chain starts a new if, but the action strings are distinct, so at most one
            // branch runs.
            if ("com.velvevia.lagurepvblik.fulloffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.currentCache.setItemDownloaded(fromUri, true);
                        AudioCacheService.this.currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This is computed before the removal below, because after it
                        // isPendingDownload would return false for this URI.
                        willUnpinNotification = isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (willUnpinNotification) {
                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache is passed on to AudioCacheUpdater along with all
                    // of its extras. For example, a download started under "a" that finishes after
                    // the user switched to "b" updates b's map here if b holds the URI, and a's
                    // map through the updater.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.velvevia.lagurepvblik.fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.velvevia.lagurepvblik.fulloffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    // Missing values default to 0, and the byte counts are cast to int for
                    // setProgress.
                    long progressBytes = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String description = "";
                    // The notification shows only the last path segment, so "/x/y/song.mp3" shows
                    // "song.mp3". A backslash is searched for only when the path has no '/'.
                    if (toPath != null) {
                        String path = toPath;
                        int pathSeparatorIndex = path.lastIndexOf('/');
                        if (pathSeparatorIndex < 0) {
                            pathSeparatorIndex = path.lastIndexOf('\\');
                        }
                        if (pathSeparatorIndex >= 0) {
                            path = path.substring(pathSeparatorIndex + 1);
                        }
                        description = path;
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(description)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.velvevia.lagurepvblik.fulloffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    // The item is marked CANCELLED whenever the map holds it. Tracking and the
                    // count change only for the current cache or a pending URI.
                    AudioCacheService.this.currentCache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.velvevia.lagurepvblik.fulloffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    AudioCacheService.this.currentCache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty downloader message is sent on in EXTRA_FILE. Otherwise the
                    // generic error with an empty EXTRA_FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra(EXTRA_FILE, errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Same bookkeeping as for cancel: a tracked failure takes one off the count
                    // and ends the foreground state at zero.
                    if (isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with no detail. EXTRA_FILE is set to "" instead of a URI.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILE, "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, it carries the URI in EXTRA_FILE and a readable message in
     * EXTRA_ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The builder is ongoing and alerts only once, so the frequent progress updates neither make
     * sound again nor let the user swipe the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    AudioCacheService.this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            this.notificationManager.createNotificationChannel(chan);
        }
        // The EMPTY map is replaced just like null, so this service never writes into that map.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteListener);
        }
        this.currentCache.statusListener = this.statusCallback;
        // Each receiver is created and registered only once, and its field is cleared again in
        // onDestroy.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvevia.lagurepvblik.fulloffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velvevia.lagurepvblik.fulloffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velvevia.lagurepvblik.fulloffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.velvevia.lagurepvblik.fulloffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velvevia.lagurepvblik.fulloffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.velvevia.lagurepvblik.fulloffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.velvevia.lagurepvblik.fulloffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.velvevia.lagurepvblik.fulloffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // savingFilename starts as "" rather than null here. The same is done for
                // loadingFilename in the loader block below.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.velvevia.lagurepvblik.fulloffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.velvevia.lagurepvblik.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.velvevia.lagurepvblik.fulloffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.velvevia.lagurepvblik.fulloffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.velvevia.lagurepvblik.fulloffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.velvevia.lagurepvblik.fulloffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.velvevia.lagurepvblik.fulloffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so results that arrive after teardown no longer
        // touch this instance. The save started below therefore reports to no receiver of this
        // instance.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Unsaved changes are written under the current name before the map is let go.
        saveCurrentCache();
        if (this.currentCache != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // from calling into the destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry one of the ACTION_* actions, because the action is
        // dereferenced without a check.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no name given, the current cache name is used. If neither exists, saveCache
            // reaches startSaving, which ignores a null or empty name.
            if ((filename == null || filename.length() == 0) && this.currentCacheName != null && this.currentCacheName.length() > 0) {
                filename = this.currentCacheName;
            }
            // With ONLY_IF_CHANGED, the save runs only when isCacheChanged reports changes that
            // have not been saved.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isCacheChanged()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving, and loadCache ignores a null or empty result.
            if ((filename == null || filename.length() == 0) && this.currentCacheName != null && this.currentCacheName.length() > 0) {
                filename = this.currentCacheName;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // EXTRA_OVERWRITE is passed as requeue, so an overwrite request downloads again even
            // when the item is already cached.
            downloadAudio(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY: if the process is killed, Android does not restart the service on its
        // own.
        return START_NOT_STICKY;
    }
}
