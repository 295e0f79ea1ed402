/*
 * Shows an AudioItem's info without looked-up metadata. It removes dialog 3, hides and refreshes
 * the info views, fills the title and description from the item with the other info fields blank,
 * and opens dialog 2.
 */
package com.brametia.scaryringtonestodays;

final class Audio338555$18 implements Runnable {

    final Audio338555 activity;
    final AudioItem audioItem;

    Audio338555$18(Audio338555 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio338555.hideInfoFields(activity);
        Audio338555.refreshInfoViews(activity);
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        Audio338555.updateTrackDescription(activity);
        // infoReady is set only after every info field has been filled, just before the dialog
        // opens.
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
