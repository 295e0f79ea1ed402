/*
 * Shows the item's track info with empty artist, album and year: it removes dialog 3, clears the
 * pending item and task, resets the other fields and scroll, and opens dialog 2.
 */
package com.brametia.scaryringtonestodays;

final class Audio338550$18 implements Runnable
{

	Audio338550$18(Audio338550 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	public final void run()
	{
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.trackInfoTask = null;
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio338550 outer;
	final AudioItem item;
}
