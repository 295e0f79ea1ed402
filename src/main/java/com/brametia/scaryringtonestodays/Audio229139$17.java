/*
 * Fills the activity's track-info fields from a lookup result plus the item's title and
 * description, then replaces dialog 3 with dialog 2.
 */
package com.brametia.scaryringtonestodays;

final class Audio229139$17 implements TrackInfoCallback {
    final Audio229139 audio;
    final AudioItem item;

    Audio229139$17(Audio229139 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfoViews();
        audio.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so the dialog still opens.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Set before the dialog is prepared and shown, so code in those calls sees true.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
