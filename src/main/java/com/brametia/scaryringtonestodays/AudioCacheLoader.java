/*
 * Loads a saved audio cache on a worker thread. Each start intent names a file, and read decodes
 * it from JSON back into an AudioCacheMap. onHandleIntent then broadcasts the map under LOADED or,
 * on any failure, ERROR with no map. Both replies carry the requested file name, so a receiver can
 * tell which load finished.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the map that AudioCacheSaver wrote to the app-private file FILENAME and broadcasts LOADED
 * with it as AUDIO_CACHE, or ERROR when the file is missing or cannot be read.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.brametia.scaryringtonestodays.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.brametia.scaryringtonestodays.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The reply starts as ERROR and becomes LOADED only after read returns, so any exception
        // thrown by read leaves it an error broadcast.
        final Intent result = new Intent(BROADCAST_ERROR);
        try {
            // FileNotFoundException is caught before the wider IOException, so a cache that was
            // never saved counts as an expected miss and is not logged.
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, read(fileName));
            result.setAction(BROADCAST_LOADED);
        } catch (FileNotFoundException e) {
            // no cache has been saved under this name
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }

    private AudioCacheMap read(String fileName) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final InputStream in = openFileInput(fileName);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            // Copies the whole file in 8 KB chunks until read returns -1, then decodes all the
            // bytes as UTF-8 at once.
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        final AudioCacheMap cache = new AudioCacheMap();
        // Each top-level key is one cached URI. Its object must hold state, downloaded, path and
        // position, the four fields AudioCacheSaver writes; otherwise a getter throws
        // JSONException and the load reports ERROR.
        final Iterator<String> files = json.keys();
        while (files.hasNext()) {
            final String file = files.next();
            final JSONObject entry = json.getJSONObject(file);
            final CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.path = entry.getString("path");
            item.position = entry.getInt("position");
            cache.items.put(file, item);
        }
        return cache;
    }
}
