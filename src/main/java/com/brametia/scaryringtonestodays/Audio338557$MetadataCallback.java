/*
 * Passes the result of a metadata lookup for one item to the owning Audio338557, which opens the
 * track info dialog on success and on error alike.
 */
package com.brametia.scaryringtonestodays;

final class Audio338557$MetadataCallback implements MetadataTask.MetadataCallback {
    final Audio338557 this$0;
    final AudioItem val$item;

    Audio338557$MetadataCallback(Audio338557 audio338557, AudioItem audioitem) {
        this$0 = audio338557;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this$0.showTrackInfoDialog(val$item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these two error codes keep the response
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = html;
        }
        // An error still opens the dialog, with empty metadata instead of a lookup result.
        this$0.showTrackInfoDialog(val$item, TrackMetadata.empty());
    }
}
