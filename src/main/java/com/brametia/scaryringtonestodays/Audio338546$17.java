/*
 * When track info arrives, closes dialog 3 and fills the instance's trackInfo fields from the
 * captured item and the result. It then opens dialog 2 to show them.
 */
package com.brametia.scaryringtonestodays;

final class Audio338546$17 implements TrackInfoCallback {
    final Audio338546 this$0;
    final AudioItem val$item;

    Audio338546$17(final Audio338546 activity, final AudioItem val) {
        this$0 = activity;
        val$item = val;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this$0.removeDialog(3);
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year instead of failing, so dialog 2 still opens
        // with the item's title and description.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoTask = null;
        this$0.showDialog(2);
    }
}
