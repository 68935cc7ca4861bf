/*
 * Runs the app's main activity under Robolectric with native graphics, waits for its track grid to
 * fill, then draws the window's decor view into a bitmap and saves it as a PNG. launch() is shared
 * so other tests can start the app in the same way, with media that always loads.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would, under Robolectric, and writes a picture of its main screen
 * to target/audioplayer.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /**
     * The device's part: the bundled one-second tracks open and play in MediaPlayer.
     */
    static void provideMedia() {
        // Every data source reports a 1000 ms duration and no preparation delay. Without a
        // provider, Robolectric's player has no media info for a source, so loading fails.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Starts Audioplayer_Main and runs the services that it starts until its grid shows tracks.
     */
    static ActivityController<Audioplayer_Main> launch(ServiceHost host) {
        provideMedia();
        // setup() drives the activity through create, start and resume and makes it visible, so
        // its views exist before the lookup below.
        ActivityController<Audioplayer_Main> controller = Robolectric.buildActivity(Audioplayer_Main.class).setup();
        RecyclerView grid = controller.get().findViewById(R.id.track_grid);
        // Blocks until the grid has at least one child view; the screenshot below would otherwise
        // show an empty grid.
        host.await(() -> grid.getChildCount() > 0);
        return controller;
    }

    @Test
    public void launchAndTakeScreenshot() throws Exception {
        Audioplayer_Main main = launch(new ServiceHost()).get();
        View root = main.getWindow().getDecorView().getRootView();
        // The qualifiers give 360 dp at xhdpi, a density of 2, so the bitmap is 720 pixels wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/audioplayer.png")) {
            // PNG is lossless, so the quality 100 is ignored. The path is relative to the working
            // directory, and a missing target folder makes the stream constructor throw.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/audioplayer.png");
    }
}
