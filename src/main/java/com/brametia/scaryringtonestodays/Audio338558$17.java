/*
 * Callback for a track-info request: it closes dialog 3, clears the owner's pending item and
 * current task, fills the owner's track-info fields from the item and the returned info, and then
 * shows dialog 2.
 */
package com.brametia.scaryringtonestodays;

final class Audio338558$17 implements TrackInfoCallback {

    final Audio338558 owner;
    final com.brametia.scaryringtonestodays.AudioItem item;

    Audio338558$17(final Audio338558 owner, final com.brametia.scaryringtonestodays.AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping the values left from an
        // earlier item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.currentTask = null;
        this.owner.showDialog(2);
    }
}
