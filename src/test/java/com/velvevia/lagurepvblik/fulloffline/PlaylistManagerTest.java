/*
 * Drives two playlist manager services, Audioplayer_1586650451_1594273756_PlaylistManager and
 * Audioplayer_Service_PlaylistManager, with intents through a ServiceHost. It checks their
 * broadcasts, their stored status and the playlist they hold in a static field. Each test first
 * sets or clears that static current playlist, then starts one request at a time and waits until
 * the total number of recorded broadcasts reaches the next count, so the steps of load, save,
 * expand, cancel and failure are checked in order. Playlists are saved in the app's files
 * directory under the given filename.
 */
package com.velvevia.lagurepvblik.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * A broadcast action is a prefix, then "broadcast.", then a name; NEW and OLD hold the part
     * before the name for each manager.
     */
    private static final String NEW = Audioplayer_1586650451_1594273756_PlaylistManager.getPrefix() + "broadcast.";
    private static final String OLD = Audioplayer_Service_PlaylistManager.getActionPrefix() + "broadcast.";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * ERROR is recorded only for the first manager.
     */
    private final ServiceHost host = new ServiceHost().listen(NEW + "PLAYLIST_LOADED", NEW + "PLAYLIST_NOT_LOADED",
            NEW + "PLAYLIST_EXPANDED", NEW + "PLAYLIST_SAVED", NEW + "ERROR", OLD + "PLAYLIST_LOADED",
            OLD + "PLAYLIST_NOT_LOADED", OLD + "PLAYLIST_EXPANDED", OLD + "PLAYLIST_SAVED");

    private Intent intent(String action) {
        return new Intent(action, null, context, Audioplayer_1586650451_1594273756_PlaylistManager.class);
    }

    /**
     * The four resource arrays are read in parallel as paths, titles, descriptions and types. The
     * filename and the save flag make an expand end with a save, so one expand intent yields
     * PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
     */
    private Intent expand(Intent intent, String filename) {
        return intent
                .putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * A playlist with every descriptive field set but no tracks, so any tracks seen later come
     * only from expanding.
     */
    private static Playlist mix() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("mix", "The Mix");
        builder.description = "For testing";
        builder.album = "An Album";
        builder.artist = "An Artist";
        builder.author = "An Author";
        builder.category = "Tests";
        return builder.build();
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_STATUS);
    }

    private void awaitCount(int count) {
        // Counts every recorded broadcast, so each step waits for the running total: 1, then 2,
        // then 3.
        host.await(() -> host.broadcasts.size() >= count);
    }

    @Test
    public void savedPlaylistIsNotFoundBeforeAndStaleWhenOlderThanTheMaxAge() throws Exception {
        host.start(Audioplayer_1586650451_1594273756_PlaylistManager.newLoadIntent(context, "mix.json"));
        awaitCount(1);
        // Before any save, the broadcast and the stored status agree on NOT_FOUND.
        assertEquals("NOT_FOUND", status(host.last("PLAYLIST_NOT_LOADED")));
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1586650451_1594273756_PlaylistManager.readStatus(context));

        Audioplayer_1586650451_1594273756_PlaylistManager.setCurrentPlaylist(mix());
        host.start(intent(Audioplayer_1586650451_1594273756_PlaylistManager.ACTION_SAVE)
                .putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_FILENAME, "mix.json"));
        awaitCount(2);
        assertEquals("mix.json", host.last("PLAYLIST_SAVED").getStringExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_FILENAME));
        // Once the save is reported, neither saving nor expanding is still marked.
        assertFalse(Audioplayer_1586650451_1594273756_PlaylistManager.isSavingOrExpanding(context));

        // The file is at least 5 ms old at the next load, more than the 1 ms maximum age, so the
        // load reports STALE instead of loading it.
        Thread.sleep(5L);
        host.start(Audioplayer_1586650451_1594273756_PlaylistManager.newLoadIntent(context, "mix.json")
                .putExtra(Audioplayer_1586650451_1594273756_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        awaitCount(3);
        assertEquals("STALE", status(host.last("PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackWithItsTracksAndFields() {
        Audioplayer_1586650451_1594273756_PlaylistManager.setCurrentPlaylist(mix());
        host.start(expand(intent(Audioplayer_1586650451_1594273756_PlaylistManager.ACTION_EXPAND), "mix.json"));
        awaitCount(2);
        // Only these two broadcasts, with no error between them.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", host.actions().toString());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1586650451_1594273756_PlaylistManager.readStatus(context));

        // Cleared so that the playlist read back can only come from the file.
        Audioplayer_1586650451_1594273756_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audioplayer_1586650451_1594273756_PlaylistManager.newLoadIntent(context, "mix.json"));
        awaitCount(3);
        // No maximum age is given here, so a file just saved counts as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1586650451_1594273756_PlaylistManager.readStatus(context));
        Playlist loaded = Audioplayer_1586650451_1594273756_PlaylistManager.getCurrentPlaylist();
        assertEquals("mix", loaded.id);
        assertEquals("The Mix", loaded.title);
        assertEquals("For testing", loaded.description);
        assertEquals("An Author", loaded.author);
        assertEquals("Tests", loaded.category);
        // mix had no tracks, so all three come from the bundled arrays.
        assertEquals(3, loaded.tracks.size());
        assertEquals("Track Two", loaded.tracks.get(1).title);
        assertEquals("android.resource://com.velvevia.lagurepvblik.fulloffline/raw/track_two", loaded.tracks.get(1).path);
        assertEquals("audio/x-wav", loaded.tracks.get(1).type);
    }

    @Test
    public void cancelEndsTheLoadAndTheExpandCancelled() {
        Audioplayer_1586650451_1594273756_PlaylistManager.setCurrentPlaylist(mix());
        // The cancel goes first, and the load and expand are queued after it on the same running
        // service instance; both end cancelled.
        host.start(intent(Audioplayer_1586650451_1594273756_PlaylistManager.ACTION_CANCEL));
        host.start(Audioplayer_1586650451_1594273756_PlaylistManager.newLoadIntent(context, "mix.json"));
        host.start(expand(intent(Audioplayer_1586650451_1594273756_PlaylistManager.ACTION_EXPAND), "mix.json"));
        // await destroys the service only after it stops itself for its latest request, so this
        // waits until all three requests are handled.
        host.await(() -> host.get(Audioplayer_1586650451_1594273756_PlaylistManager.class) == null);
        // The stored status keeps the latest outcome, which is the expand's.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1586650451_1594273756_PlaylistManager.readStatus(context));
        assertEquals("CANCELLED_LOADING", status(host.broadcasts.get(0)));
        assertEquals("CANCELLED_EXPANDING", status(host.broadcasts.get(1)));
        // The cancel itself sends none of the recorded broadcasts; only the two cancelled requests
        // report, and both report as errors.
        assertEquals("[ERROR, ERROR]", host.actions().toString());
        // The cancelled expand saved nothing.
        assertFalse(context.getFileStreamPath("mix.json").exists());
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        Audioplayer_1586650451_1594273756_PlaylistManager.setCurrentPlaylist(null);
        host.start(expand(intent(Audioplayer_1586650451_1594273756_PlaylistManager.ACTION_EXPAND), "mix.json"));
        awaitCount(1);
        assertEquals("ERROR_EXPANDING", status(host.last("ERROR")));
        // A failed expand leaves no loading or expanding mark and does not create a playlist.
        assertFalse(Audioplayer_1586650451_1594273756_PlaylistManager.isLoadingOrExpanding(context));
        assertNull(Audioplayer_1586650451_1594273756_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void olderManagerLoadsExpandsAndSaves() {
        // This manager's expand takes no filename or save flag here, so it expands and saves with
        // separate intents whose actions are built from getActionPrefix.
        host.start(Audioplayer_Service_PlaylistManager.newLoadIntent(context, "old.json"));
        awaitCount(1);
        assertEquals("NOT_FOUND", host.last("PLAYLIST_NOT_LOADED").getStringExtra(Audioplayer_Service_PlaylistManager.EXTRA_STATUS));

        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(mix());
        Intent expand = new Intent(Audioplayer_Service_PlaylistManager.getActionPrefix() + "action.EXPAND", null, context,
                Audioplayer_Service_PlaylistManager.class)
                .putExtra(Audioplayer_Service_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_Service_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_Service_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_Service_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        host.start(expand);
        awaitCount(2);
        host.start(new Intent(Audioplayer_Service_PlaylistManager.getActionPrefix() + "action.SAVE", null, context,
                Audioplayer_Service_PlaylistManager.class).putExtra(Audioplayer_Service_PlaylistManager.EXTRA_FILENAME, "old.json"));
        awaitCount(3);
        // This manager's status is read with getStatus rather than readStatus.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_Service_PlaylistManager.getStatus(context));

        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audioplayer_Service_PlaylistManager.newLoadIntent(context, "old.json"));
        awaitCount(4);
        // One broadcast per request, in request order.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", host.actions().toString());
        Playlist loaded = Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
        // Album and artist survive the save and load, as the other fields do in the first
        // manager's test.
        assertEquals("An Album", loaded.album);
        assertEquals("An Artist", loaded.artist);
        assertEquals("Track Three", loaded.tracks.get(2).title);
        assertFalse(Audioplayer_Service_PlaylistManager.isLoading(context));
    }
}
