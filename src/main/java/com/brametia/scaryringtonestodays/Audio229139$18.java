/*
 * Shows the track-info dialog for an item from its title and description alone, replacing dialog 3
 * with dialog 2 in the same steps as the lookup callback.
 */
package com.brametia.scaryringtonestodays;

final class Audio229139$18 implements Runnable {
    final Audio229139 audio;
    final AudioItem item;

    Audio229139$18(Audio229139 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the lookup callback, this always leaves artist, album and year empty.
        audio.removeDialog(3);
        audio.clearTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        // Shoutcast is blanked too, so no value from an earlier track stays in these fields.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
