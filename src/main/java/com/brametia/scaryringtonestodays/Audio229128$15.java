/*
 * Routes the result of a metadata fetch for one audio item to the activity, which shows the track
 * info dialog whether the fetch succeeded or not.
 */
package com.brametia.scaryringtonestodays;

final class Audio229128$15 implements MetadataTask.MetadataCallback {
    final Audio229128 activity;
    final AudioItem item;
    Audio229128$15(final Audio229128 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onMetadata(final TrackMetadata metaData) {
        activity.onTrackInfoLoaded(item, metaData);
    }
    @Override
    public final void onError(final String html, final int error) {
        // Codes -3 and -1 record the string in lastBadHtml, which isNewHtml checks before the next
        // fetch.
        if (error == -3 || error == -1) {
                activity.lastBadHtml = html;
        }
        activity.onTrackInfoLoaded(item, TrackMetadata.empty());
    }
}
