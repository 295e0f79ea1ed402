/*
 * Fills Audio229117's track info fields from a finished lookup and replaces progress dialog 3 with
 * info dialog 2. A null TrackInfo leaves artist, album and year blank. The title and description
 * come from the item, and the shoutcast field is blanked.
 */
package com.brametia.scaryringtonestodays;

final class Audio229117TrackInfoCallback implements TrackInfoCallback {
    final Audio229117 audio;
    final AudioItem item;

    Audio229117TrackInfoCallback(Audio229117 sound, AudioItem audioItem) {
        audio = sound;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.pendingItem = null;

        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.trackInfoLoader = null;
        audio.showDialog(2);
    }
}
