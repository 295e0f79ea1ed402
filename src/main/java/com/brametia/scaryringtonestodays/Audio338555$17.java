/*
 * Fills the activity's trackInfo fields from a finished track-info lookup for one AudioItem,
 * clears the pending item and task, removes dialog 3 and opens dialog 2.
 */
package com.brametia.scaryringtonestodays;

final class Audio338555$17 implements TrackInfoCallback {

    final Audio338555 activity;
    final AudioItem audioItem;

    Audio338555$17(Audio338555 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year blank; the title and
        // description always come from the AudioItem.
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
        activity.trackInfoDescription = audioItem.description;
        // Resets the scroll position so the new info starts at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Clearing the task reference marks the lookup as finished before the dialog opens.
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
