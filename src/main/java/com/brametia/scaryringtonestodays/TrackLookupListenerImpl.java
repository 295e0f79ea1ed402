package com.brametia.scaryringtonestodays;

// ════════════════════════════════════════════════════════════════════════════
//                  trackLookupListener             
//                  Listener for track lookup responses.
// ════════════════════════════════════════════════════════════════════════════
/** Listener for track lookup responses. */
final class TrackLookupListenerImpl implements ShoutcastInfoLoader.ItemCallback
{
	final/**/AudioItem item;
	final/**/Audio338552 outer;
	
	TrackLookupListenerImpl(Audio338552 outer_, AudioItem item_)
	{
		outer = outer_;
		item = item_;
	}
	
	// ════════════════════════════════════════════════════════════════════════
	// [Handler] ItemCallback          onItemLoaded(ShoutcastInfo) Called when an item has been loaded.
	@Override
	public final void onItemLoaded(ShoutcastInfo info)
	{
		// Show the info
		outer.showTrackInfo(item, info);
	}
	

	// ════════════════════════════════════════════════════════════════════════
	// [Handler] ItemCallback          onItemError(String,int) Called when an error has occurred while loading an item.
	@Override
	public final void onItemError(String html, int error)
	{
		// Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
		switch (error)
		{
			case -3:
			case -1:
				outer.lastBad7Html = html;
				break;
		}
	}
}
