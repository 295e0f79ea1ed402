/*
 * Posted when an asset file cannot be opened: closes progress dialog 3, clears the lookup state
 * and opens info dialog 2 with only the item's title and description.
 */
package com.brametia.scaryringtonestodays;

final class Audio229117TrackInfoFallback implements Runnable {
    final Audio229117 audio;
    final AudioItem item;

    Audio229117TrackInfoFallback(Audio229117 sound, AudioItem audioItem) {
        audio = sound;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoLoader = null;
        // The other fields are blanked so that no values from a previous track remain.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
