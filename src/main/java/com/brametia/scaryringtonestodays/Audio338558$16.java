package com.brametia.scaryringtonestodays;

/**
 * Sends received metadata to the owner for display. Certain errors keep the stream URL on the
 * owner.
 */
final class Audio338558$16 implements MetadataTask.MetadataCallback {
    final Audio338558 owner;
    final AudioItem item;

    Audio338558$16(final Audio338558 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metaData) {
        this.owner.showTrackInfo(this.item, metaData);
    }

    @Override
    public final void onError(final String errorMsg, final int errorCode) {
        // Only codes -3 and -1 store the URL in lastBadHtml. All other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                this.owner.lastBadHtml = errorMsg;
            }
        }
        this.owner.showTrackInfo(this.item, TrackMetadata.empty());
    }
}
