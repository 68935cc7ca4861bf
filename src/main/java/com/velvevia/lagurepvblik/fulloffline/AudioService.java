/*
 * Keeps only the most recent playlist from either call, in a volatile field so a write on one
 * thread is visible to others.
 */
package com.velvevia.lagurepvblik.fulloffline;

/**
 * Where the playlist managers hand the playlist that they have loaded or expanded.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
