package com.velvevia.lagurepvblik.fulloffline;

/**
 * Marks a service whose cache items send status events.
 */
public interface CacheEventSource {
}
