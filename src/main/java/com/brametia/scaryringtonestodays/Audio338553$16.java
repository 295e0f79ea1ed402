/*
 * Forwards the result of a metadata lookup for one item to the activity: loaded metadata is shown
 * with the item, while an error keeps its text only for codes -1 and -3.
 */
package com.brametia.scaryringtonestodays;

final class Audio338553$16 implements TrackMetadataLoader.MetadataCallback {

    final Audio338553 activity;

    final AudioItem item;

    Audio338553$16(Audio338553 audio338553, AudioItem audioitem) {
        activity = audio338553;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onMetadataError(String s, int i) {
        // Code -2 and any unlisted code are ignored, so lastBadHtml keeps its previous value.
        switch (i) {
        case -2: 
        default:
            return;

        case -1: 
        case -3: 
            activity.lastBadHtml = s;
            break;
        }
    }
}
