package com.renverix.Taylor.Swift;

/**
 * Told when the status of a cache item changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
