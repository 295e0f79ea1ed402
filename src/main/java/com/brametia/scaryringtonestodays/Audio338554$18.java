/*
 * Runnable that opens dialog 2 with track info built only from the captured AudioItem's title and
 * description, leaving artist, album, genre and lyrics empty.
 */
package com.brametia.scaryringtonestodays;

final class Audio338554$18 implements Runnable
{
	final Audio338554 audio;
	final AudioItem item;
	Audio338554$18(Audio338554 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackLyrics = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        // The ready flag is set after the views are updated and before the refresh.
        audio.trackInfoReady = true;
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
	}
}
