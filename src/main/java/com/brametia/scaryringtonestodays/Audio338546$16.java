/*
 * Receives a metadata fetch result for the captured item and passes both to
 * Audio338546.access$3100 on the captured instance.
 */
package com.brametia.scaryringtonestodays;

final class Audio338546$16 implements MetadataFetchTask.MetadataCallback {
    final Audio338546 this$0;
    final AudioItem val$item;

    Audio338546$16(final Audio338546 activity, final AudioItem val) {
        this$0 = activity;
        val$item = val;
    }

    @Override
    public final void onMetadataFetched(final TrackMetadata result) {
        Audio338546.access$3100(this$0, this.val$item, result);
    }

    @Override
    public final void onFetchError(final String msg, final int httpStatus) {
        // Only error codes -3 and -1 keep the message in lastBadHtml; any other failure is
        // dropped.
        if (httpStatus == -3 || httpStatus == -1) {
            this$0.lastBadHtml = msg;
        }
    }
}
