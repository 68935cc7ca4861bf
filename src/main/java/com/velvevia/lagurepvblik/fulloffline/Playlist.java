/*
 * Defines an immutable playlist with two ways to obtain one. PlaylistBuilder assembles tracks from
 * parallel arrays; PlaylistFile turns a playlist into a JSON file, or back, through
 * Context.openFileInput and openFileOutput. Builder and file each keep a volatile state that
 * another thread may set to CANCELLED. Work in progress checks that state and stops, and callers
 * learn the outcome from the is...() methods. read() and write() set FAILED and throw IOException
 * for both I/O and JSON errors.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A titled list of tracks. PlaylistBuilder makes one from string arrays; PlaylistFile reads and
 * writes one among the app's files, as JSON.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String artwork;
    public final String album;
    public final String artist;
    public final String author;
    public final String category;
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String artwork, String album, String artist,
             String author, String category, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artwork = artwork;
        this.album = album;
        this.artist = artist;
        this.author = author;
        this.category = category;
        // The list is wrapped, not copied. Both callers pass a list that nothing else keeps, so
        // the tracks cannot change afterwards.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Collects tracks for a new playlist. cancel() may be called from another thread: it stops
     * addTracks, and build() then gives null.
     */
    public static class PlaylistBuilder {
        public String description;
        public String artwork;
        public String album;
        public String artist;
        public String author;
        public String category;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Reuses PlaylistFile.State: PENDING until addTracks, RUNNING while adding, DONE after
         * build, and CANCELLED for good once cancel() is called.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The i-th entry of each array makes one track.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancel or build that came first is not undone;
            // after cancel, the loop below adds nothing.
            if (state == PlaylistFile.State.PENDING) {
                state = PlaylistFile.State.RUNNING;
            }
            // titles, descriptions and trackTypes must be at least as long as files, or indexing
            // throws. A cancel from another thread stops the loop between tracks and keeps those
            // already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistFile.State.DONE;
            // The copy keeps later addTracks calls out of the playlist that was just built.
            return new Playlist(id, title, description, artwork, album, artist, author, category, new ArrayList<>(tracks));
        }

        public void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }
    }

    /**
     * A playlist file among the app's files. state may be set to CANCELLED from another thread; a
     * read that sees it stops and leaves it so.
     */
    public static class PlaylistFile {
        public enum State {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        /**
         * Moves from PENDING to RUNNING, then to DONE or FAILED, unless another thread sets
         * CANCELLED first.
         */
        public volatile State state = State.PENDING;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null until a successful read() or the second constructor; write() requires it to be set.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the app has no file of that name.
         */
        public void read(Context context, String filename) throws IOException {
            // Any earlier CANCELLED is overwritten here, so a cancel counts only once the read has
            // begun.
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // A cancelled read returns normally, with the stream closed and the old
                    // playlist kept, so callers must check isCancelled() rather than wait for an
                    // exception.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The whole file is buffered first, so multi-byte UTF-8 characters split across
                // 4096-byte reads decode correctly.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    // "path" is required, while the other fields use optString, so a missing title
                    // reads as "".
                    items.add(new AudioItem(track.getString("path"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                // "id" and "timestamp" are required; missing either raises JSONException and sets
                // FAILED.
                playlist = new Playlist(json.getString("id"), json.optString("title"), json.optString("description"),
                        json.optString("artwork"), json.optString("album"), json.optString("artist"),
                        json.optString("author"), json.optString("category"), items);
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors become IOException, so callers handle one exception type; the cause
                // keeps the JSON error.
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancel that arrives after the last read but before this line leaves the state
            // CANCELLED, even though the playlist was replaced.
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the time of writing as its timestamp.
         */
        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // With org.json, putting a null value removes the key, so a null title or
                    // description is not written and reads back as "".
                    array.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                // The stored timestamp is taken before the file is written, so it is a little
                // earlier than the file's own modification time.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("album", playlist.album).put("artist", playlist.artist)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("timestamp", timestamp).put("tracks", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Not reached if openFileOutput or the write throws; the catch then sets FAILED.
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }
}
