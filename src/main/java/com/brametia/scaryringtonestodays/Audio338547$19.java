/*
 * Closes dialog 3 and reports that track info could not be obtained.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio338547$19 implements Runnable
{
	final Audio338547 outer;

	Audio338547$19(Audio338547 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
