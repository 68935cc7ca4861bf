package com.velvevia.lagurepvblik.fulloffline;

final class Audioplayer_Main$17
    implements TrackInfoCallback
{

    final Audioplayer_Main player;
    final AudioItem item;

    Audioplayer_Main$17(Audioplayer_Main audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        player.removeDialog(3);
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
        player.trackInfoComment = "";
        player.trackInfoPath = item.path;
        // All fields are set before applyTrackInfo and showDialog, so the dialog shows this item.
        player.applyTrackInfo();
        player.showingTrackInfo = true;
        player.refreshControls();
        player.showDialog(2);
    }
}
