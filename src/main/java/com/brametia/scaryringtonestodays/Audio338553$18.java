/*
 * Runnable that shows an item's track info without any lookup result. It closes dialog 3, fills
 * only the title and description from the item, blanks the artist, album, year and shoutcast
 * fields, refreshes the text and display, and opens dialog 2.
 */
package com.brametia.scaryringtonestodays;

final class Audio338553$18 implements Runnable {

    final Audio338553 activity;
    final AudioItem item;

    Audio338553$18(Audio338553 audio338553, AudioItem audioitem) {
        activity = audio338553;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoDisplay();
        activity.showDialog(2);
    }
}
