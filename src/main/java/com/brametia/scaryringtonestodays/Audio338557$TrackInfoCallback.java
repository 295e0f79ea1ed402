/*
 * Receives the fetched track info for one item, fills the owner's track info fields from it and
 * from the item, then clears the pending lookup state and shows dialog 2.
 */
package com.brametia.scaryringtonestodays;

final class Audio338557$TrackInfoCallback implements TrackInfoCallback {
    final Audio338557 this$0;
    final AudioItem val$item;

    Audio338557$TrackInfoCallback(Audio338557 audio338557, AudioItem audioitem) {
        this$0 = audio338557;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Scroll starts at the top for the new content.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoTask = null;
        this$0.showDialog(2);
    }
}
