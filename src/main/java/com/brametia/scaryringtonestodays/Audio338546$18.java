/*
 * Shows the captured item in dialog 2 without fetched info. After closing dialog 3 and calling
 * access$5100 and access$5300, it takes title and description from the item, blanks the rest, and
 * calls access$4900 before showing.
 */
package com.brametia.scaryringtonestodays;

final class Audio338546$18 implements Runnable {
    final Audio338546 this$0;
    final AudioItem val$item;

    Audio338546$18(final Audio338546 activity, final AudioItem val) {
        this$0 = activity;
        val$item = val;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio338546.access$5100(this$0);
        Audio338546.access$5300(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Audio338546.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
