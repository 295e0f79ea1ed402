/*
 * Closes dialog 3, runs the activity helpers, fills in only the item's title and description with
 * the other fields blank, and shows dialog 2.
 */
package com.brametia.scaryringtonestodays;

final class Audio338547$18 implements Runnable
{
	final Audio338547 outer;
	final AudioItem val$item;

	Audio338547$18(Audio338547 activity, AudioItem item)
	{
		outer = activity;
		val$item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio338547.access$5100(outer);
		Audio338547.access$5300(outer);
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		Audio338547.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		return;
	}
}
