/*
 * Shows the result of an asset or remote lookup for a non-live item. It removes the progress
 * dialog (3), clears the lookup state, copies artist, album and year from the result, or blanks
 * them for a null result, and shows the info dialog (2), which onPrepareDialog fills from these
 * fields.
 */
package com.brametia.scaryringtonestodays;

final class TrackInfoResultCallback
        implements TrackInfoCallback {

    final AudioItem item;
    final Audio229114 activity;

    TrackInfoResultCallback(Audio229114 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingItem = null;

        activity.trackInfoTitle = item.title;

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.currentTask = null;

        activity.showDialog(2);
    }

}
