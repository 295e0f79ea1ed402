/*
 * Passes fetched metadata for one AudioItem to its owner's handleMetadata, and on some errors
 * stores the error description in the owner's lastBadHtml field.
 */
package com.brametia.scaryringtonestodays;

/**
 * METADATA CALLBACK INTERFACE.
 */
final class Audio338549_MetadataCallback implements MetadataFetcher.MetadataCallback {
    Audio338549_MetadataCallback(final Audio338549 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        owner.handleMetadata(item, metadata);
    }

    @Override
    public final void onError(final String description, final int errorCode) {
        // Only error codes -3 and -1 record the description; any other code is ignored and leaves
        // lastBadHtml unchanged.
        if ((errorCode == -3) || (errorCode == -1)) {
             owner.lastBadHtml = description;
        }
    }

    final Audio338549 owner;
    final AudioItem          item;
}
