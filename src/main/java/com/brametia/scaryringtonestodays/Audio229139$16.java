/*
 * Receives one item's metadata lookup result and always shows track info for it, with empty
 * metadata used on error.
 */
package com.brametia.scaryringtonestodays;

final class Audio229139$16 implements MetadataTask.MetadataCallback {
    final Audio229139 audio;
    final AudioItem item;

    Audio229139$16(Audio229139 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; other codes leave it
        // unchanged.
        switch (statusCode) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
        audio.showTrackInfo(item, TrackMetadata.empty());
    }
}
