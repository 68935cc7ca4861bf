/*
 * Defines the negative status codes given to LoadCallback.onError and the callback through which a
 * Track reports that its load ended.
 */
package com.velvevia.lagurepvblik.fulloffline;

public interface MediaCallbacks {
    /**
     * The track's path could not be opened.
     */
    int STATUS_SOURCE_ERROR = -1;
    /**
     * The track was released before it was ready: the load was given up, not failed.
     */
    int STATUS_RELEASED = -2;
    /**
     * The player failed while preparing the track.
     */
    int STATUS_PLAYER_ERROR = -3;

    interface LoadCallback {
        void onLoaded(Track track);

        void onError(String message, int status);
    }
}
