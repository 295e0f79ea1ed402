package com.brametia.scaryringtonestodays;

import android.widget.Toast;

/**
 * <p>Performs instructions when track-specific info could not be
 * loaded for a track.</p>
 */
final class TrackInfoErrorTask implements Runnable {
	
	final Audio338551 owner;
	
	TrackInfoErrorTask(Audio338551 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 before the toast, so it does not stay open after a failure.
		owner.removeDialog(3);
		Toast.makeText(
			owner
			, R.string.unable_to_get_track_info
			, Toast.LENGTH_LONG
			).show();
	}
	
} // end final class TrackInfoErrorTask
