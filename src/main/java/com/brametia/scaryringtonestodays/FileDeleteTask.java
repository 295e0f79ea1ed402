package com.brametia.scaryringtonestodays;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the callback, on the UI thread, whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // &= does not short-circuit, so every path is tried even after a failure; with no paths
        // the result stays true.
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
