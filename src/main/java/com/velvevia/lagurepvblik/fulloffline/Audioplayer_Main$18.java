package com.velvevia.lagurepvblik.fulloffline;

final class Audioplayer_Main$18
    implements Runnable
{

    final Audioplayer_Main player;
    final AudioItem item;

    Audioplayer_Main$18(Audioplayer_Main audioplayer, AudioItem audioitem)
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
        player.removeDialog(3);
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
        player.showDialog(2);
    }
}
