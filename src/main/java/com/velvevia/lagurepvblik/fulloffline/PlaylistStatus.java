/*
 * Lists the states of a playlist request: loading, expanding and saving each have a running state
 * and their outcomes.
 */
package com.velvevia.lagurepvblik.fulloffline;

/**
 * What a playlist manager is doing, or how its last request ended.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
