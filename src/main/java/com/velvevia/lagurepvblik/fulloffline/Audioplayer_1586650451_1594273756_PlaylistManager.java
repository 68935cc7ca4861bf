/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in shared preferences, so other components can poll it through the static readStatus
 * helpers without an instance. The static currentPlaylist links the actions: load sets it, expand
 * reads it and replaces it with a playlist built from string-array resources, and save writes it
 * to a file. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * worker and the in-flight file or builder so a running load or expand ends with a cancelled
 * status.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586650451_1594273756_PlaylistManager extends IntentService {
    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String NAME = "Audioplayer_1586650451_1594273756_PlaylistManager";
    static final String EXTRA_FILENAME = "com.velvevia.lagurepvblik.fulloffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.velvevia.lagurepvblik.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_LOAD = "com.velvevia.lagurepvblik.fulloffline.Audioplayer_1586650451_1594273756.PlaylistManager.action.LOAD";
    static final String EXTRA_FILES_RES_ID = "com.velvevia.lagurepvblik.fulloffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.velvevia.lagurepvblik.fulloffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvevia.lagurepvblik.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvevia.lagurepvblik.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String ACTION_EXPAND = "com.velvevia.lagurepvblik.fulloffline.Audioplayer_1586650451_1594273756.PlaylistManager.action.EXPAND";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvevia.lagurepvblik.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_CANCEL = "com.velvevia.lagurepvblik.fulloffline.Audioplayer_1586650451_1594273756.PlaylistManager.action.CANCEL";
    static final String EXTRA_STATUS = "com.velvevia.lagurepvblik.fulloffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velvevia.lagurepvblik.fulloffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String ACTION_SAVE = "com.velvevia.lagurepvblik.fulloffline.Audioplayer_1586650451_1594273756.PlaylistManager.action.SAVE";
    /**
     * Each suffix starts with a dot that senders drop with substring(1), because getPrefix already
     * ends in one; the error action becomes PREF_PREFIX + ".broadcast.ERROR".
     */
    private static final String BROADCAST_ERROR = ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
    /**
     * Serves both as the shared-preferences file name and as the base of every broadcast action.
     */
    private static final String PREF_PREFIX = "com.velvevia.lagurepvblik.fulloffline.Audioplayer_1586650451_1594273756.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * These fields are written by onStartCommand and onDestroy on the main thread and read by the
     * worker thread, so volatile makes the writes visible across threads.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty,
     * and stays available to later intents and callers in the same process.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1586650451_1594273756_PlaylistManager() {
        super(NAME);
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the stored file loads whatever
     * its timestamp; without this extra the handler falls back to one day.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586650451_1594273756_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, the file is missing or stale; each case
     * except cancellation also sets a matching status. The caller tells cancellation apart through
     * isCancelled.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }

        try {
            // Taken before the read, so the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            playlistFile.read(this, filename);
            if (playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                return null;
            }

            // With max age 86,400,000 ms (one day), a file stamped 25 hours ago has age 90,000,000
            // and is STALE. A negative age, meaning a timestamp in the future, is also stale.
            long age = now - playlistFile.timestamp;
            if (max_age_millisecs > 0L && (age < 0L || age > max_age_millisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            } else {
                playlist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service hears of the playlist before the caller broadcasts it and
                // before currentPlaylist is replaced.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when no status is stored. valueOf throws IllegalArgumentException for a name
     * that is not a constant; storeStatus writes name(), so stored values round-trip.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            String statusName = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    public static String getPrefix() {
        return PREF_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the status goes SAVING, then SAVED or ERROR_SAVING, and onDestroy leaves the write
     * alone while SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Field first, then preferences, so the broadcast helpers that read the field see the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + BROADCAST_PLAYLIST_SAVED.substring(1));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before the worker goes on
                // to its next step.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which failure occurred; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + BROADCAST_ERROR.substring(1));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they report the last status written, even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers always have a
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished read as cancelled, but not while SAVING, so a write in progress is
        // not interrupted.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before validation, so an empty filename moves LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // Checked after the read returns, so a cancel that arrives during it overrides
                // whatever status loadPlaylist set and ends as CANCELLED_LOADING.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(getPrefix() + BROADCAST_PLAYLIST_LOADED.substring(1));
                        playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");

                        // Set before the broadcast so receivers can fetch it at once through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;

                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                    return;
                }

                // The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(getPrefix() + BROADCAST_PLAYLIST_NOT_LOADED.substring(1));
                playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);

            } else if (ACTION_EXPAND.equals(action)) {
                // Requires a current playlist from an earlier load or from setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String oldPlaylistId = oldPlaylist.id;
                // A missing extra yields 0, which getStringArray does not resolve, so it throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so a save requested without a filename ends in
                // savePlaylist as ERROR_SAVING.
                final boolean saveExpandedPlaylist = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources resources = null;
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null && (resources = getResources()) != null) {
                    // The new playlist keeps the old id and title and copies description, artwork,
                    // author and category before the resource tracks are added.
                    playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                    if (playlistBuilder != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        playlistBuilder.description = oldPlaylist.description;
                        playlistBuilder.artwork = oldPlaylist.artwork;
                        playlistBuilder.author = oldPlaylist.author;
                        playlistBuilder.category = oldPlaylist.category;

                        playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // The builder can be cancelled from onStartCommand while build runs, so the result
                // is thrown away in that case.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (playlist != null) {
                    // With saving requested, the status then moves on from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the expanded playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(getPrefix() + BROADCAST_PLAYLIST_EXPANDED.substring(1));
                        playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");

                        currentPlaylist = playlist;

                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    if (saveExpandedPlaylist) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist is current, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running action
     * at once. cancelled is never cleared, so it stays set for the rest of this instance's life.
     * The cancel intent is still passed on, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
