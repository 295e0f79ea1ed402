/*
 * Removes dialog 3 and opens dialog 2 after loading the item's title and description into the
 * outer object's info fields. A null TrackInfo leaves artist, album and year empty. pendingItem
 * and trackInfoTask are cleared, and the Shoutcast field and scroll are reset.
 */
package com.brametia.scaryringtonestodays;

final class Audio338550$17 implements TrackInfoCallback
{

	Audio338550$17(Audio338550 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.infoTitle = item.title;
		if(trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoYear = trackinfo.year;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoTask = null;
		outer.showDialog(2);
	}

	final Audio338550 outer;
	final AudioItem item;
}
