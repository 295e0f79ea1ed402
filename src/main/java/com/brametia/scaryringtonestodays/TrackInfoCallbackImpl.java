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
		outer.stopTrackInfoLoading();
		
		// Load info
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the title and description from the item and
		// the other fields left empty.
		if (info != null)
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
		outer.trackInfoDescription = item.description;
		// The fields must all be set before applyTrackInfoFields copies them out.
		outer.applyTrackInfoFields();
		
		// Show the track info
		outer.showingTrackInfo = true;
		outer.updateTrackInfoView();
		outer.showDialog(2);
	}
}
