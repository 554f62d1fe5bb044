/*
 * Gives a bound client one hook into the cache service: a listener called with the key and the new
 * status of each cache item that changes.
 */
package com.privatia.dev41191;

/**
 * What a bound client may set on the cache service besides its public methods.
 */
public interface CacheController {

    /**
     * Told of each status change of a cache item.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * Sets the client's listener; null removes it.
     */
    void setCacheStatusListener(CacheStatusListener listener);
}
