package com.quavotix.mourad;

/**
 * Told by an AudioCacheMap each time the status of one of its items changes.
 */
public interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status newStatus);
}
