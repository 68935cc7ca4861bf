package com.velvevia.lagurepvblik.fulloffline;

final class Audioplayer_Main$16
    implements MediaCallbacks.LoadCallback
{

    final Audioplayer_Main player;
    final AudioItem item;

    Audioplayer_Main$16(Audioplayer_Main audioplayer, AudioItem audioitem)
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
        // Only statuses -3 and -1 store the message. Any other error status is ignored here.
        if (status == -3 || status == -1)
        {
            player.errorMessage = error;
        }
    }
}
