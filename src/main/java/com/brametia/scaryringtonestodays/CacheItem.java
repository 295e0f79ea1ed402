package com.brametia.scaryringtonestodays;

/**
 * The cache's record of one URI: its state, whether its file is downloaded, the file's name in the
 * cache folder and the playback position kept for it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /**
     * Empty for a new item; holds a file name within the cache folder.
     */
    String path = "";
    /**
     * Zero for a new item.
     */
    int position;

    // A new item, not downloaded, in state NONE.
    static CacheItem empty() {
        return new CacheItem();
    }
}
