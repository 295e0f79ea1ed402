/*
 * Fills the Audio338554 track fields from a TrackInfo result for the captured AudioItem, then
 * closes dialog 3 and opens dialog 2.
 */
package com.brametia.scaryringtonestodays;

final class Audio338554$17 implements TrackInfoCallback
{
	final Audio338554 audio;
	final AudioItem item;
	Audio338554$17(Audio338554 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre set to empty strings.
        if (trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackGenre = trackinfo.genre;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackLyrics = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        // The ready flag is raised only after the views are updated, just before the refresh and
        // dialog 2.
        audio.trackInfoReady = true;
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
	}
}
