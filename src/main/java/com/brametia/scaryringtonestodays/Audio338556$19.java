/*
 * Runnable that closes dialog 3 on the held Audio338556 instance and then shows a toast with the
 * unable_to_get_track_info string resource.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio338556$19
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio338556 activity;

    Audio338556$19(Audio338556 audio338556_1)
    {
        super();
        activity = audio338556_1;
    }
}
