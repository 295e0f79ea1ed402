package com.brametia.scaryringtonestodays;

/**
 * Told each time the cache sets the status of an item.
 */
public interface AudioCacheListener {
    /**
     * file is the item's URI key in the cache; status is the value just set, which may equal the
     * old one.
     */
    void onStatusChanged(String file, CacheItem.CacheState status);
}
