package com.brametia.scaryringtonestodays;

/**
 * Receives what a tag reader (AssetInfoTask, RemoteInfoTask) found, on the UI thread.
 */
public interface TrackInfoCallback {

    // trackInfo is null when the file could not be read.
    void onTrackInfo(TrackInfo trackInfo);
}
