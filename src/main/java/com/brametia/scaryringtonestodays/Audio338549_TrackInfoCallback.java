/*
 * Takes the TrackInfo looked up for one AudioItem, copies it into the owner's track-info fields,
 * then refreshes them and swaps dialog 3 for dialog 2.
 */
package com.brametia.scaryringtonestodays;

/**
 * trackinfo CALLBACK INTERFACE.
 */
final class Audio338549_TrackInfoCallback implements TrackInfoCallback {
    Audio338549_TrackInfoCallback(final Audio338549 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        /*
         * Assemble the trackinfo information from the passed trackinfo.
         */
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Title and description always come from the item, not from trackInfo, and shoutcast is
        // always blank here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio338549 owner;
    final AudioItem          item;
}
