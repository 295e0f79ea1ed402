/*
 * Completes a track info lookup for an item that is not live. It closes the progress dialog (id
 * 3), copies the item's title and description plus the artist, album and year from the result into
 * the activity's track fields, and then opens the info dialog (id 2).
 */
package com.brametia.scaryringtonestodays;

final class Audio229128$16 implements TrackInfoCallback {
    final Audio229128 activity;
    final AudioItem item;
    Audio229128$16(final Audio229128 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        }
        else {
            // With no result these stay empty, so onPrepareDialog hides their sections.
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.scrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
