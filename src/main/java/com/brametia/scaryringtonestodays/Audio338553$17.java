/*
 * When track info arrives for an item, this closes dialog 3 and resets the activity's track info
 * fields. It fills the title and description from the item and the artist, album and year from the
 * info, refreshes the text and display, and then opens dialog 2.
 */
package com.brametia.scaryringtonestodays;

final class Audio338553$17 implements TrackInfoCallback {

    final Audio338553 activity;

    final AudioItem item;

    Audio338553$17(Audio338553 audio338553, AudioItem audioitem) {
        activity = audio338553;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoDisplay();
        activity.showDialog(2);
    }
}
