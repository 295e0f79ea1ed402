package com.brametia.scaryringtonestodays;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of the file at a URL in the background, then hands
 * them to the callback on the UI thread (null when the file could not be read).
 */
public class RemoteInfoTask extends TrackInfoTask<TrackInfo> {

    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    // Points the retriever at the source given to execute: here a URL or file path.
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        // An empty header map adds no request headers. A source that is not a String fails the
        // cast, and the RuntimeException catch below handles it.
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Called inside the try, so a source that cannot be opened still reaches release in
            // finally.
            setDataSource(retriever, params[0]);
            return new TrackInfo(
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        catch (RuntimeException e) {
            // The retriever throws when the source cannot be opened or is not audio.
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                // Runs after both success and failure to free the retriever; release declares
                // IOException, hence the catch.
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", so TrackInfo fields are never null.
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // AsyncTask skips this after cancel(true), so a cancelled lookup never reaches the
        // callback.
        callback.onTrackInfo(trackInfo);
    }
}
