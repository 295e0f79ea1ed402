/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio338553$19
    implements Runnable
{

    Audio338553$19(Audio338553 audio338553)
    {
        activity = audio338553;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

	final Audio338553 activity;
}
