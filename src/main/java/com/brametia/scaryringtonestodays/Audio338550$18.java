package com.brametia.scaryringtonestodays;

final class Audio338550$18 implements Runnable
{

	Audio338550$18(Audio338550 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	/**
	 * Fallback that shows the same dialog as a lookup with no info: the item's title and
	 * description, with the other fields cleared.
	 */
	public final void run()
	{
		outer.removeDialog(3);
		Audio338550.access$5100(outer);
		Audio338550.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio338550.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio338550 outer;
	final AudioItem item;
}
