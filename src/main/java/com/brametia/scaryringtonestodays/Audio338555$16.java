/*
 * Takes metadata lookup results for one AudioItem and passes them to the activity's showTrackInfo;
 * on error it passes empty metadata, so the track info is shown either way.
 */
package com.brametia.scaryringtonestodays;

final class Audio338555$16 implements MetadataTask.MetadataCallback {

    final Audio338555 activity;
    final AudioItem audioItem;

    Audio338555$16(Audio338555 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String fileUrl, int errorCode) {
        // Only error codes -3 and -1 record the URL in lastBadUrl; other errors go straight to the
        // empty display.
        if (errorCode == -3 ||
                errorCode == -1) {
            activity.lastBadUrl = fileUrl;
        }
        activity.showTrackInfo(audioItem, TrackMetadata.empty());
    }
}
