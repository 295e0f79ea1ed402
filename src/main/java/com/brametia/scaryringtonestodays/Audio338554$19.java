/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio338554$19 implements Runnable
{
	final Audio338554 audio;
	Audio338554$19(Audio338554 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
