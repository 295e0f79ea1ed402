/*
 * Shows the track info dialog with only the item's title and description when the asset lookup
 * cannot start. It removes the progress dialog (3), clears the activity's lookup state, blanks the
 * other fields and shows the info dialog (2); startTrackInfoTask posts it through the main-thread
 * handler.
 */
package com.brametia.scaryringtonestodays;

final class TrackInfoFallbackRunnable
        implements Runnable {

    final AudioItem item;
    final Audio229114 activity;

    TrackInfoFallbackRunnable(Audio229114 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.currentTask = null;
        activity.trackInfoTitle = item.title;

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }

}
