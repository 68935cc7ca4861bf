/*
 * The main screen starts the playlist manager's load and listens for its answer on a local
 * receiver. When no playlist loads, it asks the same service to expand the bundled resource arrays
 * into one; when a playlist is loaded or expanded, it fills the grid. Tapping a local track loads
 * it into a Track that starts playing once loaded, while a remote track is sent to
 * AudioCacheService and played from the cached file when its broadcast arrives. While resumed, a
 * handler refreshes the controls every half second, and track info is read on a worker thread and
 * shown through the legacy managed-dialog calls.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the current playlist's tracks in a grid, a now-playing line and a play/pause
 * button. A tap plays a track, a long press shows its info.
 */
public class Audioplayer_Main extends Activity {
    /**
     * Passed to both the load and the expand requests, so an expanded playlist is saved where the
     * next start looks for it.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String PLAYLIST_ID = "bundled";
    /**
     * Ids for showDialog and removeDialog; onCreateDialog builds the matching dialog for each.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_READING_TRACK_INFO = 3;
    private static final int PORTRAIT_COLUMNS = 2;
    private static final long REFRESH_INTERVAL_MILLISECS = 500L;

    /**
     * Set by TrackLoadCallback on a load failure and cleared by each new load; while set, it takes
     * the now-playing line.
     */
    String errorMessage;
    /**
     * The trackInfo fields are filled by ShowTrackInfo or ShowRemoteTrackInfo and copied into
     * trackInfoView by applyTrackInfo; they are package-visible for those nested classes.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoGenre = "";
    String trackInfoComment = "";
    String trackInfoPath = "";
    /**
     * Set true when the info dialog is shown and false when it is dismissed.
     */
    boolean showingTrackInfo;

