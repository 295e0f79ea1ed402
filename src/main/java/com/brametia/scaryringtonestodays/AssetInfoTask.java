package com.brametia.scaryringtonestodays;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the AssetFileDescriptor of
 * getAssets().openFd(folder + "/" + url); the descriptor is closed once read.
 */
public class AssetInfoTask extends RemoteInfoTask {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        // The descriptor covers the whole packaged file, so offset and length are needed to read
        // just this asset.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        try {
            return super.doInBackground(params);
        }
        finally {
            // Closed in finally so the descriptor is released whether reading succeeds or throws;
            // a failed close is only logged.
            try {
                ((AssetFileDescriptor) params[0]).close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
