/*
 * Keeps the download state of cached audio per URI, in an insertion-ordered map from URI string to
 * CacheItem. The setters create an entry on first use, while the getters fall back to defaults
 * without adding one. Status changes go to one optional listener. Files live under a fixed folder
 * on external storage, named from the URI's hash by generateFileName, and getFilePath joins that
 * folder with an entry's stored path. The map is passed between components as a Parcel, without
 * its listener.
 */
package com.brametia.scaryringtonestodays;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URI to CacheItem. Files go to the app's folder on external storage. It travels
 * as a Parcelable between AudioCacheService and its loader and saver; the listener stays behind.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {
    // A placeholder compared by reference; it is never filled.
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps entries in insertion order, so the parcel and the saved JSON list them
     * in the order they were first set.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: the count, then for each
     * entry the URI, state name, downloaded as 0 or 1, path and position.
     */
    private AudioCacheMap(Parcel in) {
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final CacheItem item = new CacheItem();
            final String file = in.readString();
            item.state = CacheItem.CacheState.valueOf(in.readString());
            item.downloaded = in.readInt() != 0;
            item.path = in.readString();
            item.position = in.readInt();
            items.put(file, item);
        }
    }

    // The item of a URI, added in state NONE when the cache does not hold it yet.
    private CacheItem item(String file) {
        CacheItem item = items.get(file);
        if (item == null) {
            item = CacheItem.empty();
            items.put(file, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String file) {
        // Unlike item(), a miss adds no entry; the caller gets CacheItem.empty() instead.
        final CacheItem item = items.get(file);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.brametia.scaryringtonestodays/cache").getPath();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSize(String file, int position) {
        item(file).position = position;
    }

    @Override
    public void setStatusAt(String file, int position, CacheItem.CacheState status) {
        // The position is stored before setStatus runs, so the listener already sees the new
        // position.
        item(file).position = position;
        setStatus(file, status);
    }

    @Override
    public void setStatus(String file, CacheItem.CacheState status) {
        // The listener is told on every call, even when the status does not change.
        item(file).state = status;
        if (listener != null)
            listener.onStatusChanged(file, status);
    }

    @Override
    public void setPath(String file, String path) {
        item(file).path = path;
    }

    @Override
    public void setDownloaded(String file, boolean downloaded) {
        item(file).downloaded = downloaded;
    }

    @Override
    public boolean isCached(String file) {
        // Only the downloaded flag counts: an entry whose downloaded flag is false is not cached,
        // whatever its state.
        final CacheItem item = items.get(file);
        return item != null && item.downloaded;
    }

    @Override
    public String getFilePath(String file) {
        final String path = getAlias(file);
        // With no stored path the result is an empty string rather than the bare cache folder.
        if (path.length() == 0)
            return "";
        return new File(getCacheFolder(), path).getPath();
    }

    /**
     * The name is the URI's hash in hex plus the extension of its last path segment, so the
     * same URI always maps to the same file.
     */
    @Override
    public String generateFileName(String file) {
        final String name = Uri.parse(file).getLastPathSegment();
        final int dot = name != null ? name.lastIndexOf('.') : -1;
        return Integer.toHexString(file.hashCode()) + (dot >= 0 ? name.substring(dot) : "");
    }

    @Override
    public boolean hasItem(String file) {
        return items.containsKey(file);
    }

    @Override
    public CacheItem.CacheState getStatus(String file) {
        final CacheItem item = items.get(file);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public String getAlias(String file) {
        final CacheItem item = items.get(file);
        return item != null ? item.path : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.position);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
