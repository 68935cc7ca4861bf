/*
 * Mutable record of one cache entry, read and changed through its public fields; a new item has an
 * empty file name, size 0, is not downloaded and is READY.
 */
package com.velvevia.lagurepvblik.fulloffline;

/**
 * One entry of an audio cache: the name of its file in the cache directory, its size, whether
 * that file is downloaded, and its state.
 */
public class CacheItem {
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public int size;
    public boolean downloaded;
    public CacheState state = CacheState.READY;

    /**
     * What queries answer for an unknown item, or when there is no cache.
     */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
