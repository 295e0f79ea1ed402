/*
 * On metadata, hands the activity, the item and the metadata to Audio338547.access$3100; on errors
 * -3 or -1, stores the returned html in the activity's lastBadHtml.
 */
package com.brametia.scaryringtonestodays;

final class Audio338547$16 implements MetadataFetcher.MetadataCallback
{
	final Audio338547 outer;
	final AudioItem val$item;

	Audio338547$16(Audio338547 activity, AudioItem item)
	{
		outer = activity;
		val$item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		Audio338547.access$3100(outer, val$item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Other error codes are ignored.
		if((errorCode == -3) || (errorCode == -1))
		{
			outer.lastBadHtml = html;
		}

		return;
	}
}
