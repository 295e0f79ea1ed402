package com.brametia.scaryringtonestodays;

/**
 * The audio cache: the state of each cached URI, the file it is downloaded to, and the listener
 * told of status changes. AudioCacheMap holds it; AudioCacheService hands each call on to its map.
 */
public interface PlaylistLoader {
    /**
     * file is the item's URI string, the key for every method here.
     */
    CacheItem getItem(String file);

    String getCacheFolder();

    void setListener(AudioCacheListener listener);

    // Stores the item's playback position (ms), which callers reset to 0.
    void setSize(String file, int position);

    /**
     * Sets the status and the playback position together. For example, (uri, 1500, PAUSED) reloads
     * as position 1500 and PAUSED.
     */
    void setStatusAt(String file, int position, CacheItem.CacheState status);

    void setStatus(String file, CacheItem.CacheState status);

    // Stores the name of the item's file in the cache folder.
    void setPath(String file, String path);

    void setDownloaded(String file, boolean downloaded);

    /**
     * An item that is queued but was never downloaded is not cached.
     */
    boolean isCached(String file);

    // The full path of the item's file, or "" when it has none.
    String getFilePath(String file);

    String generateFileName(String file);

    boolean hasItem(String file);

    CacheItem.CacheState getStatus(String file);

    // The name the item's file is stored under in the cache folder.
    String getAlias(String file);
}
