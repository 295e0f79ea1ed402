package com.brametia.scaryringtonestodays;

final class Audio338550$17 implements TrackInfoCallback
{

	Audio338550$17(Audio338550 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	/**
	 * A null trackinfo still opens the info dialog, showing only the item's title and description
	 * with the other fields blank.
	 */
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen at once.
		outer.removeDialog(3);
		Audio338550.access$5100(outer);
		outer.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio338550.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio338550.access$5300(outer);
		outer.showDialog(2);
	}

	final Audio338550 outer;
	final AudioItem item;
}
