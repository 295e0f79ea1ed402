/*
 * Closes dialog 3, clears pendingItem and infoLoader, fills the activity's track-info fields from
 * the item and the result, resets the scroll position, and shows dialog 2.
 */
package com.brametia.scaryringtonestodays;

final class Audio338547$17 implements TrackInfoCallback
{
	final Audio338547 outer;
	final AudioItem val$item;

	Audio338547$17(Audio338547 activity, AudioItem item)
	{
		outer = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if(info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.infoLoader = null;
		outer.showDialog(2);
		return;
	}
}
