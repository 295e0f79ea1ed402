/*
 * Fills the owner's track-info fields from an AudioItem's title and description alone, with
 * artist, album, year and shoutcast blanked, then removes dialog 3 and shows dialog 2.
 */
package com.brametia.scaryringtonestodays;

/**
 * Runnable showing the title and description of a track without further
 * trackinfo.
 */
final class Audio338549_ShowInfoRunnable implements Runnable {
    Audio338549_ShowInfoRunnable(final Audio338549 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are all assigned before refreshTrackInfo and prepareTrackInfoDialog, so those
        // calls see this item's values before the dialog opens.
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    private final Audio338549 owner;
    private final AudioItem          item;
}
