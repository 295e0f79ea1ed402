package com.brametia.scaryringtonestodays;

// ════════════════════════════════════════════════════════════════════════════
//                  trackInfoUpdateRunnable             
//                  Updates the current track info display.
// ════════════════════════════════════════════════════════════════════════════
/** Updates the current track info display. */
final class TrackInfoUpdateRunnable implements Runnable
{
	final	AudioItem	item;
	final/**/Audio338552 outer;
	
	TrackInfoUpdateRunnable(Audio338552 outer_, AudioItem item_)
	{
		outer = outer_;
		item = item_;
	}
	
    /* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Hide the track info loading state.
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		
		// Load info
		outer.updateTrackInfoView();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfoFields();
		
		// Show the track info
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
