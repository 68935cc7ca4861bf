/*
 * Single-method callback that receives the tags read for one track.
 */
package com.velvevia.lagurepvblik.fulloffline;

public interface TrackInfoCallback {
    /**
     * Called on the main thread with the track's tags, or null when its file has none.
     */
    void onTrackInfo(TrackInfo info);
}
