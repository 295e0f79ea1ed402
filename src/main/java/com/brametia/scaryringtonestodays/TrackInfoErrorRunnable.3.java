package com.brametia.scaryringtonestodays;

import android.widget.Toast;

// ════════════════════════════════════════════════════════════════════════════
//                  trackInfoErrorRunnable             
//                  Reports that the track info could not be loaded.
// ════════════════════════════════════════════════════════════════════════════
/** Reports that the track info could not be loaded. */
final class TrackInfoErrorRunnable implements Runnable
{
	final/**/Audio338552 outer;
	
	TrackInfoErrorRunnable(Audio338552 outer_)
	{
		outer = outer_;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Hide the track info loading state.
		outer.removeDialog(3);
		
		// Show track info error message
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
