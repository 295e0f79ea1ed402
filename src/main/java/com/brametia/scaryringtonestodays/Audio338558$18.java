/*
 * Shows the same track-info dialog as the track-info callback, but filled only from the item:
 * title and description come from it, while artist, album, year and the shoutcast field are always
 * blank and the scroll offset starts at 0.
 */
package com.brametia.scaryringtonestodays;

final class Audio338558$18 implements Runnable {
    final Audio338558 owner;
    final com.brametia.scaryringtonestodays.AudioItem item;

    Audio338558$18(final Audio338558 owner, final com.brametia.scaryringtonestodays.AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        this.owner.currentTask = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
