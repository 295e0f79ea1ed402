/*
 * Passes metadata to the outer object's showTrackInfo for the item; on error codes -3 or -1 it
 * also stores the message in lastHtml, then shows empty metadata.
 */
package com.brametia.scaryringtonestodays;

final class Audio338550$16 implements MetadataTask.MetadataCallback
{

	Audio338550$16(Audio338550 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	public final void onMetadata(TrackMetadata trackMetadata)
	{
		outer.showTrackInfo(item, trackMetadata);
	}

	public final void onError(String s, int i)
	{
		if(i == -3 || i == -1)
			outer.lastHtml = s;
		outer.showTrackInfo(item, TrackMetadata.empty());
	}

	final Audio338550 outer;
	final AudioItem item;
}
