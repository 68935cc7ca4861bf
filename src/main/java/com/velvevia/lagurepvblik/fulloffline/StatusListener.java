/*
 * Receives a cache item's new state, keyed by its source URI.
 */
package com.velvevia.lagurepvblik.fulloffline;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
