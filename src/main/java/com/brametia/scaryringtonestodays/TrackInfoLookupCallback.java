/*
 * Passes MetadataTask's answer for a live stream to showTrackInfo, using TrackMetadata.empty() on
 * error. Error codes -1 and -3 also store the html argument in lastBadHtml, which makes
 * startTrackInfoTask skip later lookups of a matching uri.
 */
package com.brametia.scaryringtonestodays;

final class TrackInfoLookupCallback
        implements MetadataTask.MetadataCallback {

    final AudioItem item;
    final Audio229114 activity;

    TrackInfoLookupCallback(Audio229114 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
            case -2:
            default:
                break;
        }
        activity.showTrackInfo(item, TrackMetadata.empty());

    }

}
