/*
 * Closes the progress dialog and shows an error toast when track info was requested with no
 * pending item.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio229128$18 implements Runnable {
    final Audio229128 activity;

    Audio229128$18(Audio229128 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
