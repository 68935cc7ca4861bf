/*
 * Wraps one MediaPlayer for a single path. load() creates and prepares it; the player's listeners
 * on this object then report success or failure through LoadCallback. play, pause and isPlaying do
 * nothing until onPrepared has set prepared. Every failure and release() releases the player and
 * nulls it, and release() tells the callback when a load was given up before it finished.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * One item's path in a MediaPlayer: load() prepares it asynchronously and tells the callback, on
 * the main thread, when it is ready to play or why it is not.
 */
public class Track implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private final Context context;
    private final String path;
    private final MediaCallbacks.LoadCallback callback;
    private MediaPlayer player;
    /**
     * Set only by onPrepared; it guards every player call made after the load.
     */
    private boolean prepared;

    public Track(Context context, String path, MediaCallbacks.LoadCallback callback) {
        this.context = context;
        this.path = path;
        this.callback = callback;
    }

    /**
     * A file path becomes a file: URI; app resources (android.resource://) and others stay as
     * they are.
     */
    static Uri toUri(String path) {
        // For example, "/data/a.mp3" becomes a file URI, while a string without a leading slash is
        // parsed as a URI.
        return path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
    }

    /**
     * A path that cannot be opened is reported before this returns.
     */
    public void load() {
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        try {
            // A failure here is reported synchronously, inside load(), before prepareAsync is ever
            // called.
            player.setDataSource(context, toUri(path));
        } catch (IOException | RuntimeException e) {
            player.release();
            player = null;
            callback.onError(context.getString(R.string.unable_to_load_track, path), MediaCallbacks.STATUS_SOURCE_ERROR);
            return;
        }
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        callback.onLoaded(this);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Any player error, during preparation or later, releases the player; with player null, a
        // later release() returns without a second callback.
        mediaPlayer.release();
        player = null;
        prepared = false;
        callback.onError(context.getString(R.string.unable_to_load_track, path), MediaCallbacks.STATUS_PLAYER_ERROR);
        // Returning true tells MediaPlayer that the error is handled, so it does not go on to a
        // completion callback.
        return true;
    }

    public void play() {
        if (prepared) {
            player.start();
        }
    }

    public void pause() {
        // The isPlaying check keeps pause from being called on a prepared player that is not
        // playing.
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /**
     * A track released before it was ready reports STATUS_RELEASED.
     */
    public void release() {
        // Makes release() idempotent: a second call, or a call after a load failure, reports
        // nothing.
        if (player == null) {
            return;
        }
        player.release();
        player = null;
        // STATUS_RELEASED is sent only when onLoaded was never called, so a client waiting on the
        // load always hears an outcome.
        if (!prepared) {
            callback.onError("", MediaCallbacks.STATUS_RELEASED);
        }
        prepared = false;
    }
}
