package com.brametia.scaryringtonestodays;

// ════════════════════════════════════════════════════════════════════════════
//                  trackInfoCallback               
//                  TrackInfoCallback               
// ════════════════════════════════════════════════════════════════════════════
/** TrackInfoCallback */
final class TrackInfoCallbackImpl implements TrackInfoCallback
{
	final/**/AudioItem item;
	final/**/Audio338552 outer;
	
	TrackInfoCallbackImpl(Audio338552 outer_, AudioItem item_)
	{
		outer = outer_;
		item = item_;
	}
	
	// ════════════════════════════════════════════════════════════════════════
	// [Handler] TrackInfoCallback     onTrackInfo(TrackInfo) The callback that must be implemented to get the result.
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Hide the track info loading state.
		outer.removeDialog(3);
		outer.pendingItem = null;
		
		// Load info
		outer.infoTitle = item.title;
		// A null result still shows the dialog, with the title and description from the item and
		// the other fields left empty.
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.infoScrollY = 0;
		
		// Show the track info
		outer.showingTrackInfo = true;
		outer.trackInfoTask = null;
		outer.showDialog(2);
	}
}
