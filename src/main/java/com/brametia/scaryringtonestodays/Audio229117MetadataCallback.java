/*
 * Relays MetadataTask results for a live item to Audio229117.showTrackInfo; on an error the info
 * dialog still opens, with empty metadata.
 */
package com.brametia.scaryringtonestodays;

final class Audio229117MetadataCallback implements MetadataTask.MetadataCallback {
    final Audio229117 audio;
    final AudioItem item;

    Audio229117MetadataCallback(Audio229117 sound, AudioItem audioItem) {
        audio = sound;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String badHtml, int cause) {
        // For these two causes the bad HTML is kept in lastBadHtml, which isNewHtml checks before
        // the next fetch.
        if (cause == -3
                || cause == -1) {
            audio.lastBadHtml = badHtml;
        }
        audio.showTrackInfo(item, TrackMetadata.empty());
    }
}
