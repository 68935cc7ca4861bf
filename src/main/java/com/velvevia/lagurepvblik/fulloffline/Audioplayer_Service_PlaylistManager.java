/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one queued
 * request at a time, and keeps the result in the static currentPlaylist that all callers in the
 * process share. Each step records a PlaylistStatus in a private SharedPreferences file, so the
 * static helpers can report progress from any ContextWrapper, and each outcome is announced
 * through a local broadcast. An expand needs a current playlist, set by an earlier load or by
 * setCurrentPlaylist; it rebuilds that playlist with tracks from four string-array resources and
 * can then save it. A cancel request is handled in onStartCommand on the main thread: it flags the
 * running loader or expander and stops the service.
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

public class Audioplayer_Service_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and caller; set by a successful load or expand, or by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Name of the preferences file that holds the last status under the key "STATUS", so the
     * status outlives the service instance.
     */
    private static final String PREFS = "com.examplesoft.lagurepvblik.fulloffline.Audioplayer_1586650449_92e369c259.PlaylistManager";
    private static final String ACTION_PREFIX = "com.examplesoft.lagurepvblik.fulloffline.Audioplayer_1586650449_92e369c259.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String EXTRA_FILENAME = "com.examplesoft.lagurepvblik.fulloffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.examplesoft.lagurepvblik.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.examplesoft.lagurepvblik.fulloffline.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.examplesoft.lagurepvblik.fulloffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.examplesoft.lagurepvblik.fulloffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.examplesoft.lagurepvblik.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.examplesoft.lagurepvblik.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.examplesoft.lagurepvblik.fulloffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.examplesoft.lagurepvblik.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The status, flag, loader and expander fields are written on the worker thread and read from
     * onStartCommand and onDestroy on the main thread, so they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which only runs when maxAge >
     * 0, so a file of any age is accepted.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
     * methods return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values always come from
     * PlaylistStatus.name() in saveStatus, so valueOf can parse them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_Service_PlaylistManager() {
        super("Audioplayer_1586650449_92e369c259_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so an interrupted write is not marked cancelled;
        // the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age defaults to one day, 86,400,000 ms;
                // newLoadIntent always sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000L * 60 * 60 * 24);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAge);
                // Any of the three cancellation signals takes priority, so a cancelled load
                // reports CANCELLED_LOADING even though loadPlaylist left the status at LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    if (p != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                } else {
                    // Here the status is whatever loadPlaylist set, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, and it is sent so receivers can tell these cases apart.
                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The status is set before the null check, so a missing playlist moves it from
                // EXPANDING straight to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent, so callers must supply
                // all four arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean save =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist p = null;
                // The cancelled flag is never reset, so once a cancel has arrived, every later
                // expand on this instance stops here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder is kept in a field so that onStartCommand or onDestroy can
                        // cancel it while addTracks is running.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions =
                                res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Metadata is copied from the current playlist; only the track list
                            // comes from the resource arrays.
                            expander.description = playlist.description;
                            expander.album = playlist.album;
                            expander.artist = playlist.artist;
                            expander.artwork = playlist.artwork;
                            p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel wins even when build returned a playlist, so a cancelled result is
                // never published.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the EXPANDED broadcast and before any save.
                    AudioService.onPlaylistExpanded(p);
                    if (p != null) {
                        final Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(playlistExpanded);
                    }
                    // The save replaces EXPANDED with SAVING, then with SAVED or ERROR_SAVING, so
                    // the stored status ends up describing the save.
                    if (save) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or a missing or empty
                // filename gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each request arrives, before it is queued, so a cancel takes
     * effect while earlier requests are still running. The cancel intent is still passed to super,
     * so it is queued and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel right away instead of waiting for the queued requests to run
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error.
     * Cancellation leaves the status at LOADING, for the caller to set. A failure sets
     * ERROR_LOADING, and the other cases set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before read so age is measured from the start of the load.
                long time = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                // Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms before time,
                // age is 90,000,000, which exceeds maxAge, so the file is STALE. A timestamp later
                // than time gives a negative age and is also STALE.
                long age = time - loader.timestamp;
                // A file older than maxAge, or dated in the future, is stale
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is stored and AudioService is told about the new playlist before it is
                // returned; onHandleIntent then publishes it.
                Playlist p = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
                return p;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Writes the playlist through a PlaylistFile kept in the loader field while the status is
     * SAVING, which is what makes onDestroy leave the write alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            // Something is awfully wrong!
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the broadcasts sent by this instance, and the stored copy serves the static
     * getStatus queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Sent only after SAVED has been stored, and carries the filename so receivers can match it to
     * their request.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    /**
     * The broadcast carries the current status field, so each caller sets the failure status
     * first; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

}
