package com.brametia.scaryringtonestodays;

/**
 * Callback that fills the track info fields and opens dialog 2 after dialog 3 is dismissed.
 */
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
        Audio338555.hideInfoFields(activity);
        activity.infoTitle = audioItem.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        Audio338555.updateTrackDescription(activity);
        // Set before the views are refreshed and dialog 2 is shown, so both see the new data.
        activity.infoReady = true;
        Audio338555.refreshInfoViews(activity);
        activity.showDialog(2);
    }
}
