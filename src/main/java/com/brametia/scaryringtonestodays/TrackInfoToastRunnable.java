/*
 * Posted when dialog 3 has no pending item: it removes the progress dialog and shows a long toast
 * saying track info is unavailable.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
	final Audio229134 owner;
	TrackInfoToastRunnable(Audio229134 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
					   Toast.LENGTH_LONG).show();
	}
}
