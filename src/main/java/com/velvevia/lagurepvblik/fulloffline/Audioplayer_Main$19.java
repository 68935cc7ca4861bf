package com.velvevia.lagurepvblik.fulloffline;

import android.widget.Toast;

final class Audioplayer_Main$19
    implements Runnable
{

    final Audioplayer_Main player;

    Audioplayer_Main$19(Audioplayer_Main audioplayer)
    {
        player = audioplayer;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // Closes the dialog and reports the failure. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
