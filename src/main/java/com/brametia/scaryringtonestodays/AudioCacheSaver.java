/*
 * Saves an AudioCacheMap on a worker thread. The intent carries the map as a Parcelable along with
 * a file name. write turns each entry into a JSON object keyed by its URI, and onHandleIntent
 * broadcasts SAVED or ERROR with that name. The output is the format AudioCacheLoader reads back.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map as JSON to the app-private file FILENAME, one object per URI, and
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.brametia.scaryringtonestodays.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.brametia.scaryringtonestodays.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = BROADCAST_ERROR;
        // Without a map nothing is written and ERROR is reported.
        if (cache != null) {
            try {
                write(cache, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }

    private void write(AudioCacheMap cache, String fileName) throws IOException, JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
            final CacheItem item = entry.getValue();
            // These field names must match the ones AudioCacheLoader reads.
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("path", item.path)
                    .put("position", item.position));
        }
        // The file is opened only after the whole JSON is built, so a JSONException leaves any
        // earlier save untouched. MODE_PRIVATE replaces the old content rather than appending to
        // it.
        final OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
