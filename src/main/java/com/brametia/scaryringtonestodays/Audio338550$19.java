/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio338550$19 implements Runnable
{

	Audio338550$19(Audio338550 audio)
	{
		outer = audio;
	}

	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio338550 outer;
}
