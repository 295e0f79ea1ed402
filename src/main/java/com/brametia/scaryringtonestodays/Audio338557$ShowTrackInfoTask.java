/*
 * Runnable that opens the track info dialog for one item using only its title and description,
 * with artist, album, year and shoutcast cleared, after removing dialog 3.
 */
package com.brametia.scaryringtonestodays;

final class Audio338557$ShowTrackInfoTask implements Runnable {
    final Audio338557 this$0;
    final AudioItem val$item;

    Audio338557$ShowTrackInfoTask(Audio338557 audio338557, AudioItem audioitem) {
        this$0 = audio338557;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio338557.access$5100(this$0);
        Audio338557.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // These fields are blanked so values from an earlier item do not show for this one.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio338557.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
