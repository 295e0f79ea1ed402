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
        // Unlike the lookup callback, this prepares the dialog before the fields are set and
        // always leaves artist, album and year empty.
        audio.removeDialog(3);
        audio.clearTrackInfoViews();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
