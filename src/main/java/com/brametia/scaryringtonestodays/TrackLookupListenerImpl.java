package com.brametia.scaryringtonestodays;

// ════════════════════════════════════════════════════════════════════════════
//                  trackLookupListener             
//                  Listener for track lookup responses.
// ════════════════════════════════════════════════════════════════════════════
/** Listener for track lookup responses. */
final class TrackLookupListenerImpl implements MetadataTask.MetadataCallback
{
	final/**/AudioItem item;
	final/**/Audio338552 outer;
	
	TrackLookupListenerImpl(Audio338552 outer_, AudioItem item_)
	{
		outer = outer_;
		item = item_;
	}
	
	// ════════════════════════════════════════════════════════════════════════
	// [Handler] MetadataCallback      onMetadata(TrackMetadata) Called when an item has been loaded.
	@Override
	public final void onMetadata(TrackMetadata info)
	{
		// Show the info
		outer.showTrackInfo(item, info);
	}
	

	// ════════════════════════════════════════════════════════════════════════
	// [Handler] MetadataCallback      onError(String,int) Called when an error has occurred while loading an item.
	@Override
	public final void onError(String html, int error)
	{
		// Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
		switch (error)
		{
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
		}
		outer.showTrackInfo(item, TrackMetadata.empty());
	}
}
