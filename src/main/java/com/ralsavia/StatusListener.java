/*
 * Carries one callback per change, with the item's uri key and its new state.
 */
package com.ralsavia;

/**
 * Told by an AudioCacheMap whenever the state of one of its items changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheItemState status);
}
