/*
 * Launches Audioplayer_Main through AppLauncher with a ServiceHost and checks its screen. The
 * tests cover the track grid built from the bundled playlist and then reloaded from its saved
 * file, the column count in landscape, play and pause on tap, the info dialog or failure toast on
 * long press, and a remote track fetched into the cache before it plays. Robolectric's media
 * shadows are given metadata or exceptions for particular track URIs before the screen acts on
 * them. host.await runs the services the screen starts until the expected text or broadcast
 * appears.
 */
package com.velvevia.lagurepvblik.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Replacing "one" with "two" gives .../raw/track_two; this works because no other part of the
     * URI contains "one".
     */
    private static final String TRACK_ONE = "android.resource://com.velvevia.lagurepvblik.fulloffline/raw/track_one";
    /**
     * PLAYLIST_EXPANDED is not among these, so it never appears in host.actions().
     */
    private final ServiceHost host = new ServiceHost()
            .listen(Audioplayer_1586650451_1594273756_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                    Audioplayer_1586650451_1594273756_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED",
                    Audioplayer_1586650451_1594273756_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
    private final Context context = RuntimeEnvironment.getApplication();

    private static RecyclerView grid(Audioplayer_Main main) {
        return main.findViewById(R.id.track_grid);
    }

    private static String cellText(Audioplayer_Main main, int position) {
        // Position is a child index of the grid, and each child is taken to be a TextView.
        return ((TextView) grid(main).getChildAt(position)).getText().toString();
    }

    private static String nowPlaying(Audioplayer_Main main) {
        return ((TextView) main.findViewById(R.id.now_playing)).getText().toString();
    }

    @Test
    public void firstStartBuildsTheBundledPlaylistAndTheNextLoadsItsFile() {
        Audioplayer_Main main = AppLauncher.launch(host).get();
        host.await(() -> host.last("PLAYLIST_SAVED") != null);
        // A first start finds no saved playlist, then builds the bundled one and saves it.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_SAVED]", host.actions().toString());
        assertEquals(3, grid(main).getChildCount());
        assertEquals("Track One", cellText(main, 0));
        assertEquals("Track Three", cellText(main, 2));
        // Two columns under the default screen configuration.
        assertEquals(2, ((GridLayoutManager) grid(main).getLayoutManager()).getSpanCount());

        // Clearing the held playlist makes the second launch read the saved file, which it reports
        // with PLAYLIST_LOADED.
        Audioplayer_1586650451_1594273756_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_Main second = AppLauncher.launch(host).get();
        assertNotNull(host.last("PLAYLIST_LOADED"));
        assertEquals(3, grid(second).getChildCount());
        assertEquals("Track Two", cellText(second, 1));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void landscapeTakesTheColumnCountNearestThePortraitColumnWidth() {
        Audioplayer_Main main = AppLauncher.launch(host).get();
        // 640dp at xxhdpi, three pixels per dp, is 1920 pixels.
        assertEquals(1920, grid(main).getWidth());
        // If this device's portrait width of 360dp holds two columns of 180dp, then 640dp holds
        // about 3.6 of them, which rounds to 4.
        assertEquals(4, ((GridLayoutManager) grid(main).getLayoutManager()).getSpanCount());
        // Attached again, the grid keeps its count.
        RecyclerView grid = grid(main);
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Detaching and attaching again runs the grid's attach and layout once more; the count
        // must not change.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapPlaysAndPausesATrackAndKeepsALoadError() {
        Audioplayer_Main main = AppLauncher.launch(host).get();
        Button playPause = main.findViewById(R.id.play_pause);
        grid(main).getChildAt(0).performClick();
        host.await(() -> "Track One".equals(nowPlaying(main)));
        assertEquals("Pause", playPause.getText().toString());
        playPause.performClick();
        assertEquals("Play", playPause.getText().toString());

        // From here on the player fails to load track_two with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(TRACK_ONE.replace("one", "two"))),
                new IOException("unreadable"));
        grid(main).getChildAt(1).performClick();
        host.await(() -> nowPlaying(main).startsWith("Unable to load"));
        // The error message names the path that failed, and play/pause stays disabled.
        assertTrue(nowPlaying(main).endsWith("raw/track_two"));
        assertTrue(!playPause.isEnabled());
    }

    @Test
    public void longPressShowsTheTrackInfoOrTheFailure() {
        // Metadata and the exception are registered before launch, so they are in place when the
        // long presses read them.
        DataSource source = DataSource.toDataSource(context, Uri.parse(TRACK_ONE));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(context, Uri.parse(TRACK_ONE.replace("one", "two"))),
                new IllegalArgumentException("no such file"));
        Audioplayer_Main main = AppLauncher.launch(host).get();

        grid(main).getChildAt(0).performLongClick();
        host.await(() -> main.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title: Track One", ((TextView) dialog.findViewById(R.id.info_title)).getText().toString());
        assertEquals("Artist: The Artist", ((TextView) dialog.findViewById(R.id.info_artist)).getText().toString());
        // No album was registered, so the label is followed by nothing.
        assertEquals("Album: ", ((TextView) dialog.findViewById(R.id.info_album)).getText().toString());
        assertEquals("Genre: Ambient", ((TextView) dialog.findViewById(R.id.info_genre)).getText().toString());
        assertEquals("Path: " + TRACK_ONE, ((TextView) dialog.findViewById(R.id.info_path)).getText().toString());
        // Dismissed so that the second long press is judged only by its toast.
        dialog.dismiss();

        grid(main).getChildAt(1).performLongClick();
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteTrackIsDownloadedIntoTheCacheThenPlayed() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves a four-byte body typed audio/x-wav, at this one path only.
        server.createContext("/song.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[]{'R', 'I', 'F', 'F'});
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
            Playlist playlist = new Playlist.PlaylistBuilder("remote", "Remote")
                    .addTracks(new String[]{uri}, new String[]{"Remote Song"}, new String[]{""}, new String[]{"audio/x-wav"})
                    .build();
            // Written before launch, so the screen loads this one-track playlist instead of
            // building the bundled one.
            new Playlist.PlaylistFile(playlist).write(context, Audioplayer_Main.PLAYLIST_FILENAME);
            Audioplayer_Main main = AppLauncher.launch(host).get();
            assertEquals("Remote Song", cellText(main, 0));

            grid(main).getChildAt(0).performClick();
            host.await(() -> "Remote Song".equals(nowPlaying(main)));
            // The screen started the cache service itself; host.await ran it, and host.get returns
            // that instance.
            AudioCacheService cache = host.get(AudioCacheService.class);
            assertTrue(cache.isDownloaded(uri));
        } finally {
            server.stop(0);
        }
    }
}