    private final List<AudioItem> items = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final Handler handler = new Handler();
    /**
     * One Runnable instance, so removeCallbacks in onPause finds the one that was posted.
     */
    private final Runnable refresher = this::refreshPeriodically;
    private final Receiver receiver = new Receiver();
    private LocalBroadcastManager broadcastManager;
    private TextView nowPlaying;
    private Button playPause;
    private View trackInfoView;
    private ProgressDialog progressDialog;
    /**
     * At most one track at a time; the old one is released before a new one is made, and again in
     * onDestroy.
     */
    private Track track;
    /**
     * Set only when a load finishes; it enables the play/pause button.
     */
    private AudioItem playingItem;
    /**
     * The remote track waiting for its cache download. Only the latest tap is kept, so an answer
     * for an earlier remote tap no longer matches and is ignored.
     */
    private AudioItem downloadingItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_main);
        nowPlaying = findViewById(R.id.now_playing);
        playPause = findViewById(R.id.play_pause);
        playPause.setOnClickListener(view -> togglePlayback());
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, PORTRAIT_COLUMNS));
        grid.setAdapter(adapter);
        // Inflated once with no parent and reused by every track-info dialog.
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);

        // The receiver tells these actions apart by suffix, so only the endings matter there.
        String prefix = Audioplayer_1586650451_1594273756_PlaylistManager.getPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        // An intent matches only if every category it carries is in the filter, and the answers
        // are sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered in onCreate and removed in onDestroy, so broadcasts still arrive while the
        // activity is paused.
        broadcastManager.registerReceiver(receiver, filter);

        // Started after the receiver is registered, so the answer cannot arrive unheard.
        startService(Audioplayer_1586650451_1594273756_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME));
        refreshControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first refresh comes half a second after resuming; refreshPeriodically then reposts
        // itself.
        handler.postDelayed(refresher, REFRESH_INTERVAL_MILLISECS);
    }

    @Override
    protected void onPause() {
        // Removing the callback before pausing ends the refresh loop until the next onResume.
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(receiver);
        if (track != null) {
            track.release();
        }
        super.onDestroy();
    }

    /**
     * Keeps the controls up to date with the player, which may end a track or fail on its own.
     */
    private void refreshPeriodically() {
        refreshControls();
        handler.postDelayed(refresher, REFRESH_INTERVAL_MILLISECS);
    }

    /**
     * The playlist file was not there, or not usable: the bundled tracks make a new one, saved
     * after.
     */
    private void expandBundledPlaylist() {
        // An empty playlist is made current before the expand request goes out. The request names
        // the four parallel resource arrays, the file and the save flag, and its PLAYLIST_EXPANDED
        // answer makes the receiver show the playlist.
        Audioplayer_1586650451_1594273756_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
        Intent intent = new Intent(Audioplayer_1586650451_1594273756_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1586650451_1594273756_PlaylistManager.class);
        intent.putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist() {
        Playlist playlist = Audioplayer_1586650451_1594273756_PlaylistManager.getCurrentPlaylist();
        // The list is cleared first, so a null playlist shows an empty grid; notifyDataSetChanged
        // redraws every cell.
        items.clear();
        if (playlist != null) {
            items.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private static boolean isRemote(String path) {
        return path.startsWith("http://") || path.startsWith("https://");
    }

    /**
     * A remote track is fetched into the audio cache first, and played from the file it lands in.
     */
    private void play(AudioItem item) {
        if (isRemote(item.path)) {
            // Replaces any remote item still waiting, so only the latest tap gets played.
            downloadingItem = item;
            startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, item.path));
            return;
        }
        load(item, item.path);
    }

    private void load(AudioItem item, String path) {
        if (track != null) {
            track.release();
        }
        // Cleared so the controls show nothing playing and play/pause stays disabled until
        // onTrackLoaded.
        playingItem = null;
        errorMessage = null;
        // The callback carries the item, so onTrackLoaded knows which item became the playing one.
        track = new Track(this, path, new TrackLoadCallback(this, item));
        track.load();
        refreshControls();
    }

    /**
     * Playback starts as soon as loading finishes, without a second tap.
     */
    void onTrackLoaded(AudioItem item, Track loaded) {
        playingItem = item;
        loaded.play();
        refreshControls();
    }

    private void togglePlayback() {
        // Nothing to toggle before the first load.
        if (track == null) {
            return;
        }
        if (track.isPlaying()) {
            track.pause();
        } else {
            track.play();
        }
        refreshControls();
    }

    void refreshControls() {
        // An error outranks the playing title, which outranks the nothing-playing text. The button
        // is enabled only after a track has loaded, and it reads Pause only while playing.
        if (errorMessage != null) {
            nowPlaying.setText(errorMessage);
        } else if (playingItem != null) {
            nowPlaying.setText(playingItem.title);
        } else {
            nowPlaying.setText(R.string.nothing_playing);
        }
        playPause.setEnabled(playingItem != null);
        playPause.setText(track != null && track.isPlaying() ? R.string.pause : R.string.play);
    }

    /**
     * Reads the track's tags off the main thread while dialog 3 shows; a remote track shows only
     * its title and path.
     */
    private void showTrackInfo(AudioItem item) {
        // The progress dialog goes up first, and each outcome removes it: ShowTrackInfo,
        // ShowRemoteTrackInfo or ReportTrackInfoFailure.
        showDialog(DIALOG_READING_TRACK_INFO);
        if (isRemote(item.path)) {
            // Remote tracks are not opened for tags; this runs at once on the calling UI thread.
            new ShowRemoteTrackInfo(this, item).run();
            return;
        }
        new Thread(() -> {
            try {
                TrackInfo info = readTrackInfo(item.path);
                // The result goes back to the UI thread, because dialogs and views may only be
                // touched there.
                runOnUiThread(() -> new ShowTrackInfo(this, item).onTrackInfo(info));
            } catch (RuntimeException e) {
                // Only RuntimeException is caught, which covers setDataSource rejecting a path it
                // cannot open.
                runOnUiThread(new ReportTrackInfoFailure(this));
            }
        }).start();
    }

    /**
     * Null when the file has no artist, album or genre tag.
     */
    private TrackInfo readTrackInfo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Track.toUri turns the item path into the Uri that the retriever needs.
            retriever.setDataSource(this, Track.toUri(path));
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null) {
                return null;
            }
            // Missing tags become "" so the formats never show null: a file tagged only with an
            // artist gives that artist, "" and "".
            return new TrackInfo(artist != null ? artist : "", album != null ? album : "", genre != null ? genre : "");
        } finally {
            try {
                // Runs even when reading failed; an IOException from release is ignored, so it
                // cannot replace the result or the original exception.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    void applyTrackInfo() {
        setInfoText(R.id.info_title, R.string.track_title, trackInfoTitle);
        setInfoText(R.id.info_artist, R.string.track_artist, trackInfoArtist);
        setInfoText(R.id.info_album, R.string.track_album, trackInfoAlbum);
        setInfoText(R.id.info_genre, R.string.track_genre, trackInfoGenre);
        setInfoText(R.id.info_comment, R.string.track_comment, trackInfoComment);
        setInfoText(R.id.info_path, R.string.track_path, trackInfoPath);
    }

    /**
     * getString formats the value into the label resource, and the text goes into the shared
     * trackInfoView.
     */
    private void setInfoText(int viewId, int formatId, String value) {
        ((TextView) trackInfoView.findViewById(viewId)).setText(getString(formatId, value));
    }

    /**
     * Forgets the dialog that showed while a track's info was read.
     */
    void clearProgress() {
        // Called right after removeDialog, so no reference to the removed dialog is kept.
        progressDialog = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed-dialog framework calls this once per id until removeDialog. The info dialog
        // keeps the same trackInfoView, refreshed by applyTrackInfo before each showDialog.
        if (id == DIALOG_TRACK_INFO) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Any dismissal, by OK, back or outside touch, clears the flag.
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        if (id == DIALOG_READING_TRACK_INFO) {
            // Kept in progressDialog; because the callers use removeDialog, a fresh one is built
            // each time.
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    private final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matching by suffix makes the sender's prefix irrelevant. The NOT_LOADED check comes
            // first, though its action does not end with the LOADED suffix anyway.
            if (action.endsWith(".broadcast.PLAYLIST_NOT_LOADED")) {
                expandBundledPlaylist();
            } else if (action.endsWith(".broadcast.PLAYLIST_LOADED") || action.endsWith(".broadcast.PLAYLIST_EXPANDED")) {
                showPlaylist();
            } else if (downloadingItem != null
                    && downloadingItem.path.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                // Download and already-in-cache answers count only when EXTRA_FROM_URI equals the
                // waiting item's path. The item is cleared before loading, so a repeated answer is
                // ignored.
                AudioItem item = downloadingItem;
                downloadingItem = null;
                // Plays the cached file's path, not the remote URI.
                load(item, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            }
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The cell layout's root is a TextView, which onBindViewHolder casts to.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = items.get(position);
            TextView cell = (TextView) holder.itemView;
            cell.setText(item.title);
            // The listeners are set again on every bind, so a recycled cell acts on the item it
            // now shows.
            cell.setOnClickListener(view -> play(item));
            cell.setOnLongClickListener(view -> {
                showTrackInfo(item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Connects a Track's load result back to the activity, carrying the item that was asked for. A
     * successful load becomes the playing item; an error message shows on the next periodic
     * refresh.
     */
    static final class TrackLoadCallback
        implements MediaCallbacks.LoadCallback
    {

        final Audioplayer_Main player;
        final AudioItem item;

        TrackLoadCallback(Audioplayer_Main audioplayer, AudioItem audioitem)
        {
            player = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onLoaded(Track track)
        {
            player.onTrackLoaded(item, track);
        }

        @Override
        public final void onError(String error, int status)
        {
            // Only a player or source error stores the message. A released track is ignored here.
            if (status == MediaCallbacks.STATUS_PLAYER_ERROR || status == MediaCallbacks.STATUS_SOURCE_ERROR)
            {
                player.errorMessage = error;
            }
        }
    }

    /**
     * Fills the info fields from the tags read on the worker thread and shows the info dialog; it
     * runs on the UI thread after the progress dialog is removed.
     */
    static final class ShowTrackInfo
        implements TrackInfoCallback
    {

        final Audioplayer_Main player;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_Main audioplayer, AudioItem audioitem)
        {
            player = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            player.removeDialog(DIALOG_READING_TRACK_INFO);
            player.clearProgress();
            player.trackInfoTitle = item.title;
            // With no info, artist, album and genre are cleared rather than left holding the previous
            // track's values.
            if (info != null)
            {
                player.trackInfoArtist = info.artist;
                player.trackInfoAlbum = info.album;
                player.trackInfoGenre = info.genre;
            } else
            {
                player.trackInfoArtist = "";
                player.trackInfoAlbum = "";
                player.trackInfoGenre = "";
            }
            // No comment is read from the file, so it is always blank.
            player.trackInfoComment = "";
            player.trackInfoPath = item.path;
            // All fields are set before applyTrackInfo and showDialog, so the dialog shows this item.
            player.applyTrackInfo();
            player.showingTrackInfo = true;
            player.refreshControls();
            player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Runs at once on the UI thread, without opening the remote URI.
     */
    static final class ShowRemoteTrackInfo
        implements Runnable
    {

        final Audioplayer_Main player;
        final AudioItem item;

        ShowRemoteTrackInfo(Audioplayer_Main audioplayer, AudioItem audioitem)
        {
            player = audioplayer;
            item = audioitem;
        }

        /**
         * Shows the track-info dialog with only the title and path. The remaining fields are cleared
         * so earlier values do not appear.
         */
        @Override
        public final void run()
        {
            player.removeDialog(DIALOG_READING_TRACK_INFO);
            player.clearProgress();
            player.refreshControls();
            player.trackInfoTitle = item.title;
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoGenre = "";
            player.trackInfoComment = "";
            player.trackInfoPath = item.path;
            player.applyTrackInfo();
            player.showingTrackInfo = true;
            player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Runs on the UI thread when reading the tags threw. The info fields are left as they were,
     * and no info dialog is shown.
     */
    static final class ReportTrackInfoFailure
        implements Runnable
    {

        final Audioplayer_Main player;

        ReportTrackInfoFailure(Audioplayer_Main audioplayer)
        {
            player = audioplayer;
        }

        @Override
        public final void run()
        {
            player.removeDialog(DIALOG_READING_TRACK_INFO);
            // Closes the dialog and reports the failure.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
